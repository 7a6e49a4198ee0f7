/*
 * Builds the POST that sets the email address of the logged-in user, sending the user id and the
 * new address.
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

public class SetEmailRequest extends HttpPost {

    public SetEmailRequest(Context c, String email) {
        super();
        
        setURI(URI.create(ApiHelper.getEmailUrl()));
        
        // The user id comes from UserManager at construction, so the request targets whoever is
        // logged in when it is built.
        UserManager um = UserManager.getInstance(c);
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", String.valueOf(um.getUserId())));
        params.add(new BasicNameValuePair("email", email));

        try {
            // UTF-8, as the email was created with. An encoding failure leaves the POST with no body.
            setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
