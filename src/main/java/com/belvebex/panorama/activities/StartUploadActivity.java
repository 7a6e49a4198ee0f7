/*
 * Collects upload options for one panorama before passing it to PanoramaUploadService. The
 * panorama is named by the GUID extra and the metadata extra. The location and public checkboxes
 * each update a description line when clicked. The logged-in user's avatar and name are refreshed
 * on every resume. Starting the upload needs a login, and otherwise the account screen opens
 * instead.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvebex.panorama.R;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.service.PanoramaMetadata;
import com.belvebex.panorama.service.PanoramaUploadService;
import com.belvebex.panorama.ui.view.ActionBar;
import com.belvebex.panorama.ui.view.RoundedImageView;

public class StartUploadActivity extends Activity implements View.OnClickListener {
    private CheckBox showLocationView;
    private CheckBox isPublic;
    private RoundedImageView avatarView;
    private RelativeLayout userContainer;
    private TextView nameView;
    private UserManager mManager;
    private TextView showLocationText;
    private TextView isPublicText;
    private PanoramaMetadata panoData;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without a GUID the activity finishes with RESULT_CANCELED, and no layout or views are
        // set up.
        if (!intent.hasExtra("com.belvebex.panorama.extra_guid")) {
            Toast.makeText(this, "Invalid Panorama GUID Selected.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setContentView(R.layout.upload);
            this.userContainer = (RelativeLayout) findViewById(R.id.container_user);
            this.avatarView = (RoundedImageView) findViewById(R.id.avatar);
            this.nameView = (TextView) findViewById(R.id.name);
            this.showLocationView = (CheckBox) findViewById(R.id.checkbox_showlocation);
            this.showLocationView.setOnClickListener(this);
            this.isPublic = (CheckBox) findViewById(R.id.checkbox_showonprofile);
            this.isPublic.setOnClickListener(this);
            this.showLocationText = (TextView) findViewById(R.id.upload_location);
            this.isPublicText = (TextView) findViewById(R.id.upload_public);
            ActionBar action = (ActionBar) findViewById(R.id.actionbar);
            action.setTitle(R.string.actionTitleUpload);
            action.setAction(R.id.actionbar_account, R.drawable.account_button, "Account", this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The metadata is read again on every resume, and the location row is hidden when its
        // location is invalid. INVISIBLE keeps the row's space in the layout.
        panoData = (PanoramaMetadata) getIntent().getSerializableExtra("panoMetadata");
        if (panoData.isInvalidLocation()) {
            findViewById(R.id.upload_location_table_row).setVisibility(View.INVISIBLE);
        }
        mManager = UserManager.getInstance(this);
        // Checked on each resume so that, after returning from AccountActivity, the user's avatar
        // and name appear.
        if (mManager.isLoggedIn()) {
            userContainer.setVisibility(View.VISIBLE);
            avatarView.setImageBitmap(mManager.getAvatarImage());
            nameView.setText(mManager.getDisplayName());
        } else {
            userContainer.setVisibility(View.GONE);
        }
    }

    public void onStartUploadClick(View v) {
        if (mManager.isLoggedIn()) {
            // The upload is handed off with the two checkbox states and the metadata, and this
            // screen closes at once. No result is set here.
            PanoramaUploadService.uploadPanorama(this, getIntent().getStringExtra("com.belvebex.panorama.extra_guid"), showLocationView.isChecked(), isPublic.isChecked(),
                    panoData);
            finish();
        } else {
            launchAccountView();
        }
    }

    public void onLocationRowClick(View v) {
        if (showLocationView.isChecked()) {
            showLocationText.setText(getResources().getString(R.string.uploadLocationDescriptionOn));
        } else {
            showLocationText.setText(getResources().getString(R.string.uploadLocationDescriptionOff));
        }
    }

    public void onPublicRowClick(View v) {
        if (isPublic.isChecked()) {
            isPublicText.setText(getResources().getString(R.string.uploadPublicOn));
        } else {
            isPublicText.setText(getResources().getString(R.string.uploadPublicOff));
        }
    }

    /**
     * Shared by both checkboxes and the action-bar account button. Any id other than the two
     * checkboxes opens the account screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkbox_showlocation:
                if (showLocationView.isChecked()) {
                    showLocationText.setText(getResources().getString(R.string.uploadLocationDescriptionOn));
                } else {
                    showLocationText.setText(getResources().getString(R.string.uploadLocationDescriptionOff));
                }
                break;
            
            case R.id.checkbox_showonprofile:
                if (isPublic.isChecked()) {
                    isPublicText.setText(getResources().getString(R.string.uploadPublicOn));
                } else {
                    isPublicText.setText(getResources().getString(R.string.uploadPublicOff));
                }
                break;
            
            default:
                launchAccountView();
                break;
        }
    }

    private void launchAccountView() {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

}
