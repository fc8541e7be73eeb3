/*
 * Robolectric tests run a full app launch through StartExample against the EventServer class, then
 * check what the sync left behind: database rows, the show record, the dashboard's HTML and the
 * stored preferences. Each test begins from SampleShow.newProcess(). The ERROR_STATUS system
 * property is set by the failing-server test and cleared after every test. The tests cover a first
 * launch, a relaunch past the forced-sync interval, and a server that answers with errors.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talnora.stub.EventServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starting the app against the event server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The Application of the fresh process that each test starts from.
	 */
	private Application app;

	@Before
	public void newProcess() throws Exception {
		app = SampleShow.newProcess();
	}

	@After
	public void serverAnswersAgain() {
		// System properties outlive a test in the same JVM, so without this the 503 status would
		// carry into tests that run later.
		System.clearProperty(EventServer.ERROR_STATUS);
	}

	@Test
	public void firstLaunchDownloadsTheShowAndOpensItsDashboard() throws Exception {
		// finishSync takes what launch() returns, and the sync has run to its end before anything
		// below is queried.
		StartExample.finishSync(StartExample.launch());
		assertTrue(FMDatabase.queryHasResults(app, "SELECT rowid FROM exhibitors WHERE name = ?", new String[] {"Atlantic Dredging Co."}));
		assertEquals("Ports 2027 \u2013 Harbour Engineering Conference", SyncEngine.getShowRecord(app).getString("name"));
		Intent dashboard = StartExample.dashboardIntent();
		assertNotNull(dashboard);
		// The dashboard is checked as rendered HTML, with its heading and button captions pulled
		// out by StartExample's pattern helpers.
		String html = StartExample.html(StartExample.open(dashboard));
		assertEquals("Ports 2027", StartExample.first("<h1>(.*?)</h1>", html));
		List<String> buttons = StartExample.buttons(html);
		// features.android.buttonOrder puts these first; the custom caption renames Locate Me
		assertEquals(Arrays.asList("Sessions", "Exhibitors", "Speakers", "Maps"), buttons.subList(0, 4));
		assertTrue(buttons.containsAll(Arrays.asList("Social Events", "Abstracts", "Products", "Find a Booth", "Special Offers", "Messages", "Registration")));
		// Lead buttons stay off: the show record's locked map leaves this no exhibitor device
		assertFalse(buttons.contains("Leads"));
		// The sync's upload was answered: a welcome message and this install's FMID
		assertTrue(html.contains("Welcome to Ports 2027"));
		// The stored FMID must be five digits starting with 3, such as "30417". The "" default
		// fails the match, so a missing FMID fails the test.
		assertTrue(app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("FMID", "").matches("3\\d{4}"));
	}

	@Test
	public void aLaterLaunchWithNoNewerShowKeepsTheDatabase() throws Exception {
		StartExample.finishSync(StartExample.launch());
		assertNotNull(StartExample.dashboardIntent());
		// A marker table that can only still exist later if the database file was not replaced by
		// a new download.
		FMDatabase.getDatabase(app).execSQL("CREATE TABLE keptSinceFirstLaunch (x INTEGER)");
		// Nine hours on, past forcedSyncHours (8), the launch syncs and asks for the version again
		SharedPreferences prefs = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// Moving last_sync_date back by 9 × 3,600,000 = 32,400,000 ms makes the last sync look
		// nine hours old.
		prefs.edit().putLong("last_sync_date", prefs.getLong("last_sync_date", 0) - 9 * 3600000L).commit();
		StartExample.finishSync(StartExample.launch());
		// The version check found nothing newer, so no update was downloaded and the marker table
		// below survives.
		assertFalse(SyncEngine.downloadedUpdates());
		assertTrue(FMDatabase.queryHasResults(app, "SELECT name FROM sqlite_master WHERE name = ?", new String[] {"keptSinceFirstLaunch"}));
		assertNotNull(StartExample.dashboardIntent());
	}

	@Test
	public void aServerAnsweringWithErrorsLeavesTheOfflineDialog() throws Exception {
		// EventServer reads this property, so its answers carry status 503 for this test only.
		System.setProperty(EventServer.ERROR_STATUS, "503");
		StartExample.finishSync(StartExample.launch());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Internet is required to initialize this app", shadowOf(dialog).getTitle().toString());
		// Without a successful first sync there is no valid database, and so no dashboard intent
		// either.
		assertFalse(FMDatabase.isValidDatabase(app));
		assertNull(StartExample.dashboardIntent());
	}
}
