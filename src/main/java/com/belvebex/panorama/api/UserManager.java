package com.belvebex.panorama.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belvebex.panorama.PanoLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserManager is the singleton for storing and accessing
 * user information. User auth information is persisted via
 * SharedPreferences and the user's avatar is persisted using the
 * internal storage of the application.
 */
public class UserManager {
    private static UserManager instance;
    private SharedPreferences mPrefs;
    private Context mContext;
    private static final String PREF_NAME = "authorizedUser";

    // User fields
    private static final String USER_ID = "userId";
    private static final String USER_KEY = "userKey";
    private static final String USER_SECRET = "userSecret";
    private static final String USER_FIRSTNAME = "userFirstname";
    private static final String USER_LASTNAME = "userLastname";
    private static final String USER_VERIFIED = "userVerified";
    private static final String USER_AVATAR_DEFAULT = "userAvatarDefault";
    private static final String USER_AVATAR = "userAvatar";
    private static final String USER_PURCHASE_VERIFIED = "userPaidVerified";
    private static final String USER_PANO_COUNT = "userPanoramaCount";
    private static final String USER_CREDIT_COUNT = "userCreditCount";
    private static final String USER_SHARING_ACCOUNTS = "userSharingAccounts";
    private static final String USER_SELECTED_ACCOUNTS = "userSelectedAccounts";
    private static final String AVATAR_FILE = "user_avatar.jpg";



    public static synchronized UserManager getInstance(Context context) {
        if (instance == null) {
            // The application context is held so this process-wide instance does not keep an
            // Activity alive.
            instance = new UserManager(context.getApplicationContext());
        }
        return instance;
    }

    private UserManager(Context context) {
        this.mContext = context;
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes all stored user data in SharedPreferences
     * Removes the user's avatar file, if it exists.
     */
    public void clearUser() {
        mPrefs.edit().clear().commit();
        // Deleting a missing avatar file just returns false, so this is safe to call with no user
        // stored.
        mContext.deleteFile(AVATAR_FILE);
    }

    /**
     * Stores the user data held in data, including the auth key and secret,
     * in SharedPreferences.
     * @param data User data provided through the auth endpoint
     * @throws JSONException
     */
    public void storeUser(JSONObject data) throws JSONException {

        // Any missing or wrongly typed field throws JSONException before commit, so a failed call
        // saves nothing, not even the fields already put.
        Editor editor = mPrefs.edit();

        editor.putString(USER_KEY, data.getString("belvebex_key"));
        editor.putString(USER_SECRET, data.getString("belvebex_secret"));
        editor.putString(USER_FIRSTNAME, data.getString("firstname"));
        editor.putString(USER_LASTNAME, data.getString("lastname"));
        editor.putBoolean(USER_VERIFIED, data.getBoolean("email_verified"));
        editor.putBoolean(USER_AVATAR_DEFAULT, data.getBoolean("default_avatar"));
        editor.putString(USER_AVATAR, data.getString("avatar_url"));
        editor.putInt(USER_ID, data.getInt("userid"));
        editor.putInt(USER_PANO_COUNT, data.getInt("panoramas"));
        editor.putInt(USER_CREDIT_COUNT, data.getInt("storage_credits"));
        // The purchase flag is written only when present and not JSON null; otherwise a value from
        // an earlier store is kept until clearUser.
        if (!data.isNull("android_paid_app_purchase_validated")) {
            editor.putBoolean(USER_PURCHASE_VERIFIED, data.getBoolean("android_paid_app_purchase_validated"));
        }
        editor.putString(USER_SHARING_ACCOUNTS, data.getJSONArray("sharing_accounts").toString());
        editor.commit();
    }

    /**
     * Checks if there is a user currently logged in.
     * @return true if a user is logged in, false otherwise
     */
    public boolean isLoggedIn() {
        // All three keys must be present; storeUser writes them together and clearUser removes
        // them together.
        return (mPrefs.contains(USER_ID) && mPrefs.contains(USER_KEY) && mPrefs.contains(USER_SECRET));

    }

    /**
     * Updates the user's info with the provided JSONObject.
     */
    public void updateUser(JSONObject data) throws JSONException {
        // A missing or wrongly typed field throws before commit, so the whole update is dropped.
        Editor editor = mPrefs.edit();
        editor.putString(USER_FIRSTNAME, data.getString("firstname"));
        editor.putString(USER_LASTNAME, data.getString("lastname"));
        editor.putBoolean(USER_VERIFIED, data.getBoolean("email_verified"));
        editor.putBoolean(USER_AVATAR_DEFAULT, data.getBoolean("default_avatar"));
        editor.putString(USER_AVATAR, data.getString("avatar_url"));
        editor.putInt(USER_ID, data.getInt("userid"));
        editor.putInt(USER_PANO_COUNT, data.getInt("panoramas"));
        editor.putInt(USER_CREDIT_COUNT, data.getInt("storage_credits"));
        // Unlike storeUser, the purchase flag is required here: a missing or null value throws.
        editor.putBoolean(USER_PURCHASE_VERIFIED, data.getBoolean("android_paid_app_purchase_validated"));
        editor.putString(USER_SHARING_ACCOUNTS, data.getJSONArray("sharing_accounts").toString());
        editor.commit();
    }

    /*
     * Getters and Setters
     */

    public String getAuthKey() {
        return mPrefs.getString(USER_KEY, null);
    }

    public String getAuthSecret() {
        return mPrefs.getString(USER_SECRET, null);
    }

    public String getDisplayName() {
        // Missing names become empty strings, so first name "A" with no last name gives "A ", and
        // no stored user gives a single space.
        return String.format("%s %s", mPrefs.getString(USER_FIRSTNAME, ""),
                mPrefs.getString(USER_LASTNAME, ""));
    }

    public boolean isVerified() {
        return mPrefs.getBoolean(USER_VERIFIED, false);
    }

    public boolean isPurchaseVerified() {
        return mPrefs.getBoolean(USER_PURCHASE_VERIFIED, false);
    }

    public int getUserId() {
        // 0 means no user is stored.
        return mPrefs.getInt(USER_ID, 0);
    }

    public int getPanoramaCount() {
        return mPrefs.getInt(USER_PANO_COUNT, 0);
    }

    public int getCreditCount() {
        return mPrefs.getInt(USER_CREDIT_COUNT, 0);
    }

    public String getAvatarUrl() {
        return mPrefs.getString(USER_AVATAR, "");
    }

    /**
     * Opens the the avatar stored in the Internal Storage at AVATAR_FILE. If
     * the file is not found, null is returned and the avatar
     * will be downloaded from downloadAvatar().
     */
    public Bitmap getAvatarImage() {
        // Returns null when the file is missing and starts a background download in that case. The
        // caller learns of the new image only through the ACTION_AVATARUPDATED broadcast sent by
        // setAvatarImage. A file that exists but cannot be decoded also gives null, with no
        // download.
        Bitmap b = null;
        try {
            FileInputStream fis = mContext.openFileInput(AVATAR_FILE);

            b = BitmapFactory.decodeStream(fis);
            fis.close();

        } catch (FileNotFoundException e) {
            // AsyncTask must be started on the main thread, so this method must be called from it.
            downloadAvatar();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;

    }

    /**
     * Returns boolean indicating if the user has a custom avatar or is using
     * the default avatar image.
     */
    public boolean avatarIsDefault() {
        // True when nothing is stored, so a logged-out state counts as the default avatar.
        return mPrefs.getBoolean(USER_AVATAR_DEFAULT, true);
    }

    /**
     * Determines if the user has signed up with a third party account.
     *
     * @return {@code null} if there is no third party auth account.
     *         Otherwise, returns the string representing the third party auth service.
     */
    public String thirdPartyAuthAccount() {
        for (JSONObject account : getSharingAccounts()) {
            // optString gives "" for a missing key, so entries without "usage" are skipped; the
            // first "auth" entry wins.
            if (TextUtils.equals(account.optString("usage"), "auth")) {
                return account.optString("service");
            }
        }

        return null;
    }

    public boolean hasTwitterAccount() {

        for (JSONObject account : getSharingAccounts()) {
            if (TextUtils.equals(account.optString("service"), "twitter")) {
                return true;
            }
        }

        return false;
    }

    public boolean hasFacebookAccount() {

        for (JSONObject account : getSharingAccounts()) {
            if (TextUtils.equals(account.optString("service"), "facebook")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Retrieves a list of the user's third party sharing accounts.
     */
    public ArrayList<JSONObject> getSharingAccounts() {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        try {
            // With nothing stored, the default "" does not parse, so the caught JSONException
            // leaves an empty list. A non-object element also throws, keeping only the entries
            // before it.
            JSONArray accounts = new JSONArray(mPrefs.getString(USER_SHARING_ACCOUNTS, ""));
            PanoLog.i(this, "getSharingAccounts", accounts.toString(2));
            for (int i = 0; i < accounts.length(); i++) {
                list.add(accounts.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;

    }

    /**
     * Retrieves a list of the user's third party sharing accounts that have been
     * selected for autosharing.
     */
    public ArrayList<JSONObject> getSelectedSharingAccounts() {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        try {
            // With nothing stored this returns an empty list, and parsing stops at the first
            // non-object element.
            JSONArray accounts = new JSONArray(mPrefs.getString(USER_SELECTED_ACCOUNTS, ""));
            for (int i = 0; i < accounts.length(); i++) {
                list.add(accounts.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Updates the autosharing preferences stored in storage.
     * @param accounts The updated list of accounts that have been
     * selected for autosharing.
     */

    public void updateSelectedSharingAccounts(ArrayList<JSONObject> accounts) {
        JSONArray array = new JSONArray();
        for (JSONObject json : accounts) {
            array.put(json);
        }
        // Replaces the whole selection; an empty list stores "[]", which reads back as an empty
        // list.
        mPrefs.edit().putString(USER_SELECTED_ACCOUNTS, array.toString()).commit();
    }

    public void setVerified(boolean b) {
        mPrefs.edit().putBoolean(USER_VERIFIED, b).commit();
    }

    public void updateDisplayName(String first, String last) {
        Editor editor = mPrefs.edit();
        editor.putString(USER_FIRSTNAME, first);
        editor.putString(USER_LASTNAME, last);
        editor.commit();
    }

    public void updateSharingAccounts(JSONArray data) {
        mPrefs.edit().putString(USER_SHARING_ACCOUNTS, data.toString()).commit();
    }

    public void setAvatarUrl(String url) {
        Editor editor = mPrefs.edit();
        editor.putString(USER_AVATAR, url);
        editor.putBoolean(USER_AVATAR_DEFAULT, false);
        editor.commit();
    }

    public void setAvatarImage(Bitmap b) {
        try {
            FileOutputStream fos = mContext.openFileOutput(AVATAR_FILE, Context.MODE_PRIVATE);
            // Any failure here, including a null bitmap, is caught, and then neither the flag nor
            // the broadcast happens.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // The flag and broadcast follow the close, so listeners read a complete file.
            mPrefs.edit().putBoolean(USER_AVATAR_DEFAULT, false).commit();
            mContext.sendBroadcast(new Intent("com.belvebex.panorama.ACTION_AVATARUPDATED"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Executes a AsyncTask to download the image at the URL returned by getAvatarUrl()
     */
    public void downloadAvatar() {
        DownloadTask dTask = new DownloadTask();
        // The URL is read now, so a later setAvatarUrl does not affect a download already started.
        dTask.execute(getAvatarUrl());
    }

    /**
     * The AsyncTask used for downloading avatar images given
     * a URL pointing to the remote image file.
     */
    private class DownloadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap b = null;
            // Only the first URL is used; an empty or malformed URL throws inside the try and
            // yields null.
            String url = urls[0];
            try {
                URL imageUrl = new URL(url);
                URLConnection ucon = imageUrl.openConnection();


                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                // 50 is only the starting capacity; the buffer grows as bytes are appended.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                try {
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }
                } finally {
                    bis.close();
                }

                byte[] imageData = baf.toByteArray();
                // decodeByteArray returns null for data that is not an image.
                b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);


            } catch (Exception e) {

            }

            return b;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; a null result leaves the stored avatar and flag unchanged
            // and sends no broadcast.
            if (result != null) {
                setAvatarImage(result);
            }
        }

    }


}
