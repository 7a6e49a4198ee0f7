/*
 * Sends every sign-in path through one set of fields. The email, Twitter and Facebook paths set
 * mService, mIdentity and mSecret, plus a name for Twitter. Then login() sends a LoginRequest, or
 * in create mode the email is checked first. ApiTask broadcasts the replies to one receiver,
 * registered in onResume for both actions, which closes the progress dialog and branches on the
 * JSON status. A successful login stores the user and switches AccountActivity to the account
 * fragment. A free email, or a not_found reply for a social account, moves to CreateFragment with
 * the saved fields.
 */
package com.belvebex.panorama.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvebex.panorama.PanoApp;
import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;
import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.activities.TwitterAuthActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.CheckEmailRequest;
import com.belvebex.panorama.api.LoginRequest;
import com.belvebex.panorama.api.UserManager;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen, which a link turns into the create-account screen. Email accounts log in
 * directly or, when creating, have their email checked before CreateFragment asks for the name.
 * Twitter and Facebook sign-ins log in with the linked account, or create one when none exists.
 */
public class AuthorizeFragment extends Fragment implements View.OnClickListener, Facebook.DialogListener {
    /**
     * The two actions ApiTask broadcasts replies under; the receiver tells an email check from a
     * login by the action alone.
     */
    private static final String ACTION_LOGIN = "com.belvebex.panorama.ACTION_LOGIN";
    private static final String ACTION_CHECKEMAIL = "com.belvebex.panorama.ACTION_CHECKEMAIL";

    private View accountHeader;
    private View newHeader;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private Button twitterButton;
    private Button facebookButton;
    private TextView togglePrompt;
    private TextView toggleLink;
    private TextView forgotPassword;

    /**
     * False shows login mode; toggle_link flips it and updateMode redraws. It is not saved, so a
     * recreated fragment starts in login mode.
     */
    private boolean mCreating = false;
    /**
     * Kept so onComplete can read the access token from the same instance that ran the authorize
     * dialog.
     */
    private Facebook mFacebook;
    /**
     * The dialog for the request in flight; the receiver dismisses it and clears it so it is never
     * dismissed twice.
     */
    private ProgressDialog mProgress;

    /** The service, token, secret and name of the last login attempt, for creating on a miss. */
    private int mService;
    private String mIdentity;
    private String mSecret;
    /**
     * The names start empty and only the Twitter path fills them; they are passed on unchanged to
     * CreateFragment.
     */
    private String mFirstname = "";
    private String mLastname = "";

    public static AuthorizeFragment newInstance() {
        return new AuthorizeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.account_login, container, false);

        accountHeader = content.findViewById(R.id.account_header);
        newHeader = content.findViewById(R.id.new_header);
        usernameField = (EditText) content.findViewById(R.id.username);
        passwordField = (EditText) content.findViewById(R.id.password);
        loginButton = (Button) content.findViewById(R.id.button_login);
        twitterButton = (Button) content.findViewById(R.id.button_twitter);
        facebookButton = (Button) content.findViewById(R.id.button_facebook);
        togglePrompt = (TextView) content.findViewById(R.id.toggle_prompt);
        toggleLink = (TextView) content.findViewById(R.id.toggle_link);
        forgotPassword = (TextView) content.findViewById(R.id.forgot_password);

        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        forgotPassword.setText(Html.fromHtml(getString(R.string.forgotPassword)));
        AccountActivity.stripUnderlines(forgotPassword);

        loginButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        toggleLink.setOnClickListener(this);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both actions share one receiver object and require PanoApp.BROADCAST_PERMISSION of the
        // sender; the single unregister in onPause removes both filters.
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_LOGIN), PanoApp.BROADCAST_PERMISSION, null);
        getActivity().registerReceiver(receiver, new IntentFilter(ACTION_CHECKEMAIL), PanoApp.BROADCAST_PERMISSION, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Shows the texts, header and title of the login or the create mode.
     */
    private void updateMode() {
        accountHeader.setVisibility(mCreating ? View.GONE : View.VISIBLE);
        newHeader.setVisibility(mCreating ? View.VISIBLE : View.GONE);
        loginButton.setText(mCreating ? R.string.accountButtonCreate : R.string.accountButtonLogin);
        twitterButton.setText(mCreating ? R.string.twitterButtonCreate : R.string.twitterButtonLogin);
        facebookButton.setText(mCreating ? R.string.facebookButtonCreate : R.string.facebookButtonLogin);
        togglePrompt.setText(mCreating ? R.string.toggleAccountCreate : R.string.toggleAccountLogin);
        toggleLink.setText(mCreating ? R.string.toggleLinkCreate : R.string.toggleLinkLogin);
        forgotPassword.setVisibility(mCreating ? View.GONE : View.VISIBLE);
        if (mCreating) {
            usernameField.setHint(R.string.createEmailHint);
            passwordField.setHint(R.string.createPasswordHint);
        }
        getActivity().setTitle(mCreating ? R.string.actionTitleCreate : R.string.actionTitleLogin);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.toggle_link:
            mCreating = !mCreating;
            updateMode();
            break;
        case R.id.button_login:
            submitEmailAccount();
            break;
        case R.id.button_twitter:
            // The result comes back to onActivityResult under REQ_TWITTER; a canceled result is
            // ignored there.
            startActivityForResult(new Intent(getActivity(), TwitterAuthActivity.class), AccountActivity.REQ_TWITTER);
            break;
        case R.id.button_facebook:
            mFacebook = new Facebook(AccountActivity.FB_APPID);
            // The outcome arrives through the DialogListener methods at the end of this class.
            mFacebook.authorize(getActivity(), new String[] {"publish_stream", "email", "offline_access"}, -1, this);
            break;
        default:
            throw new IllegalArgumentException("Unknown Button Pressed");
        }
    }

    /**
     * Logs in with, or checks before creating, the typed email and password; empty fields are
     * refused before any request.
     */
    private void submitEmailAccount() {
        // Only the email is trimmed; the password is kept exactly as typed, spaces included.
        String email = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            AccountActivity.displayNoticeDialog(getActivity(), R.string.loginErrorTitle, R.string.loginErrorMessage);
            return;
        }
        // Service code 1 marks an email account; Twitter uses 3 and Facebook 4. Each attempt
        // overwrites the saved fields, so a later create step uses the latest submission.
        mService = 1;
        mIdentity = email;
        mSecret = password;
        mFirstname = "";
        mLastname = "";
        if (mCreating) {
            try {
                // The request is built before the dialog shows, so if CheckEmailRequest throws,
                // the notice appears and no progress dialog is left open.
                ApiTask.executeRequest(new CheckEmailRequest(email), getActivity(), ACTION_CHECKEMAIL);
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                AccountActivity.displayNoticeDialog(getActivity(), R.string.loginInvalidEmailTitle, R.string.loginInvalidEmailMessage);
                return;
            }
            // The last two flags make the dialog indeterminate and cancelable, so the user can
            // dismiss it while the reply is pending.
            mProgress = ProgressDialog.show(getActivity(), "", "Checking Email...", true, true);
        } else {
            login();
        }
    }

    private void login() {
        // mService tells the server how to read the other two values: email and password, Twitter
        // token and secret, or Facebook token with the app secret.
        LoginRequest request = new LoginRequest(getActivity(), mService, mIdentity, mSecret);
        ApiTask.executeRequest(request, getActivity(), ACTION_LOGIN);
        mProgress = ProgressDialog.show(getActivity(), "", "Logging In...", true, true);
    }

    /**
     * Asks for the account's name next; CreateFragment pops itself when the account is made.
     */
    private void showCreate() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The email path passes empty names; the Twitter path passes the split screen name.
        ft.replace(R.id.fragment_container, CreateFragment.newInstance(mService, mIdentity, mSecret, mFirstname, mLastname));
        // On the back stack, so Back from CreateFragment returns to this screen.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is non-null here because TwitterAuthActivity always attaches a result intent with
        // RESULT_OK.
        if (requestCode == AccountActivity.REQ_TWITTER && resultCode == Activity.RESULT_OK) {
            mService = 3;
            mIdentity = data.getStringExtra(AccountActivity.KEY_TOKEN);
            mSecret = data.getStringExtra(AccountActivity.KEY_SECRET);
            String fullName = data.getStringExtra(AccountActivity.TWITTER_FULL_NAME);
            // A missing name becomes empty, so the split below never sees null.
            fullName = fullName == null ? "" : fullName.trim();
            // For "First Middle Last" this gives first name "First" and last name "Middle Last"; a
            // single word leaves the last name empty.
            int space = fullName.indexOf(' ');
            mFirstname = space < 0 ? fullName : fullName.substring(0, space);
            mLastname = space < 0 ? "" : fullName.substring(space + 1);
            login();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog closes first, so it goes away whatever the reply turns out to be.
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
            String apiResult = ApiHelper.getApiResponseString(intent.getExtras());
            // Null means ApiTask reported an exception or returned no body, for example when the
            // network is down.
            if (apiResult == null) {
                Toast.makeText(getActivity(), "Unable to reach Belvebex", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject result = new JSONObject(apiResult);
                PanoLog.i(this, "onReceive", result.toString(2));
                String status = result.getString("status");
                // Email check: ok means the address is free and the name step follows; exists, and
                // any other status, show a notice and stay here.
                if (ACTION_CHECKEMAIL.equals(intent.getAction())) {
                    if (status.equals("ok")) {
                        showCreate();
                    } else if (status.equals("exists")) {
                        AccountActivity.displayNoticeDialog(getActivity(), R.string.loginExistsTitle, R.string.loginExistsMessage);
                    } else {
                        AccountActivity.displayNoticeDialog(getActivity(), R.string.loginInvalidEmailTitle, R.string.loginInvalidEmailMessage);
                    }
                } else if (status.equals("ok")) {
                    UserManager.getInstance(getActivity()).storeUser(result);
                    ((AccountActivity) getActivity()).loadRootFragment(AccountActivity.FRAGMENT_ACCOUNT);
                } else if (status.equals("not_found")) {
                    if (mService == 1) {
                        AccountActivity.displayNoticeDialog(getActivity(), R.string.loginMustCreateTitle, R.string.loginMustCreateMessage);
                    } else {
                        showCreate();
                    }
                } else {
                    AccountActivity.displayNoticeDialog(getActivity(), R.string.loginErrorTitle, R.string.loginErrorMessage);
                }
            } catch (JSONException e) {
                // A body that is not JSON, or has no status, only prints a stack trace; the
                // progress dialog is already closed.
                e.printStackTrace();
            }
        }
    };

    /**
     * Facebook sign-in finished: log in with its token, creating the account if there is none.
     */
    @Override
    public void onComplete(Bundle values) {
        mService = 4;
        mIdentity = mFacebook.getAccessToken();
        // For Facebook the app secret goes in the secret slot next to the user's access token.
        mSecret = AccountActivity.FB_APPSECRET;
        mFirstname = "";
        mLastname = "";
        login();
    }

    @Override
    public void onFacebookError(FacebookError e) {
        // Facebook errors are only logged, so the screen stays as it was with no notice.
        PanoLog.e(this, "onFacebookError", e.getMessage());
    }

    @Override
    public void onError(DialogError e) {
        PanoLog.e(this, "onError", e.getMessage());
    }

    /**
     * Cancelling the Facebook dialog leaves the screen and saved fields unchanged.
     */
    @Override
    public void onCancel() {
    }
}
