package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The show database: nested track matching, the show's days in its own zone, no database. */
@RunWith(RobolectricTestRunner.class)
public class FMDatabaseTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The open database and the track and session-type caches would otherwise carry over from
		// the previous test's file.
		FMDatabase.resetDatabase();
		FMDatabaseConveniences.resetTrackCache();
		FMDatabaseConveniences.resetCachedSessionType();
		// Each test starts with no show file; noDatabaseAndAnEmptyShow depends on that before it
		// writes one.
		FMDatabase.getDatabasePath(ctx).delete();
	}

	/** Writes a show file with the given statements, as a download would leave it. */
	private void showDatabase(String... sql) {
		File file = FMDatabase.getDatabasePath(ctx);
		// The databases directory need not exist yet in a fresh app, and opening a file there
		// would fail without it.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE shows (currentRevision INTEGER, timeZone TEXT)");
		// Tracks carry only parentServerId, so nesting has to be worked out from the parent links.
		db.execSQL("CREATE TABLE tracks (serverId TEXT, parentServerId TEXT, title TEXT, trackType TEXT)");
		db.execSQL("CREATE TABLE trackSessions (trackId INTEGER, sessionId INTEGER)");
		// An explicit rowid key lets the inserts fix the session ids that trackSessions and
		// schedules point at.
		db.execSQL("CREATE TABLE sessions (rowid INTEGER PRIMARY KEY, title TEXT, typeId INTEGER)");
		db.execSQL("CREATE TABLE schedules (rowid INTEGER PRIMARY KEY, sessionId INTEGER, date INTEGER, duration REAL)");
		db.execSQL("CREATE TABLE papers (serverId TEXT, name TEXT, embargoDate INTEGER, encryptedAsJson TEXT)");
		for (String s : sql) {
			db.execSQL(s);
		}
		// Closed so the code under test opens the finished file itself.
		db.close();
	}

	@Test
	public void aTrackMatchesTheSessionsOfItsSubTracks() {
		// Root A (untyped) with child B, and root L of type "Level"; the file has no hierarchy numbers
		showDatabase("INSERT INTO shows VALUES (1, 'UTC')",
				"INSERT INTO tracks VALUES ('A', NULL, 'A', NULL), ('B', 'A', 'B', NULL), ('L', NULL, 'L', 'Level')",
				"INSERT INTO sessions VALUES (1, 'in B', 2), (2, 'in A', 2), (3, 'in L', 2), (4, 'in B and L', 5)",
				"INSERT INTO trackSessions VALUES (2, 1), (1, 2), (3, 3), (2, 4), (3, 4)",
				"INSERT INTO schedules VALUES (11, 1, 0, 60), (12, 2, 0, 60), (13, 3, 0, 60), (14, 4, 0, 60)");

		// Tracks get rowids A=1, B=2, L=3 in insert order; A covers its own session 2 and B's
		// sessions 1 and 4, so schedules 11, 12 and 14.
		assertEquals(new HashSet<String>(Arrays.asList("11", "12", "14")), FMDatabaseConveniences.schedulesMatchingTracks(ctx, Arrays.asList("A"), null));
		assertEquals(new HashSet<String>(Arrays.asList("11")), FMDatabaseConveniences.schedulesMatchingTracks(ctx, Arrays.asList("B"), "2"));
		// Several tracks must all match: A's sessions {1,2,4} and L's {3,4} share only 4, which is
		// of type 5.
		assertEquals(new HashSet<String>(Arrays.asList("14")), FMDatabaseConveniences.schedulesMatchingTracks(ctx, Arrays.asList("A", "L"), "5"));
		assertTrue(FMDatabaseConveniences.schedulesMatchingTracks(ctx, Arrays.asList("A", "L"), "2").isEmpty());

		// Untyped roots are offered under "track", then each named type in turn.
		assertEquals(Arrays.asList("track", "Level"), new FMDatabaseConveniences.TrackCacher(ctx).unselectedTrackTypes);
		HashMap<String, String> picked = new HashMap<String, String>();
		picked.put("track", "A");
		assertEquals(Arrays.asList("Level"), new FMDatabaseConveniences.TrackCacher(ctx, picked, null, "5", "track").unselectedTrackTypes);
		// Under A no type-2 session is in L, so Level has nothing left to narrow.
		assertTrue(new FMDatabaseConveniences.TrackCacher(ctx, picked, null, "2", "track").unselectedTrackTypes.isEmpty());
		// Under A its children are still to browse, until one of them is picked
		assertEquals(Arrays.asList("track"), new FMDatabaseConveniences.TrackCacher(ctx, picked, "A", "2", "track").unselectedTrackTypes);
		picked.put("track", "B");
		assertTrue(new FMDatabaseConveniences.TrackCacher(ctx, picked, "A", "2", "track").unselectedTrackTypes.isEmpty());
	}

	@Test
	public void showDaysAreCountedInTheShowsZone() {
		// 2013-03-04 23:30 UTC is 03-05 08:30 in Tokyo; 2013-03-06 14:00 UTC is 03-06 23:00 there
		showDatabase("INSERT INTO shows VALUES (1, 'Asia/Tokyo')",
				"INSERT INTO sessions VALUES (1, 'first', 0), (2, 'last', 0)",
				"INSERT INTO schedules VALUES (1, 1, 1362439800, 30), (2, 2, 1362578400, 90)");

		assertEquals("Asia/Tokyo", FMDatabase.getTimeZone(ctx).getID());
		Date earliest = FMDatabase.getEarliestScheduleDate(ctx);
		// Midnight 03-05 in Tokyo, which is 15:00 UTC on 03-04: the first day starts at the zone's
		// midnight, not at the first session.
		assertEquals(1362409200000L, earliest.getTime());
		// 03-05 and 03-06 in Tokyo, though the UTC dates span 03-04 to 03-06.
		assertEquals(2, FMDatabase.getNumberOfDays(ctx));
		assertEquals(earliest, FMDatabase.getEffectiveDate(ctx));
		assertEquals(1362439800000L, FMDatabase.getShowStartDate(ctx).getTime());
		// 14:00 UTC plus one hour is midnight after 03-06 in Tokyo, so the end is the close of the
		// last day and not the session's end.
		assertEquals(1362582000000L, FMDatabase.getShowEndDate(ctx).getTime());
	}

	@Test
	public void noDatabaseAndAnEmptyShow() {
		// A missing file yields null, and none is created.
		assertNull(FMDatabase.getDatabase(ctx));
		assertFalse(FMDatabase.isValidDatabase(ctx));
		// Queries and unlocking with no database return quietly instead of throwing.
		assertFalse(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM papers WHERE encryptedAsJson IS NOT NULL", null));
		FMDatabase.unlockAbstracts(ctx);
		assertEquals(TimeZone.getDefault(), FMDatabase.getTimeZone(ctx));

		// A single shows row with no zone and no schedules still counts as a valid show.
		showDatabase("INSERT INTO shows VALUES (1, NULL)");
		assertTrue(FMDatabase.isValidDatabase(ctx));
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// With no schedules the effective date is today's midnight in the device's zone.
		assertEquals(today.getTime(), FMDatabase.getEffectiveDate(ctx));
		assertEquals(1, FMDatabase.getNumberOfDays(ctx));
	}

	@Test
	public void aPaperStaysEmbargoedWhileItsContentIsHidden() {
		// Embargo dates are stored in Unix seconds.
		long now = new Date().getTime() / 1000;
		showDatabase("INSERT INTO shows VALUES (1, 'UTC')",
				"INSERT INTO papers VALUES ('past', 'P', " + (now - 60) + ", NULL), ('future', 'F', " + (now + 3600) + ", NULL), "
						+ "('hidden', '', " + (now - 60) + ", 'x')");
		FMDatabase.unlockAbstract(ctx, "hidden");
		assertFalse(FMDatabase.isAbstractEmbargoed(ctx, "past"));
		assertTrue(FMDatabase.isAbstractEmbargoed(ctx, "future"));
		// A past date does not lift the embargo while encryptedAsJson is still set, even after the
		// unlock call.
		assertTrue(FMDatabase.isAbstractEmbargoed(ctx, "hidden"));
	}
}
