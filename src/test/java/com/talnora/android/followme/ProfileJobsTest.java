/*
 * Robolectric tests that drive the profile, the settings items, badge and account linking, QR
 * scanning and history, the treasure hunt and surveys. The tests act the way a user would. Screens
 * open through StartExample.open, and started activities are taken one at a time from the
 * application shadow's queue. Dialogs are read as the latest AlertDialog, and the main looper is
 * idled after clicks so that posted work runs. Results are checked in the "FM_Profile" and "Prefs"
 * shared preferences, in UserDatabase and FMDatabase tables, and in EventServer system properties.
 * Each test begins from a fresh SampleShow.install, so no state carries over between tests.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;
import com.talnora.stub.EventServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Profile and settings, QR codes and the treasure hunt, surveys. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	/**
	 * Hunt id used both in the hunt link and in the completedGoals queries. Its value only has to
	 * match in those two places.
	 */
	private static final String HUNT = "7972b11da60c5d175a54392b02fa65da";
	/**
	 * The application SampleShow.install returned. Preferences, databases and the started-activity
	 * queue are read through it.
	 */
	private Application app;
	/**
	 * The app's own link scheme, read from the fm_shortcode string. Every in-app link the tests
	 * build is this followed by "://".
	 */
	private String scheme;

	/**
	 * Runs before each test, so each test starts from a newly installed sample show rather than
	 * one earlier tests changed.
	 */
	@Before
	public void setUp() throws Exception {
		app = SampleShow.install();
		scheme = app.getString(R.string.fm_shortcode);
	}

	/** Stands in for the phone's contacts provider: one contact with a phone number and an email. */
	public static class Contacts extends ContentProvider {
		/**
		 * Returning true marks the provider as loaded, so queries reach it.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * The cursor's columns are whatever projection the caller asks for, and one row is picked
		 * by the URI path's ending: a phone row, an email row, or otherwise the contact's id 7 and
		 * full name. MatrixCursor.addRow rejects a row whose length differs from the column count,
		 * so the caller's projection must have one column for the phone and email paths and two
		 * for the contact path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			String path = uri.getPath();
			c.addRow(path.endsWith("phones") ? new Object[] {"+1 555 0199"} : path.endsWith("emails") ? new Object[] {"grace@example.com"} : new Object[] {7, "Grace Brewster Hopper"});
			return c;
		}

		/**
		 * Nothing is written or typed here: the tests only read contacts.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Takes the next started activity from the application shadow's queue, or null when it is
	 * empty. Each call consumes one intent, so asking twice moves on to the following start.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Fails when a different screen was started. If nothing was started it throws a
	 * NullPointerException instead.
	 */
	private Intent started(Class<?> screen) {
		Intent i = started();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * T comes from the variable being assigned, so a wrong screen class surfaces as a
	 * ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent i) throws Exception {
		return (T) StartExample.open(i);
	}

	/** The dashboard the sync opens, with what it started on opening set aside. */
	private ScreenRenderer dashboard() throws Exception {
		// The "name" extra picks which renderer screen opens.
		ScreenRenderer dashboard = open(new Intent(app, ScreenRenderer.class).putExtra("name", "dashboard"));
		// Empties the queue, so the next started() sees only what the test's own steps start.
		while (started() != null) {
		}
		return dashboard;
	}

	/** Settings, through the dashboard's settings link. */
	private Settings settings() throws Exception {
		// The settings link goes through FMUriLauncher, so it is launched the same way a tapped
		// dashboard link would be.
		FMUriLauncher.launchUri(dashboard(), Uri.parse(scheme + "://settings"));
		return open(started(Settings.class));
	}

	private Settings settings(String item) throws Exception {
		Settings settings = settings();
		choose(settings, item);
		return settings;
	}

	/**
	 * Items are matched by their localized caption, not by key. Clicking passes the position as
	 * both position and id. If no item matches, the test fails with the caption as its message.
	 */
	private void choose(Settings settings, String item) {
		ListView list = settings.getListView();
		String caption = SyncEngine.localizeString(app, item);
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			if (caption.equals(list.getAdapter().getItem(k))) {
				list.performItemClick(null, k, k);
				return;
			}
		}
		fail(caption);
	}

	/** A link in the page, handed to the screen's WebViewClient as the WebView does. */
	private static void tap(HTMLView screen, String url) {
		// Calls the screen's WebViewClient directly and ignores whether it claimed the URL. Idling
		// the main looper afterwards lets any dialog or started activity appear before the caller
		// asserts.
		WebView webView = screen.webView;
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns whichever dialog was shown last anywhere in the app. Once a new dialog opens, the
	 * earlier one is no longer reachable through this.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Always acts on the latest dialog, then idles the looper so the click's posted work has run.
	 */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The action bar's button with that caption, clicked. */
	private static void pressBar(Activity screen, String caption) {
		// Searches only the action bar's views for the localized caption. It throws
		// IndexOutOfBoundsException when no view carries that text.
		ArrayList<View> found = new ArrayList<View>();
		screen.findViewById(R.id.action_bar).findViewsWithText(found, SyncEngine.localizeString(screen, caption), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * Accepts an Activity or an AlertDialog. Anything else fails the cast to AlertDialog.
	 */
	private static void type(Object screen, int field, String text) {
		EditText view = (EditText) (screen instanceof Activity ? ((Activity) screen).findViewById(field) : ((AlertDialog) screen).findViewById(field));
		view.setText(text);
	}

	private static String field(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null when the key was never stored.
	 */
	private String profile(String key) {
		return app.getSharedPreferences("FM_Profile", 0).getString(key, null);
	}

	/** The stored answers of that survey and otherId, as questionId[/speakerId]=value. */
	private String answers(String survey, String otherId) {
		// Answers are joined to their response through the response rowid. ifnull makes an otherId
		// of "" match responses whose otherId is null. Ordering by questionId, then speakerId,
		// keeps the string the same from run to run.
		Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT questionId, value, speakerId FROM survey_response_answers a INNER JOIN survey_responses r ON r.rowid = a.surveyId"
				+ " WHERE r.surveyServerId = ? AND ifnull(r.otherId, '') = ? ORDER BY questionId, speakerId", new String[] {survey, otherId});
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) {
			// For example, question 2 answered for speaker 1002 with 4 gives "2/1002=4". Rows
			// without a speaker get no slash. Entries are separated by spaces, and the result is
			// "" when there are none.
			b.append(c.getString(0)).append(c.isNull(2) ? "" : "/" + c.getString(2)).append('=').append(c.getString(1)).append(' ');
		}
		c.close();
		return b.toString().trim();
	}

	/** The answer the server gives for this install's profile picture, once it gives that one. */
	private int picture(String fmid, int status) throws Exception {
		// The picture is uploaded in the background, so this polls until the server gives the
		// wanted status. It tries up to 100 times, the first without waiting and the rest 100 ms
		// apart, which is about ten seconds in all. It returns the last status seen, which differs
		// from the one asked for if time ran out.
		URL url = new URL("https://m.eventserver.example/" + SyncEngine.abbreviation(app) + "/android/profilePicture/" + fmid + ".jpg");
		int got = 0;
		for (int tries = 0; tries < 100 && got != status; tries++) {
			Thread.sleep(got == 0 ? 0 : 100);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			got = c.getResponseCode();
			if (got == 200) {
				InputStream in = c.getInputStream();
				// 0xFFD8 is the JPEG start-of-image marker, so the stored picture was sent as a
				// JPEG even though the pick was a PNG.
				assertEquals(0xFFD8, in.read() << 8 | in.read());
				in.close();
			}
		}
		return got;
	}

	@Test
	public void profileFromSettingsIsSavedWithItsPictureAndSent() throws Exception {
		// MyProfile is reached through the Settings item, not opened directly.
		choose(settings(), "MyProfile");
		MyProfile profile = open(started(MyProfile.class));
		type(profile, R.id.firstname, "Ada");
		type(profile, R.id.lastname, "Lovelace");
		type(profile, R.id.email, "ada@example.com");
		profile.findViewById(R.id.pictureSelectButton).performClick();
		// The picture button starts a pick for a result rather than a plain activity.
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real 640x480 PNG in the cache dir is returned as the picked file URI, so the app has
		// an image it can decode and scale.
		File picture = new File(app.getCacheDir(), "me.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Confirms the dialog that picking the picture brings up.
		press(DialogInterface.BUTTON_POSITIVE);
		// Item 0 of the profile's bar is Save.
		profile.onItemPressed(null, 0);
		assertTrue(profile.isFinishing());
		assertEquals("Ada", profile("FM_First_Name"));
		assertEquals(Uri.fromFile(picture).toString(), profile("FM_Profile_Picture"));
		// The server took the profile as version 1 and answered with it, then got the picture
		assertEquals(1, app.getSharedPreferences("FM_Profile", 0).getInt("FM_Profile_Version", 0));
		// The install's FMID names the picture file on the server.
		String fmid = app.getSharedPreferences("Prefs", 0).getString("FMID", "");
		assertEquals(200, picture(fmid, 200));
		// Opened again, the picture shows and Delete removes it here and on the server
		profile = open(new Intent(app, MyProfile.class));
		// With a picture stored, the same button now opens a dialog instead of a pick, and its
		// positive button removes the picture.
		profile.findViewById(R.id.pictureSelectButton).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(profile("FM_Profile_Picture"));
		assertEquals(404, picture(fmid, 404));
	}

	@Test
	public void profileWithoutEmailOrPhoneIsRefused() throws Exception {
		// setup() takes Main through its whole start lifecycle, so its options menu exists. Menu
		// item 5 opens the profile.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(5);
		MyProfile profile = open(started(MyProfile.class));
		type(profile, R.id.firstname, "Ada");
		// A last name of blanks only gets an error on the field as soon as it is typed.
		type(profile, R.id.lastname, " ");
		assertNotNull(((EditText) profile.findViewById(R.id.lastname)).getError());
		type(profile, R.id.lastname, "Lovelace");
		// leads is on and the show has a treasure hunt: an email or a phone is needed too
		profile.onItemPressed(null, 0);
		// The refusal shows as a dialog with this title, and the screen stays open.
		assertEquals(SyncEngine.localizeString(app, "Your Profile"), shadowOf(dialog()).getTitle().toString());
		assertFalse(profile.isFinishing());
		assertNotNull(((EditText) profile.findViewById(R.id.phone)).getError());
		type(profile, R.id.phone, "+1 555 0100");
		profile.onItemPressed(null, 0);
		assertTrue(profile.isFinishing());
	}

	@Test
	public void contactImportedIntoTheProfileIsSplitIntoItsNames() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MyProfile profile = open(new Intent(app, MyProfile.class));
		// A company set beforehand shows that the import overwrites it, with an empty value since
		// the contact has no company.
		type(profile, R.id.company, "Old Company");
		profile.findViewById(R.id.import_btn).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		// The picked contact URI ends in 7, the id the provider's contact row reports.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// "Grace Brewster Hopper": the first word and the last
		assertEquals("Grace", field(profile, R.id.firstname));
		assertEquals("Hopper", field(profile, R.id.lastname));
		assertEquals("grace@example.com", field(profile, R.id.email));
		assertEquals("+1 555 0199", field(profile, R.id.phone));
		assertEquals("", field(profile, R.id.company));
	}

	@Test
	public void badgeLinkedFromSettingsBringsItsProfileWithTheSync() throws Exception {
		// An earlier asset with serverId 'old' checks that linking clears the assets stored before
		// it.
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userAssets (url, serverId) VALUES ('http://old.example/badge.png', 'old')");
		Settings settings = settings("Link My Badge");
		// The link dialog reuses the email and password fields for the badge number and the last
		// name.
		type(dialog(), R.id.email_address, "1002");
		type(dialog(), R.id.password, "Okafor");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1002", profile("BadgeId"));
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM userAssets WHERE serverId = 'old'", null));
		assertTrue(settings.isFinishing());
		// Linking starts LaunchScreen with force_sync. The profile and the badge's asset only
		// arrive once that sync is finished through StartExample.finishSync.
		Intent sync = started(LaunchScreen.class);
		assertTrue(sync.getBooleanExtra("force_sync", false));
		StartExample.finishSync(open(sync));
		assertEquals("Ben", profile("FM_First_Name"));
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userAssets WHERE serverId = 'badge-1002'", null));
	}

	@Test
	public void wrongBadgeIsRefusedAndTheProfilesLinkFillsTheProfile() throws Exception {
		Settings settings = settings("Link My Badge");
		type(dialog(), R.id.email_address, "1002");
		type(dialog(), R.id.password, "Okafor");
		// The EventServer answers with this status while the property is set. Clearing it right
		// after the press makes the later requests normal again.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		press(DialogInterface.BUTTON_POSITIVE);
		System.clearProperty(EventServer.ERROR_STATUS);
		assertEquals(SyncEngine.localizeString(app, "An unknown error occured, try again later"), message(dialog()));
		// A second try, this time with a last name that does not match the badge.
		choose(settings, "Link My Badge");
		type(dialog(), R.id.email_address, "1002");
		type(dialog(), R.id.password, "Smith");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(SyncEngine.localizeString(app, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."), message(dialog()));
		assertNull(profile("BadgeId"));
		assertFalse(settings.isFinishing());
		MyProfile profile = open(new Intent(app, MyProfile.class));
		// The profile's own link button opens a dialog with its own badge and last-name fields.
		profile.findViewById(R.id.link_btn).performClick();
		type(dialog(), R.id.badge, "1003");
		type(dialog(), R.id.last_name, "Rossi");
		press(DialogInterface.BUTTON_POSITIVE);
		// The fields show the linked profile, so Save keeps it
		profile.onItemPressed(null, 0);
		assertTrue(profile.isFinishing());
		assertEquals("Sofia", profile("FM_First_Name"));
		assertEquals("Genova Terminals", profile("FM_Company"));
	}

	@Test
	public void multiDeviceSyncSignInIsRefusedByTheServer() throws Exception {
		Settings settings = settings("Multi Device Sync");
		// Multi Device Sync is started for a result, which the test hands back by hand at the
		// receiveResult step.
		Intent i = shadowOf(settings).getNextStartedActivityForResult().intent;
		MultiDeviceSync sync = open(i);
		assertEquals("https://m.eventserver.example/" + SyncEngine.abbreviation(app) + "/attendee/device_login", shadowOf(sync.webView).getLastLoadedUrl());
		// What the sign-in page's form opens
		tap(sync, scheme + "://link?email=ada%40example.com&password=secret");
		assertTrue(sync.isFinishing());
		// Robolectric does not pass a finished activity's result back, so the sync screen's result
		// code is given to Settings directly.
		shadowOf(settings).receiveResult(i, shadowOf(sync).getResultCode(), null);
		assertEquals(SyncEngine.localizeString(app, "multiDeviceSyncFail", "Your account could not be linked."), message(dialog()));
		assertFalse(app.getSharedPreferences("Prefs", 0).contains("OnlineUsername"));
	}

	@Test
	public void accountLoginsAreRefusedAndASecondSetUpIsCaught() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Menu item 4 opens the account login dialog.
		shadowOf(main).clickMenuItem(4);
		type(dialog(), R.id.email_address, "ada@example.com");
		type(dialog(), R.id.password, "secret");
		press(DialogInterface.BUTTON_POSITIVE);
		// Compared without localizing here, while the settings route below is compared with the
		// localized text.
		assertEquals("Your account could not be linked. Please re-check your settings and try again.", message(dialog()));
		choose(settings(), "Online Profile Login");
		type(dialog(), R.id.email_address, "ada@example.com");
		// Only the email is typed, so the password stays empty.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(SyncEngine.localizeString(app, "Your account could not be linked. Please re-check your settings and try again."), message(dialog()));
		assertNull(profile("OnlineUsername"));
		// A device already set up with these details is told so and asks the server nothing
		app.getSharedPreferences("Prefs", 0).edit().putString("OnlineUsername", "ada@example.com").putString("OnlinePassword", "secret").commit();
		MultiDeviceSync sync = open(new Intent(app, MultiDeviceSync.class));
		tap(sync, scheme + "://link?email=ada%40example.com&password=secret");
		assertEquals(SyncEngine.localizeString(app, "multiDeviceSyncAlreadySetupMessage", "You have previously set up this device for multi device sync."), message(dialog()));
		assertFalse(sync.isFinishing());
	}

	@Test
	public void chosenLanguageReopensTheDashboardInIt() throws Exception {
		Settings settings = settings("Select Language");
		// The list is the dialog's own ListView, holding one row per distinct language code.
		ListView languages = dialog().getListView();
		// Codes met again in languageSelectorLanguages are offered once
		assertEquals(2, languages.getCount());
		assertEquals("Fran\u00e7ais", languages.getAdapter().getItem(1));
		// Picking an item stores the code under both "language" and "language_code", then closes
		// Settings.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("fr", app.getSharedPreferences("Prefs", 0).getString("language", null));
		assertEquals("fr", app.getSharedPreferences("Prefs", 0).getString("language_code", null));
		assertTrue(settings.isFinishing());
		Intent i = started(ScreenRenderer.class);
		assertEquals("dashboard", i.getStringExtra("name"));
		// The reopened dashboard's buttons carry the French caption.
		assertTrue(StartExample.buttons(StartExample.html(open(i))).contains("Exposants"));
	}

	@Test
	public void friendsAreInvitedByMailWithTheShowsLink() throws Exception {
		Settings settings = settings("Invite your Friends");
		// With no app able to handle ACTION_VIEW, Settings shows this dialog and starts nothing.
		assertEquals(SyncEngine.localizeString(app, "Email Account Needed"), shadowOf(dialog()).getTitle().toString());
		assertNull(started());
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), mail);
		choose(settings, "Invite your Friends");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real mailto intent in its EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:", email.getDataString());
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://m.followme.example/" + SyncEngine.abbreviation(app)));
	}

	@Test
	public void privacyPolicyFromSettingsShowsTheShowsText() throws Exception {
		settings("PrivacyPolicy");
		// The PrivacyPolicy screen's HTML holds the show's own policy text.
		assertTrue(StartExample.html(open(started(PrivacyPolicy.class))).contains("Ports 2027 keeps your profile"));
	}

	@Test
	public void scanButtonOpensTheScannerWhoseMenuShowsTheHistory() throws Exception {
		ScreenRenderer dashboard = dashboard();
		String html = StartExample.html(dashboard);
		// The regex takes the document.location target of the dashboard's Scan button, so the test
		// taps whatever link the page renders for it.
		tap(dashboard, StartExample.first("document.location='([^']*)'\"><img[^>]*/><p>Scan</p>", html));
		CaptureActivity capture = open(started(CaptureActivity.class));
		assertEquals(SyncEngine.localizeString(app, app.getString(R.string.msg_default_status)), field(capture, R.id.status_view));
		// Menu item 0 of the scanner opens the history and finishes the scanner.
		shadowOf(capture).clickMenuItem(0);
		started(QRHistory.class);
		assertTrue(capture.isFinishing());
	}

	@Test
	public void historyNamesCodesNewestFirstAndOpensOrRemovesThem() throws Exception {
		// As the scanner keeps them, the oldest first, a second apart
		for (String code : new String[] {scheme + "://exhibitor?exhibitor=1001", scheme + "://event?event=1002", scheme + "://sync", "http://www.example.com/"}) {
			UserDatabase.saveQRCode(app, code);
		}
		// Adding each rowid to the stored date keeps newest-first order well defined even if the
		// four saves got the same time.
		UserDatabase.getDatabase(app).execSQL("UPDATE userScannedCodes SET date = date + rowid");
		QRHistory history = open(new Intent(app, QRHistory.class));
		ListView list = history.getListView();
		ArrayList<String> titles = new ArrayList<String>();
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			// Each row's title is read from a view the adapter builds, so it is the text the list
			// would show.
			titles.add(((TextView) list.getAdapter().getView(k, null, list).findViewById(R.id.qr_title)).getText().toString());
		}
		// Newest first: the plain URL keeps its text, while the app's links are named by what they
		// point to.
		assertEquals(Arrays.asList("http://www.example.com/", "Sync", "Dredging Workshop", "Atlantic Dredging Co."), titles);
		// Row 3 is the exhibitor code. Its 1001 opens ExhibitorDetail with id 1, the exhibitor's
		// rowid rather than its code.
		list.performItemClick(null, 3, list.getItemIdAtPosition(3));
		assertEquals(1, started(ExhibitorDetail.class).getLongExtra("id", 0));
		// A long press opens a menu where item 1 asks to remove the code, and the positive button
		// confirms.
		list.getChildAt(0).performLongClick();
		shadowOf(dialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScannedCodes WHERE fullUri = 'http://www.example.com/'", null));
		// It leaves the list too: the first row now opens the next code
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 is now the sync code, which starts LaunchScreen.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		started(LaunchScreen.class);
		// It hands its list to the activity to manage, which closes it when the screen goes
		assertTrue(shadowOf(history).getManagedCursors().contains(history.history));
	}

	@Test
	public void scannedLinkThatOpensNothingClosesTheScanner() throws Exception {
		CaptureActivity capture = open(new Intent(app, CaptureActivity.class));
		// Survey 77 opens nothing, yet the scanner still closes.
		SampleShow.showCode(capture, scheme + "://survey?survey=77");
		assertNull(started());
		assertTrue(capture.isFinishing());
	}

	@Test
	public void plainTextFromTheHistoryGoesToTheSystem() throws Exception {
		UserDatabase.saveQRCode(app, "Hall B, gate 3");
		QRHistory history = open(new Intent(app, QRHistory.class));
		history.getListView().performItemClick(null, 0, history.getListView().getItemIdAtPosition(0));
		// Text that is no link is handed to the system unchanged as the VIEW intent's data.
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("Hall B, gate 3", i.getDataString());
	}

	@Test
	public void huntCodeIsRecordedAndSentOnceTheProfileIsComplete() throws Exception {
		// A hunt's code, kept by the scanner, opened again from the history
		UserDatabase.saveQRCode(app, scheme + "://hunt?hunt=" + HUNT);
		QRHistory history = open(new Intent(app, QRHistory.class));
		history.getListView().performItemClick(null, 0, history.getListView().getItemIdAtPosition(0));
		assertEquals(SyncEngine.localizeString(app, "Treasure Hunt"), shadowOf(dialog()).getTitle().toString());
		((EditText) shadowOf(dialog()).getView()).setText("42");
		press(DialogInterface.BUTTON_POSITIVE);
		// The goal is stored at once but not yet synced, since no profile exists yet.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM completedGoals WHERE huntId = ? AND goalCode = '42' AND synced = 0", new String[] {HUNT}));
		// No profile yet: it is asked for, and hands the code back once complete
		MyProfile profile = open(started(MyProfile.class));
		type(profile, R.id.firstname, "Ada");
		type(profile, R.id.lastname, "Lovelace");
		type(profile, R.id.email, "ada@example.com");
		profile.onItemPressed(null, 0);
		// Result code 1, with the huntCode link in the "uri" extra, is what MyProfile sets once
		// saved when a hunt code asked for it.
		assertEquals(1, shadowOf(profile).getResultCode());
		assertEquals(scheme + "://huntCode?hunt=" + HUNT + "&code=42", shadowOf(profile).getResultIntent().getStringExtra("uri"));
		// The profile's upload took the goal along
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM completedGoals WHERE goalCode = '42' AND synced = 1", null));
	}

	@Test
	public void exhibitorSurveyIsAnsweredStoredAndSent() throws Exception {
		ExhibitorDetail exhibitor = open(new Intent(app, ExhibitorDetail.class).putExtra("id", 1L));
		// The exhibitor page carries a rateExhibitor link with the exhibitor's code.
		assertTrue(StartExample.html(exhibitor).contains("rateExhibitor://exhibitor=1001"));
		tap(exhibitor, "rateExhibitor://exhibitor=1001");
		SurveyEntity survey = open(started(SurveyEntity.class));
		assertEquals("How was your visit?", field(survey, R.id.description));
		// The done view stays hidden while the survey is unanswered.
		assertEquals(View.GONE, survey.findViewById(R.id.done).getVisibility());
		// Views take their question's rowid: 5 rating, 6 multiselect, 7 text
		((RatingBar) survey.findViewById(5)).setRating(4);
		survey.findViewById(6).performClick();
		// Choices 0 and 2 are picked in the multiselect dialog and kept by pressing its positive
		// button.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		press(DialogInterface.BUTTON_POSITIVE);
		type(survey, 7, "Great booth");
		pressBar(survey, "Save");
		assertTrue(survey.isFinishing());
		// Answers are stored by question index, not by view id. The rating is stored as a float
		// and the choices as their comma-joined positions. The exhibitor's 1001 becomes the
		// otherId.
		assertEquals("0=4.0 1=0,2 2=Great booth", answers("1002", "1001"));
		// Uploading marks the response as synced. EventServer keeps the last update body it
		// received in the LAST_UPDATE property.
		SyncEngine.sendUserInformation(app);
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM survey_responses WHERE surveyServerId = '1002' AND synced = 1", null));
		// The server got the choices under their question's index
		JSONObject choice = new JSONObject(System.getProperty(EventServer.LAST_UPDATE)).getJSONArray("survey").getJSONObject(0).getJSONArray("a").getJSONObject(1);
		assertEquals("1=0,2", choice.get("idx") + "=" + choice.get("v"));
	}

	@Test
	public void emptySurveyAnswerIsRefusedAndEarlierRatingsComeBack() throws Exception {
		// An unknown survey id starts nothing.
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://survey?survey=99"));
		assertNull(started());
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://survey?survey=1002"));
		Intent i = started(SurveyEntity.class);
		SurveyEntity survey = open(i);
		((RatingBar) survey.findViewById(5)).setRating(2);
		// Only the rating is set, so the required questions left empty stop the save.
		pressBar(survey, "Save");
		assertEquals(SyncEngine.localizeString(app, "You  have not filled out all of the required questions"), message(dialog()));
		assertFalse(survey.isFinishing());
		// Opening the same intent again shows the rating that the refused save still kept.
		survey = open(i);
		assertEquals(2, ((RatingBar) survey.findViewById(5)).getRating(), 0);
		// A level choice is kept under its question's index, and opening the survey again leaves it
		Cursor level = FMDatabase.getDatabase(app).rawQuery("SELECT s.serverId, q.rowid, q.questionIndex FROM surveyQuestions q INNER JOIN surveys s ON s.rowid = q.surveyId WHERE q.answerType = 'singleselect'", null);
		level.moveToFirst();
		FMUriLauncher.launchUri(app, Uri.parse(scheme + "://survey?survey=" + level.getString(0)));
		i = started(SurveyEntity.class);
		((Spinner) open(i).findViewById(level.getInt(1))).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		open(i);
		// The reopen did not overwrite the stored choice; "" matches a survey opened without an
		// otherId.
		assertEquals(level.getString(2) + "=2", answers(level.getString(0), ""));
	}

	@Test
	public void sessionSurveyRatesTheSessionsSpeakers() throws Exception {
		// The workshop (schedule 2, survey_id 1) has begun
		FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = ? WHERE rowid = 2", new Object[] {System.currentTimeMillis() / 1000 - 600});
		EventDetail event = open(new Intent(app, EventDetail.class).putExtra("id", 2L));
		tap(event, StartExample.first("(rateschedule://[^\"']*)", StartExample.html(event)));
		Intent i = started(SurveyActivity.class);
		// The rate link gives the schedule's code as otherId.
		assertEquals("1002", i.getStringExtra("otherId"));
		SurveyActivity survey = open(i);
		// Opening it stores no answer to upload
		assertEquals("", answers(i.getStringArrayListExtra("surveys").get(0), i.getStringExtra("otherId")));
		ViewGroup questions = (ViewGroup) survey.findViewById(R.id.questions_list);
		((RatingBar) questions.findViewWithTag("0rating")).setRating(5);
		((Spinner) questions.findViewWithTag("1singleselect")).setSelection(2);
		// The workshop's one speaker, James O'Neil (speaker 2)
		((RatingBar) questions.findViewWithTag("20")).setRating(4);
		((EditText) questions.findViewWithTag("3text")).setText("Useful");
		pressBar(survey, "Save");
		assertTrue(survey.isFinishing());
		// The speaker's rating is stored with the speakerId 1002 and written without a decimal,
		// unlike the question rating 5.0.
		assertEquals("0=5.0 1=2 2/1002=4 3=Useful", answers("1001", "1002"));
	}

	@Test
	public void sessionSurveyShowsAStoredChoiceAgainAfterAShowUpdateRemovedAnother() throws Exception {
		FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = ? WHERE rowid = 2", new Object[] {System.currentTimeMillis() / 1000 - 600});
		// The update dropped "Too basic": the level's choices are About right (1) and Too advanced (2)
		FMDatabase.getDatabase(app).execSQL("DELETE FROM surveyQuestionChoices WHERE choice = ?", new Object[] {"Too basic"});
		EventDetail event = open(new Intent(app, EventDetail.class).putExtra("id", 2L));
		String rate = StartExample.first("(rateschedule://[^\"']*)", StartExample.html(event));
		tap(event, rate);
		SurveyActivity survey = open(started(SurveyActivity.class));
		((Spinner) survey.findViewById(R.id.questions_list).findViewWithTag("1singleselect")).setSelection(1);
		pressBar(survey, "Save");
		tap(event, rate);
		survey = open(started(SurveyActivity.class));
		Spinner shown = (Spinner) survey.findViewById(R.id.questions_list).findViewWithTag("1singleselect");
		// Column 1 of the selected choice's cursor row is its text, so the stored choice maps back
		// to the same choice even though positions moved.
		assertEquals("Too advanced", ((Cursor) shown.getSelectedItem()).getString(1));
	}

	@Test
	public void friendsAskForAnEmailOrPhoneAlsoInANewProcess() throws Exception {
		// Names only: leads are on and the show has a treasure hunt, so an email or a phone is needed too
		app.getSharedPreferences("FM_Profile", 0).edit().putString("FM_First_Name", "Ada").putString("FM_Last_Name", "Lovelace").commit();
		ScreenRenderer dashboard = dashboard();
		// The friends link is taken from the dashboard's HTML. With only names stored, it opens
		// MyProfile rather than the friends list.
		tap(dashboard, StartExample.first("document.location='([^']*://friends)'", StartExample.html(dashboard)));
		started(MyProfile.class);
	}

	@Test
	public void wizardRunsItsSurveysInTurnAndBringsBackEarlierAnswers() throws Exception {
		// Two surveys run in list order under one otherId.
		Intent i = new Intent(app, SurveyActivity.class).putExtra("surveys", new ArrayList<String>(Arrays.asList("1002", "1001"))).putExtra("otherId", "1002");
		SurveyActivity wizard = open(i);
		assertEquals("Exhibitor Feedback", field(wizard, R.id.title));
		((EditText) wizard.findViewById(R.id.questions_list).findViewWithTag("2text")).setText("Good");
		wizard.findViewById(R.id.questions_list).findViewWithTag("1multiselect").performClick();
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		press(DialogInterface.BUTTON_POSITIVE);
		// Item 0 saves the current survey and moves on to the next one.
		wizard.onItemPressed(null, 0);
		assertEquals("Session Feedback", field(wizard, R.id.title));
		assertFalse(wizard.isFinishing());
		((EditText) wizard.findViewById(R.id.questions_list).findViewWithTag("3text")).setText("Useful");
		((Spinner) wizard.findViewById(R.id.questions_list).findViewWithTag("1singleselect")).setSelection(2);
		// On the last survey, the same item finishes the wizard.
		wizard.onItemPressed(null, 0);
		assertTrue(wizard.isFinishing());
		// Saving keeps the choices the dialog stored
		assertEquals("0=0.0 1=0,2 2=Good", answers(i.getStringArrayListExtra("surveys").get(0), i.getStringExtra("otherId")));
		// Opened again, each survey shows its earlier comment (its response row is not numbered as the survey)
		wizard = open(i);
		assertEquals("Good", ((EditText) wizard.findViewById(R.id.questions_list).findViewWithTag("2text")).getText().toString());
		// Pressing again moves on to the second survey, which also shows its earlier choice.
		wizard.onItemPressed(null, 0);
		assertEquals("Useful", ((EditText) wizard.findViewById(R.id.questions_list).findViewWithTag("3text")).getText().toString());
		assertEquals(2, ((Spinner) wizard.findViewById(R.id.questions_list).findViewWithTag("1singleselect")).getSelectedItemPosition());
	}
}
