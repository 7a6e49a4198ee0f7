/*
 * Drives the Twitter and Facebook sign-in, sharing-account and panorama-sharing screens end to end
 * against the server that HostTest provides, through Host helpers and Robolectric shadows. twitter
 * runs the sign-in screen and follows the authorize page's redirect by hand, using browser to find
 * the page the app opened and failure to spot the error dialog. signInWithTwitter hands that
 * screen's result back to whichever activity started it. Each test waits with Host.idleUntil until
 * asynchronous work shows up in views, dialogs, toasts or server state, and only then asserts.
 */
package com.belvebex.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.activities.SharePanoramaActivity;
import com.belvebex.panorama.activities.SharingAccountsActivity;
import com.belvebex.panorama.activities.TwitterAuthActivity;
import com.belvebex.panorama.activities.ViewPanoActivity;
import com.belvebex.panorama.activities.WebActivity;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.storage.LocalDatastore;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Twitter and Facebook sign-in, sharing accounts, sharing a panorama, the web page. */
public class SharingTest extends HostTest {
	/**
	 * Runs the Twitter sign-in screen as the user would: the browser opens the authorize page,
	 * which sends it back to the app's callback. Returns the finished screen.
	 */
	private static TwitterAuthActivity twitter(Intent intent) throws Exception {
		// The controller is kept so the callback can later be delivered through newIntent, the way
		// a browser returning to the app would deliver it.
		ActivityController<TwitterAuthActivity> controller = Host.launch(TwitterAuthActivity.class, intent);
		TwitterAuthActivity screen = controller.get();
		// Tapping the auth button starts the request. The wait below ends either when a VIEW
		// intent for the browser is queued or when the failure dialog shows.
		screen.findViewById(R.id.button_auth).performClick();
		// A one-slot array lets the polling lambda store the intent it finds, because captured
		// locals must be effectively final.
		Intent[] browser = new Intent[1];
		Host.idleUntil(() -> (browser[0] = browser(screen)) != null || failure(screen) != null);
		// No browser was opened, so sign-in failed before reaching the authorize page. The caller
		// then inspects the failure dialog on the returned screen.
		if (browser[0] == null) {
			return screen;
		}
		// The authorize URL is fetched directly in place of a browser, and its redirect target is
		// read from the response.
		HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// This must be set before getHeaderField opens the connection. Otherwise the redirect
		// would be followed and the Location header with the callback URL would be lost.
		page.setInstanceFollowRedirects(false);
		// The callback URL arrives as a new VIEW intent, which lets the screen complete sign-in.
		// The screen then finishes itself, and the next wait detects that.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		Host.idleUntil(() -> screen.isFinishing());
		return screen;
	}

	/** The sign-in failure dialog, once shown. */
	private static AlertDialog failure(Activity screen) {
		// Only the latest dialog is examined. It counts only if it is an AlertDialog titled with
		// the twitterFailTitle string; otherwise the result is null, and twitter keeps polling.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && screen.getString(R.string.twitterFailTitle)
				.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())) ? (AlertDialog) dialog : null;
	}

	/** The browser the app opened, passing over the other screens it started. */
	private static Intent browser(Activity screen) {
		Intent next;
		// Each getNextStartedActivity call consumes one queued intent, so skipped non-VIEW intents
		// are gone for later checks. A null result means no VIEW intent has been queued yet.
		while ((next = shadowOf(screen).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
		}
		return next;
	}

	/** Runs the Twitter sign-in the caller started and gives its result back to the caller. */
	private static void signInWithTwitter(Activity caller) throws Exception {
		// The caller must have just started TwitterAuthActivity for a result, or the assert fails.
		// The original request code is passed back so the caller's onActivityResult handles it as
		// its own.
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(TwitterAuthActivity.class.getName(), request.intent.getComponent().getClassName());
		TwitterAuthActivity signIn = twitter(request.intent);
		// The result code and data are whatever the sign-in screen set before finishing, delivered
		// the same way the system would deliver them.
		shadowOf(caller).callOnActivityResult(request.requestCode, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		// Resuming afterwards mirrors the caller coming back to the foreground once the sign-in
		// screen has closed.
		Host.resume(caller);
	}

	@Test
	public void twitterSignInReturnsTheTokenAndARefusalShowsTheFailure() throws Exception {
		// A null intent launches the sign-in screen with no extras. The result must carry a token,
		// a secret and the Twitter full name.
		TwitterAuthActivity screen = twitter(null);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertNotNull(result.getStringExtra(AccountActivity.KEY_TOKEN));
		assertNotNull(result.getStringExtra(AccountActivity.KEY_SECRET));
		assertEquals("tweeter1", result.getStringExtra(AccountActivity.TWITTER_FULL_NAME));

		// With the Twitter root moved under /elsewhere on the same server, the next sign-in ends
		// in the failure dialog instead of opening a browser.
		System.setProperty("belvebex.twitter.root", server.getRoot() + "/elsewhere");
		TwitterAuthActivity refused = twitter(null);
		// Confirming the failure dialog closes the screen, and the result is RESULT_CANCELED.
		failure(refused).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> refused.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
	}

	@Test
	public void twitterAndFacebookCreateAnAccountThenLogIn() throws Exception {
		AccountActivity account = Host.launch(AccountActivity.class).get();
		Host.idleUntil(() -> true);
		account.findViewById(R.id.button_twitter).performClick();
		signInWithTwitter(account);
		// No account for this Twitter user yet: the name comes from Twitter
		Host.idleUntil(() -> account.findViewById(R.id.button_create) != null);
		// The first name is prefilled from the Twitter profile. The last name must still be
		// entered before create.
		assertEquals("tweeter1", ((EditText) account.findViewById(R.id.firstname)).getText().toString());
		((EditText) account.findViewById(R.id.lastname)).setText("Bird");
		account.findViewById(R.id.button_create).performClick();
		// The submit button appearing marks the view shown once the account exists. The account is
		// linked to twitter and already verified.
		Host.idleUntil(() -> account.findViewById(R.id.button_submit) != null);
		UserManager user = UserManager.getInstance(account);
		assertEquals("twitter", user.thirdPartyAuthAccount());
		assertTrue(user.isVerified());

		// Logged out, the same Twitter account logs straight in
		String key = user.getAuthKey();
		// After clearUser and a return to the login fragment, the same Twitter identity must reach
		// the logged-in view without passing through the create form.
		user.clearUser();
		account.loadRootFragment(AccountActivity.FRAGMENT_LOGIN);
		Host.idleUntil(() -> account.findViewById(R.id.button_twitter) != null);
		account.findViewById(R.id.button_twitter).performClick();
		signInWithTwitter(account);
		Host.idleUntil(() -> account.findViewById(R.id.button_logout) != null);
		// An unchanged auth key shows that the server matched the existing account instead of
		// creating a new one.
		assertEquals(key, user.getAuthKey());

		user.clearUser();
		account.loadRootFragment(AccountActivity.FRAGMENT_LOGIN);
		Host.idleUntil(() -> account.findViewById(R.id.button_facebook) != null);
		// Facebook sign-in involves no result round trip here; the create form appears directly
		// after the click.
		account.findViewById(R.id.button_facebook).performClick();
		Host.idleUntil(() -> account.findViewById(R.id.button_create) != null);
		((EditText) account.findViewById(R.id.firstname)).setText("Fay");
		((EditText) account.findViewById(R.id.lastname)).setText("Book");
		account.findViewById(R.id.button_create).performClick();
		Host.idleUntil(() -> account.findViewById(R.id.button_submit) != null);
		assertEquals("facebook", user.thirdPartyAuthAccount());
		// The display name joins the first and last names with a space.
		assertEquals("Fay Book", user.getDisplayName());

		// Logged out, the same Facebook user logs straight in with a new token
		key = user.getAuthKey();
		user.clearUser();
		account.loadRootFragment(AccountActivity.FRAGMENT_LOGIN);
		Host.idleUntil(() -> account.findViewById(R.id.button_facebook) != null);
		account.findViewById(R.id.button_facebook).performClick();
		Host.idleUntil(() -> account.findViewById(R.id.button_logout) != null);
		// The auth key is the same as at account creation, so the existing Facebook-linked account
		// was reused.
		assertEquals(key, user.getAuthKey());
		// The logged-in view's account button shows the display name entered at creation.
		assertEquals("Fay Book", ((TextView) account.findViewById(R.id.button_viewaccount)).getText().toString());
	}

	@Test
	public void sharingAccountsAreAddedAndDeletedAndTheListRefreshed() throws Exception {
		// Logging in first matters because added accounts are stored on the user's server record
		// as well as on the phone.
		Host.logIn(server, "ann@example.com");
		SharingAccountsActivity screen = Host.launch(SharingAccountsActivity.class).get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		// With no sharing accounts, the list holds one row, the add entry. That row stays last as
		// accounts are added, so its index always equals the number of accounts.
		assertEquals(1, list.getCount());

		shadowOf(list).performItemClick(0);
		// Item 0 of the add dialog starts Twitter sign-in for a result, which signInWithTwitter
		// completes.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		signInWithTwitter(screen);
		Host.idleUntil(() -> list.getCount() == 2);
		// Row 1 is now the add entry. Its item 1 adds a Facebook account without a result round
		// trip.
		shadowOf(list).performItemClick(1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Host.idleUntil(() -> list.getCount() == 3);
		// Both the phone's copy and the server's user record now hold the two accounts.
		assertEquals(2, UserManager.getInstance(screen).getSharingAccounts().size());
		assertEquals(2, server.findUser("ann@example.com").accounts.size());
		// populateItems lays out the child views so row 0's text can be read. Twitter usernames
		// are shown with a leading @.
		shadowOf(list).populateItems();
		assertEquals("@tweeter1", ((TextView) list.getChildAt(0).findViewById(R.id.line1)).getText().toString());

		// Clicking an account row asks for confirmation, and the positive button deletes the
		// account.
		shadowOf(list).performItemClick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> list.getCount() == 2);
		// Only the Facebook account remains, and it is now first in the phone's list.
		assertEquals("facebook", UserManager.getInstance(screen).getSharingAccounts().get(0).getString("service"));
	}

	@Test
	public void webActivityShowsThePage() {
		// The data URI given to WebActivity is the exact URL its WebView loads.
		WebActivity web = Host.launch(WebActivity.class, new Intent().setData(Uri.parse("http://127.0.0.1/feedback"))).get();
		assertEquals("http://127.0.0.1/feedback", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/**
	 * The popup is read from the private mShareDialog field after the share button click, so the
	 * click must come first.
	 */
	private static void share(ViewPanoActivity viewer, int button) throws Exception {
		viewer.findViewById(R.id.button_sharepano).performClick();
		Host.<PopupWindow>field(viewer, "mShareDialog").getContentView().findViewById(button).performClick();
	}

	@Test
	public void shareNeedsAnUploadAndAnAccountThenSharesSociallyAndByEmail() throws Exception {
		Host.logIn(server, "ann@example.com");
		// UploadTest.viewer opens a fresh capture that is neither uploaded nor saved.
		ViewPanoActivity viewer = UploadTest.viewer();
		String guid = viewer.getIntent().getStringExtra("com.belvebex.panorama.extra_guid");
		// Before an upload, social sharing and 360 email are refused for lacking an upload, and
		// flat email is refused for lacking a save. Each refusal is only a toast.
		share(viewer, R.id.button_share_social);
		assertEquals(viewer.getString(R.string.shareRequireUploadMessage), ShadowToast.getTextOfLatestToast());
		share(viewer, R.id.button_share_email360);
		assertEquals(viewer.getString(R.string.shareRequireUploadMessage), ShadowToast.getTextOfLatestToast());
		share(viewer, R.id.button_share_emailflat);
		assertEquals(viewer.getString(R.string.shareRequireSaveMessage), ShadowToast.getTextOfLatestToast());

		// The upload goes through the same path UploadTest uses. The wait ends when the server
		// marks the upload finished.
		UploadTest.upload(UploadTest.openUpload(viewer));
		Host.idleUntil(() -> server.getUpload(guid).finished);
		share(viewer, R.id.button_share_social);
		// Once uploaded but with no sharing accounts, social sharing asks for accounts instead of
		// opening the share screen.
		assertEquals(viewer.getString(R.string.shareAccountsRequiredMessage), ShadowToast.getTextOfLatestToast());

		share(viewer, R.id.button_share_email360);
		// The mail intent starts only after sharing data has come back from the server, so it is
		// polled for. Its text must contain the panorama page URL built from the server root and
		// the guid.
		Intent[] mail = new Intent[1];
		Host.idleUntil(() -> (mail[0] = shadowOf(viewer).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_SEND, mail[0].getAction());
		assertTrue(mail[0].getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(server.getRoot() + "/panorama/" + guid));

		// Two linked accounts on the phone, of which the server still knows only the first
		UserManager user = UserManager.getInstance(viewer);
		// Replacing the phone's list adds accounts 7 and 8 directly, while the server record
		// receives only 7. Sharing with both therefore fails for 8.
		user.updateSharingAccounts(new JSONArray("[{\"accountid\":7,\"service\":\"twitter\",\"username\":\"@a\"},"
				+ "{\"accountid\":8,\"service\":\"facebook\",\"username\":\"b\"}]"));
		server.findUser("ann@example.com").accounts.add(new JSONObject("{\"accountid\":7,\"service\":\"twitter\"}"));
		share(viewer, R.id.button_share_social);
		// With accounts present, the share button starts SharePanoramaActivity, and that intent is
		// used to launch it here.
		Intent social = shadowOf(viewer).getNextStartedActivity();
		assertEquals(SharePanoramaActivity.class.getName(), social.getComponent().getClassName());
		SharePanoramaActivity screen = Host.launch(SharePanoramaActivity.class, social).get();
		((EditText) screen.findViewById(R.id.text_message)).setText("Look");
		assertEquals("115", ((TextView) screen.findViewById(R.id.text_counter)).getText().toString());
		// Sharing with no account selected shows only a toast.
		screen.onShareClick(null);
		assertEquals(screen.getString(R.string.shareSelectAccountMessage), ShadowToast.getTextOfLatestToast());

		screen.onSelectClick(null);
		AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
		// Calling onClick directly imitates ticks in the multi-choice dialog: item 0 on, then item
		// 1 on, off and on again. Exactly two selections must remain, so the toggle neither
		// duplicates nor drops an entry.
		screen.onClick(select, 0, true);
		screen.onClick(select, 1, true);
		screen.onClick(select, 1, false);
		screen.onClick(select, 1, true);
		assertEquals(2, user.getSelectedSharingAccounts().size());
		// The select button names the chosen accounts by username, joined with "and".
		assertEquals("Sharing as @a and b", ((TextView) screen.findViewById(R.id.button_select)).getText().toString());
		screen.onShareClick(null);
		// The share reply reports results per account. The dialog lists the failed username, and a
		// toast counts the successes.
		Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Some Accounts Failed".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
		assertEquals("The following accounts could not share the panorama:\nb\n",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals("Successfully shared with 1 accounts", ShadowToast.getTextOfLatestToast());

		// The selection is kept for the next visit; with only owned accounts the screen closes
		SharePanoramaActivity next = Host.launch(SharePanoramaActivity.class, social).get();
		// A new screen shows the same selection, because it is kept in UserManager and not in the
		// screen.
		assertEquals("Sharing as @a and b", ((TextView) next.findViewById(R.id.button_select)).getText().toString());
		next.onSelectClick(null);
		// Unticking item 1 leaves only account 7, which the server knows.
		next.onClick((AlertDialog) ShadowDialog.getLatestDialog(), 1, false);
		next.onShareClick(null);
		Host.idleUntil(() -> next.isFinishing());
	}

	@Test
	public void flatImageEmailSendsACopyAndRemovesItAfterwards() throws Exception {
		ViewPanoActivity viewer = UploadTest.viewer();
		// A flat email needs a saved panorama, so the test waits for the save to complete first.
		viewer.findViewById(R.id.button_savepano).performClick();
		String guid = viewer.getIntent().getStringExtra("com.belvebex.panorama.extra_guid");
		Host.idleUntil(() -> LocalDatastore.getInstance().isPanoramaSaved(guid));
		share(viewer, R.id.button_share_emailflat);
		Intent mail = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// EXTRA_STREAM points at a copy named 360panorama.jpg inside the panorama's own folder.
		File copy = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(PanoApp.getPanoramaDataRootDirectory(), guid + "/360panorama.jpg"), copy);
		assertTrue(copy.exists());
		// A result coming back from the mail app deletes the copy, so the copy exists only while
		// the mail is being written.
		shadowOf(viewer).receiveResult(mail, Activity.RESULT_OK, null);
		assertFalse(copy.exists());
	}

	@Test
	public void aSharingEmailAnswerWithABadStatusIsReported() throws Exception {
		Host.logIn(server, "ann@example.com");
		ViewPanoActivity viewer = UploadTest.viewer();
		String guid = viewer.getIntent().getStringExtra("com.belvebex.panorama.extra_guid");
		// Marked uploaded here, but the server has no such upload and answers not_found
		LocalDatastore.getInstance().markPanoramaUploaded(guid);
		share(viewer, R.id.button_share_email360);
		// The failed sharing lookup ends in an error toast, and no mail intent is started.
		Host.idleUntil(() -> "Error Occurred Obtaining Sharing Data".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(viewer).getNextStartedActivity());
	}
}
