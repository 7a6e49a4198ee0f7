/*
 * Runs the two network steps of the Twitter OAuth handshake on plain threads and hands every UI
 * change back to the main thread through mHandler. The click fetches a request token and opens the
 * authorize page. The browser's return in onNewIntent trades the verifier for the access token,
 * which goes back in the result intent. mConsumer and mProvider are shared by both steps and carry
 * the request token between them, so onNewIntent can only succeed after a click on this same
 * instance. An exception from either step goes to fail.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Signs the user in with Twitter (OAuth 1.0a): a request token is fetched, the authorize page is
 * opened in the browser, and the browser comes back to this screen through CALLBACK_URL with the
 * verifier, which is traded for the access token. Returns RESULT_OK with the token, its secret
 * and the account's name, or RESULT_CANCELED after the failure dialog.
 */
public class TwitterAuthActivity extends Activity implements View.OnClickListener {
	public static final String CALLBACK_URL = "belvebex-panorama://twitter-callback";
	private static final String DEFAULT_TWITTER_ROOT = "https://api.twitter.com";

	private CommonsHttpOAuthConsumer mConsumer;
	private CommonsHttpOAuthProvider mProvider;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it may touch
	 * views and finish the screen.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_auth);
		findViewById(R.id.button_auth).setOnClickListener(this);

		// Read once per creation; the three OAuth endpoints are this root plus fixed paths.
		String root = System.getProperty("belvebex.twitter.root", DEFAULT_TWITTER_ROOT);
		mConsumer = new CommonsHttpOAuthConsumer(AccountActivity.TWITTER_APPKEY, AccountActivity.TWITTER_APPSECRET);
		mProvider = new CommonsHttpOAuthProvider(root + "/oauth/request_token", root + "/oauth/access_token",
				root + "/oauth/authorize");
	}

	/**
	 * Fetches the request token off the main thread, then opens the authorize page.
	 */
	@Override
	public void onClick(View v) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A blocking network call that also stores the request token in mConsumer,
					// which the access step later relies on.
					final String authUrl = mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
						}
					});
				} catch (Exception e) {
					fail(e);
				}
			}
		}).start();
	}

	/**
	 * The browser returns here with the verifier once the user has authorized the app.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Ignores any new intent that is not the OAuth callback, including one with no data.
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) {
			return;
		}
		final String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mProvider.retrieveAccessToken(mConsumer, verifier);
					// Read from the access-token response after the exchange; this value is
					// returned as the name extra.
					final String name = mProvider.getResponseParameters().getFirst("screen_name");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Intent result = new Intent();
							result.putExtra(AccountActivity.KEY_TOKEN, mConsumer.getToken());
							result.putExtra(AccountActivity.KEY_SECRET, mConsumer.getTokenSecret());
							result.putExtra(AccountActivity.TWITTER_FULL_NAME, name);
							// AuthorizeFragment reads these three extras and splits the name at
							// its first space.
							setResult(RESULT_OK, result);
							finish();
						}
					});
				} catch (Exception e) {
					fail(e);
				}
			}
		}).start();
	}

	/**
	 * Shows the failure dialog on the main thread; closing it ends the screen as canceled.
	 */
	private void fail(Exception e) {
		PanoLog.e(this, "fail", "Twitter authorization failed: " + e.getMessage());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The result is set before the dialog shows, so the screen ends canceled however
				// it is closed afterwards.
				setResult(RESULT_CANCELED);
				AlertDialog.Builder builder = new AlertDialog.Builder(TwitterAuthActivity.this);
				builder.setTitle(R.string.twitterFailTitle);
				builder.setMessage(R.string.twitterFailMessage);
				builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			}
		});
	}
}
