/*
 * Manages the user's linked sharing accounts. It lists them from UserManager's cached list and
 * adds a footer row for adding a new account. Tapping the footer offers a Twitter or Facebook
 * link, and tapping any other row offers deletion. Add and delete requests each end in a
 * broadcast, and on "ok" the receiver chains a list request. The list reply updates UserManager's
 * cache, refills the adapter and dismisses the shared progress dialog.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.api.AddSharingRequest;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.DeleteSharingRequest;
import com.belvebex.panorama.api.ListSharingRequest;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.ui.view.ActionBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingAccountsActivity extends Activity implements AdapterView.OnItemClickListener, Facebook.DialogListener {
    /**
     * Request code matched in onActivityResult to recognise the Twitter auth screen's result.
     */
    private static final int REQ_TWITTER = 100;
    private ListView mList;
    private SharingAdapter mAdapter;
    private View mFooter;
    private Facebook mFacebook;
    /**
     * Stays up from an add or delete request through the follow-up list request. It is cleared by
     * dismissProgress.
     */
    private ProgressDialog mProgress;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing_list);
        mFacebook = new Facebook(AccountActivity.FB_APPID);

        ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar);
        actionbar.setTitle(R.string.actionTitleSharingList);
        mList = (ListView) findViewById(R.id.list);
        mAdapter = new SharingAdapter(this, UserManager.getInstance(this).getSharingAccounts());
        mFooter = setUpFooter();
        // The footer is added before setAdapter because older ListView versions reject
        // addFooterView after an adapter is set.
        mList.addFooterView(mFooter);
        mList.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.belvebex.panorama.ACTION_SHARINGADD");
        // One receiver is registered under three filters. The single unregisterReceiver call in
        // onPause removes all three registrations.
        registerReceiver(receiver, filter, PanoApp.BROADCAST_PERMISSION, null);
        filter = new IntentFilter("com.belvebex.panorama.ACTION_SHARINGDELETE");
        registerReceiver(receiver, filter, PanoApp.BROADCAST_PERMISSION, null);
        filter = new IntentFilter("com.belvebex.panorama.ACTION_SHARINGLIST");
        registerReceiver(receiver, filter, PanoApp.BROADCAST_PERMISSION, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful Twitter auth result is used. Its token and secret extras are sent with
        // service code 3.
        if (requestCode == REQ_TWITTER && resultCode == RESULT_OK) {
            accountAuthorize(3, data.getStringExtra(AccountActivity.KEY_TOKEN), data.getStringExtra(AccountActivity.KEY_SECRET));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The footer is recognised by view identity. It comes after the adapter rows, so any other
        // position maps directly to an adapter index.
        if (v == mFooter) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.addAccountTitle);
            builder.setItems(new String[] {"Add Twitter Account", "Add Facebook Account"}, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            SharingAccountsActivity.this.addTwitterAccount();
                            break;

                        case 1:
                            SharingAccountsActivity.this.addFacebookAccount();
                            break;
                    }
                }

            });
            builder.setNegativeButton(R.string.cancelButton, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Copied into a final local so the OK listener can read the position after this method
            // returns.
            final int selected = position;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.warningicon);
            builder.setTitle(R.string.deleteAccountTitle);
            builder.setMessage(R.string.deleteAccountMessage);
            builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject item = mAdapter.getItem(selected);
                    // The delete request names the row's service string and accountid. The reply
                    // arrives as a SHARINGDELETE broadcast.
                    DeleteSharingRequest request = new DeleteSharingRequest(SharingAccountsActivity.this, item.optString("service"), item.optInt("accountid"));
                    ApiTask.executeSignedRequest(request, SharingAccountsActivity.this, "com.belvebex.panorama.ACTION_SHARINGDELETE");
                    mProgress = ProgressDialog.show(SharingAccountsActivity.this, "", "Removing Account...", true, true);
                }
            });
            builder.setNegativeButton(R.string.cancelButton, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void addTwitterAccount() {
        Intent intent = new Intent(this, TwitterAuthActivity.class);
        startActivityForResult(intent, REQ_TWITTER);
    }

    private void addFacebookAccount() {
        try {
            // Logging out first forces a fresh Facebook login. Any exception from the logout is
            // printed and ignored so the authorize call still runs.
            mFacebook.logout(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // activity code -1 forces the dialog-based login
        mFacebook.authorize(this, new String[] {"publish_stream", "email", "offline_access"}, -1, this);
    }

    /**
     * Sends the add request with the given service code, identity and secret. The progress dialog
     * it opens stays up until the chained list reply arrives or an error ends the chain.
     */
    private void accountAuthorize(int service, String identity, String secret) {
        ApiTask.executeSignedRequest(new AddSharingRequest(this, service, identity, secret), this, "com.belvebex.panorama.ACTION_SHARINGADD");
        mProgress = ProgressDialog.show(this, "", "Adding Account...", true, true);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String response = ApiHelper.getApiResponseString(intent.getExtras());

            // A missing response only ends the progress dialog. The list is left as it was.
            if (response == null) {
                dismissProgress();
            } else {
                try {
                    JSONObject result = new JSONObject(response);
                    PanoLog.i(this, "onReceive", result.toString(2));
                    if (result.getString("status").equals("ok")) {
                        if (intent.getAction().equals("com.belvebex.panorama.ACTION_SHARINGADD")
                                || intent.getAction().equals("com.belvebex.panorama.ACTION_SHARINGDELETE")) {
                            // A successful add or delete does not touch the list directly. It
                            // starts a list request, and the progress dialog stays up until that
                            // reply arrives.
                            ApiTask.executeSignedRequest(new ListSharingRequest(context), context, "com.belvebex.panorama.ACTION_SHARINGLIST");
                        }
                        if (intent.getAction().equals("com.belvebex.panorama.ACTION_SHARINGLIST")) {
                            dismissProgress();
                            JSONArray accounts = result.getJSONArray("accounts");
                            // The server's list replaces the UserManager cache first. The adapter
                            // is then cleared and refilled from the same array, so both hold the
                            // same accounts.
                            UserManager.getInstance(context).updateSharingAccounts(accounts);
                            mAdapter.clear();
                            for (int i = 0; i < accounts.length(); ++i) {
                                mAdapter.add(accounts.getJSONObject(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // A non-ok status, or a reply missing a field it expects, stops the chain
                        // and only dismisses the progress dialog.
                        dismissProgress();
                    }
                } catch (JSONException e) {
                    dismissProgress();
                    e.printStackTrace();
                }
            }
        }

        // Null-checked so repeated or unexpected broadcasts do not dismiss the dialog twice.
        private void dismissProgress() {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }
    };

    /**
     * Shows one account per row: its username, a "Login Account" line when usage is "auth", and a
     * service icon.
     */
    private class SharingAdapter extends ArrayAdapter<JSONObject> {

        public SharingAdapter(Context context, ArrayList<JSONObject> items) {
            // The resource passed here is only used by ArrayAdapter's own view creation, which
            // getView overrides.
            super(context, R.id.line1);
            for (JSONObject piece : items) {
                add(piece);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses a recycled row when one is given. Every field is set below, so old contents
            // are replaced, apart from the icon for unknown services.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.sharing_list_row, parent, false);
            }

            JSONObject item = getItem(position);

            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            TextView line1 = (TextView) row.findViewById(R.id.line1);
            TextView line2 = (TextView) row.findViewById(R.id.line2);

            line1.setText(item.optString("username"));
            if (item.optString("usage").equals("auth")) {
                line2.setText("Login Account");
                line2.setVisibility(View.VISIBLE);
            } else {
                line2.setText(null);
                line2.setVisibility(View.GONE);
            }
            if (item.optString("service").equals("twitter")) {
                icon.setImageResource(R.drawable.twitter_icon);
            }
            // Services other than "twitter" and "facebook" leave the icon unchanged.
            if (item.optString("service").equals("facebook")) {
                icon.setImageResource(R.drawable.facebook_icon);
            }

            return row;
        }

    }

    private View setUpFooter() {
        // Uses the account row layout so the footer looks like a list item. It needs mList to be
        // assigned first, as it is in onCreate.
        View row = getLayoutInflater().inflate(R.layout.sharing_list_row, mList, false);

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView line1 = (TextView) row.findViewById(R.id.line1);
        TextView line2 = (TextView) row.findViewById(R.id.line2);

        line1.setText("Add Account");
        line2.setVisibility(View.GONE);
        icon.setImageResource(R.drawable.add_icon);

        return row;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.facebook.android.Facebook.DialogListener#onComplete(android.os.Bundle)
     */
    @Override
    public void onComplete(Bundle values) {
        // Facebook login finished. Its access token and the app secret constant from
        // AccountActivity are sent with service code 4.
        accountAuthorize(4, mFacebook.getAccessToken(), AccountActivity.FB_APPSECRET);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.facebook.android.Facebook.DialogListener#onFacebookError(com.facebook.android.FacebookError)
     */
    @Override
    public void onFacebookError(FacebookError e) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.facebook.android.Facebook.DialogListener#onError(com.facebook.android.DialogError)
     */
    @Override
    public void onError(DialogError e) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.facebook.android.Facebook.DialogListener#onCancel()
     */
    @Override
    public void onCancel() {
    }
}
