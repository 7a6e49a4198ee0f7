/*
 * Runs the screen for sharing one panorama, named by the GUID extra, to the user's linked social
 * accounts. The account list and the current selection come from UserManager. The multi-choice
 * dialog writes each tick straight back to the selection, and the button label is rebuilt after
 * every change. Pressing share sends one signed request that lists the comma-joined account ids,
 * and shows a cancellable progress dialog. The reply comes back as a broadcast on the
 * SHARINGSOCIAL action, which the receiver registered between onResume and onPause handles.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.SharingRequest;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.ui.view.ActionBar;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePanoramaActivity extends Activity implements TextWatcher, DialogInterface.OnMultiChoiceClickListener {
    /**
     * Budget for the message. The counter shows this minus the current length, so it goes negative
     * once the text is longer than 119 characters.
     */
    private static final int MAX_CHARS = 119;
    private static final String DEBUG_TAG = "BELVEBEX";
    private ActionBar mActionBar;
    private EditText mMessageField;
    private TextView mCounter;
    private Button mSelectButton;
    private CheckBox mCaption;
    /**
     * Required. onCreate throws before any view is bound when the intent has no GUID extra.
     */
    private String mPanoramaGuid;
    private UserManager mManager;
    /**
     * All linkable accounts, read once in onCreate. The dialog's item indexes and the failure-name
     * lookup both rely on this list keeping the same order.
     */
    private ArrayList<JSONObject> mAccounts;
    /**
     * Set only while a share request is outstanding. The receiver dismisses it and sets it back to
     * null.
     */
    private ProgressDialog mProgress;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_social);
        mPanoramaGuid = getIntent().getStringExtra("com.belvebex.panorama.extra_guid");
        if (mPanoramaGuid == null) {
            throw new IllegalArgumentException("Cannot start Sharing Activity without a panorama ID");
        }
        mActionBar = (ActionBar) findViewById(R.id.actionbar);
        mMessageField = (EditText) findViewById(R.id.text_message);
        mCounter = (TextView) findViewById(R.id.text_counter);
        mSelectButton = (Button) findViewById(R.id.button_select);
        mCaption = (CheckBox) findViewById(R.id.checkbox_usecaption);

        mActionBar.setTitle(R.string.actionTitleShare);

        // The listener is attached before the text is cleared, so clearing it runs
        // afterTextChanged once and the counter starts at 119.
        mMessageField.addTextChangedListener(this);
        mMessageField.setText(null);

        mManager = UserManager.getInstance(this);
        mAccounts = mManager.getSharingAccounts();
        updateAccountsDisplay();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Register here and unregister in onPause. A reply broadcast while paused does not reach
        // this receiver, so its progress dialog is not dismissed by it; the user can cancel it.
        IntentFilter filter = new IntentFilter("com.belvebex.panorama.ACTION_SHARINGSOCIAL");
        registerReceiver(receiver, filter, PanoApp.BROADCAST_PERMISSION, null);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Builds parallel name and checked arrays over mAccounts. An account is pre-ticked when any
     * selected entry has the same accountid. Passing this as the listener sends each tick to
     * onClick right away, so OK only closes the dialog.
     */
    public void onSelectClick(View v) {
        String[] accountNames = new String[mAccounts.size()];
        boolean[] selectedItems = new boolean[mAccounts.size()];
        ArrayList<JSONObject> selected = mManager.getSelectedSharingAccounts();
        for (int i = 0; i < mAccounts.size(); ++i) {
            JSONObject item = mAccounts.get(i);
            accountNames[i] = item.optString("username");
            for (JSONObject object : selected) {
                if (object.optInt("accountid") == item.optInt("accountid")) {
                    selectedItems[i] = true;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Accounts");
        builder.setMultiChoiceItems(accountNames, selectedItems, this);
        builder.setPositiveButton(R.string.okButton, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onShareClick(View v) {
        ArrayList<JSONObject> selected = mManager.getSelectedSharingAccounts();
        // With nothing selected, no request is sent and only a toast is shown.
        if (selected.size() == 0) {
            Toast.makeText(this, getString(R.string.shareSelectAccountMessage), Toast.LENGTH_SHORT).show();
            return;
        }
        // Joins the account ids with commas and no trailing separator. For example, ids 12 and 34
        // give "12,34", and one id gives just "12".
        StringBuilder sb = new StringBuilder();
        Iterator<JSONObject> iterator = selected.iterator();
        while (iterator.hasNext()) {
            JSONObject account = iterator.next();
            sb.append(account.optString("accountid"));
            if (iterator.hasNext()) {
                sb.append(",");
            }
        }
        SharingRequest request = new SharingRequest(this, mPanoramaGuid, mMessageField.getText().toString(), sb.toString(), mCaption.isChecked());
        PanoLog.i(this, "onShareClick", "Sharing to: " + request.getURI().toString());
        // The result does not come back here. It is broadcast on the SHARINGSOCIAL action and
        // handled by the receiver.
        ApiTask.executeSignedRequest(request, this, "com.belvebex.panorama.ACTION_SHARINGSOCIAL");
        // The last argument makes the dialog cancellable, so the user can leave the spinner even
        // if no reply arrives.
        mProgress = ProgressDialog.show(this, "", "Sharing Panorama...", true, true);
    }

    /**
     * Chooses the button label from the selection size. For example, with three selected it shows
     * the first username and "2 others", because size minus one is 2.
     */
    private void updateAccountsDisplay() {
        String label = null;
        ArrayList<JSONObject> selected = mManager.getSelectedSharingAccounts();
        switch (selected.size()) {
            case 0:
                label = "Select a sharing account";
                break;

            case 1:
                label = String.format("Sharing as %s", selected.get(0).optString("username"));
                break;

            case 2:
                label = String.format("Sharing as %s and %s", selected.get(0).optString("username"), selected.get(1).optString("username"));
                break;

            default:
                label = String.format("Sharing as %s and %d others", selected.get(0).optString("username"), selected.size() - 1);
                break;
        }
        mSelectButton.setText(label);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.DialogInterface.OnMultiChoiceClickListener#onClick(android.content.DialogInterface, int, boolean)
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is an index into mAccounts, since onSelectClick built the dialog items in that
        // same order.
        JSONObject item = mAccounts.get(which);
        ArrayList<JSONObject> selected = mManager.getSelectedSharingAccounts();
        // Unticking removes only the first selected entry whose accountid matches. Ticking appends
        // the item from mAccounts.
        if (isChecked == false) {
            for (int i = 0; i < selected.size(); ++i) {
                JSONObject piece = selected.get(i);
                if (piece.optInt("accountid") == item.optInt("accountid")) {
                    selected.remove(piece);
                    break;
                }
            }
        } else {
            selected.add(item);
        }
        // Writes the edited list back to UserManager, so the choice is kept beyond this dialog,
        // and then refreshes the label.
        mManager.updateSelectedSharingAccounts(selected);
        updateAccountsDisplay();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
        // For example, a 20-character message shows 99.
        int remaining = MAX_CHARS - s.length();
        mCounter.setText(String.valueOf(remaining));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Handles the share reply. The progress dialog is dismissed before the action is even checked.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            if (intent.getAction().equals("com.belvebex.panorama.ACTION_SHARINGSOCIAL")) {
                String response = ApiHelper.getApiResponseString(intent.getExtras());
                try {
                    JSONObject result = new JSONObject(response);
                    PanoLog.i(this, "onReceive", result.toString(2));
                    // On "ok" the success count is toasted. Failed entries are then matched to
                    // usernames through mAccounts by accountid, and any id not found there adds no
                    // line.
                    if (result.getString("status").equals("ok")) {
                        JSONArray success = result.getJSONArray("success");
                        JSONArray failed = result.getJSONArray("failed");
                        Toast.makeText(SharePanoramaActivity.this, "Successfully shared with " + success.length() + " accounts", Toast.LENGTH_SHORT).show();
                        if (failed.length() != 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("The following accounts could not share the panorama:\n");
                            for (int i = 0; i < failed.length(); ++i) {
                                JSONObject failure = failed.getJSONObject(i);
                                for (JSONObject piece : mAccounts) {
                                    if (piece.optInt("accountid") == failure.optInt("accountid")) {
                                        sb.append(piece.optString("username"));
                                        sb.append("\n");
                                    }
                                }
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(SharePanoramaActivity.this);
                            builder.setTitle("Some Accounts Failed");
                            builder.setMessage(sb.toString());
                            builder.setPositiveButton(R.string.okButton, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // The screen only closes when every account succeeded. After partial
                            // failure it stays open and shows the dialog.
                            finish();
                        }
                    } else {
                        Toast.makeText(SharePanoramaActivity.this, "Error Occurred Sharing Data", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A response that cannot be parsed, or that lacks status, success or failed,
                    // ends here with the same toast as a non-ok status.
                    Toast.makeText(SharePanoramaActivity.this, "Error Occurred Sharing Data", Toast.LENGTH_SHORT).show();
                    Log.w(DEBUG_TAG, e);
                }
            }
        }
    };
}
