/*
 * Fills the account home from UserManager's stored user on every resume, and again whenever an
 * avatar-updated broadcast arrives. Each button leads somewhere else: another activity, a web
 * page, the review flow, or logging out back to the login fragment. The receiver is registered in
 * onResume and removed in onPause, so an update that lands while the screen is paused is picked up
 * by the refresh on the next resume. The hosting activity must be AccountActivity, whose title,
 * action bar and fragment switching are called directly.
 */
package com.belvebex.panorama.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belvebex.panorama.R;
import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.activities.AvatarUpdateActivity;
import com.belvebex.panorama.activities.CaptureActivity;
import com.belvebex.panorama.activities.MigrationDialogs;
import com.belvebex.panorama.activities.SharingAccountsActivity;
import com.belvebex.panorama.activities.WebActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.ui.view.RoundedImageView;

/**
 * The account home of a logged-in user: name, avatar and panorama count, with links to the
 * account's web pages, the sharing accounts, feedback, a review, and logging out.
 */
public class AccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument key for whether the migration step runs when the fragment is first shown.
     */
    private static final String KEY_MIGRATION = "migration";

    private RoundedImageView avatarButton;
    private Button accountButton;
    private TextView panoramaCount;

    public static AccountFragment newInstance(Context c, boolean migration) {
        AccountFragment f = new AccountFragment();
        Bundle args = new Bundle();
        // The flag goes in the arguments bundle so it survives the fragment being recreated.
        args.putBoolean(KEY_MIGRATION, migration);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.account_home, container, false);

        avatarButton = (RoundedImageView) content.findViewById(R.id.button_avatar);
        accountButton = (Button) content.findViewById(R.id.button_viewaccount);
        panoramaCount = (TextView) content.findViewById(R.id.panorama_count);

        avatarButton.setOnClickListener(this);
        accountButton.setOnClickListener(this);
        content.findViewById(R.id.button_logout).setOnClickListener(this);
        content.findViewById(R.id.button_panoramas).setOnClickListener(this);
        content.findViewById(R.id.button_viewpanoramas).setOnClickListener(this);
        content.findViewById(R.id.button_sharing).setOnClickListener(this);
        content.findViewById(R.id.button_feedback).setOnClickListener(this);
        content.findViewById(R.id.button_love).setOnClickListener(this);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A ClassCastException results if this fragment is hosted by any other activity.
        AccountActivity aa = (AccountActivity) getActivity();
        aa.setTitle(R.string.actionTitleAccount);
        aa.clearActionBarAction();

        // savedInstanceState is null only on first creation, so a rotation does not send the key
        // again.
        if (savedInstanceState == null && getArguments().getBoolean(KEY_MIGRATION)) {
            MigrationDialogs.sendKeyToAccount(aa);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is live only while the
        // screen is in front.
        getActivity().registerReceiver(receiver,
                new IntentFilter("com.belvebex.panorama.ACTION_AVATARUPDATED"));
        // Refreshes on every resume, such as a return from AvatarUpdateActivity or the sharing
        // screen.
        updateUserDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Nothing in the broadcast is read; it only triggers a reread of UserManager.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUserDisplay();
        }
    };

    private void updateUserDisplay() {
        UserManager u = UserManager.getInstance(getActivity());
        accountButton.setText(u.getDisplayName());
        panoramaCount.setText(String.valueOf(u.getPanoramaCount()));
        // A default avatar is not loaded at all, and a stored image that comes back null falls
        // back to the bundled drawable as well.
        Bitmap avatar = u.avatarIsDefault() ? null : u.getAvatarImage();
        if (avatar == null) {
            avatarButton.setImageResource(R.drawable.default_avatar);
        } else {
            avatarButton.setImageBitmap(avatar);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_avatar:
            startActivity(new Intent(getActivity(), AvatarUpdateActivity.class));
            break;
        case R.id.button_viewaccount:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.getWebViewAccountUrl(getActivity()))));
            break;
        case R.id.button_panoramas:
        // Both panorama buttons open the same page of the user's panoramas, in whatever app
        // handles ACTION_VIEW.
        case R.id.button_viewpanoramas:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.getWebViewPanoramasUrl(getActivity()))));
            break;
        case R.id.button_sharing:
            startActivity(new Intent(getActivity(), SharingAccountsActivity.class));
            break;
        case R.id.button_feedback: {
            // Feedback opens in the app's own WebActivity, which reads the URL from the intent
            // data, while the account pages go to an outside viewer.
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.setData(Uri.parse(ApiHelper.getWebFeedbackUrl(getActivity())));
            startActivity(intent);
            break;
        }
        case R.id.button_love:
            CaptureActivity.launchLove(getActivity());
            break;
        case R.id.button_logout:
            // The stored user is cleared before the login fragment loads, so that screen starts
            // with no one logged in.
            UserManager.getInstance(getActivity()).clearUser();
            ((AccountActivity) getActivity()).loadRootFragment(AccountActivity.FRAGMENT_LOGIN);
            break;
        default:
            // Every button wired in onCreateView has a case here; any other id means a listener
            // was added without one.
            throw new IllegalArgumentException("Unknown Button Pressed");
        }
    }
}
