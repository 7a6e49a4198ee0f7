/*
 * Builds the POST that asks for the sharing accounts linked to the current user, sending only the
 * user id.
 */
package com.belvebex.panorama.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ListSharingRequest extends HttpPost {

    public ListSharingRequest(Context c) {
        super();

        setURI(URI.create(ApiHelper.getListShareUrl()));
        
        UserManager um = UserManager.getInstance(c);
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The id is fetched from the UserManager singleton when the request is built, not when it
        // is sent.
        params.add(new BasicNameValuePair("userid", String.valueOf(um.getUserId())));

        try {
            // The one-argument constructor uses HttpClient's default charset; a decimal id encodes
            // the same in it as in UTF-8.
            setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
