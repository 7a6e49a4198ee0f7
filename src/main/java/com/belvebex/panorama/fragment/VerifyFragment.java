/*
 * Shows the email awaiting verification and lets the user check its status, change it, or skip
 * ahead to the welcome screen. Verify sends a signed request whose answer comes back as a
 * broadcast; status "ok" with email_verified true moves on to WelcomeFragment, and false shows a
 * notice. The email lives in mDisplayEmail, set by the factory or by EmailFragment through
 * updateEmail, and it is saved in instance state so it survives recreation. While resumed the
 * fragment also puts a Skip action in the host AccountActivity's action bar, with itself as the
 * click listener.
 */
package com.belvebex.panorama.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.api.VerifyRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyFragment extends Fragment implements View.OnClickListener {
    private Button verifyButton;
    private TextView emailText;
    private TextView changeLink;
    /**
     * Kept apart from the TextView because the factory sets it before any view exists.
     */
    private CharSequence mDisplayEmail;

    /**
     * Non-null only while a verify request is pending.
     */
    private ProgressDialog mProgress;

    public static VerifyFragment newInstance(CharSequence email) {
        VerifyFragment f = new VerifyFragment();
        // Held in a field rather than the arguments; onSaveInstanceState is what carries it across
        // recreation.
        f.updateEmail(email);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.account_verify, container, false);

        verifyButton = (Button) content.findViewById(R.id.button_verify);
        emailText = (TextView) content.findViewById(R.id.email_text);
        changeLink = (TextView) content.findViewById(R.id.change_link);

        verifyButton.setOnClickListener(this);
        changeLink.setOnClickListener(this);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A recreated fragment gets its email back from the saved state
        if (savedInstanceState != null) {
            mDisplayEmail = savedInstanceState.getCharSequence("email");
        }
        emailText.setText(mDisplayEmail);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("email", mDisplayEmail);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_VERIFYEMAIL"), PanoApp.BROADCAST_PERMISSION, null);

        // The host must be an AccountActivity, or this cast fails.
        AccountActivity aa = (AccountActivity)getActivity();
        aa.setTitle(R.string.actionTitleVerify);
        // This fragment is the listener, so a Skip press arrives in onClick under
        // R.id.actionbar_skip.
        aa.setActionBarAction(R.id.actionbar_skip,
                R.drawable.action_skip, "Skip", this);
    }
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);

        AccountActivity aa = (AccountActivity)getActivity();
        // Removed on pause so the Skip action never outlives this screen.
        aa.clearActionBarAction();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            String apiResult = ApiHelper.getApiResponseString(intent.getExtras());
            if (apiResult == null) {
                return;
            }

            try {
                JSONObject result = new JSONObject(apiResult);
                PanoLog.i(this, "onReceive", result.toString(2));

                String status = result.getString("status");
                // Any status other than "ok" shows a toast and keeps the user here.
                if (!status.equals("ok")) {
                    Toast.makeText(getActivity(),
                            "Error verifying email with Examplesoft", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    UserManager m = UserManager.getInstance(getActivity());
                    // A missing email_verified key makes getBoolean throw, which ends in the
                    // toast.
                    m.setVerified(result.getBoolean("email_verified"));

                    // Decides from the flag just stored in UserManager.
                    if (m.isVerified()) {
                        showWelcome();
                    } else {
                        AccountActivity.displayNoticeDialog(getActivity(), 
                                R.string.createNotVerifiedTitle, R.string.createNotVerifiedMessage);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),
                        "Error verifying email with Examplesoft", Toast.LENGTH_SHORT)
                        .show();
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_verify:
            VerifyRequest request = new VerifyRequest(getActivity());
            ApiTask.executeSignedRequest(request, getActivity(), "com.belvebex.panorama.ACTION_VERIFYEMAIL");
            mProgress = ProgressDialog.show(getActivity(), "", "Checking Email Verification...", true, true);
            break;
        // The positive button skips to the welcome screen; the negative one only closes the
        // dialog, leaving the user here to verify.
        case R.id.actionbar_skip: {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.skipVerifyTitle);
            builder.setMessage(R.string.skipVerifyMessage);
            builder.setPositiveButton(R.string.skipButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showWelcome();
                }
            });
            builder.setNegativeButton(R.string.verifyButton, null);
            builder.create().show();
            break;
        }
        case R.id.change_link:
            EmailFragment email = EmailFragment.newInstance();
            // The target lets EmailFragment call updateEmail on this fragment after a successful
            // change.
            email.setTargetFragment(this, 0);
            email.show(getFragmentManager(), "email");
            break;
        // Any other view id throws.
        default:
            throw new IllegalArgumentException("Unknown Button Clicked");
        }
    }

    private void showWelcome() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, WelcomeFragment.newInstance());
        ft.commit();
    }

    /**
     * Callable before the view exists: the null check then only updates the field, and
     * onActivityCreated later copies it into the view.
     */
    public void updateEmail(CharSequence email) {
        mDisplayEmail = email;
        if (emailText != null) {
            emailText.setText(email);
        }
    }
}
