/*
 * Finishes creating an account by collecting a first and last name for login credentials gathered
 * earlier, sending the create request and moving on based on the server's answer. The factory puts
 * every value into the arguments, onCreate copies them into fields, and onActivityCreated fills
 * the two name fields from them. The create button stays disabled until both fields hold text. A
 * click hands the request to ApiTask with an action name, shows a progress dialog, and expects the
 * answer as a broadcast on that action, which the receiver handles only while the fragment is
 * resumed. On success the user is stored and the screen is replaced by the verify screen for
 * service 1 or by the welcome screen otherwise.
 */
package com.belvebex.panorama.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.CreateRequest;
import com.belvebex.panorama.api.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFragment extends Fragment implements View.OnClickListener, TextWatcher {
    private Button createButton;
    private EditText firstnameField;
    private EditText lastnameField;
    private TextView privacyText;

    /**
     * Credentials copied from the arguments in onCreate; all three go unchanged into the create
     * request, and mService also picks the screen shown after success.
     */
    private int mService;
    private String mIdentity;
    private String mSecret;

    /**
     * Names from the arguments, written into the edit fields once the activity exists; the request
     * reads the fields, not these.
     */
    private String mFirstname;
    private String mLastname;

    /**
     * Non-null only while a request is pending; the receiver dismisses and clears it before
     * looking at the answer.
     */
    private ProgressDialog mProgress;

    /**
     * Precondition for onCreate: the fragment must come from here, since onCreate reads every
     * value from getArguments and would fail on a fragment built without them.
     */
    public static CreateFragment newInstance(int service, String identity, String secret,
            String firstname, String lastname) {
        CreateFragment f = new CreateFragment();
        // In the arguments, which the system hands back when it recreates the fragment
        Bundle args = new Bundle();
        args.putInt("service", service);
        args.putString("identity", identity);
        args.putString("secret", secret);
        args.putString("firstname", firstname);
        args.putString("lastname", lastname);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Runs before onCreateView, so the names are in place before onActivityCreated copies them
        // into the views.
        setLoginCreds(args.getInt("service"), args.getString("identity"), args.getString("secret"));
        setUserName(args.getString("firstname"), args.getString("lastname"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.account_create, container, false);

        createButton = (Button) content.findViewById(R.id.button_create);
        firstnameField = (EditText) content.findViewById(R.id.firstname);
        lastnameField = (EditText) content.findViewById(R.id.lastname);
        privacyText = (TextView) content.findViewById(R.id.privacy_text);

        privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyText.setText(Html.fromHtml(getString(R.string.createPrivacy)));
        AccountActivity.stripUnderlines(privacyText);

        // Starts disabled; afterTextChanged turns it on only when both names are non-empty.
        createButton.setEnabled(false);

        firstnameField.addTextChangedListener(this);
        lastnameField.addTextChangedListener(this);
        createButton.setOnClickListener(this);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setting the text fires afterTextChanged, so prefilled names enable the button here
        // without any typing.
        firstnameField.setText(mFirstname);
        lastnameField.setText(mLastname);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with the app's permission, so only broadcasters holding it reach the
        // receiver; paired with the unregister in onPause, so the handler, which uses the fragment
        // manager, runs only while resumed.
        getActivity().registerReceiver(receiver, new IntentFilter("com.belvebex.panorama.ACTION_CREATEACCOUNT"), PanoApp.BROADCAST_PERMISSION, null);
    }
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closed first so the spinner goes away on every outcome, including a missing or
            // unparsable answer.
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

                // A missing status makes getString throw, which lands in the catch and shows the
                // generic toast; "exists" and "invalid" each get their own dialog, and any other
                // value except "ok" gets the toast.
                String status = result.getString("status");
                if (status.equals("exists")) {
                    AccountActivity.displayNoticeDialog(getActivity(),
                            R.string.loginExistsTitle, R.string.loginExistsMessage);
                } else if (status.equals("invalid")) {
                    AccountActivity.displayNoticeDialog(getActivity(),
                            R.string.createErrorTitle, R.string.createErrorMessage);
                } else if (!status.equals("ok")) {
                    Toast.makeText(getActivity(),
                            "Error Occurred During Create", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Stored before navigating, so the next screen reading UserManager already
                    // sees the new user.
                    UserManager.getInstance(getActivity()).storeUser(result);
                    getFragmentManager().popBackStack();
                    // service 1 accounts need their email verified first
                    if (mService == 1) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        // The identity is what the verify screen shows as the email to confirm.
                        ft.replace(R.id.fragment_container, VerifyFragment
                                .newInstance(mIdentity));
                        ft.commit();
                    } else {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment_container, WelcomeFragment.newInstance());
                        ft.commit();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(),
                        "Error Occurred During Create", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    private void setLoginCreds(int service, String identity, String secret) {
        mService = service;
        mIdentity = identity;
        mSecret = secret;
    }

    private void setUserName(String firstname, String lastname) {
        mFirstname = firstname;
        mLastname = lastname;
    }

    @Override
    public void onClick(View v) {
        // hide the soft keyboard
        InputMethodManager imm = (InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Names come from the edit fields, so edits made after the prefill are what is sent.
        CreateRequest request = new CreateRequest(getActivity(), mService, mIdentity, mSecret,
                firstnameField.getText().toString(), lastnameField.getText().toString());
        // This action string must match the filter in onResume, or the answer never reaches the
        // receiver.
        ApiTask.executeRequest(request, getActivity(), "com.belvebex.panorama.ACTION_CREATEACCOUNT");

        // Indeterminate and cancelable; cancelling only closes the dialog, and the receiver still
        // handles the answer when it comes.
        mProgress = ProgressDialog.show(getActivity(), "", "Creating Account...", true, true);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are read whichever one changed, since the same watcher is attached to each.
        CharSequence f = firstnameField.getText();
        CharSequence l = lastnameField.getText();

        // Only zero length counts as empty, so a name of just spaces still enables the button.
        if (TextUtils.isEmpty(f) || TextUtils.isEmpty(l)) {
            createButton.setEnabled(false);
        } else {
            createButton.setEnabled(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
