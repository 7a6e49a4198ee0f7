/*
 * Builds the form POST that logs a user in through one of three services. It pairs the supplied id
 * and credential with the service name and the device environment. Service codes map exactly as in
 * CreateRequest, but no name fields are sent.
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

public class LoginRequest extends HttpPost {

    public LoginRequest(Context c, int service, String id, String cred) {
        super();
        setURI(URI.create(ApiHelper.getLoginUrl()));
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Code 1 means an email and password. Codes 3 and 4 mean an access token and secret from
        // Twitter and Facebook respectively. Any other code, e.g. 0 or 2, throws
        // IllegalArgumentException and no request object is produced.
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
                throw new IllegalArgumentException("Invalid service requested from login");
        }
        // The environment text is computed from the context at construction, using the same helper
        // CreateRequest calls.
        String environment_info = ApiHelper.getEnvironmentInfo(c);
        nvps.add(new BasicNameValuePair("environment", environment_info));
        // Encoded as UTF-8, as CreateRequest does, so any credentials reach the server unchanged.
        try {
            setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
