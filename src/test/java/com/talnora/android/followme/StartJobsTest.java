/*
 * Runs the app's start, dashboard, sync, search and background services under Robolectric, one
 * fresh install per test. Screens and services are opened through controllers that are recorded,
 * so tearDown can stop them. After each step the test drains the main looper, or polls with
 * waitFor, until background threads have left their results in preferences, the user database,
 * notifications or the queue of started intents. StartExample supplies the launch, sync wait,
 * WebView lookup and HTML helpers; the helpers here add link taps, dialog answers, one-value SQL
 * queries and search. Static state the app keeps across tests in one JVM is reset in freshInstall
 * or tearDown.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talnora.android.followme.SampleShow.count;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;
import com.talnora.stub.EventServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Start, dashboard, sync, search and the background work, run as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	/**
	 * Base of the file links the info screens show and the download managers fetch; tests append a
	 * file name such as program.pdf.
	 */
	private static final String FILES = "http://static.vendor.example/asceports13/files/";
	/**
	 * The install under test, replaced by freshInstall before each test; every helper below reads
	 * it, so none may run before that.
	 */
	private Application app;
	/**
	 * The app's "Prefs" store, where the tests read and seed the sync date, version, FMID and
	 * alert markers.
	 */
	private SharedPreferences prefs;
	/**
	 * Every activity controller opened through open, so tearDown can pause and stop it; JUnit
	 * makes a new instance for each test, so the list starts empty each time.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * Services started through service, push or directly by a test, all destroyed in tearDown.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	/**
	 * A check that waitFor polls; an exception thrown from met fails the test at once.
	 */
	interface Condition {
		boolean met() throws Exception;
	}

	/** A fresh install (its own install id, so the server sees a new one), the show in place. */
	@Before
	public void freshInstall() throws Exception {
		// Each test gets its own application with the show data already in place, so earlier
		// tests' rows and preferences are not seen.
		app = SampleShow.install();
		prefs = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// These static fields outlive a test, so the boot receiver's flag and the download
		// listeners from an earlier test are cleared before the app can read them.
		AlertBootReceiver.installed = false;
		DownloadsManager.downloadListeners.clear();
	}

	/** Screens are stopped, so their timers don't reach into the next test's install. */
	@After
	public void tearDown() {
		// A test that makes the event server answer with an error may fail before clearing the
		// property; clearing it here lets the next test's requests succeed.
		System.clearProperty(EventServer.ERROR_STATUS);
		// Services are destroyed before screens are stopped, so no service goes on working into
		// the next install.
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		// Screens are only paused and stopped; one a test has already stopped throws, and that is
		// ignored so the rest are still stopped.
		for (ActivityController<?> screen : screens) {
			try {
				screen.pause().stop();
			} catch (RuntimeException alreadyStopped) {
			}
		}
		// SyncEngine's private static flags are reset by reflection, so an update found in one
		// test is not reported as available in the next.
		ReflectionHelpers.setStaticField(SyncEngine.class, "updateAvailable", false);
		ReflectionHelpers.setStaticField(SyncEngine.class, "updateRequired", false);
		// The GCM service's delegate and its static updateAvailable flag are cleared for the same
		// reason.
		GCMIntentService.removeDelegate();
		GCMIntentService.updateAvailable = false;
	}

	/** The last sync was just now, so a launch goes straight on. */
	private void synced() {
		// Written with commit, so both values are on disk before the launch screen, on the same
		// thread, reads them.
		prefs.edit().putLong("last_sync_date", System.currentTimeMillis()).putLong("last_sync_version", 1).commit();
	}

	/**
	 * Builds the activity named by the intent's component and runs setup on it (create, start,
	 * resume and so on). The controller is recorded for tearDown. The main looper is then drained,
	 * so work posted during startup has run before the caller looks at the screen. An intent
	 * without a component throws a NullPointerException, and a class that is not an activity
	 * throws a ClassCastException.
	 */
	private Activity open(Intent intent) throws Exception {
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		screens.add(screen.setup());
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	/**
	 * Returns only when StartExample.finishSync sees a started activity or a dialog that is not a
	 * progress dialog, or after its minute runs out; a launch that does neither therefore costs a
	 * full minute.
	 */
	private LaunchScreen launch(Intent extras) throws Exception {
		LaunchScreen launch = (LaunchScreen) open(new Intent(app, LaunchScreen.class).putExtras(extras));
		StartExample.finishSync(launch);
		return launch;
	}

	/**
	 * The screen shown is chosen by the name extra, e.g. "dashboard" or "aboutShow".
	 */
	private ScreenRenderer screen(String name) throws Exception {
		return (ScreenRenderer) open(new Intent(app, ScreenRenderer.class).putExtra("name", name));
	}

	/**
	 * Takes and removes the next started activity, or returns null when none is left; each call
	 * uses one up, so tests call it once per expected start, in order.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Strips the app's package prefix, so an Alerts activity in the app gives "Alerts"; a class
	 * from any other package keeps its full name.
	 */
	private static String target(Intent intent) {
		return intent.getComponent().getClassName().replace("com.talnora.android.followme.", "");
	}

	/** A link the user taps in the screen's WebView, through the screen's own WebViewClient. */
	private static void tap(Activity screen, String url) {
		// Calls the client's shouldOverrideUrlLoading directly instead of loading the url, so the
		// screen's own link handling decides what is started. The looper is then drained so that
		// anything it posts has run before the test checks started().
		WebView webView = StartExample.webView(screen.getWindow().getDecorView());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The last url given to the screen's WebView through loadUrl; the dashboard tests expect it to
	 * hold the javascript: call the screen ran last.
	 */
	private static String lastJs(Activity screen) {
		return shadowOf(StartExample.webView(screen.getWindow().getDecorView())).getLastLoadedUrl();
	}

	/**
	 * The latest alert dialog Robolectric recorded, or null if there was none or after
	 * ShadowAlertDialog.reset; it may be one that is no longer showing.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Throws a NullPointerException for a dialog without a title.
	 */
	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * Clicks the button as a user would, then drains the looper so the work its listener posts
	 * takes effect before the next assertion.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the dialog's code field and presses its positive button. */
	private static void answer(String text) {
		// Acts on the newest dialog, so it must run while the code dialog is the latest; a dialog
		// without the unlock_code field gives a NullPointerException.
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.unlock_code)).setText(text);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Checks the condition first, so one that already holds returns at once. Otherwise it sleeps
	 * 50 ms and drains the main looper, so that results background threads post there get applied,
	 * then checks again. It fails with "timed out" once 20 seconds have passed.
	 */
	private static void waitFor(Condition condition) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		while (!condition.met()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Gives the first column of the first row as a string, or null when the query returns no rows;
	 * the cursor is closed before returning.
	 */
	private String string(String sql, String... args) {
		Cursor c = UserDatabase.getDatabase(app).rawQuery(sql, args);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/**
	 * Tests change the show's settings by putting values into the returned object, e.g. a version
	 * or a feature flag, before they open a screen or launch.
	 */
	private JSONObject show() {
		return SyncEngine.getShowRecord(app);
	}

	/** A background service started as the app starts it. */
	private void service(Class<? extends Service> type) {
		// create followed by startCommand with flags 0 and start id 1, as for a first start; the
		// controller is kept so tearDown destroys it.
		services.add(Robolectric.buildService(type).create().startCommand(0, 1));
	}

	/**
	 * Registers a made-up activity for ACTION_VIEW with type application/pdf, so that a PDF viewer
	 * resolves; without it the next test expects a toast and no download.
	 */
	private void pdfViewerInstalled() {
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.pdf";
		viewer.activityInfo.name = "com.example.pdf.Viewer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
	}

	// A1: the build names its show (fm_abbreviation), so the dialog onStart opens for a build without one is opened here.

	@Test
	public void pickingTheShowSavesItsAbbreviationAndGoesOn() throws Exception {
		// A recent sync means this launch screen has no sync to wait for.
		synced();
		// The activity is only created, never started, so the test opens the abbreviation dialog
		// itself on the next line.
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, new Intent(app, LaunchScreen.class).putExtra("no_delay", true)).create().get();
		launch.showAbbreviationDialog();
		assertEquals("Which Show", title(dialog()));
		// The positive press saves the typed abbreviation and the launch goes on; dashboardIntent
		// then finds the ScreenRenderer started for the dashboard.
		answer("asceports13");
		assertEquals("asceports13", prefs.getString("fm_abbreviation", null));
		assertEquals("dashboard", StartExample.dashboardIntent().getStringExtra("name"));
	}

	/**
	 * An unknown abbreviation must leave preferences untouched and bring up a new dialog, while an
	 * empty one is saved as test-show.
	 */
	@Test
	public void anUnknownShowIsAskedAgainAndAnEmptyOneIsTheTestShow() throws Exception {
		synced();
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, new Intent(app, LaunchScreen.class).putExtra("no_delay", true)).create().get();
		launch.showAbbreviationDialog();
		AlertDialog first = dialog();
		// After the toast, dialog() returns the replacement dialog, which the next answer types
		// into.
		answer("no_such_show");
		assertEquals("Invalid abbreviation", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("fm_abbreviation"));
		assertTrue(dialog() != first && dialog().isShowing());
		answer("");
		assertEquals("test-show", prefs.getString("fm_abbreviation", null));
	}

	// A2: the build is not locked (R.string.locked is "false"), so the login is reached through checkUnlock.

	@Test
	public void theLockedBuildsLoginIsRefused() throws Exception {
		// checkUnlock is called directly, with a code and a user name, to reach the login dialog
		// this build would not show on its own.
		synced();
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).create().get();
		launch.checkUnlock("1234", "laura");
		assertEquals("Login", title(dialog()));
		AlertDialog login = dialog();
		((EditText) login.findViewById(R.id.username)).setText("laura");
		// The password goes in the unlock_code field, which answer fills; the user name was typed
		// into the username field just above.
		answer("secret");
		// A refused login opens a further dialog and leaves no "unlocked" entry in the activity's
		// own preferences.
		assertTrue(dialog() != login && dialog().isShowing());
		assertFalse(launch.getPreferences(0).contains("unlocked"));
		// The negative button on that dialog finishes the launch screen, and no dashboard is
		// started.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(launch.isFinishing());
		assertNull(StartExample.dashboardIntent());
	}


	@Test
	public void aLaunchShowsTheSponsorSyncsAndOpensItsLaunchUri() throws Exception {
		// The local path for the sponsor image is taken before the launch, so the bitmap the
		// launch screen shows can be matched to that file by path.
		String sponsor = ImageCaching.localPathForURL(app, show().getString("sponsor_launch_url"), true);
		// force_sync makes the launch sync even though the install has a show in place, and
		// launch_uri picks the screen it opens afterwards instead of the dashboard.
		LaunchScreen launch = launch(new Intent().putExtra("force_sync", true).putExtra("launch_uri", "asceports13://alerts"));
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) launch.findViewById(R.id.image)).getDrawable();
		assertEquals(sponsor, shadowOf(shown.getBitmap()).getCreatedFromPath());
		// The alerts link given as launch_uri opens Alerts, and the launch screen finishes behind
		// it.
		assertEquals("Alerts", target(started()));
		assertTrue(launch.isFinishing());
		// The same launch also starts the download service and schedules an alarm whose pending
		// intent starts AlertService.
		assertEquals(DownloadsManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(AlertService.class.getName(), shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// The sync leaves a non-empty install id under FMID.
		assertTrue(prefs.getString("FMID", "").length() > 0);
	}

	/**
	 * The shadow of the app's alarm manager, whose scheduled alarms the tests read and fire.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The update dialogs come from the show record's version fields: a current version of 2 offers
	 * an update, and a required version of 2 forces it.
	 */
	@Test
	public void anUpdateIsOfferedAndARequiredOneCannotBeSkipped() throws Exception {
		show().put("current_android_version", 2);
		launch(new Intent().putExtra("force_sync", true).putExtra("no_delay", true));
		assertEquals("An update is available", title(dialog()));
		// Declining the offered update goes on to the dashboard.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("dashboard", StartExample.dashboardIntent().getStringExtra("name"));

		// Once the required version is raised as well, the next launch shows a dialog that cannot
		// be cancelled and hides its negative button.
		show().put("required_android_version", 2);
		launch(new Intent().putExtra("force_sync", true).putExtra("no_delay", true));
		AlertDialog required = dialog();
		assertEquals("An update is required", title(required));
		assertFalse(shadowOf(required).isCancelable());
		assertEquals(View.GONE, required.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// The positive button starts a view of the app's store page, and no dashboard is opened.
		press(required, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://m.appvendor.example/asceports13/android", started().getDataString());
		assertNull(StartExample.dashboardIntent());
	}

	@Test
	public void lowStorageIsWarnedAboutOnce() throws Exception {
		synced();
		// Registers 100 blocks for the data directory, far fewer than the 100000 that
		// StartExample.launch registers, so the launch shows the storage warning.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
		LaunchScreen launch = launch(new Intent().putExtra("no_delay", true));
		assertEquals("More storage space necessary", title(dialog()));
		// The negative button finishes the launch screen without marking the warning as seen.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(launch.isFinishing());
		// On the second launch the positive button saves storageNagSeen in the "Profile"
		// preferences and the dashboard opens.
		launch(new Intent().putExtra("no_delay", true));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.getSharedPreferences("Profile", 0).getBoolean("storageNagSeen", false));
		assertNotNull(StartExample.dashboardIntent());
		// Clearing the recorded dialog means a null from dialog() below shows that the third
		// launch made none.
		ShadowAlertDialog.reset();
		launch(new Intent().putExtra("no_delay", true));
		assertNull(dialog());
		assertNotNull(StartExample.dashboardIntent());
	}

	@Test
	public void offlineTheAppGoesOnWithItsDataOrOffersToMailTheLog() throws Exception {
		synced();
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With data in place and a recent sync, an offline launch goes to the dashboard without
		// any dialog.
		launch(new Intent().putExtra("no_delay", true));
		assertNull(dialog());
		assertNotNull(StartExample.dashboardIntent());
		// A forced sync while offline shows the dialog instead; its positive button goes on with
		// the data already on the device.
		launch(new Intent().putExtra("force_sync", true));
		assertEquals("Internet is required to update this app", title(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertNotNull(StartExample.dashboardIntent());

		// Closing the show database and deleting its file leaves the install with no data, so an
		// offline launch has nothing to go on with.
		FMDatabase.resetDatabase();
		FMDatabase.getDatabasePath(app).delete();
		LaunchScreen launch = launch(new Intent());
		assertEquals("Internet is required to initialize this app", title(dialog()));
		// The negative button starts a mailto intent addressed to support with a subject, and the
		// launch screen finishes.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		Intent mail = started();
		assertTrue(mail.getDataString().startsWith("mailto:support%2Bandroid@appvendor.example?subject="));
		assertTrue(launch.isFinishing());
	}


	@Test
	public void theDashboardsSyncButtonSyncsNow() throws Exception {
		synced();
		ScreenRenderer dashboard = screen("dashboard");
		// The page's sync link and the first action bar item are both tried; each leaves one
		// started intent.
		tap(dashboard, "asceports13://sync");
		Intent notice = started();
		// The bar holds sync (0), search (1) and settings (2)
		dashboard.onItemPressed((ActionBar) dashboard.findViewById(R.id.action_bar), 0);
		Intent sync = started();
		// filterEquals compares action, data, type, class and categories but not extras, so the
		// extras are checked separately on the next lines.
		assertTrue(notice.filterEquals(sync));
		assertEquals("LaunchScreen", target(sync));
		assertTrue(sync.getBooleanExtra("force_sync", false) && sync.getBooleanExtra("no_delay", false));
		// No messages exist before the sync; running the started launch screen to its end brings
		// in the welcome message.
		assertEquals(0, count("SELECT count(*) FROM userMessages"));
		StartExample.finishSync(open(sync));
		assertNotNull(StartExample.dashboardIntent());
		assertEquals("Welcome to Ports 2027", string("SELECT subject FROM userMessages"));
	}

	@Test
	public void anotherScreensRightButtonOpensItsTarget() throws Exception {
		synced();
		// A screen row made by hand whose JSON gives a left sync button and a right settings
		// button; the second argument of onItemPressed is the button's position in the bar.
		FMDatabase.getDatabase(app).execSQL("INSERT INTO screens VALUES ('venue', ?)", new Object[] {"{\"title\":\"Venue\",\"content\":[],"
				+ "\"leftButton\":{\"image\":\"sync.png\",\"target\":\"sync\"},\"rightButton\":{\"image\":\"settings_small.png\",\"target\":\"settings\"}}"});
		ScreenRenderer venue = screen("venue");
		// The bar holds sync (0) and settings (1)
		venue.onItemPressed((ActionBar) venue.findViewById(R.id.action_bar), 1);
		assertEquals("Settings", target(started()));
	}


	@Test
	public void theDashboardShowsRecentActivityTheNextItemAndBadges() throws Exception {
		// The full launch from the manifest, with its network sync, runs first, because the sync
		// brings the alerts, messages and event this dashboard lists.
		StartExample.finishSync(StartExample.launch());
		ScreenRenderer dashboard = (ScreenRenderer) open(StartExample.dashboardIntent());
		String html = StartExample.html(dashboard);
		// An unread alert carries the unread class on its summary paragraph.
		assertTrue(html.contains("<p class=\"summary unread\" id=\"alert_1\">Registration is open</p>"));
		String welcome = string("SELECT serverId FROM userMessages WHERE subject = ?", "Welcome to Ports 2027");
		// Message links carry the message's serverId as the server assigned it during the sync.
		assertTrue(html.contains("://message?message=" + welcome));
		assertTrue(html.contains("://event?event=1001'\"><p class=\"summary\">Opening Keynote: Ports of the Future</p>"));
		String js = lastJs(dashboard);
		// The last script run sets the three badge counts; the message shown when the assertion
		// fails is the whole script.
		assertTrue(js, js.contains("updateBadge('alerts', 2);updateBadge('messages', 1);updateBadge('friends',1);"));

		// The alert link carries server id 1001, while the screen it starts receives the local id
		// 1.
		tap(dashboard, "asceports13://alert?alert=1001");
		assertEquals(1L, started().getLongExtra("id", 0));
		tap(dashboard, "asceports13://message?message=" + welcome);
		assertEquals(welcome, started().getStringExtra("serverId"));
		tap(dashboard, "asceports13://event?event=1001");
		assertEquals("EventDetail", target(started()));
		// One ContentValues serves both inserts, so the schedule item row also gets serverId M1
		// and gains a name.
		ContentValues meeting = new ContentValues();
		meeting.put("serverId", "M1");
		UserDatabase.getDatabase(app).insert("meetings", null, meeting);
		meeting.put("name", "Meeting at booth 101");
		long item = UserDatabase.getDatabase(app).insert("userScheduleItems", null, meeting);
		// A schedule item link uses the item's rowid, and the screen it starts receives the
		// meeting's server id M1.
		tap(dashboard, "asceports13://scheduleItem?scheduleItem=" + item);
		assertEquals("M1", started().getStringExtra("meetingid"));
	}

	@Test
	public void readItemsShowPlainlyOrNotAtAllAndTheShowMayLockPortrait() throws Exception {
		StartExample.finishSync(StartExample.launch());
		// Marks the first alert and every message as read, then opens a new dashboard.
		ContentValues read = new ContentValues();
		read.put("alertServerId", "1001");
		read.put("read", 1);
		UserDatabase.getDatabase(app).insert("userReadAlerts", null, read);
		UserDatabase.getDatabase(app).execSQL("UPDATE userMessages SET read = 1");
		String html = StartExample.html(screen("dashboard"));
		// Read alerts lose the unread class but stay listed while the show keeps read items
		// visible.
		assertTrue(html.contains("<p class=\"summary\" id=\"alert_1\">"));
		assertTrue(html.contains("Welcome to Ports 2027"));

		JSONObject features = show().getJSONObject("features");
		// Turning off read alerts and read messages removes them from the next dashboard, and the
		// orientation lock makes it request portrait.
		features.put("dashboardShowReadAlerts", false).put("dashboardShowReadMessages", false).put("screenReaderOrientationLock", true);
		ScreenRenderer dashboard = screen("dashboard");
		html = StartExample.html(dashboard);
		assertFalse(html.contains("id=\"alert_1\""));
		assertTrue(html.contains("id=\"alert_2\""));
		assertFalse(html.contains("Welcome to Ports 2027"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, dashboard.getRequestedOrientation());
	}


	@Test
	public void anInfoScreenDownloadsItsPdfAndOpensItInAViewer() throws Exception {
		synced();
		pdfViewerInstalled();
		// The download service is started first, so the PDF queued by the tap below is fetched.
		service(DownloadsManager.class);
		// The dashboard's aboutShow link starts the info screen, which the test then opens from
		// the started intent.
		tap(screen("dashboard"), "asceports13://aboutShow");
		ScreenRenderer about = (ScreenRenderer) open(started());
		assertTrue(StartExample.html(about).contains("The conference for port planners"));
		// Tapping the PDF link queues a document download named program and logs a "Downloading
		// PDF" statistic for its url.
		tap(about, FILES + "program.pdf");
		assertEquals("document", string("SELECT type FROM userDownloads WHERE name = ?", "program"));
		assertEquals(FILES + "program.pdf", string("SELECT serverId FROM userStatistics WHERE action = ?", "Downloading PDF"));
		// Nothing is started until the background download finishes, so the test polls the start
		// queue without taking from it.
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		// The started intent wraps the PDF view intent in EXTRA_INTENT, and that view intent
		// points at the file the download saved.
		Intent pdf = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", pdf.getType());
		assertEquals(string("SELECT localPath FROM userDownloads WHERE completed = 1"), pdf.getData().getPath());
	}

	@Test
	public void aPdfNeedsAViewerAndOpensAtOnceOnceDownloaded() throws Exception {
		synced();
		ScreenRenderer about = screen("aboutShow");
		tap(about, FILES + "program.pdf");
		// With no viewer installed, the tap only shows the toast and queues no download.
		assertEquals("Please make sure you have installed an application to view files of this type.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("SELECT count(*) FROM userDownloads"));
		pdfViewerInstalled();
		// A completed download row for the same url is seeded by hand, so the next tap opens the
		// file at once and logs "Viewing PDF" once.
		File done = new File(app.getFilesDir(), "program.pdf");
		ContentValues row = new ContentValues();
		row.put("url", FILES + "program.pdf");
		row.put("localPath", done.getPath());
		row.put("completed", 1);
		UserDatabase.getDatabase(app).insert("userDownloads", null, row);
		tap(about, FILES + "program.pdf");
		assertEquals(done.getPath(), ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
		assertEquals(1, count("SELECT count(*) FROM userStatistics WHERE action = ?", "Viewing PDF"));
	}


	@Test
	public void searchFindsEveryKindAndOpensTheTappedOne() throws Exception {
		// The query has spaces around it and is only part of a word; every row matching it is
		// listed and tapped in turn.
		FMSearchableActivity search = search(" dredg ");
		assertEquals("Atlantic Dredging Co.|ExhibitorDetail|1 Cutter Suction Dredger CSD-650|ProductDetail|1 Dredging Workshop|EventDetail|2 "
				+ "James O'Neil|SpeakerDetailHTML|2 Sediment Transport in Tidal Inlets|AbstractDetail|1 ", results(search));
	}

	@Test
	public void lockedAbstractsAreLeftOutOfTheSearch() throws Exception {
		// With abstracts locked in the show's features, no abstract appears in the results, while
		// a speaker and an event matching the same word still do.
		show().getJSONObject("features").getJSONObject("locked").put("abstracts", true);
		FMSearchableActivity search = search("SEDIMENT");
		assertEquals("Aiko Tanaka|SpeakerDetailHTML|3 Poster Talk: Sediment Transport|EventDetail|6 ", results(search));
	}

	/** The system's search hands the query to the activity the manifest names for ACTION_SEARCH. */
	private FMSearchableActivity search(String query) throws Exception {
		// Resolving through the package manager checks that the manifest registers a search
		// activity; without one, resolveActivity returns null and the next line throws.
		Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, query);
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		return (FMSearchableActivity) open(intent.setClassName(info.packageName, info.name));
	}

	/** Each result row as name|screen|id, tapped in turn. */
	private String results(FMSearchableActivity search) {
		ListView list = search.getListView();
		StringBuilder out = new StringBuilder();
		// Each row is built fresh with a null convertView and then clicked. Each click leaves one
		// started intent, which started() takes at once, so rows and intents stay paired in order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			list.performItemClick(row, i, list.getAdapter().getItemId(i));
			Intent opened = started();
			// The row's caption is read from text1, followed by the started class and its id
			// extra, e.g. "Dredging Workshop|EventDetail|2 ".
			out.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('|').append(target(opened)).append('|')
					.append(opened.getLongExtra("id", 0)).append(' ');
		}
		return out.toString();
	}

	// Main

	@Test
	public void aShowWithoutScreensOpensTheLegacyMenu() throws Exception {
		synced();
		// With the screens feature off, the launch starts Main instead of a ScreenRenderer.
		show().getJSONObject("features").put("screens", false);
		launch(new Intent().putExtra("no_delay", true));
		Main main = (Main) open(started());
		GridView grid = (GridView) main.findViewById(R.id.navigation);
		List<String> items = new ArrayList<String>();
		// The grid's items are string resource ids, turned into captions with getString.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			items.add(app.getString((Integer) grid.getAdapter().getItem(i)));
		}
		assertEquals("[My Schedule, Events, Entertainment, Speakers, Exhibitors, Maps, Local Businesses, Show Documents, Show Dailies, Alerts, "
				+ "Twitter, News, Videos, Photos, Downloads, Library, Press Center, Friends]", items.toString());
		int exhibitors = items.indexOf(app.getString(R.string.exhibitors));
		// Clicking the Exhibitors cell opens Exhibitors.
		grid.performItemClick(grid.getAdapter().getView(exhibitors, null, grid), exhibitors, 0);
		assertEquals("Exhibitors", target(started()));
		// Its banner (the live ads, as a sync stores them, take turns) with the ad whose action is the bare target "exhibitors"
		AdEngine.synchronize(app);
		// The second ad's banner image is cached to a file first, so refreshAd has an image for
		// it.
		ImageCaching.localPathForURL(app, show().getJSONArray("ads").getJSONObject(1).getString("bannerImageURL"), true);
		main.refreshAd();
		// If the first refresh did not land on the ad whose action is exhibitors, one more refresh
		// is made to reach it.
		if (!"exhibitors".equals(main.currentAd.action)) {
			main.refreshAd();
		}
		// Clicking a banner whose action is the bare target exhibitors opens ExhibitorLauncher.
		main.findViewById(R.id.banner_view).performClick();
		assertEquals("ExhibitorLauncher", target(started()));
		// Its alerts list starts with the newest one out (before the show: "Crane demo times")
		ListView alerts = (ListView) main.findViewById(R.id.alerts);
		// Clicking the first alert row opens the alert with id 2.
		alerts.performItemClick(alerts.getAdapter().getView(0, null, alerts), 0, alerts.getAdapter().getItemId(0));
		assertEquals(2L, started().getLongExtra("id", 0));
		// Options item 3 opens the show's web page.
		main.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals("http://www.eventapp.example/asceports13/iphone/show.html", started().getDataString());
		// The first action bar item starts a new launch with force_sync and no_delay set, and Main
		// finishes.
		main.onItemPressed((ActionBar) main.findViewById(R.id.action_bar), 0);
		Intent refresh = started();
		assertTrue(refresh.getBooleanExtra("force_sync", false) && refresh.getBooleanExtra("no_delay", false));
		assertTrue(main.isFinishing());
	}

	// M1

	@Test
	public void theFirstSyncFillsTheDevice() throws Exception {
		// Drops the show database, its file, show.json and the in-memory show record, so the
		// launch must fetch everything over the network.
		FMDatabase.resetDatabase();
		FMDatabase.getDatabasePath(app).delete();
		new File(app.getFilesDir(), "show.json").delete();
		SyncEngine.showRecord = null;
		StartExample.finishSync(StartExample.launch());
		assertTrue(SyncEngine.downloadedUpdates());
		// The newest alert already out (before the show: "Crane demo times") counts as seen
		assertEquals("1002", prefs.getString("LatestAlertId", null));
		// The first sync also stores the language, a sync version of 1, a sync time within the
		// last minute, the prepopulated schedule item for event 1001 and ad 1001.
		assertEquals("en", prefs.getString("language", null));
		assertEquals(1, prefs.getLong("last_sync_version", 0));
		assertTrue(System.currentTimeMillis() - prefs.getLong("last_sync_date", 0) < 60000);
		assertEquals("Opening Keynote: Ports of the Future", string("SELECT name FROM userScheduleItems WHERE prepopulated = 1 AND scheduleServerId = '1001'"));
		assertTrue(AdEngine.queryHasResults(app, "SELECT rowid FROM ads WHERE serverId = '1001'", null));
	}

	@Test
	public void aSyncWithNothingNewKeepsItsDateAndWhatTheUserRemoved() throws Exception {
		StartExample.finishSync(StartExample.launch());
		// On this install the sync finds nothing new, so it sets no sync date.
		assertFalse(SyncEngine.downloadedUpdates());
		assertFalse(prefs.contains("last_sync_date"));
		// Every prepopulated schedule item is marked deleted by the user before a forced sync.
		UserDatabase.getDatabase(app).execSQL("UPDATE userScheduleItems SET isDeleted = 1 WHERE prepopulated = 1");
		launch(new Intent().putExtra("force_sync", true).putExtra("no_delay", true));
		// After the forced sync, item 1001 is still marked deleted and no item has come back as
		// not deleted.
		assertEquals(1, count("SELECT count(*) FROM userScheduleItems WHERE scheduleServerId = '1001' AND isDeleted = 1"));
		assertEquals(0, count("SELECT count(*) FROM userScheduleItems WHERE isDeleted = 0"));
	}

	// M2

	private long customItem(String name) {
		// A schedule item the user made, with synced 0 so that the next upload sends it; returns
		// its rowid.
		ContentValues item = new ContentValues();
		item.put("name", name);
		item.put("date", 1804700000);
		item.put("duration", 60);
		item.put("synced", 0);
		return UserDatabase.getDatabase(app).insert("userScheduleItems", null, item);
	}

	private void tag(String exhibitor) {
		// An exhibitor tag with isDeleted 0 and no synced value, waiting to be uploaded.
		ContentValues tag = new ContentValues();
		tag.put("exhibitorServerId", exhibitor);
		tag.put("isDeleted", 0);
		UserDatabase.getDatabase(app).insert("userExhibitorTags", null, tag);
	}

	@Test
	public void aSyncUploadsLocalChangesAndAppliesTheReply() throws Exception {
		synced();
		// Queues a local schedule item, an exhibitor tag, a statistic and an edited profile, then
		// runs a forced sync.
		long item = customItem("Lunch with Ben");
		tag("2");
		UserDatabase.logAction(app, "Tapped", "1");
		app.getSharedPreferences("FM_Profile", 0).edit().putBoolean("FM_Profile_Edited", true).putString("FM_First_Name", "Ada")
				.putString("FM_Last_Name", "Lovelace").putString("FM_Email", "ada@example.com").commit();
		launch(new Intent().putExtra("force_sync", true).putExtra("no_delay", true));
		// count is used here to read the item's serverId from its row with synced set; the test
		// expects an id above 100.
		assertTrue(count("SELECT serverId FROM userScheduleItems WHERE rowid = ? AND synced = 1", Long.toString(item)) > 100);
		assertEquals(1, count("SELECT synced FROM userExhibitorTags WHERE exhibitorServerId = '2'"));
		// The uploaded statistic is dropped once the server has it.
		assertEquals(0, count("SELECT count(*) FROM userStatistics WHERE action = 'Tapped'"));
		String fmid = prefs.getString("FMID", "");
		// The check-in image url and ACRA's custom fmid both use the FMID this sync received.
		assertEquals("http://static.vendor.example/asceports13/images/checkin-" + fmid + ".png", prefs.getString("QuickCheckinImage", null));
		assertEquals(fmid, ACRA.getErrorReporter().getCustomData("fmid"));
		assertEquals("Welcome to Ports 2027", string("SELECT subject FROM userMessages"));
		SharedPreferences profile = app.getSharedPreferences("FM_Profile", 0);
		// After the reply, the profile has version 1 and its edited flag cleared, while the last
		// name sent is kept.
		assertEquals(1, profile.getInt("FM_Profile_Version", 0));
		assertFalse(profile.getBoolean("FM_Profile_Edited", true));
		assertEquals("Lovelace", profile.getString("FM_Last_Name", null));
	}

	@Test
	public void aRefusedUploadKeepsAllPendingAndTheReplyBringsBackWhatTheServerKeeps() throws Exception {
		long item = customItem("Lunch with Ben");
		tag("2");
		UserDatabase.logAction(app, "Tapped", "1");
		// An error status of 503 makes the event server refuse the upload.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		SyncEngine.sendUserInformation(app);
		// A refused upload marks nothing as synced, keeps the statistic and stores no FMID.
		assertEquals(0, count("SELECT count(*) FROM userScheduleItems WHERE synced = 1"));
		assertEquals(1, count("SELECT count(*) FROM userStatistics WHERE action = 'Tapped'"));
		assertEquals("", prefs.getString("FMID", ""));

		System.clearProperty(EventServer.ERROR_STATUS);
		SyncEngine.sendUserInformation(app);
		// The second upload succeeds; the serverId the item received is kept to look up what the
		// server later sends back.
		int serverId = count("SELECT serverId FROM userScheduleItems WHERE rowid = ?", Long.toString(item));
		// The local rows are deleted and nothing is marked for upload, so whatever reappears after
		// the next send came from the server's reply.
		UserDatabase.getDatabase(app).execSQL("DELETE FROM userScheduleItems");
		UserDatabase.getDatabase(app).execSQL("DELETE FROM userExhibitorTags");
		SyncEngine.sendUserInformation(app);
		// The item comes back under the same serverId with isFromServer and synced set, and the
		// tag comes back not deleted.
		assertEquals("Lunch with Ben", string("SELECT name FROM userScheduleItems WHERE serverId = ? AND isFromServer = 1 AND synced = 1", Integer.toString(serverId)));
		assertEquals(1, count("SELECT isFromServer FROM userExhibitorTags WHERE exhibitorServerId = '2' AND isDeleted = 0"));
	}

	// M3

	@Test
	public void theSyncBringsFriendsTheirSchedulesAndRequests() throws Exception {
		StartExample.finishSync(StartExample.launch());
		// group_concat over a sorted subquery gives the friends' first names in order, joined by
		// commas.
		assertEquals("Ben,Laura", string("SELECT group_concat(firstName) FROM (SELECT firstName FROM friends ORDER BY firstName)"));
		assertEquals(2, count("SELECT count(*) FROM friendScheduleItems WHERE friendId = '20002'"));
		assertEquals("Sofia", string("SELECT firstName FROM friendRequests"));
		// The sync replaces friendTSKey with a new value, so "1" is used as the default to detect
		// that it was never set.
		assertFalse("1".equals(prefs.getString("friendTSKey", "1")));
	}

	@Test
	public void whoTheUserSharesWithIsSentAndTheListsAreReplacedNotAdded() throws Exception {
		// One sync first, so that friend 20001 exists locally.
		SyncEngine.updateFriends(app);
		// share takes the values 1 and then 0; each pass sets shareSchedule, syncs, and expects
		// the sent value to be read back.
		for (int share = 1; share >= 0; share--) {
			UserDatabase.getDatabase(app).execSQL("UPDATE friends SET shareSchedule = ? WHERE serverId = '20001'", new Object[] {share});
			SyncEngine.updateFriends(app);
			assertEquals(share, count("SELECT shareSchedule FROM friends WHERE serverId = '20001'"));
		}
		// After three syncs the counts match a single sync, so each reply replaces the lists
		// instead of adding to them.
		assertEquals(2, count("SELECT count(*) FROM friends"));
		assertEquals(2, count("SELECT count(*) FROM friendScheduleItems"));
		assertEquals(1, count("SELECT count(*) FROM friendRequests"));
	}

	// M4: registrants come only to exhibitor devices; the show's lock holds and its unlock is refused.

	@Test
	public void registrantsStayWithExhibitorDevicesAndTheUnlockIsRefused() throws Exception {
		StartExample.finishSync(StartExample.launch());
		// A device that is not an exhibitor device receives no registrants and stores no
		// NextSince.
		assertFalse(SyncEngine.isExhibitorDevice(app));
		assertEquals(0, count("SELECT count(*) FROM registrants"));
		assertFalse(app.getSharedPreferences("LeadPreferences", 0).contains("NextSince"));
		// An array, because the delegate is an anonymous class; it stays null until the delegate
		// reports a result.
		final Boolean[] unlocked = new Boolean[1];
		SyncEngine.handleUnlock(screen("dashboard"), "exhibitorModule", new SyncEngine.UnlockDelegate() {
			public void unlockFinished(Context ctx, Boolean success, String[] features) {
				unlocked[0] = success;
			}
		});
		AlertDialog code = dialog();
		// The code is entered in the dialog, and the result arrives later, so the test polls until
		// the delegate has been called.
		answer("EXHIBIT-2027");
		waitFor(new Condition() {
			public boolean met() {
				return unlocked[0] != null;
			}
		});
		assertFalse(unlocked[0]);
		assertEquals("Error Unlocking Features: Invalid code", ShadowToast.getTextOfLatestToast());
		// After the failure toast a new "Enter Code" dialog replaces the one answered, and the
		// device is still not an exhibitor device.
		assertTrue(dialog() != code && "Enter Code".equals(title(dialog())));
		assertFalse(SyncEngine.isExhibitorDevice(app));
	}

	// M5

	@Test
	public void theAlertAlarmPostsTheNewestAlertOnce() throws Exception {
		// The boot broadcast sets a repeating alarm every fifteen minutes.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
		// Firing the alarm starts AlertService; the test then builds the service itself and runs
		// onHandleIntent on the test thread.
		alarms().fireAlarm(alarm);
		assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ServiceController<AlertService> alerter = Robolectric.buildService(AlertService.class).create();
		services.add(alerter);
		alerter.get().onHandleIntent(null);
		// The newest alert is posted as notification 0; its tap relaunches with force_sync, and
		// its id 1002 is stored as LatestAlertId.
		Notification posted = shadowOf(notifications()).getNotification(0);
		assertEquals("New Alert from Conference Guide", posted.tickerText.toString());
		assertEquals("Crane demo times", shadowOf(posted).getContentTitle().toString());
		Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals("LaunchScreen", target(opens));
		assertTrue(opens.getBooleanExtra("force_sync", false));
		assertEquals("1002", prefs.getString("LatestAlertId", null));
		// A second run on the same data posts nothing, because the newest alert is already
		// recorded as seen.
		notifications().cancelAll();
		alerter.get().onHandleIntent(null);
		assertEquals(0, shadowOf(notifications()).size());
	}

	// M6

	private void push(String type, String msg) throws Exception {
		// A GCM receive intent carrying the push type and text; the service is built with it,
		// created, started and kept for tearDown.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("msg", msg);
		services.add(Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1));
	}

	@Test
	public void withTheDashboardOpenAMessageRefreshesItAndAnAlertIsNotified() throws Exception {
		synced();
		// While the dashboard is open, a message push refreshes its page, and the test polls until
		// the script includes the welcome message.
		final ScreenRenderer dashboard = screen("dashboard");
		push("message", "Your meeting was accepted");
		waitFor(new Condition() {
			public boolean met() {
				return lastJs(dashboard).contains("Welcome to Ports 2027");
			}
		});
		// That message posts no notification, while the alert push that follows posts one with the
		// alert's text.
		assertEquals(0, shadowOf(notifications()).size());
		push("alert", "Shuttle buses leave at 6");
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(notifications()).size() == 1;
			}
		});
		assertEquals("Shuttle buses leave at 6", shadowOf(shadowOf(notifications()).getNotification(0)).getContentText().toString());
		assertFalse(GCMIntentService.updateAvailable);
	}

	@Test
	public void withNoScreenOpenAMessageIsNotifiedAndTheDashboardUpdatesLater() throws Exception {
		synced();
		// With no screen open, a message push is shown as a notification whose tap relaunches with
		// force_sync.
		push("message", "Your meeting was accepted");
		waitFor(new Condition() {
			public boolean met() {
				return shadowOf(notifications()).size() == 1;
			}
		});
		Notification posted = shadowOf(notifications()).getNotification(0);
		assertEquals("Message received: Your meeting was accepted", shadowOf(posted).getContentText().toString());
		assertTrue(shadowOf(posted.contentIntent).getSavedIntent().getBooleanExtra("force_sync", false));
		// The push also sets the static updateAvailable flag; opening a dashboard clears it and
		// cancels the notification.
		assertTrue(GCMIntentService.updateAvailable);
		final ScreenRenderer dashboard = screen("dashboard");
		assertFalse(GCMIntentService.updateAvailable);
		assertEquals(0, shadowOf(notifications()).size());
		// The new dashboard then refreshes with the welcome message on its own.
		waitFor(new Condition() {
			public boolean met() {
				return lastJs(dashboard).contains("Welcome to Ports 2027");
			}
		});
	}

	// M7

	@Test
	public void theDownloadManagerFetchesQueuedFiles() throws Exception {
		service(DownloadsManager.class);
		// An array, so the anonymous listener can record that it was told.
		final boolean[] told = {false};
		DownloadsManager.addListener(new DownloadsManager.DownloadListener() {
			public void downloadsChanged() {
				told[0] = true;
			}
		});
		// Queues program.pdf as a document; the running service fetches it in the background and
		// the test polls until its row is completed.
		DownloadsManager.addDownload(app, "document", "1", null, "1", "Final Program", FILES + "program.pdf");
		waitFor(new Condition() {
			public boolean met() {
				return count("SELECT count(*) FROM userDownloads WHERE completed = 1") == 1;
			}
		});
		File file = new File(string("SELECT localPath FROM userDownloads"));
		// The saved file contains the text served for program.pdf, and the listener was called.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("%% program.pdf"));
		assertTrue(told[0]);
	}

	/**
	 * Inserts a download row; a non-null done file marks it completed at that path, and null
	 * leaves it queued. Returns the rowid.
	 */
	private long download(String type, String owner, String id, String url, File done) {
		ContentValues row = new ContentValues();
		row.put("type", type);
		row.put("owningServerId", owner);
		row.put("id", id);
		row.put("url", url);
		if (done != null) {
			row.put("completed", 1);
			row.put("localPath", done.getPath());
		}
		return UserDatabase.getDatabase(app).insert("userDownloads", null, row);
	}

	/**
	 * The row's lastAttempt as a string, or null before any attempt.
	 */
	private String lastAttempt(long rowid) {
		return string("SELECT lastAttempt FROM userDownloads WHERE rowid = ?", Long.toString(rowid));
	}

	@Test
	public void aFailedDownloadWaitsHalfAnHourAndGoneOrExpiredHandoutsAreDeleted() throws Exception {
		// removeAfter 1 makes handout 1002 count as expired.
		FMDatabase.getDatabase(app).execSQL("UPDATE exhibitorHandouts SET removeAfter = 1 WHERE serverId = '1002'");
		File[] files = new File[3];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(app.getFilesDir(), "handout" + i);
			files[i].createNewFile();
		}
		// Three completed handouts, each with a real file: 1001 is kept, 1002 is expired, and
		// session handout 9 is gone. They are followed by a download from an unreachable host and
		// a reachable one.
		long kept = download("exhibitorHandout", "1001", "1001", FILES + "fleet.pdf", files[0]);
		download("exhibitorHandout", "1001", "1002", FILES + "dredging101.mp3", files[1]);
		download("sessionHandout", "1001", "9", FILES + "gone.pdf", files[2]);
		final long failing = download("document", "1", "1", "http://unknown-host.example/program.pdf", null);
		final long program = download("document", "1", "1", FILES + "program.pdf", null);
		service(DownloadsManager.class);
		// Waits until the failing row has been tried and the program PDF has completed.
		waitFor(new Condition() {
			public boolean met() {
				return lastAttempt(failing) != null && count("SELECT count(*) FROM userDownloads WHERE completed = 1 AND localPath LIKE '%.pdf'") == 1;
			}
		});
		// Only the kept handout, the failing download and the program remain; the other two rows
		// and their files are gone.
		assertEquals(kept + "," + failing + "," + program, string("SELECT group_concat(rowid) FROM userDownloads"));
		assertTrue(files[0].exists() && !files[1].exists() && !files[2].exists());
		// The failed download stays incomplete, with only its attempt time set.
		assertNull(string("SELECT completed FROM userDownloads WHERE rowid = ?", Long.toString(failing)));

		// Half an hour on, the next check tries it again
		final double tried = Double.parseDouble(lastAttempt(failing));
		// Moves lastAttempt back 31 minutes, past the half-hour wait; queueing a new download then
		// makes the service check again.
		UserDatabase.getDatabase(app).execSQL("UPDATE userDownloads SET lastAttempt = lastAttempt - 31 * 60000 WHERE rowid = ?", new Object[] {failing});
		DownloadsManager.addDownload(app, "document", "2", null, "2", "Floor Plan", FILES + "floorplan.pdf");
		// The moved-back value is below tried, so reaching tried again shows a new attempt was
		// stamped; two finished PDFs show the new file arrived too.
		waitFor(new Condition() {
			public boolean met() {
				return Double.parseDouble(lastAttempt(failing)) >= tried && count("SELECT count(*) FROM userDownloads WHERE localPath LIKE '%.pdf'") == 2;
			}
		});
	}

	// M8: nothing in the app queues premium downloads (that caller is missing), so the test does.

	@Test
	public void thePremiumManagerDownloadsAndTheListOpensTheFile() throws Exception {
		// The service starts, then a single premium file is queued; the test polls until its row
		// is completed.
		service(PremiumDownloadManager.class);
		PremiumDownloadManager.addDownload(app, "premium", "1", FILES + "proceedings1.pdf", "Proceedings Volume 1");
		waitFor(new Condition() {
			public boolean met() {
				return count("SELECT count(*) FROM userPremiumDownloads WHERE completed = 1") == 1;
			}
		});
		// The list shows the file's title, and tapping the row starts the chooser for the
		// downloaded file.
		PremiumDownloads list = (PremiumDownloads) open(new Intent(app, PremiumDownloads.class));
		ListView rows = list.getListView();
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Proceedings Volume 1", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
		Intent pdf = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(string("SELECT localPath FROM userPremiumDownloads"), pdf.getData().getPath());
		// The opened file contains the text served for proceedings1.pdf.
		assertTrue(new String(Files.readAllBytes(new File(pdf.getData().getPath()).toPath()), "UTF-8").contains("%% proceedings1.pdf"));
	}

	@Test
	public void aPartlyDownloadedPremiumFileIsResumed() throws Exception {
		// The whole file is fetched directly first, so the resumed download can be compared with
		// it byte for byte.
		byte[] full = new URL(FILES + "proceedings2.pdf").openStream().readAllBytes();
		PremiumDownloadManager.addDownload(app, "premium", "2", FILES + "proceedings2.pdf", "Proceedings Volume 2");
		// The first 40 bytes are written under the file name the test expects the manager to use;
		// the service is started only afterwards.
		FileOutputStream part = new FileOutputStream(new File(WeakExternalStorage.getExternalStorage(app), "1-premium.pdf"));
		part.write(full, 0, 40);
		part.close();
		service(PremiumDownloadManager.class);
		waitFor(new Condition() {
			public boolean met() {
				return count("SELECT count(*) FROM userPremiumDownloads WHERE completed = 1") == 1;
			}
		});
		File file = new File(string("SELECT localPath FROM userPremiumDownloads"));
		assertEquals("1-premium.pdf", file.getName());
		// The finished file equals the full download, so the manager continued from the partial
		// file.
		assertTrue(Arrays.equals(full, Files.readAllBytes(file.toPath())));
	}

	// M9

	private static String newImage() {
		// nanoTime makes each url new, so no earlier test or run has it cached.
		return "http://static.vendor.example/asceports13/images/cached-" + System.nanoTime() + ".png";
	}

	@Test
	public void imagesAreFetchedInTheBackgroundAndKeptForLaterRuns() throws Exception {
		final String url = newImage();
		final List<String> cached = new ArrayList<String>();
		// Caching runs in the background and reports through the delegate, which the test polls
		// for.
		ImageCaching.cacheURL(app, url, new ImageCaching.Delegate() {
			public void imageCached(String u) {
				cached.add(u);
			}
		});
		waitFor(new Condition() {
			public boolean met() {
				return cached.contains(url);
			}
		});
		assertNotNull(ImageCaching.imageForURL(app, url, false));
		// A later run reads the saved url-to-file map and needs no network
		System.setProperty(EventServer.ERROR_STATUS, "503");
		Uri local;
		// The saved map is cleared by reflection and then looked up under ImageCaching's class
		// lock, so it is read back from storage.
		synchronized (ImageCaching.class) {
			ReflectionHelpers.setStaticField(ImageCaching.class, "downloadedUrls", null);
			local = ImageCaching.localURLForURL(app, url, false);
		}
		assertTrue(new File(local.getPath()).length() > 0);
	}

	@Test
	public void anImageThatFailsIsNotKeptAndIsFetchedAgainLater() throws Exception {
		String url = newImage();
		// While the server answers 503, the fetch returns null and the url is not recorded as
		// downloaded.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		assertNull(ImageCaching.imageForURL(app, url, true));
		assertFalse(ImageCaching.imageDownloaded(app, url));
		System.clearProperty(EventServer.ERROR_STATUS);
		// Once the error is cleared, the same url is fetched again and recorded.
		assertNotNull(ImageCaching.imageForURL(app, url, true));
		assertTrue(ImageCaching.imageDownloaded(app, url));
	}

	// M10

	@Test
	public void usageStatisticsAreUploadedThenDropped() throws Exception {
		synced();
		// Opening a screen and then pausing and stopping it logs a "Screen: aboutShow" statistic
		// with a duration.
		Robolectric.buildActivity(ScreenRenderer.class, new Intent(app, ScreenRenderer.class).putExtra("name", "aboutShow")).setup().pause().stop();
		assertEquals(1, count("SELECT count(*) FROM userStatistics WHERE action = 'Screen: aboutShow' AND duration >= 0"));
		// The upload sends the statistics and then deletes every row.
		SyncEngine.sendUserInformation(app);
		assertEquals(0, count("SELECT count(*) FROM userStatistics"));
	}

	// M11

	@Test
	public void theDashboardChecksForNewDataAndRefreshesItsBanner() throws Exception {
		StartExample.finishSync(StartExample.launch());
		for (int i = 0; i < 2; i++) {
			// Caches both ads' banner images, so the banner can show either one.
			ImageCaching.localPathForURL(app, show().getJSONArray("ads").getJSONObject(i).getString("bannerImageURL"), true);
		}
		// A tiny sponsor resume duration keeps the sponsor screen from covering the dashboard when
		// it resumes.
		show().put("sponsor_resume_duration", 0.001);
		// A higher current revision in the show database is what the dashboard's check reports as
		// an update.
		FMDatabase.getDatabase(app).execSQL("UPDATE shows SET currentRevision = 2");
		// Without its own dashboard the show gets the bundled one, whose sync button turns red
		FMDatabase.getDatabase(app).execSQL("DELETE FROM screens WHERE name = 'dashboard'");
		ActivityController<ScreenRenderer> controller = Robolectric.buildActivity(ScreenRenderer.class,
				new Intent(app, ScreenRenderer.class).putExtra("name", "dashboard")).setup();
		ScreenRenderer dashboard = controller.get();
		String html = StartExample.html(dashboard);
		// The bundled dashboard starts with the update notice hidden and a banner linking either
		// to exhibitors or to exhibitor 1001 with ad 1001.
		assertTrue(html.contains("<div class=\"updateAvailable\" id=\"updateAvailable\" style=\"display:none;\">"));
		assertTrue(html.matches("(?s).*<div class=\"banner\" id=\"banner\"><a href=\"asceports13://(exhibitors|exhibitor\\?exhibitor=1001&ad=1001)\"><img .*"));
		View bar = dashboard.findViewById(R.id.action_bar);
		assertFalse(shows(bar, R.drawable.sync_red));
		// Sleeps in real time long enough for the dashboard's timer to run, then drains the looper
		// so its posted work applies.
		Thread.sleep(5300);
		shadowOf(Looper.getMainLooper()).idle();
		String js = lastJs(dashboard);
		// The refresh script shows the update notice and replaces the banner, and the sync icon in
		// the action bar turns red.
		assertTrue(js, js.startsWith("javascript:$('.updateAvailable').attr('style', 'display:inline');$('#banner').html(\"<a href="));
		assertTrue(shows(bar, R.drawable.sync_red));
		// With the screen paused and stopped, an ad link tapped on it still logs "Ad Clicked" for
		// ad 1001 and opens the exhibitor.
		controller.pause().stop();
		tap(dashboard, "asceports13://exhibitor?exhibitor=1001&ad=1001");
		assertEquals(1, count("SELECT count(*) FROM userStatistics WHERE action = 'Ad Clicked' AND serverId = '1001'"));
		assertEquals("ExhibitorDetail", target(started()));
	}

	/** Whether an image in the view shows that drawable. */
	private static boolean shows(View view, int drawable) {
		// True for an ImageView whose drawable came from that resource id; otherwise it searches
		// the children of a ViewGroup, depth first.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == drawable) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), drawable)) {
				return true;
			}
		}
		return false;
	}

	// M12

	@Test
	public void aCrashIsReportedToTheCrashServer() throws Exception {
		final ErrorReporter reporter = ACRA.getErrorReporter();
		// ACRA carries the show abbreviation as custom data.
		assertEquals("asceports13", reporter.getCustomData("show_abbreviation"));
		// Handling the exception leaves one report file; the test polls until sending has removed
		// it and the crash toast has appeared.
		reporter.handleException(new IllegalStateException("Test crash"));
		assertEquals(1, reports(reporter).length);
		waitFor(new Condition() {
			public boolean met() {
				return reports(reporter).length == 0 && app.getString(R.string.crash).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void anUnsentCrashReportWaitsForTheNextStart() throws Exception {
		final ErrorReporter reporter = ACRA.getErrorReporter();
		// With the server refusing, the test joins ACRA's send threads, so the report is still on
		// disk when it is checked.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		reporter.handleException(new IllegalStateException("Test crash"));
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals("org.acra.SendWorker")) {
				thread.join(20000);
			}
		}
		File[] kept = reports(reporter);
		assertEquals(1, kept.length);
		String report = new String(Files.readAllBytes(kept[0].toPath()), "UTF-8");
		// The saved report contains the stack trace, with the colon escaped as a properties file
		// stores it.
		assertTrue(report.contains("STACK_TRACE=java.lang.IllegalStateException\\: Test crash"));
		System.clearProperty(EventServer.ERROR_STATUS);
		// Checking reports as at the next start sends the kept report once the server accepts, and
		// the file is removed.
		reporter.checkReportsOnApplicationStart();
		waitFor(new Condition() {
			public boolean met() {
				return reports(reporter).length == 0;
			}
		});
	}

	/** The reports ACRA keeps in the files dir of the application it started with, until sent. */
	private static File[] reports(ErrorReporter reporter) {
		// Reads ACRA's private context by reflection, because the reports live in that context's
		// files directory; only names ending in .stacktrace are counted.
		return ((Context) ReflectionHelpers.getField(reporter, "mContext")).getFilesDir().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		});
	}
}
