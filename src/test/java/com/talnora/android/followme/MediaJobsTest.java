/*
 * Robolectric tests that drive the app's media and information screens against the stub event
 * server: the photo gallery and uploads, news, Twitter, documents and dailies, the press center,
 * downloads, premium documents, alerts and registration. Each test starts from
 * SampleShow.install(), usually opens a screen through the dashboard's web page with tap(), and
 * then checks started intents, dialogs, database rows and what the server lists. System properties
 * put the stub server into failure modes and tearDown clears them; a DownloadsManager service
 * built by runDownloads() is kept for the rest of the test and destroyed afterwards. Tests that
 * upload photos flag those uploads on the server in a finally block, so the server's photo list
 * looks as it did before for the other tests.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.talnora.android.followme.asceports13.R;
import com.talnora.stub.EventServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Photos, news, Twitter, documents, press, downloads, premium documents, alerts and registration. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
	/**
	 * Base URL of the show's downloadable files; download rows are matched on FILES plus a file
	 * name, as in FILES + "program.pdf".
	 */
	private static final String FILES = "http://static.vendor.example/asceports13/files/";
	/**
	 * Base URL of the gallery photos; each photo's thumbnail is the same name with "-thumb" before
	 * ".jpg".
	 */
	private static final String PHOTOS = "http://static.vendor.example/asceports13/photos/";
	/**
	 * Set for every test in setUp; the registration test replaces it with SampleShow.newProcess().
	 */
	private Application app;
	/**
	 * Null until runDownloads() or the failed-download test builds the service; kept so later
	 * runDownloads() calls in the same test wait on that one instance instead of creating another.
	 */
	private ServiceController<DownloadsManager> downloads;
	/**
	 * Controller of the last dashboard built, kept so a test can pause and resume that dashboard
	 * to make it refresh.
	 */
	private ActivityController<ScreenRenderer> dash;

	@Before
	public void setUp() throws Exception {
		app = SampleShow.install();
	}

	@After
	public void tearDown() {
		// Clearing both properties stops an error status or a one-time failure set by one test
		// from reaching the next test's server calls.
		System.clearProperty(EventServer.ERROR_STATUS);
		System.clearProperty(EventServer.FAIL_ONCE);
		// Only tests that ran downloads have a service to destroy.
		if (downloads != null) {
			downloads.destroy();
		}
	}

	private ScreenRenderer dashboard() throws Exception {
		// The "name" extra "dashboard" selects the dashboard screen of ScreenRenderer.
		return dashboard(new Intent(app, ScreenRenderer.class).putExtra("name", "dashboard"));
	}

	private ScreenRenderer dashboard(Intent intent) throws Exception {
		dash = Robolectric.buildActivity(ScreenRenderer.class, intent).setup();
		// setup() runs create, start and resume; idling the main looper then runs any posted work,
		// so the page HTML is loaded before a test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return dash.get();
	}

	/** Taps the dashboard button for that target and returns the screen it opens. */
	private Activity tap(ScreenRenderer dashboard, String target) throws Exception {
		Matcher m = Pattern.compile("document.location='(\\w+://" + target + ")'").matcher(html(dashboard));
		// The target is the failure message, so a missing button is named in the failing
		// assertion.
		assertTrue(target, m.find());
		// The empty loop drains activities started earlier, so the getNextStartedActivity() below
		// returns only what this tap starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// Hands the URL to the renderer's override hook, the same route a tap in the WebView
		// takes.
		dashboard.shouldOverrideUrlLoading(dashboard.webView, m.group(1));
		return StartExample.open(shadowOf(app).getNextStartedActivity());
	}

	private Intent started() {
		// Each call removes one intent from the shadow's queue and returns null once nothing more
		// was started, which tests check with assertNull.
		return shadowOf(app).getNextStartedActivity();
	}

	private static AlertDialog dialog() {
		// press() and shown() work on the latest dialog, so they only make sense after the step
		// that opens it.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling after the click lets handlers that the button posts to the main looper run before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shown(int button) {
		// Dialogs keep their hidden buttons, so a button counts as offered only while it is
		// VISIBLE.
		return dialog().getButton(button).getVisibility() == View.VISIBLE;
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Gives background work, such as uploads and downloads, up to 30 seconds before the test
		// fails with "timed out".
		long until = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			// Each round runs callbacks that background threads posted to the main looper, then
			// sleeps 50 ms so those threads can progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Does the system's part: starts the DownloadsManager the app asked for and waits for its queue. */
	private void runDownloads() throws Exception {
		Intent start;
		// Skips started services until the DownloadsManager start intent; start ends as null when
		// no such intent is queued.
		while ((start = shadowOf(app).getNextStartedService()) != null && !start.getComponent().getClassName().equals(DownloadsManager.class.getName())) {
		}
		// Only the first call builds the service, with flags 0 and start id 1; later calls just
		// wait on the queue.
		if (downloads == null) {
			downloads = Robolectric.buildService(DownloadsManager.class, start).create().startCommand(0, 1);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Done once no userDownloads row is left with a null completed column, meaning
				// every queued download has been finished.
				return !UserDatabase.queryHasResults(app, "SELECT rowid FROM userDownloads WHERE completed IS NULL", null);
			}
		});
	}

	private static String get(String url) throws Exception {
		// A plain GET; HttpURLConnection throws an IOException from getInputStream() on an error
		// status, so a failing request fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}

	private static String title(View actionBar) {
		// Reads the action bar's private field "title" by reflection, since the tests have no
		// other handle on its text view.
		return ((TextView) ReflectionHelpers.getField(actionBar, "title")).getText().toString();
	}

	private static String html(HTMLView screen) {
		// HTML screens are checked through the data of their last loadDataWithBaseURL call, i.e.
		// the page they generated rather than a URL they loaded.
		return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Takes column, value pairs; an odd number of arguments throws ArrayIndexOutOfBoundsException.
	 * Every value is stored as text, so "completed", 1 stores "1". Returns the new rowid, which is
	 * -1 if the insert fails.
	 */
	private long insert(String table, Object... columnsAndValues) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			cv.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return UserDatabase.getDatabase(app).insert(table, null, cv);
	}

	private File file(String name, String text) throws Exception {
		// Writes the UTF-8 text into a file in the app's cache directory and returns that file,
		// used as picked pictures and downloaded media.
		return Files.write(new File(app.getCacheDir(), name).toPath(), text.getBytes("UTF-8")).toFile();
	}

	@Test
	public void galleryShowsTheShowsPhotosAndReportingOneHidesIt() throws Exception {
		Photos photos = (Photos) tap(dashboard(), "photos");
		String html = html(photos);
		// The gallery page carries thumbnails, not the full images.
		assertTrue(html.contains(PHOTOS + "harbour-1-thumb.jpg") && html.contains(PHOTOS + "quay-cranes-thumb.jpg"));
		// Tapping a full-size image starts the Photo screen with the caption as an extra.
		photos.shouldOverrideUrlLoading(photos.webView, PHOTOS + "quay-cranes.jpg");
		Intent i = started();
		assertEquals("quay cranes", i.getStringExtra("caption"));
		Photo photo = (Photo) StartExample.open(i);
		assertTrue(html(photo).contains("<p>quay cranes</p>"));
		// Action item 0 of the Photo screen asks to flag it; confirming finishes the screen.
		photo.onItemPressed(photo.actionBar, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(photo.isFinishing());
		// A photo flagged from its screen is recorded on the device, leaves the server's list and
		// is missing from a newly opened gallery.
		assertTrue(UserDatabase.isPhotoFlagged(app, PHOTOS + "quay-cranes.jpg"));
		assertFalse(get("http://m.appserver.example/asceports13/pictures/json").contains("quay-cranes"));
		assertFalse(html((Photos) StartExample.open(new Intent(app, Photos.class))).contains("quay-cranes"));
	}

	@Test
	public void theFlagLinkOnlyReportsAndAPhotoFlaggedHereStaysHidden() throws Exception {
		// Opened with only the image URL and no caption extra.
		Photo photo = (Photo) StartExample.open(new Intent(app, Photo.class).putExtra("img", PHOTOS + "reception.jpg"));
		// The page's own flag link names the photo by its file name without the extension.
		assertTrue(html(photo).contains("href=\"flag://reception\""));
		photo.shouldOverrideUrlLoading(photo.webView, "flag://reception");
		assertEquals("Would you like to flag this photo?", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(get("http://m.appserver.example/asceports13/pictures/json").contains("reception"));
		// The link reports to the server but records nothing on the device, unlike the action bar
		// item.
		assertFalse(UserDatabase.isPhotoFlagged(app, PHOTOS + "reception.jpg"));
		// flagged on this device only: the server still lists it, the gallery leaves it out
		UserDatabase.flagPhoto(app, PHOTOS + "harbour-1.jpg");
		assertTrue(get("http://m.appserver.example/asceports13/pictures/json").contains("harbour-1"));
		assertFalse(html((Photos) StartExample.open(new Intent(app, Photos.class))).contains("harbour-1"));
	}

	/** Uploads photos until the server lists 32, more than a page; returns its list. */
	private static JSONArray morePhotosThanAPage() throws Exception {
		String json = "http://m.appserver.example/asceports13/pictures/json";
		// Starts from the server's current count, so no uploads are made when it already lists 32
		// or more.
		for (int n = new JSONObject(get(json)).getJSONArray("images").length(); n < 32; n++) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://m.appserver.example/asceports13/pictures/upload").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
			// A multipart body with a single "image" field whose content is the four bytes JPEG.
			c.getOutputStream().write("--b\r\nContent-Disposition: form-data; name=\"image\"\r\n\r\nJPEG\r\n--b--\r\n".getBytes("UTF-8"));
			// Reading the response is what sends the request and completes the upload.
			c.getInputStream().close();
		}
		return new JSONObject(get(json)).getJSONArray("images");
	}

	/** Flagged on the server, the uploads leave its list to the other tests as it was. */
	private static void flagUploads(JSONArray images) throws Exception {
		for (int i = 0; i < images.length(); i++) {
			// Only URLs containing "/uploads/" came from uploads; the server's own photos are left
			// as they are.
			String full = images.getJSONObject(i).getString("full_image");
			if (full.contains("/uploads/")) {
				get("http://m.appserver.example/asceports13/iphone/flagPhoto?id=" + full.substring(full.lastIndexOf('/') + 1, full.lastIndexOf('.')));
			}
		}
	}

	@Test
	public void galleryPagesThroughMoreThanOnePageShowingEachPhotoOnce() throws Exception {
		JSONArray images = morePhotosThanAPage();
		// The finally block flags the uploads even when an assertion fails, so the extra photos
		// never reach later tests.
		try {
			Photos photos = (Photos) tap(dashboard(), "photos");
			String pages = html(photos);
			// The first page ends in a Next Page link; after the second page the link is there but
			// has no text, so there is nowhere further to go.
			assertTrue(pages.contains("<a href=\"nextpage://\">Next Page</a>"));
			photos.shouldOverrideUrlLoading(photos.webView, "nextpage://");
			assertTrue(html(photos).contains("<a href=\"nextpage://\"></a>"));
			// Both pages' HTML is joined so that each full image can be counted across the two
			// pages.
			pages += html(photos);
			for (int i = 0; i < images.length(); i++) {
				String full = images.getJSONObject(i).getString("full_image");
				// With limit -1 the split keeps trailing empty pieces, so the piece count is
				// occurrences plus one; 2 means the link appears exactly once, and a duplicate
				// would give 3.
				assertEquals(full, 2, pages.split(Pattern.quote("href=\"" + full + "\""), -1).length);
			}
		} finally {
			flagUploads(images);
		}
	}

	@Test
	public void thumbnailsOfTheNextPageLoadWithoutOpeningAPhoto() throws Exception {
		JSONArray images = morePhotosThanAPage();
		try {
			Photos photos = (Photos) tap(dashboard(), "photos");
			WebViewClient client = shadowOf(photos.webView).getWebViewClient();
			// Replays the WebView callbacks by hand: the first page finishes loading before the
			// next page is requested.
			client.onPageFinished(photos.webView, "file:///android_asset/index.html");
			photos.shouldOverrideUrlLoading(photos.webView, "nextpage://");
			// The WebView loads the new page, then its first thumbnail
			client.onPageStarted(photos.webView, "file:///android_asset/index.html", null);
			// Loading the first thumbnail of the new page is an ordinary resource load, and the
			// assertNull below checks that it opens no photo.
			client.onLoadResource(photos.webView, StartExample.first("<img class=\"thumb\" src=\"([^\"]*)\"", html(photos)));
			assertNull(started());
		} finally {
			flagUploads(images);
		}
	}

	@Test
	public void cameraButtonPicksAPictureAndUploadsItWithItsCaption() throws Exception {
		Photos photos = (Photos) StartExample.open(new Intent(app, Photos.class));
		// Action item 1 of the gallery is the camera button.
		photos.onItemPressed(photos.actionBar, 1);
		// The app starts a chooser that wraps the real GET_CONTENT picture request in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(photos).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// the gallery's part: it hands back the picked picture
		Uri picked = Uri.fromFile(file("dawn.jpg", "JPEG bytes of the quay at dawn"));
		shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked picture's URI reaches the upload screen as EXTRA_STREAM.
		Intent i = started();
		assertEquals(picked, i.getParcelableExtra(Intent.EXTRA_STREAM));
		final UploadPicture upload = (UploadPicture) StartExample.open(i);
		((EditText) upload.findViewById(R.id.description)).setText("Quay at dawn");
		// Item 0 uploads in the background, so the test polls until the screen finishes instead of
		// asserting right away.
		upload.onItemPressed(null, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return upload.isFinishing();
			}
		});
		assertEquals("Your picture has been uploaded", ShadowToast.getTextOfLatestToast());
		JSONArray images = new JSONObject(get("http://m.appserver.example/asceports13/pictures/json")).getJSONArray("images");
		// The newest upload is read as the last entry in the server's list.
		JSONObject uploaded = images.getJSONObject(images.length() - 1);
		assertEquals("Quay at dawn", uploaded.getString("caption"));
		// Fetching the uploaded image returns the exact bytes of the picked file.
		assertEquals("JPEG bytes of the quay at dawn", get(uploaded.getString("full_image")));
		assertTrue(html((Photos) StartExample.open(new Intent(app, Photos.class))).contains(uploaded.getString("full_image")));
	}

	@Test
	public void anUploadedCaptionComesBackAsTyped() throws Exception {
		final UploadPicture upload = (UploadPicture) StartExample.open(new Intent(app, UploadPicture.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("ferry.jpg", "JPEG"))));
		((EditText) upload.findViewById(R.id.description)).setText("F\u00e4hre nach \u00c6r\u00f8");
		upload.onItemPressed(null, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return upload.isFinishing();
			}
		});
		JSONArray images = new JSONObject(get("http://m.appserver.example/asceports13/pictures/json")).getJSONArray("images");
		Photos photos = (Photos) tap(dashboard(), "photos");
		// Opens the upload through the gallery, so the caption comes from the server and not from
		// the upload screen.
		photos.shouldOverrideUrlLoading(photos.webView, images.getJSONObject(images.length() - 1).getString("full_image"));
		assertTrue(html((Photo) StartExample.open(started())).contains("<p>F\u00e4hre nach \u00c6r\u00f8</p>"));
	}

	@Test
	public void withoutAConnectionOrServerPhotosSayWhy() throws Exception {
		// The stub server answers 503, and the Photos screen shows a dialog whose positive button
		// closes it.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		Photos photos = (Photos) StartExample.open(new Intent(app, Photos.class));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(photos.isFinishing());
		// With no active network the screen reports the missing connection before asking the
		// server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		photos = (Photos) StartExample.open(new Intent(app, Photos.class));
		assertEquals("No Internet Connection", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(photos.isFinishing());
		// an upload the server refuses keeps the screen and its caption
		final UploadPicture upload = (UploadPicture) StartExample.open(new Intent(app, UploadPicture.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("x.jpg", "JPEG"))));
		System.setProperty(EventServer.ERROR_STATUS, "503");
		// A refused upload only shows a toast; the screen stays open, so the caption is not lost.
		upload.onItemPressed(null, 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Your picture could not be uploaded".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(upload.isFinishing());
	}

	@Test
	public void newsButtonOpensTheShowsNewsPage() throws Exception {
		News news = (News) tap(dashboard(), "news");
		assertEquals("https://m.news-host.example/asceports13/news/android", shadowOf(news.webView).getLastLoadedUrl());
		// Action item 0 starts a new News screen and finishes the current one.
		news.onItemPressed(news.actionBar, 0);
		assertEquals(News.class.getName(), started().getComponent().getClassName());
		assertTrue(news.isFinishing());
	}

	@Test
	public void newsFeedsListInSectionsAndEachItemOpensItsOwnPage() throws Exception {
		NewsList list = (NewsList) tap(dashboard(), "newsList");
		ListView lv = list.getListView();
		// Industry: header, 1 item, "Read more"; Show News: header, 2 items, "Read more"
		assertEquals(7, lv.getAdapter().getCount());
		// Indexed by list position: 0 and 3 are headers and 2 and 6 are "Read more" rows, so only
		// 1, 4 and 5 open article pages in a browser.
		String[] pages = { null, "volumes", null, null, "shuttles", "keynote" };
		for (int p = 1; p < pages.length; p++) {
			if (pages[p] != null) {
				lv.performItemClick(null, p, lv.getItemIdAtPosition(p));
				Intent i = started();
				assertEquals(Intent.ACTION_VIEW, i.getAction());
				assertEquals("http://www.eventapp.example/asceports13/news/" + pages[p] + ".html", i.getDataString());
			}
		}
		// Position 6, the second "Read more", opens a list of that one feed named in the
		// "feedName" extra.
		lv.performItemClick(null, 6, lv.getItemIdAtPosition(6));
		Intent i = started();
		assertEquals("Show News", i.getStringExtra("feedName"));
		NewsList feed = (NewsList) StartExample.open(i);
		// The single-feed list shows its 2 items with no header or "Read more" rows.
		assertEquals(2, feed.getListView().getAdapter().getCount());
		assertEquals("Show News", title(feed.findViewById(R.id.action_bar)));
		// The feed name travels as a form-encoded query parameter, so the space becomes "+".
		News news = (News) StartExample.open(News.handleNewsAction(app, new HashMap<String, String>(Collections.singletonMap("feedName", "Show News"))));
		assertEquals("https://m.news-host.example/asceports13/news/android?feedName=Show+News", shadowOf(news.webView).getLastLoadedUrl());
		// Refreshing a feed's News screen keeps its feed name.
		news.onItemPressed(news.actionBar, 0);
		assertEquals("Show News", started().getStringExtra("feedName"));
	}

	@Test
	public void twitterButtonShowsTheShowsHashtag() throws Exception {
		Twitter twitter = (Twitter) tap(dashboard(), "twitter");
		// The show's hashtag is searched with its "#" encoded as %23.
		assertEquals("https://mobile.twitter.com/search?q=%23ports2027", shadowOf(twitter.webView).getLastLoadedUrl());
	}

	@Test
	public void buttonsHideWithoutWhatTheyShow() throws Exception {
		// Writes a show.json with an empty hashtag; clearing the cached showRecord makes the app
		// read the new file.
		Files.write(new File(app.getFilesDir(), "show.json").toPath(), new JSONObject(EventServer.SHOW).put("twitter_hash_tag", "").toString().getBytes("UTF-8"));
		SyncEngine.showRecord = null;
		FMDatabase.getDatabase(app).execSQL("DELETE FROM documents WHERE type = ?", new Object[] { "daily" });
		FMDatabase.getDatabase(app).execSQL("DELETE FROM pressItems");
		FMDatabase.getDatabase(app).execSQL("DELETE FROM conferenceAlerts");
		String html = html(dashboard());
		for (String target : new String[] { "twitter", "dailies", "pressCenter", "alerts" }) {
			// The closing quote after the target makes each button match exactly.
			assertFalse(target, html.contains("://" + target + "'"));
		}
		// Documents, photos and news stay on the dashboard.
		assertTrue(html.contains("://documents'") && html.contains("://photos'") && html.contains("://news'"));
	}

	@Test
	public void documentsDownloadOpenAndDelete() throws Exception {
		ShowDocuments docs = (ShowDocuments) tap(dashboard(), "documents");
		ListView lv = docs.getListView();
		assertEquals("Final Program", lv.getAdapter().getItem(0));
		assertEquals("Floor Plan", lv.getAdapter().getItem(1));
		lv.performItemClick(null, 0, 0);
		assertEquals("What would you like to do with Final Program?", shadowOf(dialog()).getTitle().toString());
		// On a document not yet downloaded, the positive button queues its download.
		press(AlertDialog.BUTTON_POSITIVE);
		runDownloads();
		Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT type, localPath FROM userDownloads WHERE url = ?", new String[] { FILES + "program.pdf" });
		assertTrue(c.moveToFirst());
		assertEquals("document", c.getString(0));
		File pdf = new File(c.getString(1));
		c.close();
		// The saved file begins with the PDF header the stub server sends.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "UTF-8").startsWith("%PDF"));
		lv.performItemClick(null, 0, 0);
		// Once the download has finished, the same positive button opens the file instead.
		press(AlertDialog.BUTTON_POSITIVE);
		// The viewer intent is wrapped in a chooser.
		Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());
		// A long press offers deletion; confirming removes both the file and its userDownloads
		// row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(pdf.exists());
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM userDownloads", null));
	}

	@Test
	public void aFailedDownloadWaitsItsHalfHourWhileTheNextGoesOn() throws Exception {
		// The stub server fails the first request for program.pdf.
		System.setProperty(EventServer.FAIL_ONCE, "program.pdf");
		ListView lv = ((ShowDocuments) tap(dashboard(), "documents")).getListView();
		lv.performItemClick(null, 0, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		// Built without a start intent because the failed download has to be run before any
		// runDownloads() call.
		downloads = Robolectric.buildService(DownloadsManager.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A non-null lastAttempt shows that the first attempt was made and failed.
				return UserDatabase.queryHasResults(app, "SELECT rowid FROM userDownloads WHERE lastAttempt IS NOT NULL", null);
			}
		});
		// half an hour on, the failed one is due again
		UserDatabase.getDatabase(app).execSQL("UPDATE userDownloads SET lastAttempt = 0");
		lv.performItemClick(null, 1, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		// The service built above is reused, so this waits until the retried and the new download
		// are both complete.
		runDownloads();
		Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT rowid, url, localPath FROM userDownloads", null);
		assertEquals(2, c.getCount());
		while (c.moveToNext()) {
			File f = new File(c.getString(2));
			// Each file is named after its own rowid, so two downloads can never share one path.
			assertEquals(c.getLong(0) + ".pdf", f.getName());
			// Each file holds "%% " and its own URL's file name, which proves that no download was
			// saved under another row.
			assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("%% " + c.getString(1).substring(c.getString(1).lastIndexOf('/') + 1)));
		}
		c.close();
	}

	@Test
	public void dailiesListTheirOwnTypeAndEmailTheirLink() throws Exception {
		ShowDocuments dailies = (ShowDocuments) tap(dashboard(), "dailies");
		assertEquals("Show Dailies", title(dailies.findViewById(R.id.action_bar)));
		ListView lv = dailies.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Show Daily: Day 1", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		// The neutral button emails the daily's link.
		press(AlertDialog.BUTTON_NEUTRAL);
		// The subject is percent-encoded, so ":" becomes %3A and spaces %20; the body is the
		// encoded file URL.
		assertEquals("mailto:?subject=Show%20Daily%3A%20Day%201&body=" + Uri.encode(FILES + "daily1.pdf"), started().getDataString());
		// a download still running offers neither Download nor Open
		insert("userDownloads", "type", "document", "name", "Show Daily: Day 2", "url", FILES + "daily2.pdf");
		lv.performItemClick(null, 1, 1);
		assertFalse(shown(AlertDialog.BUTTON_POSITIVE));
		// That row's spinner is shown while the download runs.
		assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.spinner).getVisibility());
	}

	@Test
	public void theSecondOfTwoSameNamedDailiesMailsItsOwnFile() throws Exception {
		// Gives both dailies the same name, so only the list position can tell them apart.
		FMDatabase.getDatabase(app).execSQL("UPDATE documents SET name = ? WHERE type = ?", new Object[] { "Show Daily", "daily" });
		ListView lv = ((ShowDocuments) tap(dashboard(), "dailies")).getListView();
		lv.performItemClick(null, 1, 1);
		press(AlertDialog.BUTTON_NEUTRAL);
		// The second row mails daily2.pdf, so the link is chosen by position and not by name.
		assertEquals("mailto:?subject=Show%20Daily&body=" + Uri.encode(FILES + "daily2.pdf"), started().getDataString());
	}

	@Test
	public void pressItemsDownloadAndOpenThroughTheAppsOwnLink() throws Exception {
		PressCenterList press = (PressCenterList) tap(dashboard(), "pressCenter");
		ListView lv = press.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Record exhibitor numbers", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.caption)).getText().toString());
		lv.performItemClick(null, 0, lv.getItemIdAtPosition(0));
		assertEquals("What would you like to do with this press item?", shadowOf(dialog()).getTitle().toString());
		// The neutral email button is offered while the show's emailPressItems setting is on.
		assertTrue(shown(AlertDialog.BUTTON_NEUTRAL));
		press(AlertDialog.BUTTON_POSITIVE);
		runDownloads();
		Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT rowid, type, owningName FROM userDownloads WHERE url = ?", new String[] { FILES + "press2.pdf" });
		assertTrue(c.moveToFirst());
		// Press downloads are stored with type "Press Center".
		assertEquals("Press Center", c.getString(1));
		long rowid = c.getLong(0);
		c.close();
		lv.performItemClick(null, 0, lv.getItemIdAtPosition(0));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent open = started();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// A downloaded press item opens through a content URI made of the app's authority and its
		// rowid, not through a file URI.
		assertEquals("content://com.talnora.android.followme.asceports13/" + rowid, open.getDataString());
		// The viewer reads the file through the app's provider
		Robolectric.setupContentProvider(DownloadsProvider.class, "com.talnora.android.followme.asceports13");
		assertEquals("application/pdf", app.getContentResolver().getType(open.getData()));
		// The provider serves the file itself: its first byte is the "%" of the PDF header.
		assertEquals('%', app.getContentResolver().openInputStream(open.getData()).read());
	}

	@Test
	public void pressCenterHidesFutureItemsAndEmailWhenTurnedOff() throws Exception {
		// An item dated an hour from now, in seconds since the epoch, is embargoed and must not be
		// listed.
		FMDatabase.getDatabase(app).execSQL("INSERT INTO pressItems (serverId, name, url, date) VALUES (?, ?, ?, ?)",
				new Object[] { "9", "Embargoed", FILES + "press9.pdf", System.currentTimeMillis() / 1000 + 3600 });
		// Turns off emailPressItems in show.json; clearing the cached showRecord makes the change
		// take effect.
		Files.write(new File(app.getFilesDir(), "show.json").toPath(), new JSONObject(EventServer.SHOW.replace("'emailPressItems':true", "'emailPressItems':false")).toString().getBytes("UTF-8"));
		SyncEngine.showRecord = null;
		PressCenterList press = (PressCenterList) StartExample.open(new Intent(app, PressCenterList.class));
		ListView lv = press.getListView();
		// Still 2 rows, so the future item is hidden.
		assertEquals(2, lv.getAdapter().getCount());
		lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
		assertFalse(shown(AlertDialog.BUTTON_NEUTRAL));
	}

	@Test
	public void downloadsListTheHandoutsFetchedAndOpenThem() throws Exception {
		ScreenRenderer dashboard = dashboard();
		// A handout link carries the file URL as an encoded "url" parameter; in its dialog the
		// neutral button queues the download.
		FMUriLauncher.launchUri(dashboard, Uri.parse("asceports13://handout?url=" + Uri.encode(FILES + "fleet.pdf")));
		press(AlertDialog.BUTTON_NEUTRAL);
		runDownloads();
		Downloads list = (Downloads) tap(dashboard, "downloads");
		ListView lv = list.getListView();
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// Each row shows the handout's name over its owner's name.
		assertEquals("Fleet overview", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Atlantic Dredging Co.", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		lv.performItemClick(null, 0, lv.getItemIdAtPosition(0));
		Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		assertTrue(new File(view.getData().getPath()).exists());
	}

	@Test
	public void downloadsPlayAudioAndVideoAndDeleteByLongPress() throws Exception {
		File mp3 = file("1.mp3", "ID3");
		File mp4 = file("2.mp4", "MP4");
		// Values go in through insert(), so "completed" is stored as the text "1".
		long audio = insert("userDownloads", "type", "sessionHandout", "owningName", "Workshop", "name", "Recording", "url", FILES + "workshop.mp3", "localPath", mp3.getPath(), "completed", 1);
		long video = insert("userDownloads", "type", "Video", "owningName", "HarborCrane", "name", "Crane demo", "url", FILES + "crane-demo.mp4", "localPath", mp4.getPath(), "completed", 1);
		long running = insert("userDownloads", "type", "exhibitorHandout", "owningName", "Zed", "name", "Cranes", "url", FILES + "cranes.pdf", "amountCompleted", 512, "totalSize", 2048);
		insert("userDownloads", "type", "document", "name", "Final Program", "url", FILES + "program.pdf", "completed", 1);
		insert("userDownloads", "name", "kit.pdf", "url", "/sdcard/kit.pdf", "completed", 100, "preloaded", 1);
		Downloads list = (Downloads) StartExample.open(new Intent(app, Downloads.class));
		ListView lv = list.getListView();
		// Five rows were inserted but only 3 are listed: the completed document row and the
		// preloaded row do not show up.
		assertEquals(3, lv.getAdapter().getCount());
		ProgressBar progress = (ProgressBar) lv.getAdapter().getView(2, null, lv).findViewById(R.id.progress);
		// 512 of 2048 bytes shows as 25 percent.
		assertEquals(25, progress.getProgress());
		lv.performItemClick(null, 2, running);
		// A download still running opens nothing.
		assertNull(started());
		lv.performItemClick(null, 0, video);
		// A video asks first; confirming starts the in-app player with the plain file path as its
		// data.
		press(AlertDialog.BUTTON_POSITIVE);
		Intent play = started();
		assertEquals(mp4.getPath(), play.getDataString());
		VideoPlayer player = (VideoPlayer) StartExample.open(play);
		assertEquals(mp4.getPath(), shadowOf((VideoView) player.findViewById(R.id.videoview)).getVideoURIString());
		// Audio opens directly, without a dialog, as an audio/mp3 file URI.
		lv.performItemClick(null, 1, audio);
		Intent listen = started();
		assertEquals("audio/mp3", listen.getType());
		assertEquals(Uri.fromFile(mp3), listen.getData());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, audio);
		// Deleting by long press removes the file and drops the list to 2 rows.
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(mp3.exists());
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void premiumDocumentsHoldNothingUnpaid() throws Exception {
		PremiumDownloads premium = (PremiumDownloads) tap(dashboard(), "premiumDocuments");
		// With no paid documents the list is empty and the empty view shows its message.
		assertEquals(0, premium.getListView().getAdapter().getCount());
		assertEquals("You have not downloaded any files yet.", ((TextView) premium.findViewById(android.R.id.empty)).getText().toString());
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM userPremiumDocuments", null));
	}

	@Test
	public void aFinishedPremiumDownloadOpensAsPdfAndAnUnfinishedOneDoesNot() throws Exception {
		File pdf = file("1-premium.pdf", "%PDF");
		long done = insert("userPremiumDownloads", "type", "premiumDocument", "serverId", "1", "name", "Proceedings Volume 1", "url", FILES + "proceedings1.pdf", "localPath", pdf.getPath(), "completed", 1);
		long pending = insert("userPremiumDownloads", "type", "premiumDocument", "serverId", "2", "name", "Proceedings Volume 2", "url", FILES + "proceedings2.pdf");
		PremiumDownloads premium = (PremiumDownloads) StartExample.open(new Intent(app, PremiumDownloads.class));
		ListView lv = premium.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// The unfinished premium download opens nothing.
		lv.performItemClick(null, 0, pending);
		assertNull(started());
		lv.performItemClick(null, 1, done);
		// The finished one opens as a PDF through a chooser.
		Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void readingAnAlertMarksItReadAndRefreshesTheDashboard() throws Exception {
		ScreenRenderer dashboard = dashboard();
		// Before reading, the dashboard's summary of alert 2 carries the "unread" class.
		assertTrue(html(dashboard).contains("summary unread\" id=\"alert_2\""));
		Alerts alerts = (Alerts) tap(dashboard, "alerts");
		ListView lv = (ListView) alerts.findViewById(android.R.id.list);
		// one header per day; the alert dated next March is not shown yet
		assertEquals(4, lv.getAdapter().getCount());
		TextView first = (TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.list_complex_title);
		assertEquals("Crane demo times", first.getText().toString());
		// Unread alerts have bold titles.
		assertSame(Typeface.defaultFromStyle(Typeface.BOLD), first.getTypeface());
		lv.performItemClick(null, 1, lv.getItemIdAtPosition(1));
		AlertDetail detail = (AlertDetail) StartExample.open(started());
		String html = html(detail);
		assertTrue(html.contains("<h1>Crane demo times</h1>"));
		assertTrue(html.contains("From: <a href='asceports13://exhibitor?exhibitor=1002'>HarborCrane Systems</a>"));
		// Opening an alert records it as read under its server id and sets the alertsUpdated
		// preference for the dashboard.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userReadAlerts WHERE alertServerId = ? AND read = 1", new String[] { "1002" }));
		assertTrue(app.getSharedPreferences("Prefs", 0).getBoolean("alertsUpdated", false));
		// The list redraws the alert in the normal style.
		assertSame(Typeface.defaultFromStyle(Typeface.NORMAL), ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.list_complex_title)).getTypeface());
		// Resuming the dashboard resets alertsUpdated; assertFalse with a default of true proves
		// the key is present and false, not missing.
		dash.pause().resume();
		assertFalse(app.getSharedPreferences("Prefs", 0).getBoolean("alertsUpdated", true));
		assertTrue(html(dashboard).contains("summary\" id=\"alert_2\""));
	}

	@Test
	public void markAllReadAndAlertLinks() throws Exception {
		Alerts alerts = (Alerts) StartExample.open(new Intent(app, Alerts.class));
		// Action item 0 marks all alerts read after confirmation.
		alerts.onItemPressed(null, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userReadAlerts WHERE alertServerId = ? AND read = 1", new String[] { "1001" }));
		assertTrue(app.getSharedPreferences("Prefs", 0).getBoolean("alertsUpdated", false));
		// An alert id that does not exist starts nothing.
		FMUriLauncher.launchUri(alerts, Uri.parse("asceports13://alert?alert=99"));
		assertNull(started());
		// With the language preference set to "fr", alert pages show their French text.
		app.getSharedPreferences("Prefs", 0).edit().putString("language", "fr").commit();
		FMUriLauncher.launchUri(alerts, Uri.parse("asceports13://alert?alert=1001"));
		AlertDetail detail = (AlertDetail) StartExample.open(started());
		assertTrue(html(detail).contains("<h1>Les inscriptions sont ouvertes</h1>"));
		FMUriLauncher.launchUri(alerts, Uri.parse("asceports13://alert?alert=1002"));
		assertTrue(html((AlertDetail) StartExample.open(started())).contains(">Grues HarborCrane</a>"));
		// The registration link is in the first alert's page, and following it opens the Assets
		// screen.
		assertTrue(html(detail).contains("<a href=\"asceports13://registration\">"));
		detail.shouldOverrideUrlLoading(detail.webView, "asceports13://registration");
		assertEquals(Assets.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void registrationShowsTheCheckinBarcodeFromTheSync() throws Exception {
		// A new process that has not been launched, so the sync run by StartExample is what stores
		// the FMID.
		app = SampleShow.newProcess();
		StartExample.finishSync(StartExample.launch());
		Assets assets = (Assets) tap(dashboard(StartExample.dashboardIntent()), "registration");
		String fmid = app.getSharedPreferences("Prefs", 0).getString("FMID", null);
		// The check-in barcode image is named after the FMID that the sync stored.
		assertTrue(html(assets).contains("checkin-" + fmid + ".png"));
		assertFalse(html(assets).contains("Your documents"));
	}

	@Test
	public void registrationListsTheBadgeAssetsEvenWithoutACheckinImage() throws Exception {
		// A badge asset with no check-in image.
		insert("userAssets", "url", "http://static.vendor.example/asceports13/images/badge-1002.png", "serverId", "badge-1002");
		String html = html((Assets) StartExample.open(new Intent(app, Assets.class)));
		assertTrue(html.contains("Your documents") && html.contains("badge-1002.png"));
		// The documents section is listed, and nothing refers to a check-in image.
		assertFalse(html.contains("checkin"));
	}
}
