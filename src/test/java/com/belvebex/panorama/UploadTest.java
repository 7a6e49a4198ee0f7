/*
 * Exercises the upload path. The viewer's upload button opens StartUploadActivity, and its start
 * button queues PanoramaUploadService. The test then runs that service itself with Robolectric,
 * because started services are only recorded. Chunks and metadata arrive at the HostTest server,
 * or at a scripted HttpServer in the last test, and the viewer's static mUploadDialog shows the
 * outcome. SharingTest also uses viewer, openUpload and upload.
 */
package com.belvebex.panorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import belvebex.server.ApiServer;

import com.belvebex.panorama.activities.AccountActivity;
import com.belvebex.panorama.activities.StartUploadActivity;
import com.belvebex.panorama.activities.ViewPanoActivity;
import com.belvebex.panorama.api.ApiHelper;
import com.belvebex.panorama.service.PanoramaUploadService;
import com.belvebex.panorama.storage.LocalDatastore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Uploading a panorama from the viewer through StartUploadActivity and the service. */
public class UploadTest extends HostTest {
	/** A captured panorama open in the viewer. */
	static ViewPanoActivity viewer() throws Exception {
		// Each call makes a new capture and therefore a new guid. queuedUploadsKeepTheirOwnChoices
		// relies on this to tell its two uploads apart.
		ViewPanoActivity viewer = Host.launch(ViewPanoActivity.class, Host.capture(0, 40, 80)).get();
		Host.createSurfaces(viewer);
		return viewer;
	}

	/** Taps upload in the viewer and returns the upload screen it opens. */
	static StartUploadActivity openUpload(ViewPanoActivity viewer) {
		viewer.findViewById(R.id.button_uploadpano).performClick();
		// The started intent is reused unchanged to launch the screen, so the screen receives the
		// guid extra.
		Intent start = shadowOf(viewer).getNextStartedActivity();
		assertEquals(StartUploadActivity.class.getName(), start.getComponent().getClassName());
		return Host.launch(StartUploadActivity.class, start).get();
	}

	/** Starts the upload and runs the service the app started, as the system does. */
	static void upload(StartUploadActivity screen) {
		// The click only queues the service intent. handleIntent then runs the whole upload
		// synchronously on this thread, so results can be checked right after.
		screen.onStartUploadClick(null);
		Intent service = uploadService();
		Robolectric.buildIntentService(PanoramaUploadService.class, service).create().handleIntent();
	}

	/** The upload service the app started, passing over the bound location service. */
	private static Intent uploadService() {
		Intent service;
		do {
			// Each poll removes one intent from the application's started-service queue, so
			// skipped services are gone. Null means no upload was queued, which the logged-out
			// test expects.
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (service != null && !service.getComponent().getClassName().equals(PanoramaUploadService.class.getName()));
		return service;
	}

	private static View dialogView(int id) {
		// Being static, the dialog is shared by every viewer instance rather than belonging to
		// one.
		return ViewPanoActivity.mUploadDialog.getContentView().findViewById(id);
	}

	@Test
	public void uploadSendsEveryChunkAndMarksThePanoramaUploaded() throws Exception {
		Host.logIn(server, "ann@example.com");
		ViewPanoActivity viewer = viewer();
		String guid = viewer.getIntent().getStringExtra("com.belvebex.panorama.extra_guid");
		StartUploadActivity screen = openUpload(viewer);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.container_user).getVisibility());
		assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.name)).getText().toString());
		// Ticking the profile checkbox switches the label to the public text and later sets
		// show_on_profile in the metadata.
		screen.findViewById(R.id.checkbox_showonprofile).performClick();
		assertEquals(screen.getString(R.string.uploadPublicOn), ((TextView) screen.findViewById(R.id.upload_public)).getText().toString());
		upload(screen);
		assertTrue(screen.isFinishing());

		// The upload consists of five chunks. Index 0 is the metadata JSON, index 1 the file t,
		// and index 4 the file f2, which are compared by byte length.
		ApiServer.Upload received = server.getUpload(guid);
		assertTrue(received.finished);
		assertEquals(5, received.count);
		assertEquals(5, received.chunks.size());
		File folder = new File(PanoApp.getPanoramaDataRootDirectory(), guid);
		assertEquals(new File(folder, "t").length(), received.chunks.get(1).length);
		assertEquals(new File(folder, "f2").length(), received.chunks.get(4).length);
		JSONObject metadata = new JSONObject(new String(received.chunks.get(0), StandardCharsets.UTF_8));
		assertTrue(metadata.getJSONObject("properties").getBoolean("show_on_profile"));
		// No location fix was to be had, so it is not shown whatever the choice
		assertFalse(metadata.getJSONObject("properties").getBoolean("show_location"));
		assertEquals(-30, metadata.getJSONObject("extents").getDouble("left"), 0.1);
		assertEquals(140, metadata.getJSONObject("extents").getDouble("width"), 0.1);

		// The viewer's dialog learns the service's result asynchronously, hence the wait for the
		// title to change.
		Host.idleUntil(() -> "Upload Complete".equals(((TextView) dialogView(R.id.upload_title)).getText().toString()));
		assertTrue(LocalDatastore.getInstance().isPanoramaUploaded(guid));
		assertEquals(R.drawable.uploadedpano_button,
				shadowOf(((ImageButton) viewer.findViewById(R.id.button_uploadpano)).getDrawable()).getCreatedFromResId());
		// The view button opens the panorama's web page as built by ApiHelper for the same guid.
		dialogView(R.id.upload_viewbutton).performClick();
		assertEquals(ApiHelper.getPanoramaUrlWithGuid(viewer, guid), shadowOf(viewer).getNextStartedActivity().getDataString());

		// Uploaded again, as after reinstalling: the server knows it and it is marked uploaded
		LocalDatastore.getInstance().deletePanorama(guid);
		// The server already holds all five chunks, so it stores nothing new. The panorama is
		// still marked uploaded locally again.
		upload(openUpload(viewer));
		assertTrue(LocalDatastore.getInstance().isPanoramaUploaded(guid));
		assertEquals(5, server.getUpload(guid).chunks.size());
	}

	@Test
	public void queuedUploadsKeepTheirOwnChoices() throws Exception {
		Host.logIn(server, "ann@example.com");
		ViewPanoActivity shown = viewer();
		StartUploadActivity first = openUpload(shown);
		first.findViewById(R.id.checkbox_showonprofile).performClick();
		// Both uploads are queued before either runs. Each service intent must therefore carry its
		// own profile choice; only the first one ticked the box.
		first.onStartUploadClick(null);
		ViewPanoActivity hidden = viewer();
		openUpload(hidden).onStartUploadClick(null);
		// The system runs the queued uploads one after the other
		Robolectric.buildIntentService(PanoramaUploadService.class, uploadService()).create().handleIntent();
		Robolectric.buildIntentService(PanoramaUploadService.class, uploadService()).create().handleIntent();

		assertTrue(properties(shown).getBoolean("show_on_profile"));
		assertFalse(properties(hidden).getBoolean("show_on_profile"));
	}

	/** The properties in the metadata that the server received for the viewer's panorama. */
	private JSONObject properties(ViewPanoActivity viewer) throws Exception {
		ApiServer.Upload received = server.getUpload(viewer.getIntent().getStringExtra("com.belvebex.panorama.extra_guid"));
		return new JSONObject(new String(received.chunks.get(0), StandardCharsets.UTF_8)).getJSONObject("properties");
	}

	@Test
	public void uploadScreenClosesWithoutAGuidAndAsksALoggedOutUserToLogIn() throws Exception {
		// It closes in onCreate, so the system goes no further than creating it
		StartUploadActivity noGuid = Robolectric.buildActivity(StartUploadActivity.class).create().get();
		// Without the guid extra, the screen finishes at once with RESULT_CANCELED.
		assertTrue(noGuid.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noGuid).getResultCode());

		StartUploadActivity screen = openUpload(viewer());
		// While logged out, the user panel is hidden, but the location checkbox still updates its
		// description.
		assertEquals(View.GONE, screen.findViewById(R.id.container_user).getVisibility());
		((CheckBox) screen.findViewById(R.id.checkbox_showlocation)).performClick();
		assertEquals(screen.getString(R.string.uploadLocationDescriptionOn), ((TextView) screen.findViewById(R.id.upload_location)).getText().toString());
		screen.onStartUploadClick(null);
		// Starting while logged out opens AccountActivity and queues no upload service.
		assertEquals(AccountActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, uploadService());
	}

	@Test
	public void aFailedUploadShowsTheFailedPanelAndRetryOpensTheUploadScreen() throws Exception {
		Host.logIn(server, "ann@example.com");
		ViewPanoActivity viewer = viewer();
		String guid = viewer.getIntent().getStringExtra("com.belvebex.panorama.extra_guid");
		StartUploadActivity screen = openUpload(viewer);
		// Deleting the t file before the service runs makes the upload fail, and the server never
		// records it.
		new File(PanoApp.getPanoramaDataRootDirectory(), guid + "/t").delete();
		upload(screen);

		Host.idleUntil(() -> dialogView(R.id.upload_failcontainer).getVisibility() == View.VISIBLE);
		assertEquals("Upload Failed", ((TextView) dialogView(R.id.upload_title)).getText().toString());
		assertEquals(null, server.getUpload(guid));
		// Retry from the failed panel reopens StartUploadActivity for the same guid.
		dialogView(R.id.upload_retrybutton).performClick();
		Intent retry = shadowOf(viewer).getNextStartedActivity();
		assertEquals(StartUploadActivity.class.getName(), retry.getComponent().getClassName());
		assertEquals(guid, retry.getStringExtra("com.belvebex.panorama.extra_guid"));
	}

	/**
	 * Against a server that answers as scripted: the chunk it asks for again is sent again, a
	 * cancel stops before the next chunk and can be tried again, and an empty or error answer fails
	 * the upload.
	 */
	@Test
	public void theServiceFollowsTheServersAnswers() throws Exception {
		Host.logIn(server, "ann@example.com");
		ViewPanoActivity viewer = viewer();
		StartUploadActivity screen = openUpload(viewer);
		List<String> sent = new ArrayList<String>();
		List<String> answers = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which the api root below then reads back.
		HttpServer scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler runs on the server's own thread while the service blocks on each request.
		// The shared lists are only checked after upload has returned.
		scripted.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// Decoding the body as ISO-8859-1 keeps one char per byte. The regex reduces the
			// multipart body to its chunk_N field name, so sent records which chunk each request
			// carried.
			sent.add(body.replaceAll("(?s).*name=\"(chunk_\\d+)\".*", "$1"));
			// Each request consumes the next scripted answer in order. A request beyond the script
			// makes remove throw inside the handler.
			String answer = answers.remove(0);
			if (answer.equals("cancel")) {
				// The cancel flag is raised while the service is waiting on this request. The
				// service then stops before sending the next chunk, even though chunk 1 is asked
				// for.
				PanoramaUploadService.requestCancelUpload();
				answer = "{\"status\":\"incomplete\",\"expected\":[1]}";
			}
			// Answers not starting with a brace are sent as a 500 with that text as the body.
			int code = answer.startsWith("{") ? 200 : 500;
			exchange.sendResponseHeaders(code, answer.length());
			OutputStream out = exchange.getResponseBody();
			out.write(answer.getBytes(StandardCharsets.UTF_8));
			out.close();
		});
		scripted.start();
		// Pointing belvebex.api.root at the scripted server sends the service's requests there.
		// The finally block stops the server even if an assertion fails.
		System.setProperty("belvebex.api.root", "http://127.0.0.1:" + scripted.getAddress().getPort());
		try {
			// Round one: chunk 0 is asked for again, then the upload is cancelled, so chunk 0 is
			// sent twice and nothing else.
			answers.add("{\"status\":\"incomplete\",\"expected\":[0,1]}");
			answers.add("cancel");
			upload(screen);
			assertEquals(List.of("chunk_0", "chunk_0"), sent);
			// The cancelled upload leaves no notification, and the viewer offers to try again
			assertTrue(shadowOf((NotificationManager) viewer.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
			Host.idleUntil(() -> dialogView(R.id.upload_failcontainer).getVisibility() == View.VISIBLE);

			sent.clear();
			// Round two: chunk 2 follows chunk 0, then an empty expected list arrives. The upload
			// still ends in the failed panel, so an empty list is not treated as success.
			answers.add("{\"status\":\"incomplete\",\"expected\":[2]}");
			answers.add("{\"status\":\"incomplete\",\"expected\":[]}");
			StartUploadActivity again = Host.launch(StartUploadActivity.class, screen.getIntent()).get();
			upload(again);
			assertEquals(List.of("chunk_0", "chunk_2"), sent);
			Host.idleUntil(() -> dialogView(R.id.upload_failcontainer).getVisibility() == View.VISIBLE);

			sent.clear();
			// Round three: a 500 on the first chunk fails the upload at once and uses up the last
			// answer.
			answers.add("server error");
			upload(Host.launch(StartUploadActivity.class, screen.getIntent()).get());
			assertEquals(List.of("chunk_0"), sent);
			assertTrue(answers.isEmpty());
		} finally {
			scripted.stop(0);
		}
	}
}
