/*
 * Builds a POST to the launch ping endpoint, carrying the caller's environment JSON as the text of
 * one form field named environment.
 */
package com.belvebex.panorama.api;

import com.belvebex.panorama.PanoLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchPingRequest extends HttpPost {

    public LaunchPingRequest(JSONObject environmentInfo) {
        super();
        String uri = ApiHelper.getLaunchPingUrl();
        setURI(URI.create(uri));
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("environment", environmentInfo);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // The field value is the object's compact JSON text. A null environmentInfo throws
            // NullPointerException here, and neither catch below handles it.
            nvps.add(new BasicNameValuePair("environment", environmentInfo.toString()));
            setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // Both kinds of failure are logged and printed, leaving the request without a body.
            PanoLog.e(this, "LaunchPing", e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            PanoLog.e(this, "JSON Exception", e.getMessage());
            e.printStackTrace();
        }
    }

}
