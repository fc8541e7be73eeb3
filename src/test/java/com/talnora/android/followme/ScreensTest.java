/*
 * Robolectric tests that reach each screen the way the app does, by tapping a tile, list row,
 * button or key on the screen that starts it, or by calling the entry method that builds its
 * intent, then check the intent that was started and, where needed, build the target screen from
 * it. setUp writes a small show database straight to the file FMDatabase uses, seeds profile and
 * preference values, and clears static state that tearDown resets again. Rows the user owns go in
 * through the insert helper, and every started intent is consumed through started().
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each screen added for issues 9 and 10, reached from the screen that starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Application that every test starts activities from and whose shadow records those starts.
	 */
	private Application app;
	private String scheme;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// URI scheme for app codes; the scanned-code test builds its link from it.
		scheme = app.getString(R.string.fm_shortcode);
		UserDatabase.database = null;
		AdEngine.database = null;
		// Gives the show record a friends feature set to true; tearDown puts it back to null.
		SyncEngine.showRecord = new JSONObject("{\"features\": {\"friends\": true}}");
		FMDatabase.resetDatabase();
		// The file is deleted and its directory recreated so each test opens a fresh database with
		// exactly the tables below.
		File file = FMDatabase.getDatabasePath(app);
		file.delete();
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Each entry is a table name with its column list, appended to "CREATE TABLE"; only the
		// columns these tests read are declared.
		String[] tables = { "shows (currentRevision INTEGER, timeZone TEXT)", "sessions (rowid INTEGER PRIMARY KEY, title TEXT, typeId INTEGER)",
				"schedules (rowid INTEGER PRIMARY KEY, sessionId INTEGER, date INTEGER, duration REAL)",
				"tracks (serverId TEXT, parentServerId TEXT, title TEXT, trackType TEXT)", "trackSessions (trackId INTEGER, sessionId INTEGER)",
				"speakers (name TEXT)", "exhibitors (serverId TEXT, name TEXT)", "places (type TEXT)", "localPlaces (name TEXT)",
				"documents (type TEXT)", "conferenceAlerts (date INTEGER, android INTEGER, status TEXT)", "exhibitorHandouts (name TEXT)",
				"sessionHandouts (name TEXT)", "books (name TEXT)", "pressItems (date INTEGER)",
				"exhibitorVideos (exhibitorId INTEGER, serverId TEXT, name TEXT, permalink TEXT, duration INTEGER, thumbnail TEXT, format TEXT)",
				"people (rowid INTEGER PRIMARY KEY, name TEXT, title TEXT, company TEXT, bio TEXT, sortText TEXT, hide INTEGER)",
				"peopleGroups (personID INTEGER, groupName TEXT)", "papers (paperType TEXT, category TEXT)" };
		for (String t : tables) {
			db.execSQL("CREATE TABLE " + t);
		}
		// Seed rows: one session with one schedule and one track, one visible person and two
		// papers whose types and categories differ.
		db.execSQL("INSERT INTO shows VALUES (1, 'UTC')");
		db.execSQL("INSERT INTO sessions VALUES (1, 'Keynote', NULL)");
		db.execSQL("INSERT INTO schedules VALUES (1, 1, 1362439800, 60)");
		db.execSQL("INSERT INTO tracks VALUES ('T1', NULL, 'Science', NULL)");
		db.execSQL("INSERT INTO trackSessions VALUES (1, 1)");
		db.execSQL("INSERT INTO people VALUES (7, 'Pat Doe', 'Chair', 'Acme', 'Bio text', 'Doe', 0)");
		db.execSQL("INSERT INTO papers VALUES ('poster', 'Optics'), ('talk', 'Lasers')");
		// Closed before any test runs so the app opens the file itself.
		db.close();
		app.getSharedPreferences("FM_Profile", 0).edit().putString("FM_First_Name", "Me").putString("FM_Last_Name", "Myself")
				.putString("FM_Email", "me@example.com").putString("FM_Phone", "555").commit();
		// FMID "me" is the same attendee id the staff meeting test gives its own attendee row.
		app.getSharedPreferences("Prefs", 0).edit().putString("FMID", "me").commit();
	}

	@After
	public void tearDown() {
		SyncEngine.showRecord = null;
		FMDatabase.resetDatabase();
	}

	/**
	 * Pops the next intent started through the application, so each call consumes one start and
	 * later calls see only later starts.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Takes alternating column names and values, so insert("friends", "serverId", "F1",
	 * "shareSchedule", 0) stores serverId "F1" and shareSchedule "0"; every value goes through
	 * String.valueOf and an odd count of arguments throws. Returns the new rowid from
	 * SQLiteDatabase.insert, or -1 if the insert fails.
	 */
	private static long insert(String table, Object... columnsAndValues) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			cv.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).insert(table, null, cv);
	}

	/** Taps the dashboard tile with that caption and returns what it starts. */
	private Intent tapTile(int caption) {
		// setup() runs the dashboard through create, start and resume so the grid and its adapter
		// exist before the click.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		GridView grid = (GridView) controller.get().findViewById(R.id.navigation);
		// The adapter turns a caption resource into the tile's position, so the test does not
		// depend on tile order.
		int position = ((NavigationAdapter) grid.getAdapter()).getPosition(caption);
		grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
		// Leaves the dashboard as a real navigation would, before the started intent is read.
		controller.pause().stop();
		return started();
	}

	@Test
	public void friendsTileListsTheFriends() {
		insert("friends", "serverId", "F1", "firstName", "Ann", "lastName", "Lee", "company", "Acme");
		Intent i = tapTile(R.string.friends);
		assertEquals(Friends.class.getName(), i.getComponent().getClassName());
		Friends friends = Robolectric.buildActivity(Friends.class, i).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.friendslist);
		assertEquals(1, list.getAdapter().getCount());
		// Column 1 of the friends cursor holds the joined first and last name.
		assertEquals("Ann Lee", ((Cursor) list.getAdapter().getItem(0)).getString(1));
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		assertEquals(FriendDetail.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void messageSenderOpensTheFriendWithTheSharedSchedule() {
		// The returned rowid is what the friend screen must receive as its "id" extra.
		long friend = insert("friends", "serverId", "F1", "firstName", "Ann", "lastName", "Lee", "company", "Acme", "shareSchedule", 0);
		insert("friendScheduleItems", "friendId", "F1", "name", "Lunch together", "date", 1362439800);
		// fromAttendeeId "F1" matches the friend's serverId, which is how the message links to
		// that friend.
		long message = insert("userMessages", "serverId", "M1", "fromAttendeeId", "F1", "date", 1362439800, "subject", "Hi", "message", "Hello");
		MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, new Intent().putExtra("id", message)).setup().get();
		// Tapping the sender area is what opens the friend screen.
		detail.findViewById(R.id.relativeLayout).performClick();
		Intent i = started();
		assertEquals(FriendDetail.class.getName(), i.getComponent().getClassName());
		assertEquals(friend, i.getLongExtra("id", 0));
		FriendDetail screen = Robolectric.buildActivity(FriendDetail.class, i).setup().get();
		// The friend screen renders HTML into its web view; the last loaded data must show both
		// the name and the shared schedule item.
		String html = shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Ann Lee") && html.contains("Lunch together"));
	}

	@Test
	public void personFromThePeopleListCanBeBookmarked() {
		People people = Robolectric.buildActivity(People.class).setup().get();
		// The seeded person is the only row, so position 0 is that person.
		people.getListView().performItemClick(null, 0, people.getListAdapter().getItemId(0));
		Intent i = started();
		assertEquals(PersonDetail.class.getName(), i.getComponent().getClassName());
		PersonDetail screen = Robolectric.buildActivity(PersonDetail.class, i).setup().get();
		assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.contains("Pat Doe"));
		// Action bar item 0 bookmarks the person, which is then looked up by name.
		screen.onItemPressed(screen.actionBar, 0);
		assertTrue(UserDatabase.isPersonBookmarked(app, "Pat Doe"));
	}

	@Test
	public void eventsTileWithTracksOpensTheTrackFilter() {
		// The single seeded track is what sends the events tile to the track filter.
		assertEquals(TracksFilterActivity.class.getName(), tapTile(R.string.events).getComponent().getClassName());
	}




	@Test
	public void newCommentGoesBackToTheMeetingComments() {
		MeetingComments comments = Robolectric.buildActivity(MeetingComments.class, new Intent().putExtra("meetingid", "MT1")).setup().get();
		// Item 0 starts the new comment screen for a result, so it is read from the activity's
		// shadow and not from the application.
		comments.onItemPressed(null, 0);
		Intent i = shadowOf(comments).getNextStartedActivityForResult().intent;
		assertEquals(MeetingNewComment.class.getName(), i.getComponent().getClassName());
		MeetingNewComment screen = Robolectric.buildActivity(MeetingNewComment.class, i).setup().get();
		((EditText) screen.findViewById(R.id.etBody)).setText("See you there");
		screen.onItemPressed(null, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Hands the new comment screen's result intent back to the comments screen, after which
		// the comment must exist under meeting MT1.
		shadowOf(comments).receiveResult(i, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM meetingComments WHERE meetingServerId = 'MT1' AND text = 'See you there'", null));
	}

	@Test
	public void staffMemberProposesAnotherPlace() {
		// A pending meeting for exhibitor X1; the attendee row below marks the current user "me"
		// as staff who accepted it.
		insert("meetings", "serverId", "MT1", "topic", "Booth tour", "location", "Hall A", "date", "2013/03/05 10:00:00 +0000",
				"duration", 30, "status", "pending", "exhibitorServerId", "X1", "hidden", 0);
		insert("meetingAttendees", "meetingServerId", "MT1", "attendeeId", "me", "name", "Me", "accepted", 1, "staff", 1);
		MeetingResponseDetail detail = Robolectric.buildActivity(MeetingResponseDetail.class, new Intent().putExtra("meetingid", "MT1")).setup().get();
		detail.findViewById(R.id.btnProposeNew).performClick();
		Intent i = started();
		assertEquals(MeetingProposeChanges.class.getName(), i.getComponent().getClassName());
		MeetingProposeChanges screen = Robolectric.buildActivity(MeetingProposeChanges.class, i).setup().get();
		((EditText) screen.findViewById(R.id.etLocation)).setText("Hall B");
		screen.findViewById(R.id.btnPropose).performClick();
		// Proposing a new place records response 1 and moves the meeting to the new location.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM meetingResponses WHERE meetingId = 'MT1' AND response = 1", null));
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM meetings WHERE serverId = 'MT1' AND location = 'Hall B'", null));
	}

	@Test
	public void staffWithSlotsAreOfferedForAMeeting() throws Exception {
		// Staff list for exhibitor X1 in the files directory: S1 has one slot, S2 has none.
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "meetings-X1.json"));
		out.write(("[{\"attendee_id\": \"S1\", \"name\": \"Sam\", \"meeting_slots\": [{\"start\": \"2013/03/05 10:00:00 +0000\", \"end\": \"2013/03/05 11:00:00 +0000\"}]},"
				+ "{\"attendee_id\": \"S2\", \"name\": \"Busy\", \"meeting_slots\": []}]").getBytes("UTF-8"));
		out.close();
		// As ExhibitorDetail.OpenExhibitorSchedule starts it
		Intent i = new Intent(app, MeetingEmployeeList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("exhibitorserverid", "X1");
		MeetingEmployeeList list = Robolectric.buildActivity(MeetingEmployeeList.class, i).setup().get();
		// The adapter holds two rows for the two staff entries in the file.
		assertEquals(2, list.getListAdapter().getCount());
		// Position 1 must start the schedule screen for S1, the staff member with a slot, for a
		// result.
		list.getListView().performItemClick(null, 1, 1);
		i = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(MeetingSchedule.class.getName(), i.getComponent().getClassName());
		assertEquals("S1", i.getStringExtra("attendeeid"));
		assertEquals("X1", i.getStringExtra("exhibitorserverid"));
	}

	@Test
	public void abstractsWithTypesAndCategoriesOpenTheLauncher() {
		// An empty parameter map still leads to the launcher, since the seeded papers have types
		// and categories.
		Intent i = AbstractsList.handleAbstractsAction(app, new HashMap<String, String>());
		assertEquals(AbstractsLauncher.class.getName(), i.getComponent().getClassName());
		AbstractsLauncher launcher = Robolectric.buildActivity(AbstractsLauncher.class, i).setup().get();
		// Row 1 of the launcher opens the category list.
		launcher.getListView().performItemClick(null, 1, 1);
		assertEquals(AbstractCategories.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void contactsUseTheNewProvider() {
		assertTrue(ContactAbstractor.getInstance() instanceof ContactsNew);
		// The pick-contact intent must target the Contacts provider's content URI.
		assertEquals(ContactsContract.Contacts.CONTENT_URI, ContactAbstractor.getInstance().getPickContactIntent().getData());
	}

	/** Opens the scanner the way QRHistory does on Back and shows it a camera frame with that code. */
	private CaptureActivity scan(String text) throws Exception {
		QRHistory history = Robolectric.buildActivity(QRHistory.class).setup().get();
		// Back on the history screen starts the scanner rather than leaving.
		history.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent i = started();
		assertEquals(CaptureActivity.class.getName(), i.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, i).setup().get();
		// Feeds the text to the scanner as a decoded camera frame.
		SampleShow.showCode(capture, text);
		// Every scan is stored with its full text, even before the result is handled.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScannedCodes WHERE fullUri = ?", new String[] { text }));
		return capture;
	}

	@Test
	public void scannedAppCodeOpensItsScreen() throws Exception {
		// A link in the app's own scheme naming privacyPolicy opens that screen.
		scan(scheme + "://privacyPolicy");
		assertEquals(PrivacyPolicy.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void scannedTextIsShownByTheTextHandler() throws Exception {
		CaptureActivity capture = scan("Hello conference");
		assertEquals(View.VISIBLE, capture.findViewById(R.id.result_view).getVisibility());
		// The type label is the localized result_text string, so plain text went to the text
		// handler.
		assertEquals(SyncEngine.localizeString(app, app.getString(R.string.result_text)), ((TextView) capture.findViewById(R.id.type_text_view)).getText().toString());
		assertEquals("Hello conference", ((TextView) capture.findViewById(R.id.contents_text_view)).getText().toString());
	}
}
