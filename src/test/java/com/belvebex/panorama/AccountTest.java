/*
 * Robolectric tests that drive the account screens and the avatar flow against the fake server
 * that HostTest provides as server. Each test seeds or creates accounts on that server, launches
 * activities through Host, types into fields and clicks, then pumps the main looper with
 * Host.idleUntil until the asynchronous answer appears on screen. The helpers read outcomes from
 * shared global state: the UserManager singleton and Robolectric's latest-dialog record. Because
 * that record only keeps the newest dialog, each assertion must follow the click it belongs to.
 * The avatar tests start the camera, gallery and crop activities by hand and feed their results
 * back, since nothing else starts them.
 */
package com.belvebex.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.activities.AvatarUpdateActivity;
import com.belvebex.panorama.activities.SharingAccountsActivity;
import com.belvebex.panorama.activities.WebActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.UserManager;
import com.droid4you.util.cropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Logging in, creating and verifying an account, the avatar, and the account home. */
public class AccountTest extends HostTest {
	/**
	 * One idle pass lets the work the activity posts at start-up run before a test types into its
	 * fields.
	 */
	private static AccountActivity open() throws Exception {
		AccountActivity account = Host.launch(AccountActivity.class).get();
		Host.idleUntil(() -> true);
		return account;
	}

	/**
	 * setText changes the field directly without key events, which is enough for text watchers
	 * such as the one that enables the create button.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Clicks a view and waits for the server's answer to reach the screen. */
	private static void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		// Returns once no progress dialog is up: there is no dialog, it has been dismissed, or a
		// newer dialog such as an error alert has replaced it. A click that never shows a progress
		// dialog returns at once.
		Host.idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
				|| !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
	}

	private static String text(Activity screen, int id) {
		// Throws if the id is absent from the current layout, which makes a wrong screen fail
		// loudly.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The title of the last alert shown, or null. */
	private static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A progress dialog still up reads as no alert, so assertions compare against null instead
		// of a stale title.
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : null;
	}

	@Test
	public void logInWithEmailShowsTheAccountHome() throws Exception {
		Host.createAccount(server, "ann@example.com");
		AccountActivity account = open();
		type(account, R.id.username, "ann@example.com");
		type(account, R.id.password, "secret");
		click(account, R.id.button_login);
		// The home layout is swapped in asynchronously, so the test waits for the logout button
		// before reading any fields.
		Host.idleUntil(() -> account.findViewById(R.id.button_logout) != null);

		assertTrue(UserManager.getInstance(account).isLoggedIn());
		assertEquals("Ann Lee", text(account, R.id.button_viewaccount));
		assertEquals("0", text(account, R.id.panorama_count));
	}

	@Test
	public void logInRefusalsAndEmptyFields() throws Exception {
		Host.createAccount(server, "ann@example.com");
		AccountActivity account = open();
		click(account, R.id.button_login);
		assertEquals(account.getString(R.string.loginErrorTitle), alert());
		// Checks every dialog shown, not only the latest, to prove the empty-field check never
		// shows a progress dialog.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog));

		type(account, R.id.username, "bob@example.com");
		type(account, R.id.password, "secret");
		click(account, R.id.button_login);
		assertEquals(account.getString(R.string.loginMustCreateTitle), alert());

		type(account, R.id.username, "ann@example.com");
		type(account, R.id.password, "wrong");
		click(account, R.id.button_login);
		assertEquals(account.getString(R.string.loginErrorTitle), alert());
		assertFalse(UserManager.getInstance(account).isLoggedIn());
	}

	@Test
	public void createAccountChecksTheEmailThenTheNamesThenVerifies() throws Exception {
		Host.createAccount(server, "ann@example.com");
		AccountActivity account = open();
		click(account, R.id.toggle_link);
		assertEquals(account.getString(R.string.accountButtonCreate), text(account, R.id.button_login));
		// The password is typed once and stays in the field through the refused attempts that
		// follow.
		type(account, R.id.password, "Blåbær9€");
		type(account, R.id.username, "ann@example.com");
		click(account, R.id.button_login);
		assertEquals(account.getString(R.string.loginExistsTitle), alert());
		type(account, R.id.username, "not-an-email");
		click(account, R.id.button_login);
		assertEquals(account.getString(R.string.loginInvalidEmailTitle), alert());

		// A plus sign in the local part passes the email check and leads to the name step.
		type(account, R.id.username, "bob+pano@example.com");
		click(account, R.id.button_login);
		Host.idleUntil(() -> account.findViewById(R.id.button_create) != null);
		// Disabled with both names empty, and still disabled after only the first name.
		assertFalse(account.findViewById(R.id.button_create).isEnabled());
		type(account, R.id.firstname, "Bob");
		assertFalse(account.findViewById(R.id.button_create).isEnabled());
		type(account, R.id.lastname, "Ray");
		assertTrue(account.findViewById(R.id.button_create).isEnabled());
		click(account, R.id.button_create);
		Host.idleUntil(() -> account.findViewById(R.id.button_verify) != null);
		// The verify screen shows the new address, and the user is stored with the two names
		// joined by a space but not yet verified.
		assertEquals("bob+pano@example.com", text(account, R.id.email_text));
		assertEquals("Bob Ray", UserManager.getInstance(account).getDisplayName());
		assertFalse(UserManager.getInstance(account).isVerified());

		// Logged out, the account logs in with its email and a password beyond Latin-1
		UserManager.getInstance(account).clearUser();
		// Switches the same activity back to the login fragment, with no relaunch.
		account.loadRootFragment(AccountActivity.FRAGMENT_LOGIN);
		Host.idleUntil(() -> account.findViewById(R.id.button_login) != null);
		type(account, R.id.username, "bob+pano@example.com");
		type(account, R.id.password, "Blåbær9€");
		click(account, R.id.button_login);
		Host.idleUntil(() -> UserManager.getInstance(account).isLoggedIn());
	}

	@Test
	public void createRefusedByTheServerIsShown() throws Exception {
		AccountActivity account = open();
		// Someone takes the address after it was checked, before the name is given
		nameAccount(account, () -> Host.createAccount(server, "bob@example.com"));
		assertEquals(account.getString(R.string.loginExistsTitle), alert());
		assertFalse(UserManager.getInstance(account).isLoggedIn());
	}

	/** Creates bob@example.com as Bob Ray, doing meanwhile what happens between the two steps. */
	private static void nameAccount(AccountActivity account, Callable<?> meanwhile) throws Exception {
		click(account, R.id.toggle_link);
		type(account, R.id.username, "bob@example.com");
		type(account, R.id.password, "pw");
		click(account, R.id.button_login);
		Host.idleUntil(() -> account.findViewById(R.id.button_create) != null);
		// Runs after the name fields appear and before they are filled, so a callback can change
		// the server between the email check and the create request.
		meanwhile.call();
		type(account, R.id.firstname, "Bob");
		type(account, R.id.lastname, "Ray");
		click(account, R.id.button_create);
	}

	/** A new email account, at its verify screen. */
	private ActivityController<AccountActivity> created() throws Exception {
		// Returns the controller rather than the activity, so tests can pause, stop and resume the
		// screen.
		ActivityController<AccountActivity> screen = Host.launch(AccountActivity.class);
		Host.idleUntil(() -> true);
		nameAccount(screen.get(), () -> null);
		Host.idleUntil(() -> screen.get().findViewById(R.id.button_verify) != null);
		return screen;
	}

	@Test
	public void verifyWaitsForTheConfirmLinkAndChangeEmailUpdatesTheAddress() throws Exception {
		ActivityController<AccountActivity> screen = created();
		AccountActivity account = screen.get();
		// Left while the check runs, its answer is missed; back again, the wait can be cancelled
		account.findViewById(R.id.button_verify).performClick();
		Dialog waiting = ShadowDialog.getLatestDialog();
		screen.pause();
		// The verify-email broadcast shows the check finished while the screen was paused and
		// could not take its answer.
		Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "com.belvebex.panorama.ACTION_VERIFYEMAIL".equals(sent.getAction())));
		screen.resume();
		// Back cancels the wait dialog that was left up because the answer was missed.
		waiting.onBackPressed();
		assertFalse(waiting.isShowing());

		click(account, R.id.change_link);
		Dialog email = ShadowDialog.getLatestDialog();
		((EditText) email.findViewById(R.id.email_text)).setText("роберт@example.com");
		email.findViewById(R.id.change).performClick();
		waiting = ShadowDialog.getLatestDialog();
		// Sent to the background while the change runs, the screen still takes its answer
		screen.pause().saveInstanceState(new Bundle()).stop();
		Host.idleUntil(() -> "роберт@example.com".equals(text(account, R.id.email_text)));
		screen.restart().resume();
		assertFalse(waiting.isShowing());
		assertFalse(email.isShowing());
		// The server record is found under the new address, so the change was applied there as
		// well as on screen.
		assertEquals("роберт@example.com", server.findUser("роберт@example.com").email);

		click(account, R.id.button_verify);
		// Before the confirm link is opened, verify only brings up the not-verified alert.
		assertEquals(account.getString(R.string.createNotVerifiedTitle), alert());
		// Fetching the confirm link directly stands for the user opening it from the mail.
		new URL(server.getConfirmLink("роберт@example.com")).openStream().close();
		click(account, R.id.button_verify);
		// A verified account moves on to the welcome screen, which has the submit button.
		Host.idleUntil(() -> account.findViewById(R.id.button_submit) != null);
		assertTrue(UserManager.getInstance(account).isVerified());
	}

	@Test
	public void skipLeadsToWelcomeAndAPhotoBecomesTheAvatar() throws Exception {
		AccountActivity account = created().get();
		click(account, R.id.actionbar_skip);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> account.findViewById(R.id.button_submit) != null);
		assertEquals(account.getString(R.string.welcomeNoImagePrompt), text(account, R.id.avatar_text));

		account.findViewById(R.id.button_avatar).performClick();
		Intent update = shadowOf(account).getNextStartedActivity();
		assertEquals(AvatarUpdateActivity.class.getName(), update.getComponent().getClassName());
		// The started intent is launched by hand because Robolectric records started activities
		// but does not run them.
		AvatarUpdateActivity avatar = Host.launch(AvatarUpdateActivity.class, update).get();
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		// Without a linked sign-in account there are two choices; item 0 starts the camera, and
		// the gallery test uses item 1.
		assertEquals(2, choices.getListView().getAdapter().getCount());
		shadowOf(choices).clickOnItem(0);
		Intent camera = shadowOf(avatar).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera app writes its photo where it was asked to
		photo(MediaHost.path((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640, 480);
		shadowOf(avatar).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(avatar).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		CropImage cropper = Host.launch(CropImage.class, crop).get();
		// The crop activity's own result code is passed back, so the avatar screen handles
		// whatever the crop reported.
		shadowOf(avatar).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
		assertTrue(avatar.isFinishing());

		Host.idleUntil(() -> server.findUser("bob@example.com").avatar != null);
		assertFalse(UserManager.getInstance(account).avatarIsDefault());
		// The 640x480 photo ends up as a 480x480 avatar; the 300x200 gallery test below also gives
		// width 480, so the avatar size does not depend on the source size.
		assertEquals(480, UserManager.getInstance(account).getAvatarImage().getWidth());
		assertEquals(480, UserManager.getInstance(account).getAvatarImage().getHeight());
		// Once the avatar is set, the welcome prompt changes to the text for having an image.
		Host.idleUntil(() -> text(account, R.id.avatar_text).equals(account.getString(R.string.welcomeImagePrompt)));

		click(account, R.id.button_submit);
		Host.idleUntil(() -> account.findViewById(R.id.button_logout) != null);
	}

	@Test
	public void anExistingPhotoBecomesTheAvatar() throws Exception {
		Host.logIn(server, "ann@example.com");
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "existing.jpg").getPath();
		photo(path, 300, 200);
		// Registers the file in the media store so the gallery pick resolves to a path through the
		// DATA column.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri picked = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		AvatarUpdateActivity avatar = Host.launch(AvatarUpdateActivity.class).get();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent gallery = shadowOf(avatar).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(avatar).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(avatar).getNextStartedActivity();
		CropImage cropper = Host.launch(CropImage.class, crop).get();
		shadowOf(avatar).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
		Host.idleUntil(() -> server.findUser("ann@example.com").avatar != null);
		assertEquals(480, UserManager.getInstance(avatar).getAvatarImage().getWidth());

		// A file manager's pick, which the media store has no row for, is read from its URI
		File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.jpg");
		photo(other.getPath(), 200, 300);
		AvatarUpdateActivity again = Host.launch(AvatarUpdateActivity.class).get();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
		Intent cropOther = shadowOf(again).getNextStartedActivity();
		assertEquals(CropImage.class.getName(), cropOther.getComponent().getClassName());
		// The crop receives a file path whose length matches the picked file byte for byte, so the
		// URI contents came through whole.
		assertEquals(other.length(), new File(cropOther.getStringExtra("image-path")).length());
	}

	@Test
	public void aThirdPartyUserCanUseTheLinkedAccountsPhoto() throws Exception {
		UserManager user = Host.logIn(server, "ann@example.com");
		// A linked account with usage auth adds a third avatar choice named after its service.
		JSONObject twitter = new JSONObject("{\"accountid\":9,\"service\":\"twitter\",\"username\":\"@ann\",\"usage\":\"auth\"}");
		server.findUser("ann@example.com").accounts.add(twitter);
		// Updated both on the server and locally, so the choice list and the server agree.
		user.updateSharingAccounts(new JSONArray().put(twitter));

		AvatarUpdateActivity avatar = Host.launch(AvatarUpdateActivity.class).get();
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Use Twitter Photo", choices.getListView().getAdapter().getItem(2));
		shadowOf(choices).clickOnItem(2);
		// Picking the linked photo finishes the screen with no camera or crop step, and the server
		// stores an avatar URL built from the user id.
		assertTrue(avatar.isFinishing());
		Host.idleUntil(() -> server.findUser("ann@example.com").avatar != null);
		assertEquals(server.getRoot() + "/avatars/" + user.getUserId() + ".jpg", server.findUser("ann@example.com").avatarUrl);
	}

	/**
	 * Writes a blank bitmap of the given size as JPEG; the tests only depend on its dimensions and
	 * byte length.
	 */
	private static void photo(String path, int width, int height) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void accountHomeLinksAndLogOut() throws Exception {
		Host.logIn(server, "ann@example.com");
		AccountActivity account = open();
		assertEquals("Ann Lee", text(account, R.id.button_viewaccount));

		account.findViewById(R.id.button_viewaccount).performClick();
		// Each button queues one started intent, and getNextStartedActivity takes them in order,
		// so every check must follow its own click.
		assertEquals(ApiHelper.getWebViewAccountUrl(account), shadowOf(account).getNextStartedActivity().getDataString());
		account.findViewById(R.id.button_viewpanoramas).performClick();
		assertEquals(ApiHelper.getWebViewPanoramasUrl(account), shadowOf(account).getNextStartedActivity().getDataString());
		account.findViewById(R.id.button_sharing).performClick();
		assertEquals(SharingAccountsActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		account.findViewById(R.id.button_feedback).performClick();
		Intent feedback = shadowOf(account).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), feedback.getComponent().getClassName());
		assertEquals(ApiHelper.getWebFeedbackUrl(account), feedback.getDataString());
		account.findViewById(R.id.button_love).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The store intent is posted, so one idle pass is needed before it shows up among the
		// started activities.
		Host.idleUntil(() -> true);
		assertEquals("market://details?id=com.belvebex.panorama", shadowOf(account).getNextStartedActivity().getDataString());

		// Logging out brings back the login layout and clears the user.
		click(account, R.id.button_logout);
		Host.idleUntil(() -> account.findViewById(R.id.button_login) != null);
		assertFalse(UserManager.getInstance(account).isLoggedIn());
		assertNull(account.findViewById(R.id.button_logout));
	}

	@Test
	public void userStoreRules() throws Exception {
		UserManager user = UserManager.getInstance(RuntimeEnvironment.getApplication());
		JSONObject data = Host.createAccount(server, "ann@example.com");
		// The purchase flag is stored when present, and a later storeUser without the flag keeps
		// the stored value.
		data.put("android_paid_app_purchase_validated", true);
		user.storeUser(data);
		assertTrue(user.isPurchaseVerified());
		// Without the flag the earlier value is kept
		data.remove("android_paid_app_purchase_validated");
		data.put("sharing_accounts", new JSONArray("[{\"service\":\"facebook\",\"usage\":\"share\"},"
				+ "{\"service\":\"twitter\",\"usage\":\"auth\"}]"));
		user.storeUser(data);
		assertTrue(user.isPurchaseVerified());
		// The account with usage auth becomes the third-party sign-in service, and a facebook
		// entry of any usage counts as a facebook account.
		assertEquals("twitter", user.thirdPartyAuthAccount());
		assertTrue(user.hasFacebookAccount());

		// Non-object entries such as 5 are skipped, which leaves one account and no auth account.
		user.updateSharingAccounts(new JSONArray("[{\"service\":\"facebook\"}, 5]"));
		assertEquals(1, user.getSharingAccounts().size());
		assertNull(user.thirdPartyAuthAccount());
		user.clearUser();
		// clearUser empties the sharing accounts, but getDisplayName still returns a non-null
		// value.
		assertTrue(user.getSharingAccounts().isEmpty());
		assertNotNull(user.getDisplayName());
	}
}
