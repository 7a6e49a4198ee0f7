/*
 * Builds a GET to ApiHelper's email prep URL template, filled with the current user id and the
 * URL-encoded guid.
 */
package com.belvebex.panorama.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class SharingEmailRequest extends HttpGet {

    public SharingEmailRequest(Context c, String guid) {
        super();
        
        UserManager um = UserManager.getInstance(c);
        
        try {
            // If the formatted string is not a valid URI, URI.create throws
            // IllegalArgumentException, which is not caught here.
            String uri = String.format(ApiHelper.getEmailPrepUrl(), um.getUserId(), URLEncoder.encode(guid,"utf-8"));
            setURI(URI.create(uri));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
