/*
 * Builds a form-encoded POST to the add-share URL that attaches a social account's OAuth token and
 * secret to the logged-in user.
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

public class AddSharingRequest extends HttpPost {

    /**
     * Links a sharing account to the logged-in user. service is 3 for twitter and 4 for facebook,
     * the codes CreateRequest uses.
     */
    public AddSharingRequest(Context c, int service, String token, String secret) {
        super();

        setURI(URI.create(ApiHelper.getAddShareUrl()));

        UserManager um = UserManager.getInstance(c);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The user id is read from UserManager when the request is built, so it names whoever is
        // logged in at that moment.
        params.add(new BasicNameValuePair("userid", String.valueOf(um.getUserId())));
        params.add(new BasicNameValuePair("service", String.valueOf(service)));
        params.add(new BasicNameValuePair("access_token", token));
        params.add(new BasicNameValuePair("access_secret", secret));

        try {
            // The four fields become an application/x-www-form-urlencoded body.
            setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
