/*
 * Builds the POST that removes one linked sharing account for the current user, identified by
 * accountid and service name.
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

public class DeleteSharingRequest extends HttpPost {

    public DeleteSharingRequest(Context c, String service, int accountid) {
        super();

        setURI(URI.create(ApiHelper.getDeleteShareUrl()));

        // The user id is read once here, so the request carries whoever is logged in at
        // construction time.
        UserManager um = UserManager.getInstance(c);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", String.valueOf(um.getUserId())));
        params.add(new BasicNameValuePair("accountid", String.valueOf(accountid)));
        params.add(new BasicNameValuePair("service", service));

        try {
            // Without a charset argument, the form is encoded in HttpClient's default charset
            // rather than UTF-8.
            setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
