/*
 * Builds a ready-to-send HTTP POST to the verify endpoint. Its form body holds one field, userid,
 * read from the stored user in UserManager when the object is constructed.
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

/**
 * Specific HttpPost request used for verifying a user. The userId
 * is taken from the stored user.
 */
public class VerifyRequest extends HttpPost {

    public VerifyRequest(Context c) {
        super();
        this.setURI(URI.create(ApiHelper.getVerifyUrl()));
        UserManager userMgr = UserManager.getInstance(c);
        // getUserId falls back to 0 when no user is stored, so building this before login sends
        // userid=0.
        String userId = String.valueOf(userMgr.getUserId());

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("userid", userId));
        try {
            setEntity(new UrlEncodedFormEntity(pairs));
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the request keeps its URI but goes out with no body.
            e.printStackTrace();
        }

    }

}
