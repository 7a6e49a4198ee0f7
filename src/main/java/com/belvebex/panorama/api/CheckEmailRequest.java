package com.belvebex.panorama.api;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class CheckEmailRequest extends HttpGet {

    /**
     * The email is put into the template URL-encoded as UTF-8. URI.create throws
     * IllegalArgumentException if the result is not a valid URI.
     */
    public CheckEmailRequest(String email) throws UnsupportedEncodingException {
        super();
        String uri = String.format(ApiHelper.getCheckUrl(), URLEncoder.encode(email, "UTF-8"));
        setURI(URI.create(uri));
    }

}
