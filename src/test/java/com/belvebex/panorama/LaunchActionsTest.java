/*
 * Drives the launch-time work through the real app against the test API server. It checks what
 * reaches the server and what the app keeps: the licence ping and purchase check, the device
 * camera parameters and their refresh time, the migration prompt when the free package is
 * installed, and how ApiTask and ApiHelper report failures. Tests poll Host.idleUntil() on the
 * server's request lists, then sleep briefly and idle again so that a late extra request would
 * arrive before counts are asserted. shownDialog() and installFreeApp() find the dialogs and
 * install the package that the migration tests rely on.
 */
package com.belvebex.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import belvebex.server.ApiServer;

import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.activities.CaptureActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.api.ApiTask;
import com.belvebex.panorama.api.ListSharingRequest;
import com.belvebex.panorama.api.UserManager;
import com.belvebex.panorama.storage.LocalDatastore;
import com.belvebex.panorama.utils.DeviceProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The licence check, the device parameters and the migration on launch. */
public class LaunchActionsTest extends HostTest {
	@Test
	public void licenceRefusalTurnsIndicatorRedPingsSignedAndPurchaseIsRefused() throws Exception {
		UserManager user = Host.logIn(server, "ann@example.com");
		CaptureActivity capture = Host.launch(CaptureActivity.class).get();
		// Both lists must fill; the 200 ms sleep then gives a second ping, if one were sent, time
		// to arrive before the size check.
		Host.idleUntil(() -> !server.getLaunchPings().isEmpty() && !server.getPurchaseChecks().isEmpty());
		Thread.sleep(200);

		// wired() is used because the layout is on screen twice, and only the copy added last
		// holds the indicator the app colours.
		assertEquals(Color.RED, ((TextView) Host.wired(capture, R.id.marketValidation)).getCurrentTextColor());
		assertEquals(DeviceProperties.NOT_LICENSED, DeviceProperties.getInstance().getLicenseStatus());
		assertEquals(1, server.getLaunchPings().size());
		ApiServer.Request ping = server.getLaunchPings().get(0);
		// assertSame requires the ping to be signed by the very account the server created during
		// logIn().
		assertSame(server.findUser("ann@example.com"), ping.signer);
		JSONObject environment = new JSONObject(ping.fields.get("environment"));
		assertEquals(user.getUserId(), environment.getInt("user_id"));
		// The same code 1 appears as response_code, at the head of signed_data, and again in the
		// purchase check below.
		assertEquals(1, environment.getInt("response_code"));
		assertEquals("NOT_LICENSED", environment.getString("license_status"));
		assertTrue(environment.getString("signed_data").startsWith("1|"));
		ApiServer.Request purchase = server.getPurchaseChecks().get(0);
		assertEquals("1", purchase.fields.get("response_code"));
		// The purchase check carries the ping's signature, tying the two requests together.
		assertEquals(environment.getString("signature_base64"), purchase.fields.get("signature_base64"));
		assertFalse(user.isPurchaseVerified());
		// Even with the purchase refused, the .paidexists marker is written under the card's
		// 360Panorama folder.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "360Panorama/.paidexists").exists());
	}

	@Test
	public void loggedOutPingIsUnsignedWithoutUserAndNoPurchaseCheck() throws Exception {
		// Without logIn() the app has no user, so the ping carries no signer and no user_id, and
		// no purchase check is sent.
		Host.launch(CaptureActivity.class);
		Host.idleUntil(() -> !server.getLaunchPings().isEmpty());
		Thread.sleep(200);

		ApiServer.Request ping = server.getLaunchPings().get(0);
		assertNull(ping.signer);
		assertFalse(new JSONObject(ping.fields.get("environment")).has("user_id"));
		assertEquals(1, server.getLaunchPings().size());
		assertTrue(server.getPurchaseChecks().isEmpty());
	}

	@Test
	public void deviceParametersAreStoredForAKnownDevice() throws Exception {
		Host.launch(CaptureActivity.class);
		LocalDatastore store = LocalDatastore.getInstance();
		// Intrinsics are stored only once the server has answered the device request, so the test
		// polls the store itself.
		Host.idleUntil(() -> store.isCameraIntrinsicsStored());

		assertEquals("60.0", server.getDeviceRequests().get(0).fields.get("horizontalViewAngle"));
		// 554.256 equals 320 / tan(30°), half the 640-pixel width over the tangent of half the
		// 60-degree angle, and 240 is half of 480.
		assertEquals(554.256f, store.retrieveStoredCameraIntrinsics().getuFocalLength(), 0.01f);
		assertEquals(240f, store.retrieveStoredCameraIntrinsics().getvCenter(), 0f);
		// The next update must lie more than 86000 seconds ahead, converted here to milliseconds.
		assertTrue(store.getNextDeviceUpdateTime() > System.currentTimeMillis() + 86000 * 1000L);
	}

	@Test
	public void deviceParametersAreNotRequestedBeforeTheNextUpdateTime() throws Exception {
		// A next request time one minute in the future is written under nextRequestTime before the
		// call, so no device request may follow.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("nextRequestTime", System.currentTimeMillis() + 60000).commit();
		LaunchActions.retrieveDeviceParmeters();
		// The condition is already true, so this only idles the looper once; the sleep then gives
		// a background request time to reach the server.
		Host.idleUntil(() -> true);
		Thread.sleep(300);
		assertTrue(server.getDeviceRequests().isEmpty());
	}

	@Test
	public void unknownDeviceOrBadStatusStoresNothing() throws Exception {
		// Zero view angles on both the camera and DeviceProperties make the device unknown, and
		// the reply to that request must store nothing.
		Host.camera("0", "0");
		DeviceProperties.getInstance().setViewAngles(0, 0);
		LaunchActions.retrieveDeviceParmeters();
		Host.idleUntil(() -> !server.getDeviceRequests().isEmpty());
		// The reply may arrive after the request is logged, so the test sleeps and idles again
		// before checking the store.
		Thread.sleep(300);
		Host.idleUntil(() -> true);
		LocalDatastore store = LocalDatastore.getInstance();
		assertFalse(store.isCameraIntrinsicsStored());

		// A reply with all the values but a bad status is not stored either
		Bundle reply = new Bundle();
		// Every intrinsics field is present and numeric, so only the "error" status can keep this
		// reply out of the store.
		reply.putString("apiResponse", "{\"status\":\"error\",\"device\":\"X\",\"seconds_until_next_request\":\"60\","
				+ "\"u_focal_length\":\"1\",\"v_focal_length\":\"1\",\"u_center\":\"1\",\"v_center\":\"1\","
				+ "\"distortion_k1\":\"0\",\"distortion_k2\":\"0\",\"distortion_p1\":\"0\",\"distortion_p2\":\"0\"}");
		// Sent as the broadcast that carries device parameter replies, so it reaches the app's
		// handler without a server round trip.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.belvebex.panorama.ACTION_DEVICEPARAMETERS").putExtras(reply));
		Host.idleUntil(() -> true);
		assertFalse(store.isCameraIntrinsicsStored());
		// 0 shows that no next update time was stored either.
		assertEquals(0, store.getNextDeviceUpdateTime());
	}

	@Test
	public void intrinsicsWithAMissingFieldStoreNothing() throws Exception {
		JSONObject reply = new JSONObject("{\"seconds_until_next_request\":\"60\",\"u_focal_length\":\"500\","
				+ "\"v_focal_length\":\"500\",\"u_center\":\"320\",\"v_center\":\"240\",\"distortion_k1\":\"0\","
				+ "\"distortion_k2\":\"0\",\"distortion_p1\":\"0\"}");
		LocalDatastore store = LocalDatastore.getInstance();
		// This reply lacks distortion_p2, so the store call returns false and saves neither
		// intrinsics nor a next update time.
		assertFalse(store.storeCameraIntrinsicsFromServer(reply));
		assertFalse(store.isCameraIntrinsicsStored());
		assertEquals(0, store.getNextDeviceUpdateTime());
		// Present but not a number, the field still fails the whole store.
		reply.put("distortion_p2", "x");
		assertFalse(store.storeCameraIntrinsicsFromServer(reply));
		assertEquals(0, store.getNextDeviceUpdateTime());
	}

	@Test
	public void migrationLoggedOutLeadsToTheLoginPrompt() throws Exception {
		// Installing a package with the free app's name makes the launch show the migration
		// dialog.
		installFreeApp();
		CaptureActivity capture = Host.launch(CaptureActivity.class).get();
		AlertDialog gentle = shownDialog("You've download our new free version");
		gentle.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> true);

		// The positive button opens the account screen with the migration extra set to true.
		Intent account = shadowOf(capture).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
		assertTrue(account.getBooleanExtra("migration", false));
		// Logged out, the account screen opened this way asks the user to log in first.
		Host.launch(AccountActivity.class, account);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("First, you'll need to log in"));

		// Opened so once logged in, the account home verifies the purchase, which is refused
		Host.logIn(server, "ann@example.com");
		// The same intent, launched again after logIn(), makes the account screen verify the
		// purchase, and the refusal shows as an Error dialog.
		Host.launch(AccountActivity.class, account);
		Host.idleUntil(() -> "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals(1, server.getPurchaseChecks().size());
	}

	@Test
	public void migrationLoggedInVerifiesThePurchaseWhichIsRefused() throws Exception {
		Host.logIn(server, "ann@example.com");
		installFreeApp();
		Host.launch(CaptureActivity.class);
		AlertDialog gentle = shownDialog("You've download our new free version");
		// Counted before the click, because a logged-in launch sends its own purchase check.
		int checksBefore = server.getPurchaseChecks().size();
		gentle.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Host.idleUntil(() -> "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertTrue(server.getPurchaseChecks().size() > checksBefore);
		// A refused check leaves no .paidverified marker on the card.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "360Panorama/.paidverified").exists());

		// A later screen's check is answered to that screen alone: no second Error dialog
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		int checks = server.getPurchaseChecks().size();
		// A second capture screen sends another check; if its answer also reached the first
		// screen, a second Error dialog would appear.
		Host.launch(CaptureActivity.class);
		Host.idleUntil(() -> server.getPurchaseChecks().size() > checks);
		Thread.sleep(200);
		Host.idleUntil(() -> true);
		// All shown dialogs are counted, including the one dismissed above, so exactly 1 means the
		// later check raised no Error dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && "Error".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
	}

	@Test
	public void apiTaskReportsARefusedConnectionAndAnErrorBody() throws Exception {
		final List<Bundle> replies = new ArrayList<Bundle>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getExtras());
			}
		}, new IntentFilter("test.ACTION_REPLY"));
		// Started and stopped at once, so its root URL refuses connections.
		ApiServer closed = ApiServer.start();
		closed.stop();
		ApiTask.executeRequest(new HttpGet(closed.getRoot() + "/api/user/check?email=a"), RuntimeEnvironment.getApplication(), "test.ACTION_REPLY");
		Host.idleUntil(() -> replies.size() == 1);
		// The refusal comes back as an exception, under apiResponse or apiException by its type
		Bundle refused = replies.get(0);
		assertTrue((refused.containsKey("apiResponse") ? refused.get("apiResponse") : refused.get("apiException")) instanceof Exception);
		// An exception payload gives no response string.
		assertNull(ApiHelper.getApiResponseString(replies.get(0)));

		// Another user's id is refused with 403; the error body still comes back as the response
		Host.logIn(server, "ann@example.com");
		ListSharingRequest list = new ListSharingRequest(RuntimeEnvironment.getApplication());
		// 999 is not the logged-in user's id, so the server refuses the signed request with 403.
		list.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("userid", "999"))));
		ApiTask.executeSignedRequest(list, RuntimeEnvironment.getApplication(), "test.ACTION_REPLY");
		Host.idleUntil(() -> replies.size() == 2);
		// The 403 body is still handed back as the response and parses as JSON.
		assertEquals("forbidden", new JSONObject(ApiHelper.getApiResponseString(replies.get(1))).getString("status"));
	}

	@Test
	public void apiResponseStringIsNullForExceptionsAndMissingBodies() {
		Bundle refused = new Bundle();
		// An exception under apiResponse, an exception under apiException and a null bundle all
		// give null.
		refused.putSerializable("apiResponse", new Exception("HttpHostConnectException"));
		assertNull(ApiHelper.getApiResponseString(refused));
		Bundle failed = new Bundle();
		failed.putSerializable("apiException", new RuntimeException());
		assertNull(ApiHelper.getApiResponseString(failed));
		assertNull(ApiHelper.getApiResponseString(null));
	}

	/** The shown dialog whose message starts so. */
	static AlertDialog shownDialog(String message) {
		// Searches every dialog shown during the test, dismissed or not, and returns the first
		// match; String.valueOf keeps a null message from throwing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(message)) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("No dialog " + message);
	}

	private static void installFreeApp() {
		PackageInfo free = new PackageInfo();
		// Only the package name is set, which is enough for the package to show as installed.
		free.packageName = "com.belvebex.panorama.free";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(free);
	}
}
