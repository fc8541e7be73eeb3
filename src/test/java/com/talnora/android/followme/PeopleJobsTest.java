/*
 * Drives the app's people, friends, messaging, meeting and exhibitor-staff screens under
 * Robolectric. Each test starts from a fresh process built by SampleShow and reaches screens the
 * way a user would, mostly through the shortcode-scheme links a page hands to its WebView. Helpers
 * turn a link or list tap into the next started Intent, and open then builds that activity after
 * checking that the Intent targets the expected class. Uploads run on plain background threads, so
 * tests snapshot the live threads before a tap and join the new ones before reading the user
 * database through value. EventServer fails with whatever status ERROR_STATUS holds, and the
 * @After method clears it so one test's failure setting never reaches the next.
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
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;
import com.talnora.stub.EventServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** People, friends, messages, meetings and the exhibitor-staff tools, from the dashboard on. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
	/**
	 * Rebuilt for each test by SampleShow.newProcess; every preference, database and shadow call
	 * below goes through it.
	 */
	private Application app;
	/**
	 * The app's shortcode, used as the URL scheme of every in-app link the tests hand to a screen,
	 * as in sc + "://people".
	 */
	private String sc;

	/**
	 * Runs before each test, so app and sc never carry state from one test into another.
	 */
	@Before
	public void newProcess() throws Exception {
		app = SampleShow.newProcess();
		sc = app.getString(R.string.fm_shortcode);
	}

	/**
	 * Runs even when a test fails midway, so a test that set ERROR_STATUS to 500 or 503 cannot
	 * leave EventServer failing for later tests.
	 */
	@After
	public void serverAnswersAgain() {
		System.clearProperty(EventServer.ERROR_STATUS);
	}

	/** Launches the app, lets its first sync finish and opens the dashboard it starts. */
	private ScreenRenderer dashboard() throws Exception {
		// The first sync must finish before the dashboard opens, because its buttons and the data
		// the tests look up come from what that sync stored.
		StartExample.finishSync(StartExample.launch());
		return (ScreenRenderer) StartExample.open(StartExample.dashboardIntent());
	}

	/** A link of the screen's page, as its WebView hands it over; returns the screen it starts. */
	private Intent link(HTMLView screen, String url) {
		// Calls the WebView client directly instead of loading a page; a link that only shows a
		// dialog starts nothing, so the result is then null.
		screen.shouldOverrideUrlLoading(screen.webView, url);
		return started();
	}

	/**
	 * Robolectric's getNextStartedActivity removes the Intent it returns, so each call yields the
	 * next one and null once none are queued; tests rely on that null to show a tap started
	 * nothing.
	 */
	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The markup most recently loaded into the screen's WebView; after a link that re-renders the
	 * page, this is the new page.
	 */
	private String html(HTMLView screen) {
		return shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Fails fast when the Intent targets another screen, then runs the create, start and resume
	 * lifecycle so the activity's views and adapters are filled.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Passes no row view, so the list's listener gets only the position and the adapter's id for
	 * it.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	/** The profile as MyProfile saves it. */
	private void fillProfile() {
		// commit writes synchronously, so a screen opened on the next line already sees a complete
		// profile; FM_Profile_Edited marks it as filled in.
		app.getSharedPreferences("FM_Profile", 0).edit().putString("FM_First_Name", "Dana").putString("FM_Last_Name", "Reyes")
				.putString("FM_Email", "dana@port.example").putString("FM_Phone", "+1 555 090 1234").putBoolean("FM_Profile_Edited", true).commit();
	}

	/**
	 * Runs every task queued on the main looper, including UI work posted back by the background
	 * uploads.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only a dialog that is still showing passes, so a dismissed dialog from an earlier step fails
	 * the assertion instead of being reused.
	 */
	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	@Test
	public void peopleDirectoryOpensAPersonOfAGroup() throws Exception {
		ScreenRenderer dashboard = dashboard();
		assertTrue(StartExample.buttons(StartExample.html(dashboard)).contains("People"));
		// The first tap explains how to be listed (friendsAllowPublish); its Ok goes on to the list
		assertNull(link(dashboard, sc + "://people"));
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		PeopleGroups groups = open(PeopleGroups.class, started());
		// Two groups are listed, and position 1, the Program Committee, holds exactly one person.
		assertEquals(2, groups.getListAdapter().getCount());
		// A second tap on People starts PeopleGroups directly, so the explanation appears only on
		// the first tap.
		assertEquals(PeopleGroups.class.getName(), link(dashboard, sc + "://people").getComponent().getClassName());
		click(groups.getListView(), 1);
		People people = open(People.class, started());
		assertEquals("Program Committee", people.getIntent().getStringExtra("groupName"));
		assertEquals(1, people.getListAdapter().getCount());
		click(people.getListView(), 0);
		PersonDetail person = open(PersonDetail.class, started());
		assertTrue(html(person).contains("Laura Chen") && html(person).contains("Program Chair"));
	}

	@Test
	public void friendsListRequestsAndAFriendsSharedSchedule() throws Exception {
		ScreenRenderer dashboard = dashboard();
		assertTrue(StartExample.buttons(StartExample.html(dashboard)).contains("Friends"));
		fillProfile();
		// The profile is filled before Friends opens; its requests list is expected to be visible,
		// with a pending request in row 0.
		Friends friends = open(Friends.class, link(dashboard, sc + "://friends"));
		ListView requests = (ListView) friends.findViewById(R.id.requestslist);
		assertEquals(View.VISIBLE, requests.getVisibility());
		// Column 1 of the cursor row is the display name, in both the requests list and the
		// friends list.
		assertEquals("Sofia Rossi", ((Cursor) requests.getAdapter().getItem(0)).getString(1));
		ListView list = (ListView) friends.findViewById(R.id.friendslist);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Ben Okafor", ((Cursor) list.getAdapter().getItem(1)).getString(1));
		click(list, 1);
		// Row 1 of the friends list is the friend opened here.
		FriendDetail ben = open(FriendDetail.class, started());
		// Each share tap runs the friends sync, which replaces Ben's rows; the page follows them
		for (String share : new String[] {"Stop Sharing My Schedule", "Share My Schedule"}) {
			// The snapshot has to come before the tap so that joinSince can tell the upload thread
			// the tap starts from threads already running.
			Set<Thread> before = threads();
			link(ben, sc + "://shareSchedule");
			joinSince(before);
			// The label names what the next tap would do: after the first tap the schedule is
			// shared, so it offers Stop Sharing; after the second tap it offers Share again.
			assertTrue(html(ben).contains(">" + share + "<"));
		}
		// Pulls the href of the Dredging Workshop entry out of the friend's shared schedule, so
		// the item's link format and id are not written into the test.
		Matcher item = Pattern.compile("href=\"([^\"]+)\">Dredging Workshop<").matcher(html(ben));
		assertTrue(item.find());
		EditEvent event = open(EditEvent.class, link(ben, item.group(1)));
		assertEquals("Dredging Workshop", ((EditText) event.findViewById(R.id.name)).getText().toString());
		// A friend's schedule item opens read-only: the name field is disabled and the Done button
		// is hidden.
		assertFalse(event.findViewById(R.id.name).isEnabled());
		assertEquals(View.GONE, event.findViewById(R.id.done_btn).getVisibility());
	}

	/** Opens the message with that subject from the dashboard's Messages button. */
	private MessageDetail message(String subject) throws Exception {
		ScreenRenderer dashboard = dashboard();
		assertTrue(StartExample.buttons(StartExample.html(dashboard)).contains("Messages"));
		Messages messages = open(Messages.class, link(dashboard, sc + "://messages"));
		ListView list = messages.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Day headers in the list are plain Strings and messages are Maps, so the instanceof
			// check skips headers before the subject is compared.
			if (list.getItemAtPosition(i) instanceof Map && subject.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("subject"))) {
				click(list, i);
				return open(MessageDetail.class, started());
			}
		}
		// Reached only when no row carries that subject, and it fails the calling test with the
		// subject it looked for.
		throw new AssertionError("no message " + subject);
	}

	@Test
	public void readingAMessageMarksItRead() throws Exception {
		MessageDetail message = message("Welcome to Ports 2027");
		assertEquals("From: Laura Chen", ((TextView) message.findViewById(R.id.tvFrom)).getText().toString());
		assertEquals("Subject: Welcome to Ports 2027", ((TextView) message.findViewById(R.id.tvSubject)).getText().toString());
		assertTrue(((TextView) message.findViewById(R.id.tvBody)).getText().toString().startsWith("Hello!"));
		// Opening the detail is the only step taken, and it alone must set read = 1 on that row.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userMessages WHERE subject = ? AND read = 1", new String[] {"Welcome to Ports 2027"}));
	}

	@Test
	public void messagesOfTwoDaysAreListedEachUnderItsOwnDay() throws Exception {
		// Seconds since the epoch, the unit userMessages stores; subtracting 86400 gives the same
		// hour one day earlier.
		long tuesday = new GregorianCalendar(2027, Calendar.MARCH, 16, 12, 0).getTimeInMillis() / 1000;
		// Emptying the table first leaves exactly these two rows, so list positions 0 to 3 are
		// fully known.
		UserDatabase.getDatabase(app).execSQL("DELETE FROM userMessages");
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userMessages (serverId, subject, date, read) VALUES ('T', 'Tuesday notice', ?, 1), ('M', 'Monday notice', ?, 1)",
				new Object[] {tuesday, tuesday - 86400});
		ListView list = open(Messages.class, link(dashboard(), sc + "://messages")).getListView();
		// Each day header is a String with two leading spaces and comes before its messages,
		// newest day first.
		assertEquals("  Tuesday, March 16, 2027", list.getItemAtPosition(0));
		assertEquals("Tuesday notice", ((Map<?, ?>) list.getItemAtPosition(1)).get("subject"));
		assertEquals("  Monday, March 15, 2027", list.getItemAtPosition(2));
		assertEquals("Monday notice", ((Map<?, ?>) list.getItemAtPosition(3)).get("subject"));
		click(list, 3);
		// The id extra is the message's rowid, not its serverId; looking it up shows that position
		// 3 opened the Monday row, serverId M.
		assertEquals("M", value("SELECT serverId FROM userMessages WHERE rowid = ?", Long.toString(started().getLongExtra("id", 0))));
	}

	@Test
	public void replyToAMessageReachesTheSender() throws Exception {
		MessageDetail message = message("Welcome to Ports 2027");
		// Action-bar position 0 is the reply; it is started for a result so MessageDetail can
		// report how the send went.
		message.onItemPressed(null, 0);
		Intent i = shadowOf(message).getNextStartedActivityForResult().intent;
		// The reply is addressed to the sender's server id taken from the message.
		assertEquals("20001", i.getStringExtra("id"));
		SendMessage reply = open(SendMessage.class, i);
		assertEquals("Re: Welcome to Ports 2027", ((EditText) reply.findViewById(R.id.etSubject)).getText().toString());
		((EditText) reply.findViewById(R.id.etBody)).setText("Thank you, see you there!");
		reply.onItemPressed(null, 0);
		// Sending finishes the reply screen; the test then passes its result code back to
		// MessageDetail itself, which shows the toast.
		assertTrue(reply.isFinishing());
		shadowOf(message).receiveResult(i, shadowOf(reply).getResultCode(), null);
		assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplyTheServerRefusesIsReportedAsAnError() throws Exception {
		MessageDetail message = message("Welcome to Ports 2027");
		message.onItemPressed(null, 0);
		Intent i = shadowOf(message).getNextStartedActivityForResult().intent;
		SendMessage reply = open(SendMessage.class, i);
		// Set after the reply screen is built, so only the send itself gets the 503 answer.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		reply.onItemPressed(null, 0);
		shadowOf(message).receiveResult(i, shadowOf(reply).getResultCode(), null);
		assertEquals("There was an error sending your message", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplyToASenderNoLongerAFriendIsSent() throws Exception {
		MessageDetail message = message("Welcome to Ports 2027");
		// Laura is no longer a friend
		UserDatabase.getDatabase(app).execSQL("DELETE FROM friends WHERE serverId = '20001'");
		message.onItemPressed(null, 0);
		Intent i = shadowOf(message).getNextStartedActivityForResult().intent;
		SendMessage reply = open(SendMessage.class, i);
		// With the sender removed from friends, nothing follows the To prefix, yet the send still
		// succeeds.
		assertEquals("To: ", ((TextView) reply.findViewById(R.id.tvTo)).getText().toString());
		((EditText) reply.findViewById(R.id.etBody)).setText("Thank you!");
		reply.onItemPressed(null, 0);
		shadowOf(message).receiveResult(i, shadowOf(reply).getResultCode(), null);
		assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
	}

	/** The threads running now; the screens upload on threads of their own. */
	private static Set<Thread> threads() {
		// A copy of the key set, so threads started later do not change the snapshot.
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/** Waits for the unnamed threads started since then (the screens' uploads) to end. */
	private static void joinSince(Set<Thread> before) throws Exception {
		for (Thread t : threads()) {
			// Only new threads that carry the JVM's default Thread-N name are joined, which leaves
			// out named library threads; each join gives up after 60 seconds, so a stuck upload
			// fails the assertions instead of hanging the run.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(60000);
			}
		}
		// Idling afterwards runs the UI updates that the finished uploads posted to the main
		// looper.
		idle();
	}

	private Intent awaitStarted() throws Exception {
		// Polls for up to 20 seconds, idling every 50 ms, for a screen that background work
		// starts; peek leaves the Intent queued for started() to take, and on timeout started()
		// returns null.
		long until = System.currentTimeMillis() + 20000;
		while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < until) {
			idle();
			Thread.sleep(50);
		}
		return started();
	}

	/** Waits for the first toast, which a background task shows; returns its text. */
	private String awaitToast() throws Exception {
		// At most 100 rounds of 50 ms, about five seconds; it returns the latest toast, or null if
		// none was shown.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private String value(String sql, String... args) {
		// Returns column 0 of the first matching row as text, or null when no row matches; tests
		// use the null to show a row is gone.
		Cursor c = UserDatabase.getDatabase(app).rawQuery(sql, args);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	@Test
	public void requestAMeetingWithExhibitorStaff() throws Exception {
		ScreenRenderer dashboard = dashboard();
		fillProfile();
		ExhibitorDetail exhibitor = open(ExhibitorDetail.class, link(dashboard, sc + "://exhibitor?exhibitor=1001"));
		assertTrue(html(exhibitor).contains(sc + "://requestMeeting"));
		// The first tap asks for consent to share the profile instead of starting a screen.
		assertNull(link(exhibitor, sc + "://requestMeeting"));
		// Once only, the user agrees that the exhibitor sees the profile
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After consent the staff list loads in the background, so the test waits for its screen.
		MeetingEmployeeList staff = open(MeetingEmployeeList.class, awaitStarted());
		assertTrue(app.getSharedPreferences("FM_Profile", 0).getBoolean("acceptedProfileSharing", false));
		// Any available staff, then Rita; Marco offers no slots
		assertEquals(2, staff.getListAdapter().getCount());
		click(staff.getListView(), 1);
		MeetingSchedule schedule = open(MeetingSchedule.class, shadowOf(staff).getNextStartedActivityForResult().intent);
		idle();
		ScheduleView day = (ScheduleView) schedule.findViewById(R.id.schscheduleview);
		// The staff member is offered on two days.
		assertEquals(2, day.dates.size());
		// Wednesday March 10 at 10:15 show time, inside Rita's 10:00-17:00 slot
		float scale = app.getResources().getDisplayMetrics().densityDpi / 160f;
		// y is the hour times hourHeight, so 10.25 falls a quarter of the way into the 10 o'clock
		// row; performClick then delivers the tap.
		day.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100 * scale, 10.25f * day.hourHeight * scale, 0));
		day.performClick();
		Intent i = shadowOf(schedule).getNextStartedActivityForResult().intent;
		MeetingRequestDetail request = open(MeetingRequestDetail.class, i);
		assertEquals("Rita Alvarez", ((TextView) request.findViewById(R.id.etEmployeeName)).getText().toString());
		// The tap at 10:15 opens a request that starts at the start of the free block, 10:00, and
		// lasts 30 minutes.
		assertEquals("10:00 AM", ((TextView) request.findViewById(R.id.start_time_btn)).getText().toString());
		assertEquals("10:30 AM", ((TextView) request.findViewById(R.id.end_time_btn)).getText().toString());
		((EditText) request.findViewById(R.id.etTopic)).setText("Dredging plans");
		((EditText) request.findViewById(R.id.etLocation)).setText("Booth 101");
		Set<Thread> before = threads();
		request.findViewById(R.id.btnSchedule).performClick();
		// The screen finishes at once while the upload carries on on its own thread.
		assertTrue(request.isFinishing());
		// The upload answers with the meeting: pending with Rita, and on my schedule
		joinSince(before);
		String meeting = value("SELECT serverId FROM meetings WHERE topic = 'Dredging plans'");
		assertEquals("pending", value("SELECT status FROM meetings WHERE serverId = ?", meeting));
		assertEquals("0", value("SELECT accepted FROM meetingAttendees WHERE meetingServerId = ? AND attendeeId = '20011' AND staff = 1", meeting));
		// The start in epoch seconds, 82800 seconds (23 hours) before the Thursday 9:00 value used
		// in other tests, which makes it Wednesday 10:00 show time.
		assertEquals("1804690800", value("SELECT CAST(date AS INTEGER) FROM userScheduleItems WHERE serverId = ?", meeting));
		// The schedule closes behind the request
		shadowOf(schedule).receiveResult(i, shadowOf(request).getResultCode(), null);
		assertTrue(schedule.isFinishing());
		// Asked again, Rita is free that day from the end of that meeting on
		shadowOf(app).clearNextStartedActivities();
		link(exhibitor, sc + "://requestMeeting");
		staff = open(MeetingEmployeeList.class, awaitStarted());
		click(staff.getListView(), 1);
		schedule = open(MeetingSchedule.class, shadowOf(staff).getNextStartedActivityForResult().intent);
		idle();
		day = (ScheduleView) schedule.findViewById(R.id.schscheduleview);
		day.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100 * scale, 11 * day.hourHeight * scale, 0));
		day.performClick();
		request = open(MeetingRequestDetail.class, shadowOf(schedule).getNextStartedActivityForResult().intent);
		// Tapping 11:00 now gives 10:30: the booked 10:00 to 10:30 meeting moved the start of the
		// free block to its end.
		assertEquals("10:30 AM", ((TextView) request.findViewById(R.id.start_time_btn)).getText().toString());
	}

	/** Asks that exhibitor's staff member for a meeting in that free block, as MeetingSchedule hands it on; returns its server id. */
	private String requestMeeting(String exhibitor, String staff, String topic, long start, long end) throws Exception {
		// Loads the exhibitor's meeting data first, as the flow through MeetingSchedule would; the
		// start and end go into the JSON as milliseconds, 1000 times the seconds passed.
		SyncEngine.downloadMeetingJSON(app, exhibitor);
		Intent i = new Intent(app, MeetingRequestDetail.class).putExtra("exhibitorserverid", exhibitor).putExtra("attendeeid", staff)
				.putExtra("meetingjson", new JSONObject().put("start_time", start * 1000).put("end_time", end * 1000).toString());
		MeetingRequestDetail request = open(MeetingRequestDetail.class, i);
		((EditText) request.findViewById(R.id.etTopic)).setText(topic);
		((EditText) request.findViewById(R.id.etLocation)).setText("Booth 101");
		Set<Thread> before = threads();
		request.findViewById(R.id.btnSchedule).performClick();
		joinSince(before);
		// The meeting is found by topic, so each call needs a topic of its own.
		return value("SELECT serverId FROM meetings WHERE topic = ?", topic);
	}

	@Test
	public void respondToAMeetingWithACommentAndDecline() throws Exception {
		ScreenRenderer dashboard = dashboard();
		fillProfile();
		// Start to end is 14400 seconds, four hours, yet the detail below shows a length of 30
		// minutes.
		String meeting = requestMeeting("1001", "20011", "Booth tour", 1804773600, 1804788000);
		// The answer to the request came as a message that links the meeting; the dashboard lists it
		String message = value("SELECT serverId FROM userMessages WHERE meetingId = ?", meeting);
		// Reopening with the same Intent renders the dashboard again from the database, which now
		// holds the answer message.
		dashboard = (ScreenRenderer) StartExample.open(dashboard.getIntent());
		assertTrue(StartExample.html(dashboard).contains(sc + "://message?message=" + message));
		MeetingResponseDetail detail = open(MeetingResponseDetail.class, link(dashboard, sc + "://message?message=" + message));
		assertEquals("Topic: Booth tour", ((TextView) detail.findViewById(R.id.tvTopic)).getText().toString());
		assertEquals("Exhibitor: Atlantic Dredging Co.", ((TextView) detail.findViewById(R.id.tvExhibitor)).getText().toString());
		assertEquals("Length: 30 minutes", ((TextView) detail.findViewById(R.id.tvLength)).getText().toString());
		// I asked for it, so I have accepted it already
		assertEquals(View.GONE, detail.findViewById(R.id.btnAcceptMeeting).getVisibility());
		// Action-bar position 0 opens a new comment on this meeting.
		detail.onItemPressed(null, 0);
		MeetingNewComment comment = open(MeetingNewComment.class, started());
		((EditText) comment.findViewById(R.id.etBody)).setText("Can we start at the crane model?");
		comment.onItemPressed(null, 0);
		Set<Thread> before = threads();
		detail.findViewById(R.id.btnDeclineMeeting).performClick();
		assertTrue(detail.isFinishing());
		// The schedule item is already gone before joinSince, so the decline removes it locally
		// before its upload ends.
		assertNull(value("SELECT rowid FROM userScheduleItems WHERE serverId = ?", meeting));
		// The upload carries the comment and the decline; the server hides the meeting
		joinSince(before);
		assertEquals("declined", value("SELECT status FROM meetings WHERE serverId = ? AND hidden = 1", meeting));
		// response 0 is the decline, and synced = 1 shows the upload carried it.
		assertEquals("0", value("SELECT response FROM meetingResponses WHERE meetingId = ? AND synced = 1", meeting));
		assertNotNull(value("SELECT rowid FROM meetingComments WHERE meetingServerId = ? AND text = ? AND synced = 1", meeting, "Can we start at the crane model?"));
	}

	/** The staff member's free time on the last day offered, tapped at that hour: the start of the request it opens. */
	private String freeAt(String exhibitor, String staff, float hour) throws Exception {
		// Loads the exhibitor's data again, so the schedule shows every booking made so far.
		SyncEngine.downloadMeetingJSON(app, exhibitor);
		MeetingSchedule schedule = open(MeetingSchedule.class, new Intent(app, MeetingSchedule.class).putExtra("exhibitorserverid", exhibitor).putExtra("attendeeid", staff));
		Spinner days = (Spinner) schedule.findViewById(R.id.schdaypicker);
		// A device reports a selection only when it changes
		if (days.getCount() > 1) {
			days.setSelection(days.getCount() - 1);
		}
		idle();
		ScheduleView day = (ScheduleView) schedule.findViewById(R.id.schscheduleview);
		float scale = app.getResources().getDisplayMetrics().densityDpi / 160f;
		// Taps the hour row given by hour, scaled from dp to pixels as in the other tests.
		day.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100 * scale, hour * day.hourHeight * scale, 0));
		day.performClick();
		MeetingRequestDetail request = open(MeetingRequestDetail.class, shadowOf(schedule).getNextStartedActivityForResult().intent);
		// The start shown is the start of the free block that holds the tapped hour.
		return ((TextView) request.findViewById(R.id.start_time_btn)).getText().toString();
	}

	@Test
	public void freeTimeLeavesOutEveryBookingInWhateverOrderItCame() throws Exception {
		SampleShow.install();
		fillProfile();
		// Thursday, March 11: Kenji (HarborCrane) is free 10:00 to 15:00, booked at 12:00, then at 10:00
		requestMeeting("1002", "20021", "Crane at noon", 1804784400, 1804786200);
		requestMeeting("1002", "20021", "Crane at ten", 1804777200, 1804779000);
		// Tapping 11:00 falls in the block that starts at 10:30, between the two bookings.
		assertEquals("10:30 AM", freeAt("1002", "20021", 11));
		// Rita is free 9:00 to 13:00, booked at 10:00, 12:00, then 10:30
		requestMeeting("1001", "20011", "Dredger at ten", 1804777200, 1804779000);
		requestMeeting("1001", "20011", "Dredger at noon", 1804784400, 1804786200);
		requestMeeting("1001", "20011", "Dredger at half past ten", 1804779000, 1804780800);
		// Bookings at 10:00, 12:00 and then 10:30 leave 11:00 to 12:00 free, so tapping 11:30
		// gives that block's start, 11:00.
		assertEquals("11:00 AM", freeAt("1001", "20011", 11.5f));
	}

	/** A meeting as the sync leaves it: I asked Rita of Atlantic Dredging; she has or has not answered. */
	private void meeting(String id, String status, int ritaAccepted) {
		// FMID makes 30999, the attendee row inserted below as non-staff, the current user.
		app.getSharedPreferences("Prefs", 0).edit().putString("FMID", "30999").commit();
		SQLiteDatabase db = UserDatabase.getDatabase(app);
		// Stored as a UTC text date, unlike userScheduleItems, which keeps epoch seconds.
		db.execSQL("INSERT INTO meetings (serverId, topic, location, date, duration, status, exhibitorServerId, hidden, synced) VALUES (?, 'Dock visit', 'Booth 101', '2027/03/11 14:00:00 +0000', 30, ?, '1001', 0, 1)", new Object[] {id, status});
		db.execSQL("INSERT INTO meetingAttendees (meetingServerId, attendeeId, name, accepted, staff) VALUES (?, '30999', 'Dana Reyes', 1, 0)", new Object[] {id});
		// The staff member's accepted flag comes from the argument: 1 for an accepted meeting, 0
		// for one still waiting on her.
		db.execSQL("INSERT INTO meetingAttendees (meetingServerId, attendeeId, name, title, company, phone, email, accepted, staff) VALUES (?, '20011', 'Rita Alvarez', 'Sales Director',"
				+ " 'Atlantic Dredging Co.', '+1 555 010 2002', 'rita@atlantic-dredging.example', ?, 1)", new Object[] {id, ritaAccepted});
	}

	@Test
	public void saveAMeetingAttendeeToContacts() throws Exception {
		SampleShow.install();
		meeting("M7", "accepted", 1);
		// As Messages opens the meeting; its accepted attendees are listed
		MeetingResponseDetail detail = open(MeetingResponseDetail.class, new Intent(app, MeetingResponseDetail.class).putExtra("meetingid", "M7"));
		// Child 1 of the attendee list is the staff member; child 0, used further down, is the
		// current user.
		TextView rita = (TextView) ((ViewGroup) detail.findViewById(R.id.llAttendees)).getChildAt(1);
		assertEquals("Rita Alvarez", rita.getText().toString());
		rita.performClick();
		MeetingAttendeeDetail person = open(MeetingAttendeeDetail.class, started());
		assertTrue(html(person).contains("Sales Director"));
		link(person, sc + "://addToContacts");
		assertEquals("Saved to contacts!", ShadowToast.getTextOfLatestToast());
		// Expected in batch order: the raw-contact insert has no data1, so null, then the name,
		// phone and email rows.
		assertEquals(Arrays.asList(null, "Rita Alvarez", "+1 555 010 2002", "rita@atlantic-dredging.example"), savedContact());
		// Then Dana, who gave no phone or email
		((ViewGroup) detail.findViewById(R.id.llAttendees)).getChildAt(0).performClick();
		link(open(MeetingAttendeeDetail.class, started()), sc + "://addToContacts");
		// With no phone or email given, only the raw contact and the name are saved.
		assertEquals(Arrays.asList(null, "Dana Reyes"), savedContact());
	}

	/** The contacts provider's stand-in keeps the last batch: a raw contact, then name, phone and email. */
	private List<String> savedContact() {
		// A result for the batch's first operation, so back references to the raw contact's id can
		// resolve.
		ContentProviderResult[] rawContact = { new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1")) };
		List<String> saved = new ArrayList<String>();
		for (ContentProviderOperation op : shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)) {
			// data1 holds each data row's name, number or address; the raw-contact insert has
			// none, which gives null.
			saved.add(op.resolveValueBackReferences(rawContact, 1).getAsString("data1"));
		}
		return saved;
	}

	/** Settings, the target of the dashboard's settings header button. */
	private Settings settings() throws Exception {
		return open(Settings.class, link(dashboard(), sc + "://settings"));
	}

	private static List<String> options(Settings settings) {
		List<String> options = new ArrayList<String>();
		// The items are the option labels, so tests can find an option's position by its text.
		for (int i = 0; i < settings.getListAdapter().getCount(); i++) {
			options.add((String) settings.getListAdapter().getItem(i));
		}
		return options;
	}

	@Test
	public void linkingAStaffAccountIsRefused() throws Exception {
		Settings settings = settings();
		// The option is looked up by its label, so its position is not fixed in the test.
		int position = options(settings).indexOf("Link Exhibitor Account");
		click(settings.getListView(), position);
		ExhibitorLogin login = open(ExhibitorLogin.class, started());
		// The schedule block stays hidden on the login screen before any login.
		assertEquals(View.GONE, login.findViewById(R.id.scheduleBlock).getVisibility());
		((EditText) login.findViewById(R.id.username)).setText("rita@atlantic-dredging.example");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		// Action-bar position 0 submits the login.
		login.onItemPressed(null, 0);
		assertEquals("Invalid email address or password", shadowOf(dialog()).getMessage().toString());
		// A refused login starts nothing and stores no linked email.
		assertNull(started());
		assertFalse(app.getSharedPreferences("Prefs", 0).contains("linkedStaffEmail"));
	}

	@Test
	public void availabilityIsOfferedOnlyToALinkedStaffMember() throws Exception {
		Settings settings = settings();
		assertTrue(options(settings).contains("Link Exhibitor Account"));
		// The sync answered linked_staff_id "": this device is linked to no staff account
		assertEquals("", app.getSharedPreferences("Prefs", 0).getString("linkedStaffId", null));
		assertFalse(options(settings).contains("Set Availability"));
	}

	/** Rita of Atlantic Dredging links this device and taps Set Availability in the settings. */
	private Intent setAvailability() throws Exception {
		ScreenRenderer dashboard = dashboard();
		// Both ids are set to the staff member 20011 before Settings opens, so its list includes
		// Set Availability.
		app.getSharedPreferences("Prefs", 0).edit().putString("linkedStaffId", "20011").putString("FMID", "20011").commit();
		Settings settings = open(Settings.class, link(dashboard, sc + "://settings"));
		click(settings.getListView(), options(settings).indexOf("Set Availability"));
		// The Intent is returned unopened, so a test can make EventServer fail first.
		return started();
	}

	@Test
	public void availabilityTheServerCannotSendIsNotOfferedEmptyForEditing() throws Exception {
		Intent i = setAvailability();
		// Set before the screen opens, so the availability fetch is the request that fails.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		ExhibitorAvailability availability = open(ExhibitorAvailability.class, i);
		assertEquals("An error has occurred. Please try again later.", awaitToast());
		assertTrue(availability.isFinishing());
	}

	@Test
	public void aSlotsStartMovedToTheLastDayMayNotEndAfterTheShow() throws Exception {
		ViewGroup slots = (ViewGroup) open(ExhibitorAvailability.class, setAvailability()).findViewById(R.id.llButtons);
		// Waits up to about five seconds for the slots fetched in the background to show.
		for (int i = 0; i < 100 && slots.getChildCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		// Her Wednesday slot, 10:00 to 17:00 show time, starts at 23:30 and ends Thursday 6:30
		View slot = slots.getChildAt(0);
		slot.findViewById(R.id.start_time_btn).performClick();
		TimePickerDialog time = (TimePickerDialog) dialog();
		// 10:00 to 17:00 is seven hours; moving the start to 23:30 keeps that length, so the end
		// moves to 6:30 the next day.
		time.updateTime(23, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Starting Thursday, the last show day, it would end after the show
		slot.findViewById(R.id.start_date_btn).performClick();
		DatePickerDialog date = (DatePickerDialog) dialog();
		// DatePickerDialog months are zero-based, so 2 is March.
		date.updateDate(2027, 2, 11);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Please keep your availability within the dates of the show.", ShadowToast.getTextOfLatestToast());
		// The refused move is undone: the start stays on Wednesday and the end on Thursday.
		assertEquals("Wednesday, March 10, 2027", ((TextView) slot.findViewById(R.id.start_date_btn)).getText().toString());
		assertEquals("Thursday, March 11, 2027", ((TextView) slot.findViewById(R.id.end_date_btn)).getText().toString());
	}

	@Test
	public void leadCaptureIsNotOfferedOnThisDevice() throws Exception {
		ScreenRenderer dashboard = dashboard();
		List<String> buttons = StartExample.buttons(StartExample.html(dashboard));
		// The show record locks exhibitorModule and the sync unlocked nothing
		assertFalse(SyncEngine.isExhibitorDevice(app));
		assertEquals("", app.getSharedPreferences("FM_Profile", 0).getString("features", null));
		assertFalse(buttons.contains("Capture Lead"));
		// Nor does a scanned link reach lead capture or the leads: the module's code is asked for
		for (String host : new String[] {"leadCapture", "leads"}) {
			CaptureActivity scanner = open(CaptureActivity.class, link(dashboard, sc + "://barcodeScanner"));
			// Shows the scanner a frame holding the link, as if read from a QR code.
			SampleShow.showCode(scanner, sc + "://" + host);
			// The title is compared through localizeString, so the check holds in whatever
			// language the show uses.
			assertEquals(SyncEngine.localizeString(app, "Enter Code"), shadowOf(dialog()).getTitle().toString());
			assertNull(started());
			// The scanner stays open under the prompt and closes with it
			assertFalse(scanner.isFinishing());
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertTrue(scanner.isFinishing());
		}
	}

	@Test
	public void aRefusedCodeIsAskedForAgainOnTheOpenScanner() throws Exception {
		CaptureActivity scanner = open(CaptureActivity.class, link(dashboard(), sc + "://barcodeScanner"));
		SampleShow.showCode(scanner, sc + "://leads");
		AlertDialog code = dialog();
		((EditText) code.findViewById(R.id.unlock_code)).setText("1234");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The code is checked in the background, so the test waits for the toast.
		assertEquals("Error Unlocking Features: Invalid code", awaitToast());
		// The scanner stayed open while the code was checked, and the prompt asks again on it
		assertTrue(dialog() != code);
		assertFalse(scanner.isFinishing());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void aScannedHandoutsChoiceShowsOnTheOpenScanner() throws Exception {
		CaptureActivity scanner = open(CaptureActivity.class, link(dashboard(), sc + "://barcodeScanner"));
		SampleShow.showCode(scanner, sc + "://handout?url=http://static.vendor.example/asceports13/files/fleet.pdf");
		// A handout link asks what to do with the file.
		assertEquals("What would you like to do with this handout?", shadowOf(dialog()).getTitle().toString());
		assertFalse(scanner.isFinishing());
		// Cancelling the choice, without picking anything, also closes the scanner.
		dialog().cancel();
		idle();
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void aScannedLinkToAHandoutTheShowLacksOpensNothing() throws Exception {
		CaptureActivity scanner = open(CaptureActivity.class, link(dashboard(), sc + "://barcodeScanner"));
		// 4242 is a handout the sample show does not have, so nothing opens and the scanner
		// closes.
		SampleShow.showCode(scanner, sc + "://qrLead?handout=4242");
		assertNull(started());
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void leadsAreNotOfferedOnThisDevice() throws Exception {
		List<String> buttons = StartExample.buttons(StartExample.html(dashboard()));
		assertFalse(buttons.contains("Leads"));
		// Nor does the sync fetch registrants, which fill captured leads on an exhibitor device
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM registrants", null));
	}

	@Test
	public void peopleSearchAndFavoritesNarrowTheList() throws Exception {
		SampleShow.install();
		People people = Robolectric.buildActivity(People.class).setup().get();
		ActionBar bar = (ActionBar) people.findViewById(R.id.action_bar);
		// The hidden person stays out
		assertEquals(2, people.getListAdapter().getCount());
		// Action-bar position 0 toggles favorites-only; with nothing bookmarked the list empties.
		people.onItemPressed(bar, 0);
		assertEquals(0, people.getListAdapter().getCount());
		UserDatabase.togglePersonBookmark(app, "Peter Novak");
		// Toggling off and on again runs the query once more, and it now finds the new bookmark.
		people.onItemPressed(bar, 0);
		people.onItemPressed(bar, 0);
		assertEquals(1, people.getListAdapter().getCount());
		// Favorites are off again, so the search covers the whole directory.
		people.onItemPressed(bar, 0);
		((EditText) people.findViewById(R.id.searchText)).setText("technical program");
		// The list is polled for up to 10 seconds because the search result does not appear
		// synchronously with the text change.
		long until = System.currentTimeMillis() + 10000;
		while (people.getListAdapter().getCount() != 1 && System.currentTimeMillis() < until) {
			idle();
			Thread.sleep(20);
		}
		// Only one row matches the phrase, and its name is read from column 1.
		assertEquals("Laura Chen", ((Cursor) people.getListAdapter().getItem(0)).getString(1));
	}

	@Test
	public void sharingMyScheduleWithAFriendIsKeptByTheServer() throws Exception {
		SampleShow.install();
		// Runs the friends sync directly, so the friends table is filled without a dashboard.
		SyncEngine.updateFriends(app);
		// FriendDetail takes the local rowid of the friend's row, not the server id.
		long laura = Long.parseLong(value("SELECT rowid FROM friends WHERE serverId = '20001'"));
		FriendDetail friend = open(FriendDetail.class, new Intent(app, FriendDetail.class).putExtra("id", laura));
		assertTrue(html(friend).contains("Share My Schedule"));
		Set<Thread> before = threads();
		link(friend, sc + "://shareSchedule");
		// The page switches at once, before the upload finishes.
		assertTrue(html(friend).contains("Stop Sharing My Schedule"));
		// The friends sync sent the setting; the list it answered with has it
		joinSince(before);
		assertEquals("1", value("SELECT shareSchedule FROM friends WHERE serverId = '20001'"));
	}

	/** Rita's slot on Thursday March 11, 9:00 to 13:00 show time, as ExhibitorDetail leaves the staff answer. */
	private void staffOfAtlanticDredging() throws Exception {
		// One staff member, one slot, no busy slots; the slot is in UTC, five hours ahead of show
		// time, so 14:00 is 9:00.
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "meetings-1001.json"));
		out.write(("[{\"attendee_id\": \"20011\", \"name\": \"Rita Alvarez\", \"meeting_slots\": [{\"start_time\": \"2027/03/11 14:00:00 +0000\","
				+ " \"end_time\": \"2027/03/11 18:00:00 +0000\"}], \"busy_slots\": []}]").getBytes("UTF-8"));
		out.close();
	}

	private MeetingRequestDetail requestScreen(long start, long end) throws Exception {
		// No attendeeid extra, so the request goes to any available staff.
		Intent i = new Intent(app, MeetingRequestDetail.class).putExtra("exhibitorserverid", "1001")
				.putExtra("meetingjson", new JSONObject().put("start_time", start * 1000).put("end_time", end * 1000).toString());
		return open(MeetingRequestDetail.class, i);
	}

	private static void fill(MeetingRequestDetail request, String topic) {
		((EditText) request.findViewById(R.id.etTopic)).setText(topic);
		((EditText) request.findViewById(R.id.etLocation)).setText("Booth 101");
	}

	@Test
	public void aMeetingRequestNeedsItsFieldsFifteenMinutesAndFreeStaff() throws Exception {
		SampleShow.install();
		fillProfile();
		staffOfAtlanticDredging();
		// A ten-minute block, with any available staff
		MeetingRequestDetail request = requestScreen(1804773600, 1804774200);
		assertEquals("Any", ((TextView) request.findViewById(R.id.etEmployeeName)).getText().toString());
		// Topic and location are still empty, so the required-fields dialog comes before any
		// length check.
		request.findViewById(R.id.btnSchedule).performClick();
		assertEquals("Please complete all required fields.", shadowOf(dialog()).getMessage().toString());
		fill(request, "Quick chat");
		// Once filled, the ten-minute block fails the 15-minute minimum.
		request.findViewById(R.id.btnSchedule).performClick();
		assertEquals("Meetings must be at least 15 minutes long", ShadowToast.getTextOfLatestToast());
		// Before Rita's slot nobody is free
		request = requestScreen(1804770000, 1804773600);
		fill(request, "Quick chat");
		request.findViewById(R.id.btnSchedule).performClick();
		assertEquals("No staff is available from 8:00 AM to 8:30 AM", ShadowToast.getTextOfLatestToast());
		assertFalse(request.isFinishing());
		// Inside it Rita is picked; a request the server can't take waits for the next upload
		request = requestScreen(1804773600, 1804788000);
		fill(request, "Quick chat");
		// Only this last request meets the 503 answer.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		Set<Thread> before = threads();
		request.findViewById(R.id.btnSchedule).performClick();
		joinSince(before);
		// synced = 0 means the request is kept for the next upload, and its name shows which staff
		// member was picked for Any.
		assertEquals("Rita Alvarez", value("SELECT name FROM meetings WHERE attendeeId = '20011' AND topic = 'Quick chat' AND synced = 0"));
	}

	private ExhibitorDetail exhibitor(String serverId) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("exhibitor", serverId);
		// Builds the Intent from a parameter map, as an exhibitor link's query would supply it.
		return open(ExhibitorDetail.class, ExhibitorDetail.handleExhibitorAction(app, p));
	}

	@Test
	public void aMeetingIsOfferedByApprovedExhibitorsAndAsksForAProfileAndAConnection() throws Exception {
		SampleShow.install();
		// Exhibitor 1003 offers no meeting link.
		assertFalse(html(exhibitor("1003")).contains("://requestMeeting"));
		ExhibitorDetail dredging = exhibitor("1001");
		link(dredging, sc + "://requestMeeting");
		assertEquals("You must complete your profile before you can request a meeting", shadowOf(dialog()).getMessage().toString());
		fillProfile();
		// With no active network, the app sees no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		link(dredging, sc + "://requestMeeting");
		assertEquals("Internet access is necessary to request a meeting", shadowOf(dialog()).getMessage().toString());
		assertNull(started());
	}

	@Test
	public void anAttendeeProposesANewTimeOnceTheProfileIsFilled() throws Exception {
		SampleShow.install();
		staffOfAtlanticDredging();
		// The staff member has not accepted M9 yet.
		meeting("M9", "pending", 0);
		MeetingResponseDetail detail = open(MeetingResponseDetail.class, new Intent(app, MeetingResponseDetail.class).putExtra("meetingid", "M9"));
		// The profile is not filled yet.
		detail.findViewById(R.id.btnDeclineMeeting).performClick();
		assertEquals("You must complete your profile before you can respond to a meeting request", shadowOf(dialog()).getMessage().toString());
		// The refusal records no response.
		assertNull(value("SELECT rowid FROM meetingResponses"));
		fillProfile();
		// With the profile filled, Propose New opens the staff member's schedule.
		detail.findViewById(R.id.btnProposeNew).performClick();
		Intent i = started();
		assertEquals("20011", i.getStringExtra("attendeeid"));
		MeetingSchedule schedule = open(MeetingSchedule.class, i);
		idle();
		ScheduleView day = (ScheduleView) schedule.findViewById(R.id.schscheduleview);
		float scale = app.getResources().getDisplayMetrics().densityDpi / 160f;
		day.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100 * scale, 10 * day.hourHeight * scale, 0));
		day.performClick();
		MeetingRequestDetail change = open(MeetingRequestDetail.class, shadowOf(schedule).getNextStartedActivityForResult().intent);
		// The topic cannot be changed in a proposal, while the location can.
		assertEquals("Dock visit", ((TextView) change.findViewById(R.id.tvTopicUneditable)).getText().toString());
		((EditText) change.findViewById(R.id.etLocation)).setText("Crane yard");
		Set<Thread> before = threads();
		change.findViewById(R.id.btnSchedule).performClick();
		joinSince(before);
		assertEquals("Proposing changes to meeting", ShadowToast.getTextOfLatestToast());
		// response 1 records the proposal; the meeting takes the new location with status
		// accepted, and the staff member's accepted flag goes back to 0 until she answers.
		assertNotNull(value("SELECT rowid FROM meetingResponses WHERE meetingId = 'M9' AND response = 1"));
		assertEquals("Crane yard", value("SELECT location FROM meetings WHERE serverId = 'M9' AND status = 'accepted'"));
		assertEquals("0", value("SELECT accepted FROM meetingAttendees WHERE meetingServerId = 'M9' AND attendeeId = '20011'"));
	}

	@Test
	public void aNewTimeEqualToAnotherMeetingOnMyScheduleIsRefused() throws Exception {
		SampleShow.install();
		fillProfile();
		staffOfAtlanticDredging();
		meeting("M9", "pending", 0);
		// Two other meetings are on my schedule Thursday, 8:00 to 8:30 and 10:00 to 10:30 show time
		meeting("M7", "accepted", 1);
		meeting("M8", "accepted", 1);
		// Dates in epoch seconds, 7200 apart, two hours; M8 is the 10:00 one.
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userScheduleItems (name, date, duration, serverId) VALUES ('Dock visit', 1804770000, 30, 'M7'), ('Dock visit', 1804777200, 30, 'M8')");
		MeetingResponseDetail detail = open(MeetingResponseDetail.class, new Intent(app, MeetingResponseDetail.class).putExtra("meetingid", "M9"));
		detail.findViewById(R.id.btnProposeNew).performClick();
		MeetingSchedule schedule = open(MeetingSchedule.class, started());
		idle();
		ScheduleView day = (ScheduleView) schedule.findViewById(R.id.schscheduleview);
		float scale = app.getResources().getDisplayMetrics().densityDpi / 160f;
		day.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100 * scale, 10 * day.hourHeight * scale, 0));
		day.performClick();
		MeetingRequestDetail change = open(MeetingRequestDetail.class, shadowOf(schedule).getNextStartedActivityForResult().intent);
		// Moves the proposal's start to 10:00, onto M8.
		change.findViewById(R.id.start_time_btn).performClick();
		TimePickerDialog start = (TimePickerDialog) dialog();
		start.updateTime(10, 0);
		start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		change.findViewById(R.id.btnSchedule).performClick();
		assertEquals("Your schedule already contains a meeting between 10:00 AM and 10:30 AM", ShadowToast.getTextOfLatestToast());
		// The refused proposal queues no response.
		assertNull(value("SELECT rowid FROM meetingResponses"));
	}

	@Test
	public void proposingANewTimeWithoutTheStaffListClosesTheScheduleTillTheServerAnswers() throws Exception {
		SampleShow.install();
		fillProfile();
		meeting("M9", "pending", 0);
		MeetingResponseDetail detail = open(MeetingResponseDetail.class, new Intent(app, MeetingResponseDetail.class).putExtra("meetingid", "M9"));
		// With the staff data fetch failing, MeetingSchedule finishes as soon as it opens.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		detail.findViewById(R.id.btnProposeNew).performClick();
		Intent i = started();
		assertTrue(open(MeetingSchedule.class, i).isFinishing());
		System.clearProperty(EventServer.ERROR_STATUS);
		// The same Intent, opened once EventServer answers again, keeps the schedule open, so the
		// failure alone closed it.
		assertFalse(open(MeetingSchedule.class, i).isFinishing());
	}

	@Test
	public void proposingANewTimeWithAStaffMemberDroppedFromTheListClosesTheSchedule() throws Exception {
		SampleShow.install();
		fillProfile();
		meeting("M9", "pending", 0);
		// The exhibitor's staff list, fetched again, no longer holds Rita
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "meetings-1001.json"));
		out.write("[]".getBytes("UTF-8"));
		out.close();
		MeetingResponseDetail detail = open(MeetingResponseDetail.class, new Intent(app, MeetingResponseDetail.class).putExtra("meetingid", "M9"));
		detail.findViewById(R.id.btnProposeNew).performClick();
		assertTrue(open(MeetingSchedule.class, started()).isFinishing());
	}

	@Test
	public void requestingAMeetingWhileTheServerFailsSaysNoStaffIsAvailable() throws Exception {
		SampleShow.install();
		fillProfile();
		// Consent already given skips the profile-sharing dialog, so the link goes straight to
		// loading staff.
		app.getSharedPreferences("FM_Profile", 0).edit().putBoolean("acceptedProfileSharing", true).commit();
		System.setProperty(EventServer.ERROR_STATUS, "500");
		link(exhibitor("1001"), sc + "://requestMeeting");
		assertEquals("No staff is currently available for a meeting request.", awaitToast());
	}

	/** Opens the scanner as the leadCapture link does and shows it a camera frame holding that badge code. */
	private CaptureActivity scanBadge(String badge) throws Exception {
		// Starts the scanner the way the leadCapture link does.
		FMUriLauncher.launchUri(app, Uri.parse(sc + "://leadCapture"));
		CaptureActivity capture = open(CaptureActivity.class, started());
		SampleShow.showCode(capture, badge);
		return capture;
	}

	private String leadCaption(Leads leads) {
		// Renders row 0 with no view to recycle and reads its caption.
		return ((TextView) leads.getListAdapter().getView(0, null, leads.getListView()).findViewById(R.id.caption)).getText().toString();
	}

	@Test
	public void aScannedBadgeIsAPendingLeadUntilItsRegistrantArrives() throws Exception {
		SampleShow.install();
		// An exhibitor device: its code unlocked the exhibitor module
		app.getSharedPreferences("FM_Profile", 0).edit().putString("features", "exhibitorModule").commit();
		// Each scan finishes the scanner.
		assertTrue(scanBadge("1003").isFinishing());
		scanBadge("7777");
		// Scanned badges go to leads, not to userScannedCodes.
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScannedCodes", null));
		Leads leads = open(Leads.class, new Intent(app, Leads.class));
		// No registrant is stored yet, so the lead shows as pending with its badge id.
		assertEquals("Pending: 1003", leadCaption(leads));
		// Held back from the upload while pending
		SyncEngine.sendUserInformation(app);
		assertEquals("0", value("SELECT synced FROM leads WHERE badgeId = '1003'"));
		// The registrant, as an exhibitor device's sync stores it, fills the lead in
		ContentValues registrant = new ContentValues();
		registrant.put("firstName", "Sofia");
		registrant.put("lastName", "Rossi");
		// The serverId is the md5 of the show key followed by badge 1003.
		registrant.put("serverId", Utils.md5("asceports13" + "1003"));
		registrant.put("data", "{\"title\": \"Terminal Manager\", \"company\": \"Genova Terminals\", \"email\": \"sofia@gt.example\"}");
		UserDatabase.getDatabase(app).insert("registrants", null, registrant);
		// updateLead fills in the lead for this registrant, as a sync would.
		SyncEngine.updateLead(registrant, app);
		// Reopened so the list queries the filled-in lead.
		leads = open(Leads.class, new Intent(app, Leads.class));
		assertEquals("Sofia Rossi", leadCaption(leads));
		click(leads.getListView(), 0);
		LeadDetail lead = open(LeadDetail.class, started());
		// A filled-in lead offers the survey link and no delete link.
		assertTrue(html(lead).contains("Genova Terminals") && html(lead).contains("survey://1002") && !html(lead).contains("delete://"));
		SyncEngine.sendUserInformation(app);
		// Once filled in, the lead goes up with the next upload.
		assertEquals("1", value("SELECT synced FROM leads WHERE badgeId = '1003'"));
		// Only a pending lead can be deleted
		click(leads.getListView(), 1);
		lead = open(LeadDetail.class, started());
		assertTrue(html(lead).contains("Pending: 7777"));
		link(lead, "delete://7777");
		// Confirms the delete dialog.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(value("SELECT rowid FROM leads WHERE badgeId = '7777'"));
		// Deleting removes the lead's row and closes its detail screen.
		assertTrue(lead.isFinishing());
	}
}
