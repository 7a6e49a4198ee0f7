package com.belvebex.panorama.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

/**
 * Builds a GET that shares the item named by guid to the accounts in accountList with a message,
 * on behalf of the current user.
 */
public class SharingRequest extends HttpGet {

    public SharingRequest(Context c, String guid, String message, String accountList, boolean asCaption) {
        super();

        UserManager um = UserManager.getInstance(c);

        try {
            // Template arguments run user id, guid, accountList, message, then asCaption as true
            // or false. The message therefore follows the account list, unlike in the parameter
            // order. For example, an account list of a,b is encoded as a%2Cb.
            String uri = String.format(ApiHelper.getShareUrl(), um.getUserId(), URLEncoder.encode(guid,"utf-8"), URLEncoder.encode(accountList,"utf-8"), URLEncoder.encode(message,"utf-8"), String.valueOf(asCaption));
            setURI(URI.create(uri));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
