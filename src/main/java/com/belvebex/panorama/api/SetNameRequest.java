/*
 * Builds a GET that sets the current user's first and last name by filling them into ApiHelper's
 * URL template.
 */
package com.belvebex.panorama.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class SetNameRequest extends HttpGet {

    public SetNameRequest(Context c, String first, String last) {
        super();
        UserManager um = UserManager.getInstance(c);

        try {
            // Names are URL-encoded, so spaces become plus signs: Mary Ann becomes Mary+Ann. The
            // user id is inserted as is.
            String uri = String.format(ApiHelper.getSetNameUrl(), um.getUserId(), URLEncoder.encode(first,"utf-8"), URLEncoder.encode(last,"utf-8"));
            setURI(URI.create(uri));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
