/*
 * Robolectric tests that drive the app's session, schedule, notes, abstract and speaker screens
 * over the sample show that SampleShow.install copies in before each test, which also resets the
 * app's statics and starts the event server. Helpers open a screen through StartExample.open, act
 * on it by clicking list rows or by handing a link URL to an HTML screen's
 * shouldOverrideUrlLoading, then idle the main looper and take the next started activity intent. A
 * null intent usually means a dialog or toast appeared instead. Assertions read the rendered HTML,
 * list rows, dialogs, toasts, the user and show databases, and CalendarStandIn's static event
 * list, which calendarOnTheDevice registers under the device calendar authority.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sessions, my schedule, notes, abstracts and speakers, run on the sample show. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
	/**
	 * Keynote start in Unix seconds, as the show stores it; the schedule tables compare against it
	 * directly and calendar entries against it times 1000.
	 */
	static final long KEYNOTE = 1804687200L;
	/**
	 * The keynote's title, which several tests expect in page HTML, list rows, database rows and
	 * toast or dialog text.
	 */
	static final String KEYNOTE_TITLE = "Opening Keynote: Ports of the Future";
	/**
	 * Reset by setUp for each test to the application returned by SampleShow.install.
	 */
	private Application app;
	private String scheme;

	/** The device calendar, which this machine lacks: one calendar (id 7), events kept by id. */
	public static class CalendarStandIn extends ContentProvider {
		/**
		 * Static so tests can read what the app wrote; an event's id is its index plus one, and
		 * deleted events leave a null in their slot so later ids keep their positions.
		 */
		static final List<ContentValues> events = new ArrayList<ContentValues>();

		/**
		 * Clears the list whenever the provider is created, so events from an earlier test do not
		 * carry over into calendarOnTheDevice's fresh registration.
		 */
		public boolean onCreate() {
			events.clear();
			return true;
		}

		/**
		 * Answers two kinds of query, chosen by the URI path: the calendars list, or one event
		 * looked up by the id passed as the first selection argument.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			// A calendars query gets one row whose first projected column is 7 and whose other
			// columns are null, so the app always finds calendar id 7.
			if (uri.getPath().startsWith("/calendars")) {
				Object[] row = new Object[projection.length];
				row[0] = 7;
				c.addRow(row);
			} else if (events.get(Integer.parseInt(args[0]) - 1) != null) {
				// Returns the id and title of a live event; for args {"2"} it reads slot 1, and a
				// deleted (null) slot yields an empty cursor.
				c.addRow(new Object[] {args[0], events.get(Integer.parseInt(args[0]) - 1).get("title")});
			}
			return c;
		}

		/**
		 * Ids are 1-based: the first insert returns the URI with id 1, which is why the app
		 * records calendarEventId '1' after the first copy.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			events.add(values);
			return ContentUris.withAppendedId(uri, events.size());
		}

		/**
		 * Replaces the stored values in the slot for the URI's id and reports one row changed.
		 */
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			events.set((int) ContentUris.parseId(uri) - 1, values);
			return 1;
		}

		/**
		 * Nulls the slot rather than removing it; removing would shift every later event down and
		 * break the id-to-index rule.
		 */
		public int delete(Uri uri, String selection, String[] args) {
			events.set((int) ContentUris.parseId(uri) - 1, null);
			return 1;
		}

		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Each test starts from a freshly copied show database, a new show.json and emptied statics,
	 * so no test depends on another's bookmarks or notes.
	 */
	@Before
	public void setUp() throws Exception {
		app = SampleShow.install();
		scheme = app.getString(R.string.fm_shortcode);
	}

	/**
	 * Runs everything queued on the main looper, so posted UI work such as starting an activity or
	 * showing a dialog has happened before the test looks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sleeps briefly so background work can progress, then idles; polling loops call it up to 250
	 * times, about five seconds of sleeping.
	 */
	private static void pause() throws Exception {
		Thread.sleep(20);
		idle();
	}

	/**
	 * Idles first because screens often start the next activity from a posted task; Robolectric
	 * hands back and consumes the oldest unread started intent, or null if nothing was started.
	 */
	private Intent next() {
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The unchecked cast lets each call site take the screen type it assigns to, e.g. EventDetail
	 * or Events.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) throws Exception {
		return (T) StartExample.open(intent);
	}

	private Intent intent(Class<?> screen) {
		return new Intent(app, screen);
	}

	/**
	 * Opens a session page by its schedules rowid (1 to 6 in the sample show), passed as the long
	 * extra "id".
	 */
	private EventDetail session(long scheduleRowid) throws Exception {
		return open(intent(EventDetail.class).putExtra("id", scheduleRowid));
	}

	/** A link in the screen's page, handed to the screen as its WebView does. */
	private Intent tap(HTMLView screen, String url) {
		// Calls the screen's own link handler with its WebView, as a page tap would, then returns
		// whatever activity the handler started.
		screen.shouldOverrideUrlLoading(screen.webView, url);
		return next();
	}

	private Intent tapLink(HTMLView screen, String text) {
		Matcher m = Pattern.compile("href=\"([^\"]*)\"[^>]*>(<img[^>]*> )?" + Pattern.quote(text)).matcher(StartExample.html(screen));
		// Fails with the searched text as the message when no such link is in the page.
		assertTrue(text, m.find());
		return tap(screen, m.group(1));
	}

	private Intent tile(String target) throws Exception {
		return tap((ScreenRenderer) open(intent(ScreenRenderer.class).putExtra("name", "dashboard")), scheme + "://" + target);
	}

	private Intent click(ListView list, int position) {
		// Builds the row view from the adapter and passes its position and adapter id, so the
		// screen's item-click handler sees what a real tap would give it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		return next();
	}

	private static List<String> rows(ListView list, int textId) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row afresh with no convertView and reads the TextView with the given id,
			// so the list need not be laid out on screen.
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return rows;
	}

	private static String title(Activity screen) {
		// Returns the text of the first TextView child of the action bar, which is where these
		// screens show their title.
		ViewGroup bar = (ViewGroup) screen.findViewById(R.id.action_bar);
		for (int i = 0;; i++) {
			if (bar.getChildAt(i) instanceof TextView) {
				return ((TextView) bar.getChildAt(i)).getText().toString();
			}
		}
	}

	/** The list once it has loaded, read as each day's caption followed by its sessions. */
	private static List<String> days(Events events) throws Exception {
		// The Events adapter is set only after the list has loaded in the background, so this
		// waits for it for up to 250 pauses.
		for (int i = 0; i < 250 && events.getExpandableListAdapter() == null; i++) {
			pause();
		}
		ExpandableListAdapter a = events.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		// Flattens the list into each group's caption followed by its children's titles, e.g.
		// "Wednesday, March 10, 2027", the keynote title, "Harbour Reception".
		for (int g = 0; g < a.getGroupCount(); g++) {
			rows.add(((TextView) a.getGroupView(g, false, null, events.getExpandableListView()).findViewById(R.id.caption)).getText().toString());
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				rows.add(((TextView) a.getChildView(g, c, false, null, events.getExpandableListView()).findViewById(R.id.title)).getText().toString());
			}
		}
		return rows;
	}

	private static Cursor user(String sql, String... args) {
		// Leaves the cursor on its first row so callers read that row's columns directly.
		Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, args);
		c.moveToFirst();
		return c;
	}

	/**
	 * Counts matching rows, unlike SampleShow.count, which returns the first column of the first
	 * row.
	 */
	private static int count(String sql, String... args) {
		Cursor c = user(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The dashboard's sync, waited for, past the dashboard an earlier sync opened. */
	private void sync() throws Exception {
		// Opens the sync screen from the dashboard's sync tile and lets StartExample.finishSync
		// wait for that sync to finish.
		StartExample.dashboardIntent();
		StartExample.finishSync(open(tile("sync")));
	}

	private static AlertDialog dialog() {
		// Idles first because dialogs are often shown from posted work; the result is the most
		// recent alert dialog, which may be one shown earlier in the same test.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogTitle() {
		// String.valueOf turns a missing title into the text "null" rather than throwing.
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	private static void press(AlertDialog dialog, int button) {
		// Idles after the click so the button's handler and anything it posts, such as a toast or
		// a started activity, have run.
		dialog.getButton(button).performClick();
		idle();
	}

	private void lock(String feature) throws Exception {
		// Marks a feature key, such as "abstracts" or a track-scoped "track::1001::eventHandouts",
		// as locked in the in-memory show record, which the screens consult before opening that
		// content.
		SyncEngine.getShowRecord(app).getJSONObject("features").getJSONObject("locked").put(feature, true);
	}

	private void moveToThePast(long scheduleRowid) {
		// Sets the session's start to one hour before now, in seconds, so screens treat it as
		// already begun.
		FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = ? WHERE rowid = ?", new Object[] {System.currentTimeMillis() / 1000 - 3600, scheduleRowid});
	}

	private void calendarOnTheDevice() {
		// Registers a calendar provider package and CalendarStandIn under the com.android.calendar
		// authority, which together make the app offer calendar features.
		PackageInfo provider = new PackageInfo();
		provider.packageName = "com.android.providers.calendar";
		shadowOf(app.getPackageManager()).installPackage(provider);
		Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
	}

	private void mailAppOnTheDevice() {
		// Makes a VIEW intent resolve to an activity, so the app finds a mail app to send to.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "Compose";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), mail);
	}

	@Test
	public void theSessionsButtonListsTheSessionsByDay() throws Exception {
		// Launches the app, waits out the first sync, then follows the dashboard's events link
		// into the day, track and level filter.
		StartExample.finishSync(StartExample.launch());
		Intent browse = tap((ScreenRenderer) open(StartExample.dashboardIntent()), scheme + "://events");
		assertEquals(TracksFilterActivity.class.getName(), browse.getComponent().getClassName());
		TracksFilterActivity filter = open(browse);
		assertEquals("Browse by Day", rows(filter.getListView(), android.R.id.text1).get(0));
		Events events = open(click(filter.getListView(), 0));
		assertEquals("Events", title(events));
		assertEquals(Arrays.asList("Wednesday, March 10, 2027", KEYNOTE_TITLE, "Harbour Reception", "Thursday, March 11, 2027",
				"Coastal Resilience Panel", "Poster Session", "Poster Talk: Sediment Transport"), days(events));
		// Group 1, child 0 is Thursday's first session, the panel, whose row shows its 9:00 to
		// 10:00 time slot.
		View panel = events.getExpandableListAdapter().getChildView(1, 0, false, null, events.getExpandableListView());
		assertEquals("9:00 AM - 10:00 AM", ((TextView) panel.findViewById(R.id.date)).getText().toString());
		panel.performClick();
		// Tapping the panel's row opens its page with schedules rowid 4.
		assertEquals(4L, next().getLongExtra("id", 0));
	}

	@Test
	public void aTrackTypeNarrowsTheSessionsToItsTracks() throws Exception {
		TracksFilterActivity filter = open(tile("events"));
		assertEquals(Arrays.asList("Browse by Day", "Browse by Track", "Browse by Level"), rows(filter.getListView(), android.R.id.text1));
		// Row 2 is "Browse by Level"; choosing "Introductory" (row 1) returns to the filter
		// without the level option, and the day browse then lists only that level's sessions.
		TracksListActivity levels = open(click(filter.getListView(), 2));
		assertEquals("Level", title(levels));
		assertEquals(Arrays.asList("Advanced", "Introductory"), rows(levels.getListView(), android.R.id.text1));
		Intent rest = click(levels.getListView(), 1);
		assertEquals(TracksFilterActivity.class.getName(), rest.getComponent().getClassName());
		filter = open(rest);
		assertEquals(Arrays.asList("Browse by Day", "Browse by Track"), rows(filter.getListView(), android.R.id.text1));
		assertEquals(Arrays.asList("Wednesday, March 10, 2027", KEYNOTE_TITLE, "Thursday, March 11, 2027", "Poster Session"),
				days((Events) open(click(filter.getListView(), 0))));
	}

	@Test
	public void theSocialEventsButtonListsTheEntertainment() throws Exception {
		// The entertainment tile lists only social events, here the single reception.
		Events events = open(tile("entertainment"));
		assertEquals("Entertainment", title(events));
		assertEquals(Arrays.asList("Wednesday, March 10, 2027", "Harbour Reception"), days(events));
	}

	@Test
	public void aSessionPageShowsItsDetails() throws Exception {
		// The tile link names the session by its server id 1001, which is schedules rowid 1.
		EventDetail keynote = open(tile("event?event=1001"));
		String html = StartExample.html(keynote);
		assertTrue(html.contains("<h1>" + KEYNOTE_TITLE + "</h1>"));
		assertTrue(html.contains("March 10 at 9:00 AM - 10:00 AM"));
		assertTrue(html.contains("<a href=\"booth://5:2\">Conference Level 2: Grand Ballroom</a>"));
		assertTrue(html.contains("Introductory, Port Planning"));
		assertTrue(html.contains("<a href=\"http://www.eventapp.example/asceports13/live/keynote.html\">"));
		assertTrue(html.contains("1.0 PDH"));
		assertTrue(html.contains("Keynote slides"));
		assertTrue(html.contains("href=\"http://www.eventapp.example/asceports13/sponsors/harborcrane.html\"><img src=\"http://static.vendor.example/asceports13/images/sponsor_keynote.png\""));
		Intent speaker = tapLink(keynote, "Dr. Maria Santos");
		assertEquals(SpeakerDetailHTML.class.getName(), speaker.getComponent().getClassName());
		assertEquals(1L, speaker.getLongExtra("id", 0));
		Intent map = tapLink(keynote, "Conference Level 2");
		assertEquals(2L, map.getLongExtra("id", 0));
		assertEquals(5L, map.getLongExtra("initialBoothId", 0));
	}

	@Test
	public void aPosterSessionListsItsAbstractsTalksAndExhibitorAndATalkItsParent() throws Exception {
		// Session 5 is a poster session; its page lists abstracts in number order, its exhibitor,
		// child talk 6 and abstract 1.
		EventDetail posters = session(5);
		String html = StartExample.html(posters);
		assertTrue(html.indexOf("P1. Sediment Transport in Tidal Inlets") < html.indexOf("P2. Automated Container Terminals"));
		assertTrue(html.contains("Exhibit Hall A: Room A"));
		assertEquals(2L, tapLink(posters, "HarborCrane Systems").getLongExtra("id", 0));
		assertEquals(6L, tapLink(posters, "Poster Talk: Sediment Transport").getLongExtra("id", 0));
		assertEquals(1L, tapLink(posters, "P1. Sediment").getLongExtra("id", 0));
		// The poster talk (rowid 6) links back to its parent poster session (rowid 5).
		assertEquals(5L, tapLink(session(6), "Poster Session").getLongExtra("id", 0));
		assertTrue(StartExample.html(session(4)).contains("<a href=\"mailto:panel@ports2027.example\">panel@ports2027.example</a>"));
	}

	@Test
	public void theStarAddsTheSessionToMyScheduleAndTakesItOut() throws Exception {
		EventDetail keynote = session(1);
		// The first star press bookmarks and shows a toast once, then turns the showbookmarktoast
		// preference off.
		keynote.onItemPressed(null, 0);
		assertEquals("Added to My Schedule", ShadowToast.getTextOfLatestToast());
		assertFalse(app.getSharedPreferences(EventDetail.PREFS_NAME, 0).getBoolean("showbookmarktoast", true));
		Cursor c = user("SELECT name, date, duration, location, isDeleted FROM userScheduleItems WHERE scheduleServerId = '1001'");
		assertEquals(KEYNOTE_TITLE, c.getString(0));
		// The stored date is in seconds and equal to KEYNOTE; duration is 60 for the one-hour
		// session.
		assertEquals(KEYNOTE, c.getLong(1));
		assertEquals(60, c.getInt(2));
		assertEquals("Grand Ballroom", c.getString(3));
		assertEquals(0, c.getInt(4));
		assertTrue(UserDatabase.isScheduleBookmarked(app, 1));
		// The second press shows no new toast and keeps the row, marked isDeleted=1 and synced=0
		// so the deletion can be sent at the next sync.
		keynote.onItemPressed(null, 0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(1, count("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = '1001' AND isDeleted = 1 AND synced = 0"));
	}

	@Test
	public void registrationOnlySessionsAndOverlapsAreTold() throws Exception {
		// Session 3 cannot be added: a dialog explains and no row is written.
		session(3).onItemPressed(null, 0);
		assertEquals("Unable to add to your schedule", dialogTitle());
		assertEquals(0, count("SELECT rowid FROM userScheduleItems"));
		session(2).onItemPressed(null, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("requires registration"));
		assertTrue(UserDatabase.isScheduleBookmarked(app, 2));
		// Adding poster talk 6 while poster session 5 is bookmarked warns about the overlap, but 6
		// is still bookmarked.
		session(5).onItemPressed(null, 0);
		session(6).onItemPressed(null, 0);
		assertEquals("Your Schedule already contains Poster Session between 11:00 AM and 1:00 PM", ShadowToast.getTextOfLatestToast());
		assertTrue(UserDatabase.isScheduleBookmarked(app, 6));
		// With a friend who shares schedules, a new bookmark is expected to schedule a sync timer;
		// the timer is cancelled so it cannot fire in a later test.
		UserDatabase.getDatabase(app).execSQL("INSERT INTO friends (serverId, shareSchedule) VALUES ('20002', 1)");
		SyncEngine.timer = null;
		session(4).onItemPressed(null, 0);
		assertNotNull(SyncEngine.timer);
		SyncEngine.timer.cancel();
	}

	@Test
	public void myScheduleShowsTheShowDaysAndRemovesABookmark() throws Exception {
		UserDatabase.toggleScheduleBookmark(app, 1);
		MySchedule schedule = open(tile("schedule"));
		Spinner days = (Spinner) schedule.findViewById(R.id.daypicker);
		// The day picker holds one entry per show day, here two.
		assertEquals(2, days.getCount());
		assertEquals("Wednesday, Mar 10", days.getItemAtPosition(0));
		assertEquals("Thursday, Mar 11", days.getItemAtPosition(1));
		ScheduleView grid = (ScheduleView) schedule.findViewById(R.id.schedule);
		// hourHeight is scaled by densityDpi/160 to pixels; touching 9.5 hour-heights down near
		// the right edge puts the long click on the bookmarked 9:00 to 10:00 keynote.
		float hour = grid.hourHeight * grid.getResources().getDisplayMetrics().densityDpi / 160f;
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, grid.getWidth() - 10, 9.5f * hour, 0));
		assertTrue(grid.performLongClick());
		AlertDialog menu = dialog();
		assertEquals("View Bookmark", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
		// Item 0 views the bookmark; item 1 removes it.
		shadowOf(menu).clickOnItem(1);
		idle();
		assertFalse(UserDatabase.isScheduleBookmarked(app, 1));
		days.setSelection(1);
		idle();
		// Choosing the second day moves the grid to 15 hours after the 9:00 keynote start, i.e.
		// midnight starting March 11.
		assertEquals(KEYNOTE * 1000 + 15 * 3600000L, grid.getCurrentDate().getTime());
	}

	@Test
	public void aPersonalAppointmentIsAddedEditedAndDeleted() throws Exception {
		MySchedule schedule = open(tile("schedule"));
		// Action bar item 0 of My Schedule opens a blank appointment editor.
		schedule.onItemPressed(null, 0);
		EditEvent add = open(next());
		((EditText) add.findViewById(R.id.name)).setText("Dredger site visit");
		((EditText) add.findViewById(R.id.location)).setText("Pier 4");
		((EditText) add.findViewById(R.id.notes)).setText("Bring boots");
		add.findViewById(R.id.done_btn).performClick();
		assertTrue(add.isFinishing());
		// Saving finishes the editor with result code 1.
		assertEquals(1, shadowOf(add).getResultCode());
		Cursor c = user("SELECT rowid, date, duration, location, notes FROM userScheduleItems WHERE name = 'Dredger site visit'");
		long rowid = c.getLong(0);
		// The new appointment defaults to three hours after KEYNOTE (12:00 PM on day one), lasting
		// 60 minutes.
		assertEquals(KEYNOTE + 3 * 3600, c.getLong(1));
		assertEquals(60, c.getInt(2));
		assertEquals("Pier 4", c.getString(3));
		assertEquals("Bring boots", c.getString(4));
		sync();
		EditEvent edit = open(intent(EditEvent.class).putExtra("id", rowid));
		assertEquals("Dredger site visit", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		((EditText) edit.findViewById(R.id.name)).setText("Dredger tour");
		edit.findViewById(R.id.done_btn).performClick();
		// An edit after a sync marks the row unsynced again so the change is sent.
		assertEquals(1, count("SELECT rowid FROM userScheduleItems WHERE name = 'Dredger tour' AND synced = 0"));
		EditEvent delete = open(intent(EditEvent.class).putExtra("id", rowid));
		delete.findViewById(R.id.delete_btn).performClick();
		// Deleting needs the confirmation dialog's positive button before the editor finishes.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(delete.isFinishing());
		sync();
		assertEquals(0, count("SELECT rowid FROM userScheduleItems WHERE name LIKE 'Dredger%' AND isDeleted = 0"));
	}

	@Test
	public void anAppointmentNeedsATitleAQuarterHourAndTheShowDays() throws Exception {
		EditEvent add = open(intent(EditEvent.class).putExtra("date", KEYNOTE * 1000));
		// With an empty title the editor refuses to save and shows a toast.
		add.findViewById(R.id.done_btn).performClick();
		assertEquals("Your event must have a title", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.name)).setText("Coffee");
		add.findViewById(R.id.end_time_btn).performClick();
		TimePickerDialog end = (TimePickerDialog) dialog();
		// An end at 11:00 comes before the start, so the picker's value is refused and the button
		// keeps 1:00 PM.
		end.updateTime(11, 0);
		press(end, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Make sure your event doesn't end before it begins!", ShadowToast.getTextOfLatestToast());
		assertEquals("1:00 PM", ((TextView) add.findViewById(R.id.end_time_btn)).getText().toString());
		add.findViewById(R.id.end_time_btn).performClick();
		end = (TimePickerDialog) dialog();
		// An end at 12:10 is accepted by the picker, but saving is refused because the event is
		// under 15 minutes long.
		end.updateTime(12, 10);
		press(end, DialogInterface.BUTTON_POSITIVE);
		add.findViewById(R.id.done_btn).performClick();
		assertEquals("Events must be at least 15 minutes long", ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.start_date_btn).performClick();
		DatePickerDialog start = (DatePickerDialog) dialog();
		// DatePicker months are zero-based, so 2 is March; March 12 is outside the two show days
		// and the start date stays March 10.
		start.updateDate(2027, 2, 12);
		press(start, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Make sure your event happens within the show!", ShadowToast.getTextOfLatestToast());
		assertEquals("Wednesday, March 10, 2027", ((TextView) add.findViewById(R.id.start_date_btn)).getText().toString());
		assertEquals(0, count("SELECT rowid FROM userScheduleItems"));
		assertFalse(add.isFinishing());

		ContentValues friends = new ContentValues();
		friends.put("name", "Lunch with Ben");
		friends.put("date", KEYNOTE);
		friends.put("duration", 60);
		// An item in a friend's schedule opened with friendserverid is read-only: the name field
		// is disabled and done is hidden.
		long id = UserDatabase.getDatabase(app).insert("friendScheduleItems", null, friends);
		EditEvent theirs = open(intent(EditEvent.class).putExtra("id", id).putExtra("friendserverid", "20002"));
		assertEquals("Lunch with Ben", ((EditText) theirs.findViewById(R.id.name)).getText().toString());
		assertFalse(theirs.findViewById(R.id.name).isEnabled());
		assertEquals(View.GONE, theirs.findViewById(R.id.done_btn).getVisibility());
	}

	@Test
	public void anAppointmentTitledWithSpacesIsRefused() throws Exception {
		((MySchedule) open(tile("schedule"))).onItemPressed(null, 0);
		EditEvent add = open(next());
		((EditText) add.findViewById(R.id.name)).setText("    ");
		((EditText) add.findViewById(R.id.location)).setText("Quay 7");
		add.findViewById(R.id.done_btn).performClick();
		assertEquals("Your event must have a title", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(0, count("SELECT rowid FROM userScheduleItems"));
	}

	@Test
	public void anAppointmentFromAnExhibitorPageKeepsTheExhibitor() throws Exception {
		// The exhibitor page's addExhibitorToSchedule link opens the editor with the exhibitor's
		// name as location and saves the exhibitor's server id, 1001 for rowid 1.
		EditEvent add = open(tap((ExhibitorDetail) open(intent(ExhibitorDetail.class).putExtra("id", 1L)), scheme + "://addExhibitorToSchedule"));
		assertEquals("Atlantic Dredging Co.", ((EditText) add.findViewById(R.id.location)).getText().toString());
		((EditText) add.findViewById(R.id.name)).setText("Meet Rita");
		add.findViewById(R.id.done_btn).performClick();
		assertEquals(1, count("SELECT rowid FROM userScheduleItems WHERE name = 'Meet Rita' AND exhibitorServerId = '1001'"));
		// The exhibitor row in the editor leads back to exhibitor rowid 1.
		add.findViewById(R.id.rlExhibitor).performClick();
		assertEquals(1L, next().getLongExtra("id", 0));
	}

	@Test
	public void aSessionIsCopiedToTheDeviceCalendar() throws Exception {
		// Without a calendar provider the page offers no copy-to-calendar link.
		assertFalse(StartExample.html(session(1)).contains("copytocalendar://"));
		calendarOnTheDevice();
		EventDetail keynote = session(1);
		// The copy link starts no activity; a dialog confirms, and the session is bookmarked as
		// well.
		assertNull(tapLink(keynote, "Copy to Device Calendar"));
		assertEquals(KEYNOTE_TITLE + " has been added to your calendar", shadowOf(dialog()).getMessage().toString());
		assertTrue(UserDatabase.isScheduleBookmarked(app, 1));
		ContentValues event = CalendarStandIn.events.get(0);
		assertEquals(KEYNOTE * 1000, (long) event.getAsLong("dtstart"));
		// The calendar entry ends one hour (3600000 ms) after the start, and uses calendar id 7
		// from CalendarStandIn's calendars query.
		assertEquals(KEYNOTE * 1000 + 3600000, (long) event.getAsLong("dtend"));
		assertEquals("Grand Ballroom", event.getAsString("eventLocation"));
		assertEquals(7L, (long) event.getAsLong("calendar_id"));
		// calendarEventId '1' is the id CalendarStandIn.insert returned for the first event.
		assertEquals(1, count("SELECT rowid FROM userScheduleItems WHERE exported = 1 AND calendarEventId = '1'"));
		tapLink(keynote, "Copy to Device Calendar");
		Events social = open(tile("entertainment"));
		days(social);
		social.getExpandableListAdapter().getChildView(0, 0, false, null, social.getExpandableListView()).performClick();
		tapLink((EventDetail) open(next()), "Copy to Device Calendar");
		// After the keynote's second copy and a copy of the reception, the calendar still holds
		// one event.
		assertEquals(1, CalendarStandIn.events.size());
		assertFalse(String.valueOf(shadowOf(dialog()).getMessage()).contains("Harbour Reception has been added"));
	}

	@Test
	public void exportingAllItemsPutsThemInTheCalendarAtTheNextSync() throws Exception {
		calendarOnTheDevice();
		Settings settings = open(intent(Settings.class));
		ToggleButton export = (ToggleButton) settings.findViewById(R.id.exportCalendarButton);
		assertEquals(View.VISIBLE, export.getVisibility());
		// Turning the export toggle on sets the exportEventsToCalendar preference.
		export.performClick();
		assertTrue(app.getSharedPreferences("Prefs", 0).getBoolean("exportEventsToCalendar", false));
		UserDatabase.toggleScheduleBookmark(app, 4);
		// The bookmark's location is made stale so the sync has to refresh it from the show data.
		UserDatabase.getDatabase(app).execSQL("UPDATE userScheduleItems SET location = 'Old room'");
		StartExample.finishSync(StartExample.launch());
		assertEquals("Coastal Resilience Panel", CalendarStandIn.events.get(0).getAsString("title"));
		// The exported entry carries the show's room, not the stale one, and the row is marked
		// exported and synced.
		assertEquals("Grand Ballroom", CalendarStandIn.events.get(0).getAsString("eventLocation"));
		assertEquals(1, count("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = '1004' AND exported = 1 AND synced = 1"));
		sync();
		sync();
		assertEquals(2, CalendarStandIn.events.size());
	}

	@Test
	public void removedItemsAndATurnedOffExportLeaveTheCalendar() throws Exception {
		calendarOnTheDevice();
		Activity screen = open(intent(Settings.class));
		UserDatabase.toggleScheduleBookmark(app, 1);
		UserDatabase.toggleScheduleBookmark(app, 4);
		// Exports both bookmarks at once, giving calendar ids 1 and 2.
		SyncEngine.syncEventsToCalendar(screen);
		assertEquals(2, CalendarStandIn.events.size());
		UserDatabase.toggleScheduleBookmark(app, 1);
		// Un-bookmarking the keynote removes its calendar event, leaving slot 0 null.
		SyncEngine.syncEventsToCalendar(screen);
		assertNull(CalendarStandIn.events.get(0));
		assertEquals(0, count("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = '1' AND exported = 1"));
		// Turning export off removes every exported event still in the calendar.
		SyncEngine.removeAllExportedScheduleItems(screen);
		assertNull(CalendarStandIn.events.get(1));
		assertEquals(0, count("SELECT rowid FROM userScheduleItems WHERE exported = 1"));
	}

	@Test
	public void aSessionIsRatedOnceItHasStarted() throws Exception {
		moveToThePast(1);
		// The rating link carries the session's server id as a string extra, not the rowid.
		Intent rate = tapLink(session(1), "Rate this session");
		assertEquals("1001", rate.getStringExtra("id"));
		EventRating rating = open(rate);
		assertEquals("The room", ((TextView) rating.findViewById(R.id.q3_text)).getText().toString());
		// This session's form has no fourth question, so its rating bar is hidden.
		assertEquals(View.GONE, rating.findViewById(R.id.q4_rating).getVisibility());
		((RatingBar) rating.findViewById(R.id.overall_rating)).setRating(4);
		((RatingBar) rating.findViewById(R.id.q1_rating)).setRating(5);
		((RatingBar) rating.findViewById(R.id.q3_rating)).setRating(2);
		((EditText) rating.findViewById(R.id.comments)).setText("Great start");
		rating.onItemPressed(null, 0);
		assertTrue(rating.isFinishing());
		Cursor c = user("SELECT rating, q1, q2, q3, comments, uploaded FROM userScheduleRatings WHERE scheduleId = '1001'");
		// A question left unrated, here q2, is stored as 0; the rating waits for upload with
		// uploaded=0.
		assertEquals(Arrays.asList(4, 5, 0, 2), Arrays.asList(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)));
		assertEquals("Great start", c.getString(4));
		assertEquals(0, c.getInt(5));
		assertTrue(StartExample.html(session(1)).contains("Your rating: 4"));
	}

	@Test
	public void aRatingWaitsForTheStartAndGoesToTheSessionsSurvey() throws Exception {
		// A session not yet started opens nothing and explains in a dialog.
		assertNull(tapLink(session(4), "Rate this session"));
		assertEquals(app.getString(R.string.rate_session_not_yet), shadowOf(dialog()).getMessage().toString());
		// Session 3's page has no rating link at all.
		assertFalse(StartExample.html(session(3)).contains("rateschedule://"));
		moveToThePast(2);
		Intent survey = tapLink(session(2), "Rate this session");
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		// Session 2 rates through a survey screen, passing the survey ids and its own server id as
		// otherId.
		assertEquals(Arrays.asList("1001"), survey.getStringArrayListExtra("surveys"));
		assertEquals("1002", survey.getStringExtra("otherId"));
		moveToThePast(4);
		// A LimeSurvey session attribute sends session 4's rating to the feedback web page
		// instead, filled with the session title and speaker.
		FMDatabase.getDatabase(app).execSQL("INSERT INTO sessionAttributes (sessionId, name, value, visible) VALUES (4, 'LimeSurvey', '1', 0)");
		String feedback = tapLink(session(4), "Rate this session").getData().toString();
		assertTrue(feedback.startsWith("http://feedback.eventguide.example/index.php?sid=24333"));
		assertTrue(feedback.contains("&24333X7X28=Coastal%20Resilience%20Panel"));
		assertTrue(feedback.contains("=Aiko Tanaka"));
	}

	@Test
	public void aHandoutIsDownloadedThenOpened() throws Exception {
		EventDetail keynote = session(1);
		assertNull(tapLink(keynote, "Keynote slides"));
		AlertDialog choice = dialog();
		assertEquals("What would you like to do with this handout?", shadowOf(choice).getTitle().toString());
		// The neutral button downloads: a userDownloads row is written and the download service is
		// started.
		press(choice, DialogInterface.BUTTON_NEUTRAL);
		Cursor c = user("SELECT type, owningServerId, owningName, id, name, url FROM userDownloads");
		// The stored URL has its space percent-encoded.
		assertEquals(Arrays.asList("sessionHandout", "1001", KEYNOTE_TITLE, "1001", "Keynote slides", "http://static.vendor.example/asceports13/files/keynote%20slides.pdf"),
				Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
		assertEquals(DownloadsManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		UserDatabase.getDatabase(app).execSQL("UPDATE userDownloads SET completed = 1, localPath = '/sdcard/keynote slides.pdf'");
		tapLink(keynote, "Keynote slides");
		// Once the download is complete, the positive button opens it through a chooser wrapping a
		// PDF view of the local file.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent open = next();
		assertEquals(Intent.ACTION_CHOOSER, open.getAction());
		Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		assertEquals("/sdcard/keynote slides.pdf", view.getData().getPath());
	}

	@Test
	public void aRecordingStreamsOrIsMailedAndLockedHandoutsAskForACode() throws Exception {
		EventDetail workshop = session(2);
		tapLink(workshop, "Workshop recording");
		AlertDialog choice = dialog();
		assertEquals("Press back to cancel.", shadowOf(choice).getMessage().toString());
		press(choice, DialogInterface.BUTTON_POSITIVE);
		Intent stream = next();
		assertEquals("audio/*", stream.getType());
		assertEquals("http://static.vendor.example/asceports13/files/workshop.mp3", stream.getData().toString());
		tapLink(workshop, "Workshop recording");
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// The negative button mails the link: the subject names the recording and session, and the
		// URL is encoded into the body.
		assertEquals("mailto:?subject=Workshop%20recording%20from%20Dredging%20Workshop&body=http%3A%2F%2Fstatic.vendor.example%2Fasceports13%2Ffiles%2Fworkshop.mp3", next().getData().toString());

		// Locking handouts under the session's track key alone is enough to ask for a code.
		lock("track::1001::eventHandouts");
		EventDetail keynote = session(1);
		tapLink(keynote, "Keynote slides");
		assertEquals("Enter Code", dialogTitle());
		lock("eventHandouts");
		tapLink(keynote, "Keynote slides");
		AlertDialog code = dialog();
		((EditText) code.findViewById(R.id.unlock_code)).setText("1234");
		press(code, DialogInterface.BUTTON_POSITIVE);
		// The unlock code is checked with the server in the background, so this waits for the
		// result toast.
		for (int i = 0; i < 250 && ShadowToast.shownToastCount() == 0; i++) {
			pause();
		}
		assertEquals("Error Unlocking Features: Invalid code", ShadowToast.getTextOfLatestToast());
		assertEquals("Enter Code", dialogTitle());
		// After a refused code a new Enter Code dialog is shown and nothing is downloaded.
		assertTrue(dialog() != code);
		assertEquals(0, count("SELECT rowid FROM userDownloads"));
	}

	@Test
	public void aNoteOnASessionIsSavedAndMailed() throws Exception {
		Intent write = tapLink(session(1), "Notes");
		// The Notes link opens the editor with type "event".
		assertEquals("event", write.getStringExtra("type"));
		Notes notes = open(write);
		((EditText) notes.findViewById(R.id.noteEditText)).setText("Who moderates?\nQ&A at 9:45");
		notes.onItemPressed(null, 0);
		Cursor c = user("SELECT linkedId, noteType, notes, linkedName, synced, date FROM userNotes");
		assertEquals(Arrays.asList("1001", "event", "Who moderates?\nQ&A at 9:45", KEYNOTE_TITLE, "0"),
				Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
		// The note's date is a ten-digit number, i.e. epoch seconds.
		assertTrue(Long.toString(c.getLong(5)).matches("\\d{10}"));
		Intent mail = next();
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getData().toString().contains("subject=Notes from asceports13 - " + KEYNOTE_TITLE));
		// The mail body is the note, percent-encoded, newline included.
		assertTrue(mail.getData().toString().endsWith("&body=Who%20moderates%3F%0AQ%26A%20at%209%3A45"));
	}

	@Test
	public void backAsksBeforeDroppingAChangeAndLeadNotesMarkTheLead() throws Exception {
		Notes first = open(intent(Notes.class).putExtra("type", "event").putExtra("linkedId", "4").putExtra("linkedName", "Coastal Resilience Panel"));
		((EditText) first.findViewById(R.id.noteEditText)).setText("Breakwaters");
		// Leaving a note with a fresh note's text saves it without asking, as the reopened editor
		// shows.
		first.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(first.isFinishing());
		Notes again = open(intent(Notes.class).putExtra("type", "event").putExtra("linkedId", "4"));
		assertEquals("Breakwaters", ((EditText) again.findViewById(R.id.noteEditText)).getText().toString());
		((EditText) again.findViewById(R.id.noteEditText)).setText("Quays");
		again.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Save Changes", dialogTitle());
		// Changing an existing note and pressing back asks first; the negative button drops the
		// change.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, count("SELECT rowid FROM userNotes WHERE notes = 'Breakwaters'"));

		UserDatabase.addLead(app, "1002", "Ben", "Okafor", null, null, null, null, null, 1);
		Notes lead = open(intent(Notes.class).putExtra("type", "lead").putExtra("linkedId", "1002"));
		((EditText) lead.findViewById(R.id.noteEditText)).setText("Wants a dredging quote");
		lead.onItemPressed(null, 1);
		// A note on a lead marks that lead unsynced.
		assertEquals(1, count("SELECT rowid FROM leads WHERE badgeId = '1002' AND synced = 0"));
		Notes exhibitor = open(intent(Notes.class).putExtra("type", "exhibitor").putExtra("linkedId", "1").putExtra("exhibitorId", 1L));
		((EditText) exhibitor.findViewById(R.id.noteEditText)).setText("Fleet list");
		exhibitor.onItemPressed(null, 1);
		// An exhibitor note gets the exhibitor's name as linkedName from its exhibitorId.
		assertEquals(1, count("SELECT rowid FROM userNotes WHERE noteType = 'exhibitor' AND linkedName = 'Atlantic Dredging Co.'"));
	}

	@Test
	public void allNotesAreMailedTogetherLeavingHiddenMeetingsOut() throws Exception {
		String[][] notes = { {"1", "event", KEYNOTE_TITLE, "Ask about quay walls"}, {"1", "exhibitor", "Atlantic Dredging Co.", "Fleet list"},
				{"M1", "meeting", "Crane demo", "Twin lift"}, {"M2", "meeting", "Old meeting", "Hidden note"} };
		for (String[] n : notes) {
			UserDatabase.getDatabase(app).execSQL("INSERT INTO userNotes (linkedId, noteType, linkedName, notes) VALUES (?, ?, ?, ?)", n);
		}
		// Meeting M2 is hidden, so its note is expected to stay out of the mail.
		UserDatabase.getDatabase(app).execSQL("INSERT INTO meetings (serverId, hidden) VALUES ('M1', 0), ('M2', 1)");
		Settings settings = open(intent(Settings.class));
		int position = rows(settings.getListView(), android.R.id.text1).indexOf("Email all Notes");
		click(settings.getListView(), position);
		// With no app to send mail the first attempt shows a dialog instead.
		assertEquals("Email Account Needed", dialogTitle());
		mailAppOnTheDevice();
		String mail = click(settings.getListView(), position).getData().toString();
		assertTrue(mail.startsWith("mailto:?subject=Notes from asceports13&body="));
		assertTrue(mail.contains(Uri.encode(KEYNOTE_TITLE + " Notes: \nAsk about quay walls")));
		assertTrue(mail.contains(Uri.encode("Atlantic Dredging Co. Notes: \nFleet list")));
		assertTrue(mail.contains(Uri.encode("Twin lift")));
		assertFalse(mail.contains(Uri.encode("Hidden note")));
	}

	@Test
	public void theSessionsInARoomOpenTheirPages() throws Exception {
		// Room 4's list shows its two poster sessions; row 1 opens rowid 6.
		RoomSessionsList room = open(intent(RoomSessionsList.class).putExtra("id", 4));
		assertEquals(Arrays.asList("Poster Session", "Poster Talk: Sediment Transport"), rows(room.getListView(), android.R.id.text1));
		assertEquals(6L, click(room.getListView(), 1).getLongExtra("id", 0));
		// A boothId extra narrows the day list to sessions in that room.
		Events ballroom = open(intent(Events.class).putExtra("boothId", 5L));
		assertEquals(Arrays.asList("Wednesday, March 10, 2027", KEYNOTE_TITLE, "Thursday, March 11, 2027", "Coastal Resilience Panel"), days(ballroom));
	}

	@Test
	public void postersAreBrowsedByType() throws Exception {
		AbstractsLauncher launcher = open(tile("abstracts"));
		AbstractTypes types = open(click(launcher.getListView(), 0));
		assertEquals(Arrays.asList("Poster", "Presentation"), rows(types.getListView(), android.R.id.text1));
		AbstractsList posters = open(click(types.getListView(), 0));
		// Posters are listed by title, so row 1 is the tidal-inlets paper, abstract rowid 1.
		assertEquals(Arrays.asList("Automated Container Terminals", "Sediment Transport in Tidal Inlets"), rows(posters.getListView(), R.id.title));
		assertEquals(1L, click(posters.getListView(), 1).getLongExtra("id", 0));
	}

	@Test
	public void theListShowsFavoritesAndVisitedPosters() throws Exception {
		AbstractsList posters = open(intent(AbstractsList.class).putExtra("type", "poster"));
		// Bookmarks the poster in row 1, and the visit marks the other poster's server id as
		// visited.
		posters.getListView().getAdapter().getView(1, null, posters.getListView()).findViewById(R.id.bookmark).performClick();
		UserDatabase.addAbstractVisited(app, "1002");
		posters.onItemPressed((ActionBar) posters.findViewById(R.id.action_bar), 0);
		// Action bar item 0 then lists only the bookmarked poster.
		assertEquals(Arrays.asList("Sediment Transport in Tidal Inlets"), rows(posters.getListView(), R.id.title));
		posters.onItemPressed((ActionBar) posters.findViewById(R.id.action_bar), 1);
		assertEquals(0, posters.getListView().getAdapter().getCount());
		posters.onItemPressed((ActionBar) posters.findViewById(R.id.action_bar), 0);
		assertEquals(Arrays.asList("Automated Container Terminals"), rows(posters.getListView(), R.id.title));
	}

	@Test
	public void lockedAbstractsAskForACode() throws Exception {
		lock("abstracts");
		// A locked feature opens nothing and asks for a code, whether reached from the dashboard,
		// a session page or a speaker page.
		assertNull(tile("abstracts"));
		assertEquals("Enter Code", dialogTitle());
		assertNull(tapLink(session(5), "P1. Sediment"));
		assertEquals("Enter Code", dialogTitle());
		assertNull(tapLink((SpeakerDetailHTML) open(intent(SpeakerDetailHTML.class).putExtra("id", 3L)), "Breakwater Design"));
		assertEquals("Enter Code", dialogTitle());
	}

	@Test
	public void anAbstractIsReadBookmarkedAndMarkedVisited() throws Exception {
		AbstractDetail paper = open(intent(AbstractDetail.class).putExtra("id", 1L));
		String html = StartExample.html(paper);
		assertTrue(html.contains("Field data from three inlets show how storms reset the ebb delta.<br/>Dredging windows"));
		assertTrue(html.contains("No. P1"));
		assertTrue(html.contains("<a href=\"http://static.vendor.example/asceports13/files/paper1.pdf\">"));
		assertEquals(3L, tapLink(paper, "Aiko Tanaka").getLongExtra("id", 0));
		assertEquals(5L, tapLink(paper, "Poster Session").getLongExtra("id", 0));
		tap(paper, scheme + "://toggleBookmark");
		// The toggles store the abstract's server id and title in the tag and visit tables.
		tap(paper, scheme + "://toggleVisit");
		assertTrue(UserDatabase.isAbstractBookmarked(app, "1001"));
		assertEquals(1, count("SELECT rowid FROM userAbstractTags WHERE serverId = '1001' AND name = 'Sediment Transport in Tidal Inlets'"));
		assertEquals(1, count("SELECT rowid FROM userAbstractVisits WHERE serverId = '1001' AND name = 'Sediment Transport in Tidal Inlets'"));
		// A second visit toggle removes the visit.
		tap(paper, scheme + "://toggleVisit");
		assertEquals(0, count("SELECT rowid FROM userAbstractVisits"));
	}

	@Test
	public void aMissingBodyIsFetchedOnDemand() throws Exception {
		// With body-on-demand on and a paper's body emptied, opening the paper has to fetch the
		// body from the server.
		SyncEngine.getShowRecord(app).getJSONObject("features").put("abstractBodyOnDemand", true);
		FMDatabase.getDatabase(app).execSQL("UPDATE papers SET body = NULL WHERE rowid = 3");
		AbstractDetail paper = open(intent(AbstractDetail.class).putExtra("id", 3L));
		// The page is drawn once the body has come back from the server
		for (int i = 0; i < 250 && shadowOf(StartExample.webView(paper.getWindow().getDecorView())).getLastLoadDataWithBaseURL() == null; i++) {
			pause();
		}
		// The fetched body is shown and written back to the papers table, and the page then offers
		// no visit toggle.
		assertTrue(StartExample.html(paper).contains("A probabilistic method to raise rubble-mound breakwaters in stages."));
		assertTrue(FMDatabase.queryHasResults(app, "SELECT rowid FROM papers WHERE rowid = 3 AND body LIKE 'A probabilistic%'", null));
		assertFalse(StartExample.html(paper).contains("toggleVisit"));
	}

	@Test
	public void speakersAreBrowsedByTypeAndSearched() throws Exception {
		SpeakerCategories categories = open(tile("speakers"));
		// Speaker types are listed by name; row 0 opens the authors list, titled "Authors".
		assertEquals(Arrays.asList("Author", "Speaker"), rows(categories.getListView(), android.R.id.text1));
		Speakers authors = open(click(categories.getListView(), 0));
		assertEquals("Authors", title(authors));
		assertEquals(Arrays.asList("Dr. Maria Santos", "Aiko Tanaka"), rows(authors.getListView(), R.id.caption2));
		((EditText) authors.findViewById(R.id.searchText)).setText("tidal");
		// Search results update in the background, so this waits until one row is left.
		for (int i = 0; i < 250 && authors.getListView().getAdapter().getCount() != 1; i++) {
			pause();
		}
		assertEquals(Arrays.asList("Aiko Tanaka"), rows(authors.getListView(), R.id.caption2));
		assertEquals(3L, click(authors.getListView(), 0).getLongExtra("id", 0));
	}

	@Test
	public void aMailAddressInASpeakerBioLinksTheAddressAlone() throws Exception {
		FMDatabase.getDatabase(app).execSQL("UPDATE speakers SET bio = 'Write to tanaka.lab@cri.example for a visit.' WHERE rowid = 3");
		SpeakerDetailHTML tanaka = open(tapLink(session(6), "Aiko Tanaka"));
		// The mail link built from a bio carries just the address as EXTRA_EMAIL, without the text
		// around it.
		assertEquals("tanaka.lab@cri.example", tapLink(tanaka, "tanaka.lab@").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void aSpeakerProfileShowsSessionsAndPapers() throws Exception {
		SpeakerDetailHTML santos = open(tapLink(session(1), "Dr. Maria Santos"));
		// A speaker who both speaks and wrote a paper is titled "Speaker & Author".
		assertEquals("Speaker & Author", title(santos));
		String html = StartExample.html(santos);
		assertTrue(html.contains("<p>Chief Engineer</p>"));
		assertTrue(html.contains("<p>Port Authority of Lisbon</p>"));
		assertTrue(html.contains("No relevant financial relationships."));
		assertTrue(html.contains(KEYNOTE_TITLE + " on Wednesday, March 10 at 9:00 AM"));
		assertEquals(Uri.parse("http://www.eventapp.example/asceports13/speakers/santos.html"), tapLink(santos, "http://www.eventapp.example").getData());
		// The profile links the speaker's paper (abstract rowid 3) and sessions such as the panel
		// (rowid 4).
		assertEquals(3L, tapLink(santos, "Breakwater Design Under Sea-Level Rise").getLongExtra("id", 0));
		assertEquals(4L, tapLink(santos, "Coastal Resilience Panel").getLongExtra("id", 0));
	}
}
