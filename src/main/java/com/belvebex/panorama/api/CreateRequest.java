/*
 * Builds the form POST that creates an account, either with an email and password or with a social
 * network's access token and secret. The short constructor delegates with the placeholder names
 * New and User. Both constructors send the service, credentials, names and device environment as a
 * UTF-8 form body.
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

public class CreateRequest extends HttpPost {

    public CreateRequest(Context context, int service, String id, String cred) {
        this(context, service, id, cred, "New", "User");
    }

    public CreateRequest(Context context, int service, String id, String cred, String first, String last) {
        super();
        setURI(URI.create(ApiHelper.getCreateUrl()));
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Service code 1 sends an email and password. Codes 3 and 4 send id and cred as
        // access_token and access_secret for the named network. Any other code, e.g. 2, throws
        // IllegalArgumentException before a body is set.
        switch (service) {
            case 1:
                nvps.add(new BasicNameValuePair("service", "belvebex"));
                nvps.add(new BasicNameValuePair("email", id));
                nvps.add(new BasicNameValuePair("password", cred));
                break;
            case 4:
                nvps.add(new BasicNameValuePair("service", "facebook"));
                nvps.add(new BasicNameValuePair("access_token", id));
                nvps.add(new BasicNameValuePair("access_secret", cred));
                break;
            case 3:
                nvps.add(new BasicNameValuePair("service", "twitter"));
                nvps.add(new BasicNameValuePair("access_token", id));
                nvps.add(new BasicNameValuePair("access_secret", cred));
                break;
            default:
                throw new IllegalArgumentException("Invalid service requested from create");
        }
        nvps.add(new BasicNameValuePair("firstname", first));
        nvps.add(new BasicNameValuePair("lastname", last));
        // The environment text comes from ApiHelper for the given context, as LoginRequest also
        // sends.
        String environment_info = ApiHelper.getEnvironmentInfo(context);
        nvps.add(new BasicNameValuePair("environment", environment_info));
        try {
            setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            e.printStackTrace();
        }
    }
}
