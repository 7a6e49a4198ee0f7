package com.belvebex.panorama;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
