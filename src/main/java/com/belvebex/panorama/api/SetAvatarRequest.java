/*
 * Builds the POST to the set-avatar URL with one of two bodies: a one-field form naming a linked
 * service, or a multipart upload of the compressed bitmap. Neither constructor adds an OAuth
 * header; that has to be applied to the built request afterwards, as ApiHelper.signRequest does.
 */
package com.belvebex.panorama.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sets the user's avatar: either taken by the server from a linked account, or sent as a JPEG.
 * Both forms are sent signed, so the server knows the user from the OAuth key.
 */
public class SetAvatarRequest extends HttpPost {

    /**
     * Asks the server to take the avatar from the named linked account, e.g. "twitter".
     */
    public SetAvatarRequest(String service) {
        super();
        setURI(URI.create(ApiHelper.getSetAvatarUrl()));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("service", service));
        try {
            setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the image as the JPEG part "avatar".
     */
    public SetAvatarRequest(Bitmap avatar) {
        super();
        setURI(URI.create(ApiHelper.getSetAvatarUrl()));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90 out of 100; the whole JPEG is held in memory as one byte array before it is
        // wrapped.
        avatar.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // BROWSER_COMPATIBLE formats the part headers the way browser form uploads do.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The part name avatar and the file name are fixed, whatever the bitmap's origin.
        entity.addPart("avatar", new ByteArrayBody(jpeg.toByteArray(), "image/jpeg", "avatar.jpg"));
        setEntity(entity);
    }
}
