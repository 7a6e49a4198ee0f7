/*
 * Builds the dialogs that take a paid user toward the free version without ads, and runs the
 * purchase check that links them. Both migration prompts handle their positive button the same
 * way: if UserManager reports a login they call sendKeyToAccount, and otherwise they open
 * AccountActivity with the "migration" extra set. sendKeyToAccount shows a blocking spinner and
 * gives the latest licence signature data, together with a Handler, to Licensing. That Handler's
 * handleMessage then calls showVerifiedDialog or showUnverifiedDialog depending on msg.arg1.
 * showVerifiedDialog also records the verified state in shared preferences and in a marker file
 * before offering the store listing.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvebex.panorama.R;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.security.Licensing;
import com.belvebex.panorama.security.BelvebexLicenseCallback;

import java.io.File;
import java.io.IOException;

public class MigrationDialogs {

	/**
	 * Call this on a thread with a Looper, normally the UI thread. The no-argument Handler binds
	 * to the calling thread's looper, and both the posted check and handleMessage run there.
	 */
	public static void sendKeyToAccount(final Activity activity){
		
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Verifying your purchase of 360 Panorama for your Belvebex account...");
		// The spinner cannot be dismissed by the user and is closed only in handleMessage, so it
		// stays on screen until a message reaches this handler.
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		final Handler hand = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				progressDialog.cancel();
				
				// An arg1 of 1 means the purchase was verified; any other value, including the
				// default 0, shows the error dialog.
				if (msg.arg1 == 1) {
					showVerifiedDialog(activity);
				} else {
					showUnverifiedDialog(activity);
				}


			}
		};
		
		// Posting defers the Licensing call until after this method returns, so the spinner is
		// already showing when the check runs on this same thread.
		hand.post(new Runnable(){
			
			@Override
			public void run() {
				
				Bundle signatureData = BelvebexLicenseCallback.getMostRecentSignatureData();
				
				// Bundle getters return 0 or null for absent keys, so missing entries reach
				// Licensing as response code 0 and null strings instead of throwing.
				int responseCode = signatureData.getInt("response_code");
				String signature = signatureData.getString("signature");
				String signedData = signatureData.getString("signed_data");
				
				// Licensing receives hand, whose handleMessage above closes the spinner and picks
				// the result dialog.
				Licensing.passRawServerResponse(activity, responseCode, signedData, signature, hand);
				
			}
		});
		
		
		
	}
	
	public static void showVerifiedDialog(final Activity activity){
		
		
		// Dialogs for confirming operations
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	        	
    	        	// Opens the free version's store listing with an ACTION_VIEW intent, handled
    	        	// by whichever app claims that market URI.
    	        	Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.belvebex.panorama"));
					activity.startActivity(intent);
					
					
    	            break;
    	        case DialogInterface.BUTTON_NEGATIVE:
    	            //No button clicked
    	            break;
    	        }
    	    }
    	};
    	
    	// The verified state is saved before the dialog is built, so it persists whichever button
    	// the user taps.
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    	Editor editor = preferences.edit();
		editor.putBoolean("paid_verified", true);
		// commit writes synchronously on this thread, so the flag is stored before the dialog
		// appears.
		editor.commit();
		
		// createNewFile returns false without error when the marker already exists. An
		// IOException, such as one caused by a missing 360Panorama folder, is only logged and the
		// dialog is still shown.
		File paidFile = new File(Environment.getExternalStorageDirectory() + File.separator + "360Panorama" + File.separator + ".paidverified");
		
		try {
			paidFile.createNewFile();
		} catch (IOException e) {
			Log.e("BELVEBEX", "Problem creating file");
		}

    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setIcon(activity.getResources().getDrawable(R.drawable.icon));
    	builder.setTitle("Free version of 360 Panorama");
    	builder.setMessage("Your purchase has been verified. Ads will be removed from the free version of the app when you log in with your Belvebex account. Time to download 360 Panorama Free.")
    	    .setPositiveButton("On to Google Play!", dialogClickListener)
    	    .setNegativeButton("Not Now", dialogClickListener).show();
		
		
	}
	
	/**
	 * Close has a null listener, so tapping it only dismisses the dialog and nothing is retried.
	 */
	public static void showUnverifiedDialog(Activity activity){
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setIcon(activity.getResources().getDrawable(R.drawable.icon));
    	builder.setTitle("Error");
    	builder.setMessage("There was a problem verifying your purchase of 360 Panorama.  Please ensure you have a network connection and try again later.  If the problem persists, please contact support@vendor.example.")
    	    .setPositiveButton("Close", null).show();
		
		
	}
	
	/**
	 * Apart from its message text, this behaves the same as showGentleMigrationDialog.
	 */
	public static void showMigrationDialog(final Activity activity){
		
		
		// Dialogs for confirming operations
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	        	
					// A logged-in user goes straight to verification. Anyone else is sent to
					// AccountActivity with the migration extra, and no check starts from here.
					if(UserManager.getInstance(activity).isLoggedIn()){
						sendKeyToAccount(activity);
					}
					else{
						
						Intent intent = new Intent(activity, AccountActivity.class);
						intent.putExtra("migration", true);
						activity.startActivity(intent);
						
					}
					
					
    	            break;
    	        case DialogInterface.BUTTON_NEGATIVE:
    	            //No button clicked
    	            break;
    	        }
    	    }
    	};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle("360 Panorama - New Version");
    	builder.setIcon(activity.getResources().getDrawable(R.drawable.icon));
    	builder.setMessage("360 Panorama Free has been released.  We will soon be removing this paid version from Google Play and stopping updates.  360 Panorama Free is ad supported, but don't worry, ads will be removed for you.  We'll take you through a few short steps to make that happen, ready?")
    	    .setPositiveButton("Let's go!", dialogClickListener)
    	    .setNegativeButton("Not Now", dialogClickListener).show();
		
		
	}

	/**
	 * This is the same flow as showMigrationDialog, worded for a user who has already installed
	 * the free version.
	 */
	public static void showGentleMigrationDialog(final Activity activity) {
		
		// Dialogs for confirming operations
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	        	
					if(UserManager.getInstance(activity).isLoggedIn()){
						sendKeyToAccount(activity);
					}
					else{
						
						Intent intent = new Intent(activity, AccountActivity.class);
						intent.putExtra("migration", true);
						activity.startActivity(intent);
						
					}
					
					
    	            break;
    	        case DialogInterface.BUTTON_NEGATIVE:
    	            //No button clicked
    	            break;
    	        }
    	    }
    	};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle("360 Panorama - New Version");
    	builder.setIcon(activity.getResources().getDrawable(R.drawable.icon));
    	builder.setMessage("You've download our new free version of 360 Panorama.  It's ad supported, but don't worry, since you're a user of this paid app, ads will be removed for you.  If you're interested, we'll take you through a few short steps to make that happen.  Ready?")
    	    .setPositiveButton("Let's go!", dialogClickListener)
    	    .setNegativeButton("Not Now", dialogClickListener).show();
		
		
	}

	/**
	 * Only an Ok button is set and its case does nothing, so the dialog just informs the user and
	 * closes when tapped.
	 */
	public static final void showLoginDialog(final Activity activity) {
		
		// Dialogs for confirming operations
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	            break;
    	        case DialogInterface.BUTTON_NEGATIVE:
    	            //No button clicked
    	            break;
    	        }
    	    }
    	};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle("360 Panorama - New Version");
    	builder.setIcon(activity.getResources().getDrawable(R.drawable.icon));
    	builder.setMessage("First, you'll need to log in to your Belvebex account.  If you don't already have one, please create one.")
    	    .setPositiveButton("Ok", dialogClickListener);
    	builder.show();
		
	}

}
