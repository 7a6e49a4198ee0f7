/*
 * Builds a POST to the device-parameters endpoint carrying the device's model, manufacturer,
 * brand, product, camera view angles, OS version and supported resolutions. All of them go as a
 * UTF-8 form body.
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

public class GetDeviceParametersRequest extends HttpPost {

    public GetDeviceParametersRequest(String model, String manufacturer, String brand,
            String product, String supportedResolutions, float horizontalViewAngle,
            float verticalViewAngle, String androidID, String osVersion) {
        super();
        String uri = ApiHelper.getDeviceParametersUrl();
        setURI(URI.create(uri));
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("model", model));
        nvps.add(new BasicNameValuePair("manufacturer", manufacturer));
        nvps.add(new BasicNameValuePair("brand", brand));
        nvps.add(new BasicNameValuePair("product", product));
        // The angles are rendered by string concatenation, which uses Float.toString: 54.8f
        // becomes 54.8 and 60f becomes 60.0.
        nvps.add(new BasicNameValuePair("horizontalViewAngle", "" + horizontalViewAngle));
        nvps.add(new BasicNameValuePair("verticalViewAngle", "" + verticalViewAngle));
        nvps.add(new BasicNameValuePair("osVersion", osVersion));
        // supportedResolutions is sent as a single string whose format is set by the caller.
        nvps.add(new BasicNameValuePair("supportedResolutions", supportedResolutions));
        try {
            setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the error is logged and the POST goes out with no body.
            PanoLog.e(this, "GetDeviceParametersRequest", e.getMessage());
            e.printStackTrace();
        }
    }

}
