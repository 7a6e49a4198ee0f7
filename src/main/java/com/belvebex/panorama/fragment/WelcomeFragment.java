/*
 * Final step of account setup: shows a welcome link, the user's avatar or a default one with a
 * matching prompt, and a button that continues to the account screen. Tapping the avatar opens
 * AvatarUpdateActivity. The avatar is refreshed on every resume, and also by a broadcast on
 * ACTION_AVATARUPDATED received while resumed. The title is set and the action bar action cleared
 * once the host activity exists.
 */
package com.belvebex.panorama.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvebex.panorama.R;
import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.activities.AvatarUpdateActivity;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.ui.view.RoundedImageView;

public class WelcomeFragment extends Fragment implements View.OnClickListener {
    private RoundedImageView avatarButton;
    private TextView avatarText;

    public static WelcomeFragment newInstance() {
        WelcomeFragment f = new WelcomeFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.account_welcome, container, false);

        TextView welcomeLink = (TextView) content.findViewById(R.id.welcome_link);
        welcomeLink.setMovementMethod(LinkMovementMethod.getInstance());
        welcomeLink.setText(Html.fromHtml(getString(R.string.welcomeLink)));
        AccountActivity.stripUnderlines(welcomeLink);

        avatarButton = (RoundedImageView) content.findViewById(R.id.button_avatar);
        avatarText = (TextView) content.findViewById(R.id.avatar_text);

        avatarButton.setOnClickListener(this);
        content.findViewById(R.id.button_submit).setOnClickListener(this);

        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be an AccountActivity; clearing removes any action an earlier screen left,
        // such as the verify screen's Skip.
        AccountActivity aa = (AccountActivity)getActivity();
        aa.setTitle(R.string.actionTitleWelcome);
        aa.clearActionBarAction();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver,
                new IntentFilter("com.belvebex.panorama.ACTION_AVATARUPDATED"));

        // Refreshing on every resume also covers returning from AvatarUpdateActivity when its
        // broadcast came while this fragment was paused.
        updateAvatarStatus();
    }
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAvatarStatus();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_avatar: {
            Intent intent = new Intent(getActivity(), AvatarUpdateActivity.class);
            startActivity(intent);
            break;
        }
        case R.id.button_submit: {
            AccountActivity aa = (AccountActivity)getActivity();
            // The host loads the account screen as the new root, leaving this setup flow.
            aa.loadRootFragment(AccountActivity.FRAGMENT_ACCOUNT);
            break;
        }
        default:
            // Any other view id throws.
            throw new IllegalArgumentException("Unknown Button Pressed");
        }

    }

    private void updateAvatarStatus() {
        UserManager u = UserManager.getInstance(getActivity());
        // Each branch sets both the prompt and the image, so the text always matches the avatar
        // shown.
        if (u.avatarIsDefault()) {
            avatarText.setText(R.string.welcomeNoImagePrompt);
            avatarButton.setImageResource(R.drawable.default_avatar);
        } else {
            avatarText.setText(R.string.welcomeImagePrompt);
            avatarButton.setImageBitmap(u.getAvatarImage());
        }
    }
}
