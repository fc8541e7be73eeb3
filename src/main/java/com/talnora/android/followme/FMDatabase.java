package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The downloaded show database: one shared writable handle, dropped before each download swaps
 * the file, plus the show's time zone, days and abstract embargo read from it.
 */
public class FMDatabase {
	/**
	 * Null until the first open and again after resetDatabase.
	 */
	static SQLiteDatabase database;
	private static final ReentrantLock lock = new ReentrantLock();

	public static File getDatabasePath(Context ctx) {
		return ctx.getDatabasePath("show.sqlite3");
	}

	/**
	 * Null while no show database file exists. Opening a file whose track tree has no hierarchy
	 * numbers yet numbers it, since the track filters read them.
	 */
	public static SQLiteDatabase getDatabase(Context ctx) {
		// Checked once outside the lock and again inside, so only one thread opens the file.
		if (database == null) {
			lock.lock();
			try {
				File file = getDatabasePath(ctx);
				if (database == null && file.exists()) {
					// NO_LOCALIZED_COLLATORS opens the file without the locale metadata table.
					database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
							SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					// Runs with the lock held and after database is set. Its queries call
					// getDatabase again, and that call finds the handle already open.
					fixTracks(ctx);
				}
			} finally {
				lock.unlock();
			}
		}
		return database;
	}

	private static void fixTracks(Context ctx) {
		try {
			SyncEngine.checkForFixedTracks(ctx);
			// Only a tree whose roots lack lowerHierarchyTest gets numbered, so an already
			// numbered file skips this.
			if (queryHasResults(ctx, "SELECT rowid FROM tracks WHERE parentServerId IS NULL AND lowerHierarchyTest IS NULL", null)) {
				// The numbering commits as a whole. A failure rolls it back and leaves no partial
				// numbers.
				database.beginTransaction();
				try {
					SyncEngine.startFixTracks(ctx);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		} catch (SQLiteException e) {
			// A file without a tracks table has no tree to number
		}
	}

	/**
	 * Called before a download replaces the file, so the next getDatabase opens the new one.
	 */
	public static void resetDatabase() {
		lock.lock();
		try {
			if (database != null) {
				database.close();
			}
			database = null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * False instead of throwing, also with no database: the sync thread calls this.
	 */
	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		try {
			Cursor c = getDatabase(ctx).rawQuery(sql, args);
			boolean result = c.moveToFirst();
			c.close();
			return result;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isValidDatabase(Context ctx) {
		return queryHasResults(ctx, "SELECT rowid FROM shows LIMIT 1", null);
	}

	/**
	 * The zone id in shows.timeZone, else the device's zone.
	 */
	public static TimeZone getTimeZone(Context ctx) {
		try {
			Cursor c = getDatabase(ctx).rawQuery("SELECT timeZone FROM shows WHERE timeZone IS NOT NULL LIMIT 1", null);
			try {
				if (c.moveToFirst()) {
					// An unknown zone id gives GMT, not the device zone.
					return TimeZone.getTimeZone(c.getString(0));
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			// No database or no zone column
		}
		return TimeZone.getDefault();
	}

	/**
	 * First and last schedule start, in ms; both now when the show has no schedules.
	 */
	private static long[] scheduleRange(Context ctx) {
		long now = new Date().getTime();
		long[] range = new long[] {now, now};
		Cursor c = getDatabase(ctx).rawQuery("SELECT MIN(date), MAX(date) FROM schedules", null);
		// MIN over no rows still returns one row holding NULL, hence the null check.
		if (c.moveToFirst() && !c.isNull(0)) {
			for (int i = 0; i < 2; i++) {
				// Seconds to ms. For example, 1700000000 becomes 1700000000000.
				range[i] = (long) (c.getDouble(i) * 1000);
			}
		}
		c.close();
		return range;
	}

	private static Date dayStart(Context ctx, long ms) {
		Calendar cal = Calendar.getInstance(getTimeZone(ctx));
		cal.setTimeInMillis(ms);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Midnight, in the show's zone, of the first show day.
	 */
	public static Date getEarliestScheduleDate(Context ctx) {
		return dayStart(ctx, scheduleRange(ctx)[0]);
	}

	public static Date getShowStartDate(Context ctx) {
		return new Date(scheduleRange(ctx)[0]);
	}

	/**
	 * Midnight, in the show's zone, that ends the last show day.
	 */
	public static Date getShowEndDate(Context ctx) {
		Calendar cal = Calendar.getInstance(getTimeZone(ctx));
		cal.setTime(dayStart(ctx, scheduleRange(ctx)[1]));
		// Adding a calendar day keeps local midnight across a daylight-saving change, where adding
		// 24 hours would not.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}

	/**
	 * Show days from the first through the day of the last schedule, counted in the show's zone.
	 */
	public static int getNumberOfDays(Context ctx) {
		Calendar cal = Calendar.getInstance(getTimeZone(ctx));
		cal.setTime(getEarliestScheduleDate(ctx));
		Date lastDay = dayStart(ctx, scheduleRange(ctx)[1]);
		int n = 1;
		// Counts calendar days, so daylight-saving shifts don't matter. A show from Monday to
		// Wednesday gives 3.
		while (cal.getTime().before(lastDay)) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			n++;
		}
		return n;
	}

	/**
	 * The day the schedule opens on: today while the show runs, else the first show day.
	 */
	public static Date getEffectiveDate(Context ctx) {
		Date earliest = getEarliestScheduleDate(ctx);
		Date today = dayStart(ctx, new Date().getTime());
		// Before the first day or after the last one, the schedule opens on the first day.
		if (today.before(earliest) || today.after(dayStart(ctx, scheduleRange(ctx)[1]))) {
			return earliest;
		}
		return today;
	}

	/**
	 * A paper is embargoed until its embargoDate, and for as long as its content is held in
	 * encryptedAsJson.
	 */
	public static boolean isAbstractEmbargoed(Context ctx, String paperServerId) {
		// embargoDate is in seconds, hence the division by 1000.
		return queryHasResults(ctx, "SELECT rowid FROM papers WHERE serverId = ? AND (encryptedAsJson IS NOT NULL OR embargoDate > ?)",
				new String[] {paperServerId, Long.toString(new Date().getTime() / 1000)});
	}

	/**
	 * Unlocking would mean decoding papers.encryptedAsJson, which this app does not do: a paper
	 * holding it stays embargoed (isAbstractEmbargoed), and a plain paper needs nothing.
	 */
	public static void unlockAbstract(Context ctx, String paperServerId) {
	}

	public static void unlockAbstracts(Context ctx) {
	}
}
