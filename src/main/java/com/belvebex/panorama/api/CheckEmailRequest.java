package com.belvebex.panorama.api;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

public class CheckEmailRequest extends HttpGet {

    /**
     * The email is put into the template without escaping. URI.create throws
     * IllegalArgumentException if the result is not a valid URI.
     */
    public CheckEmailRequest(String email) {
        super();
        String uri = String.format(ApiHelper.getCheckUrl(), email);
        setURI(URI.create(uri));
    }

}
