/*
 * A dialog where the user types a new email, which is sent as a signed request; on success the
 * email returned by the server is handed to the VerifyFragment set as this dialog's target and the
 * dialog closes. Unlike the other account screens, the receiver here is registered in onCreate and
 * removed in onDestroy, so it covers the whole life of the dialog. The change button starts the
 * request and shows a progress dialog; cancel, or any other button, just dismisses.
 */
package com.belvebex.panorama.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.SetEmailRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailFragment extends DialogFragment implements View.OnClickListener {

    private EditText emailField;

    /**
     * Non-null only while a change request is pending; the receiver dismisses and clears it first.
     */
    private ProgressDialog mProgress;

    public static EmailFragment newInstance() {
        EmailFragment f = new EmailFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emailField = new EditText(getActivity());
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("New Email");
        // Kept until destroy, so an answer that comes while the app is in the background still
        // closes the wait
        getActivity().registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_CHANGEEMAIL"), PanoApp.BROADCAST_PERMISSION, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The title goes on the dialog that the DialogFragment wraps around this view.
        getDialog().setTitle(R.string.emailChangePrompt);

        View content = inflater.inflate(R.layout.account_email, container, false);

        // This is the field the click handler reads when sending the request.
        emailField = (EditText) content.findViewById(R.id.email_text);

        content.findViewById(R.id.change).setOnClickListener(this);
        content.findViewById(R.id.cancel).setOnClickListener(this);

        return content;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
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
                // Any status other than "ok" shows a toast and leaves the dialog open, so the user
                // can correct the address and try again.
                if (!status.equals("ok")) {
                    Toast.makeText(getActivity(),
                            "Error verifying email with Examplesoft", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Precondition: the target must be a VerifyFragment set with setTargetFragment
                    // before show, or the cast fails; VerifyFragment does this when it opens the
                    // dialog.
                    VerifyFragment target = (VerifyFragment) getTargetFragment();
                    // The screen shows the email the server returned, not the text typed; a
                    // missing "email" key throws and ends in the toast.
                    target.updateEmail(result.getString("email"));
                    // Through the dialog, which removes this fragment even after the state is saved
                    getDialog().dismiss();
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
        // hide the soft keyboard
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // The keyboard is hidden for both buttons before branching.
        switch (v.getId()) {
        case R.id.change:
            SetEmailRequest request = new SetEmailRequest(getActivity(),
                    emailField.getText().toString());
            // Sent on its own action, so only this dialog's receiver picks up the answer.
            ApiTask.executeSignedRequest(request, getActivity(), "com.belvebex.panorama.ACTION_CHANGEEMAIL");
            mProgress = ProgressDialog.show(getActivity(), "", "Setting Email...", true, true);
            break;
        default: // cancel
            dismiss();
            break;
        }
    }

}
