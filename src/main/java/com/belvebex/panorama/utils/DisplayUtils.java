/*
 * Declares an empty public class with no fields or methods.
 */
package com.belvebex.panorama.utils;

public class DisplayUtils{
}
