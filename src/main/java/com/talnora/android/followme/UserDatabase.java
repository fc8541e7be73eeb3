/*
 * Keeps the app's per-user SQLite store and the static helpers that read and write it. getDatabase
 * opens the file on first use, creates any missing tables, adds columns that older stores lack,
 * and runs a one-time tag conversion; each helper that touches the user store goes through it, so
 * whichever helper is called first triggers that setup. Most helpers translate local row ids from
 * the FMDatabase store into server ids and then record bookmarks, visits, scans, ratings, leads
 * and downloads under those ids. Exhibitor, schedule and document bookmarks are soft-deleted
 * through an isDeleted flag, while abstract, person and abstract-visit entries are deleted
 * outright. Usage is appended to userStatistics by logAction, and timed entries are measured
 * through a start-time map that timeAction and stopTimingAction share.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Has only static members, so the open database handle and the timing map are shared by every
 * caller in the process.
 */
public class UserDatabase
{
    /**
     * Stays null until getDatabase first opens the store, and is reused for every later call after
     * that. If openDatabase itself throws, it remains null and getDatabase returns null.
     */
    static SQLiteDatabase database;
    /**
     * Held while the store is opened and upgraded, so one caller's setup steps finish before the
     * lock is released.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Maps an action name to its start time in milliseconds. timeAction creates it and
     * stopTimingAction reads it. Only the action name is the key, so a second timeAction for the
     * same action replaces the earlier start time.
     */
    static HashMap<String, Long> sTimedActions;

    /**
     * Returns the shared handle. The first call does the whole setup in this order: open the file,
     * create the tables in one transaction, remap colors, probe for and add missing columns, then
     * convert exhibitor tags once.
     */
    public static SQLiteDatabase getDatabase(Context ctx)
    {
        if (database == null)
        {
            lock.lock();
            try {
                // Opens user.sqlite3 in the app's database directory by absolute path.
                // CREATE_IF_NECESSARY creates the file on a fresh install, and
                // NO_LOCALIZED_COLLATORS skips Android's locale collator setup.
                database = SQLiteDatabase.openDatabase(ctx.getDatabasePath("user.sqlite3").getAbsolutePath(), null,
                        SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            
                // All CREATE TABLE IF NOT EXISTS statements run in one transaction, so a fresh
                // store gets every table at once. Tables that already exist are left as they are,
                // which is why columns added to these statements later also need the
                // probe-and-ALTER steps below.
                database.beginTransaction();
                database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleItems (rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT COLLATE NOCASE, location TEXT COLLATE NOCASE, color INTEGER, duration REAL, isFromServer INTEGER, date REAL, isExternal INTEGER, scheduleServerId TEXT COLLATE NOCASE, notes TEXT COLLATE NOCASE, isDeleted INTEGER, prepopulated INTEGER, exhibitorServerId TEXT COLLATE NOCASE, serverId INTEGER, synced INT, exported INT, calendarEventId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, hasVisited INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userStatistics (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, action TEXT, serverId TEXT, subId TEXT, duration REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userExhibitorVisits (rowid INTEGER PRIMARY KEY AUTOINCREMENT, synced INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, exhibitorServerId TEXT COLLATE NOCASE)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userDownloads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, name TEXT, url TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL, preloaded TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friends (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, profileThumbUrl TEXT, twitterProfile TEXT, firstName TEXT, title TEXT, lastName TEXT, company TEXT, scheduleSharedByFriend INT, profileImageUrl TEXT, statusExhibitorId TEXT, phone TEXT, timeStamp INT, statusDate REAL, serverId TEXT COLLATE NOCASE, shareSchedule INT, email TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friendRequests(rowiid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, profileThumbUrl TEXT, key TEXT, ignored INTEGER, attendeeId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userMessages (rowid INTEGER PRIMARY KEY AUTOINCREMENT, read INTEGER, fromAttendeeId TEXT, date REAL, serverId TEXT, fromExhibitorId TEXT, message TEXT, subject TEXT, meetingId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS friendScheduleItems(rowId INTEGER PRIMARY KEY AUTOINCREMENT, scheduleId INTEGER, deleted INTEGER, name TEXT, color TEXT, notes TEXT, duration REAL, isFromServer INTEGER, date REAL, isDeleted INTEGER, location TEXT, exhibitorId INTEGER, serverId INTEGER, isExternal INTEGER, scheduleServerId TEXT, friendId INTEGER, exhibitorServerId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS completedGoals (rowid INTEGER PRIMARY KEY AUTOINCREMENT, huntId TEXT, goalCode TEXT, goalId TEXT, date REAL, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_responses (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyServerId TEXT, otherId TEXT, date REAL, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS survey_response_answers (rowid INTEGER PRIMARY KEY AUTOINCREMENT, surveyId INTEGER, questionId INTEGER, value TEXT, speakerId TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAssets(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, serverId TEXT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userReadAlerts(rowid INTEGER PRIMARY KEY AUTOINCREMENT, alertServerId TEXT, read INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userNotes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, linkedName TEXT, notes TEXT, linkedId TEXT, noteType TEXT, synced INT, date REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocuments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, orderId TEXT, productId TEXT, state TEXT, purchaseTime TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDocTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, documentServerId TEXT, isDeleted INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPremiumDownloads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, serverId TEXT, url TEXT, name TEXT, localPath TEXT, completed INT, totalSize INT, amountCompleted INT, lastAttempt REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS leads(rowid INTEGER PRIMARY KEY AUTOINCREMENT, badgeId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, date REAL, email TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS registrants(rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetings(rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT, name TEXT, boothServerId TEXT, synced INTEGER , duration REAL, location TEXT, date TEXT, serverId TEXT, exhibitorServerId TEXT, attendeeId TEXT, notes TEXT, topic TEXT, hidden INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingResponses(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingId INTEGER, response INTEGER, comment TEXT, date TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingAttendees(rowid INTEGER PRIMARY KEY AUTOINCREMENT, meetingServerId TEXT, pictureUrl TEXT, accepted INTEGER, attendeeId TEXT, name TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, serverId TEXT, staff INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS meetingComments(rowid INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, attendeeId TEXT, text TEXT, meetingServerId TEXT, synced INTEGER)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userScannedCodes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fullUri TEXT, date REAL)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userPersonTags(rowid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userAbstractVisits(rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, name TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userFlaggedPhotos(rowid INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
                database.execSQL("CREATE TABLE IF NOT EXISTS userScheduleRatings (rowid INTEGER PRIMARY KEY AUTOINCREMENT, date REAL, scheduleId TEXT, rating INTEGER, q1 INTEGER, q2 INTEGER, q3 INTEGER, q4 INTEGER, q5 INTEGER, comments TEXT, uploaded INTEGER)");
                // Marking the transaction successful before endTransaction commits it. Ending a
                // transaction without this mark rolls back the table creation.
                database.setTransactionSuccessful();
                database.endTransaction();

                // Remap legacy schedule item colors
                Cursor c = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '12607520'", null);
                // Rows holding 12607520 are rewritten to 8385 first. The second pass then looks
                // only for 8384, so rows changed here are not touched again. The quoted literal is
                // compared against an INTEGER column, so SQLite's affinity rules compare it as the
                // number.
                while (c.moveToNext())
                {
                    // Each matching row is updated on its own by rowid. The new value is bound as
                    // a string and stored as an integer through the column's INTEGER affinity.
                    database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] {Integer.toString(8385), c.getString(0)});
                }
                c.close();

                // Rows holding 8384 become 12607521, which is the same color that bookmark gives
                // to new schedule items.
                c = database.rawQuery("SELECT rowid FROM userScheduleItems WHERE color = '8384'", null);
                while (c.moveToNext())
                {
                    database.execSQL("UPDATE userScheduleItems SET color = ? WHERE rowid = ?", new String[] {Integer.toString(12607521), c.getString(0)});
                }
                c.close();

                // Add columns missing from older schemas
                try
                {
                    // The probe selects the columns. If any of them is missing, SQLite rejects the
                    // statement when it prepares it, and the catch adds both columns. Nothing
                    // reads the cursor; it is opened only to test the schema.
                    c = database.rawQuery("SELECT exported, calendarEventId FROM userScheduleItems", null);
                    c.close();
                }
                catch (SQLiteException e)
                {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN exported INT");
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN calendarEventId TEXT");
                }

                try
                {
                    // This and the probes after it catch Exception instead of SQLiteException. Any
                    // failure of the probe query leads to the ALTER statements in its catch.
                    c = database.rawQuery("SELECT subId FROM userStatistics LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userStatistics ADD COLUMN subId TEXT");
                }

                try
                {
                    c = database.rawQuery("SELECT location FROM userScheduleItems LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN location TEXT");
                }

                try
                {
                    // One probe stands for a group of columns: if q1 is missing, all five question
                    // columns and comments are added together.
                    c = database.rawQuery("SELECT q1 FROM userScheduleRatings LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q1 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q2 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q3 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q4 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN q5 INTEGER");
                    database.execSQL("ALTER TABLE userScheduleRatings ADD COLUMN comments TEXT");
                }

                try
                {
                    // A missing serverId column also leads to adding synced to userScheduleItems
                    // and to userExhibitorTags.
                    c = database.rawQuery("SELECT serverId FROM userScheduleItems LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN serverId INTEGER");
                    database.execSQL("ALTER TABLE userScheduleItems ADD COLUMN synced INTEGER");
                    database.execSQL("ALTER TABLE userExhibitorTags ADD COLUMN synced INTEGER");
                }

                try
                {
                    c = database.rawQuery("SELECT synced FROM meetingResponses LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingResponses ADD COLUMN synced INTEGER");
                }

                try
                {
                    c = database.rawQuery("SELECT meetingId FROM userMessages LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userMessages ADD COLUMN meetingId TEXT");
                }

                try
                {
                    c = database.rawQuery("SELECT hidden FROM meetings LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetings ADD COLUMN hidden INTEGER");
                }

                try
                {
                    c = database.rawQuery("SELECT staff FROM meetingAttendees LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN staff INTEGER");
                }

                try
                {
                    c = database.rawQuery("SELECT phone FROM meetingAttendees LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN phone TEXT");
                }

                try
                {
                    c = database.rawQuery("SELECT title FROM meetingAttendees LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN title TEXT");
                }

                try
                {
                    c = database.rawQuery("SELECT company FROM meetingAttendees LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN company TEXT");
                }

                try
                {
                    c = database.rawQuery("SELECT email FROM meetingAttendees LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE meetingAttendees ADD COLUMN email TEXT");
                }

                try
                {
                    // A missing speakerId also leads to adding surveyServerId to the same table.
                    c = database.rawQuery("SELECT speakerId FROM survey_response_answers LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN speakerId TEXT");
                    database.execSQL("ALTER TABLE survey_response_answers ADD COLUMN surveyServerId TEXT");
                }

                try
                {
                    c = database.rawQuery("SELECT synced FROM userNotes LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userNotes ADD COLUMN synced INTEGER");
                }

                try
                {
                    c = database.rawQuery("SELECT date FROM userNotes LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userNotes ADD COLUMN date TEXT");
                }

                try
                {
                    c = database.rawQuery("SELECT preloaded FROM userDownloads LIMIT 1", null);
                    c.close();
                }
                catch (Exception e)
                {
                    database.execSQL("ALTER TABLE userDownloads ADD COLUMN preloaded TEXT");
                }

                // The one-time exhibitor tag conversion is guarded by the tagUpgradeCompleted flag
                // in the private USER_DB preferences. Once that flag is committed, later opens
                // skip this block.
                SharedPreferences settings = ctx.getSharedPreferences("USER_DB", 0);
                if (!settings.getBoolean("tagUpgradeCompleted", false))
                {
                    SQLiteDatabase showDatabase = FMDatabase.getDatabase(ctx);
                    // Live tags are those with isDeleted null or not 1. Each tag's
                    // exhibitorServerId is looked up as a rowid in the FMDatabase exhibitors
                    // table.
                    c = database.rawQuery("SELECT exhibitorServerId, rowid FROM userExhibitorTags WHERE isDeleted IS NULL OR isDeleted <> 1", null);
                    while (c.moveToNext())
                    {
                        String oldRowId = c.getString(0);
                        Cursor newExhibitorTag = showDatabase.rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[]{oldRowId});
                        // When a match is found, a new tag with the real serverId is inserted and
                        // the old row is soft-deleted. For example, a tag holding "42", where
                        // exhibitors row 42 has serverId "abc", becomes a new live row "abc", and
                        // the old row gets isDeleted 1. Tags with no match stay unchanged.
                        if (newExhibitorTag.moveToFirst())
                        {
                            database.execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[]{ newExhibitorTag.getString(0), "0" });
                            database.execSQL("UPDATE userExhibitorTags SET isDeleted = 1 WHERE rowid = ?", new String[]{ Long.toString(c.getLong(1)) });
                        }
                        newExhibitorTag.close();
                    }
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("tagUpgradeCompleted", true);
                    // commit writes the flag synchronously. The flag is set even when no tags were
                    // converted, so the conversion runs at most once after it succeeds.
                    editor.commit();
                }
            }
            catch (SQLiteException sqlcode)
            {
                sqlcode.printStackTrace();
            }
            finally {
                // Unlocking in finally releases the lock whether setup succeeds or fails.
                lock.unlock();
            }
        }

        return database;
    }

    /**
     * Reports true when at least one row holds exactly this url.
     */
    public static boolean isPhotoFlagged(Context ctx, String url)
    {
        return queryHasResults(ctx, "SELECT rowid FROM userFlaggedPhotos WHERE url = ?", new String[] { url });
    }

    /**
     * Inserts without checking for an existing row. Flagging the same url twice adds two rows, and
     * isPhotoFlagged still reports true.
     */
    public static void flagPhoto(Context ctx, String url)
    {
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        UserDatabase.getDatabase(ctx).insert("userFlaggedPhotos", null, cv);
    }

    public static boolean isAbstractBookmarked(Context ctx, String abstractId)
    {
        // An abstract counts as bookmarked when any userAbstractTags row has this serverId.
        return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ?", new String[] { abstractId });
    }

    /**
     * Checks first and then removes or adds, so each call flips the current state. Each branch
     * also logs its own statistics action.
     */
    public static void toggleAbstractBookmark(Context ctx, String name, String abstractId)
    {
        if (isAbstractBookmarked(ctx, abstractId))
        {
            removeAbstractBookmark(ctx, abstractId);
        }
        else
        {
            addAbstractBookmark(ctx, name, abstractId);
        }
    }

    private static void addAbstractBookmark(Context ctx, String name, String abstractId)
    {
        // The statistics row is written before the bookmark row.
        logAction(ctx, "Added abstract bookmark");
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("serverId", abstractId);
        db.insert("userAbstractTags", null, values);
    }

    private static void removeAbstractBookmark(Context ctx, String abstractId)
    {
        logAction(ctx, "Removed abstract bookmark");
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        // Deletes every row with this serverId outright. These bookmarks keep no isDeleted
        // history.
        db.execSQL("DELETE FROM userAbstractTags WHERE serverId = ?", new String[] {abstractId});
    }

    /**
     * Every scan is stored with its full text and a time in seconds. Only codes that begin with
     * SyncEngine.abbreviation(ctx) are parsed further to find a descriptive type. Other codes are
     * stored without a type.
     */
    public static void saveQRCode(Context ctx, String scannedCode)
    {
        ContentValues cv = new ContentValues();
        Uri uri = Uri.parse(scannedCode);

        // Milliseconds are divided down to whole seconds; for example, 5,999 ms becomes "5". The
        // string goes into a REAL column.
        String currentDate = Long.toString(new Date().getTime() / 1000);
        cv.put("date", currentDate);
        cv.put("fullUri", scannedCode);

        if (scannedCode.startsWith(SyncEngine.abbreviation(ctx)))
        {
            // Query the names of the item we're scanning
            HashMap<String, String> parameters = new HashMap<String, String>();
            String query = uri.getQuery();
            String uriHost = uri.getHost();
            if (query != null && uriHost != null)
            {
                // Splits the query on '&' and then each part on '='. For example,
                // "exhibitor=A%20B&flag" gives exhibitor → "A B" and flag → null. Only the value
                // is URI-decoded, and for "a=b=c" only "b" is kept.
                String[] queryParts = query.split("&");
                for (String s : queryParts)
                {
                    String[] pparts = s.split("=");
                    if (pparts.length > 1)
                    {
                        parameters.put(pparts[0], Uri.decode(pparts[1]));
                    }
                    else
                    {
                        parameters.put(pparts[0], null);
                    }
                }

                Cursor c = null;
                // The host picks both the table and the parameter used to look up the name. A
                // missing parameter binds null, which matches no row.
                if (uriHost.equals("exhibitor"))
                {
                    // This block runs only when the URI has a host, so uriHost is not null here.
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{parameters.get("exhibitor")});
                }
                else if (uriHost.equals("product"))
                {
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[]{parameters.get("product")});
                }
                else if (uriHost.equals("video"))
                {
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorVideos WHERE permalink = ?", new String[]{parameters.get("url")});
                }
                else if (uriHost.equals("qrLead"))
                {
                    // For qrLead, the keys are checked in the order handout, video, product,
                    // exhibitor, and the first key present decides the table.
                    if (parameters.containsKey("handout"))
                    {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorHandouts WHERE serverId = ?", new String[]{parameters.get("handout")});
                    }
                    else if (parameters.containsKey("video"))
                    {
                        // SQLite column names are case-insensitive, so serverid here matches a
                        // serverId column.
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitorVideos WHERE serverid = ?", new String[]{parameters.get("video")});
                    }
                    else if (parameters.containsKey("product"))
                    {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[]{parameters.get("product")});
                    }
                    else if (parameters.containsKey("exhibitor"))
                    {
                        c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[]{parameters.get("exhibitor")});                    
                    }
                }
                else if (uriHost.equals("event"))
                {
                    // Resolves an event's schedule serverId to the title of the session it belongs
                    // to.
                    c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title FROM schedules, sessions WHERE schedules.sessionId = sessions.rowId AND schedules.serverId = ?", new String[]{ parameters.get("event") });
                }
                // Only the first matching row is used, and its name becomes the type.
                if (c != null && c.moveToFirst())
                {
                    cv.put("type", c.getString(0));
                    c.close();
                }
            }
            if (!cv.containsKey("type") && uriHost != null && uriHost.length() > 0)
            {
                // When no name was found, the host is used as the type with its first letter
                // capitalized, for example "exhibitor" becomes "Exhibitor". A host that is null or
                // empty leaves the type unset.
                cv.put("type", uriHost.substring(0, 1).toUpperCase() + uriHost.substring(1));
            }
        }
        // Inserts on every call, so scanning the same code twice stores two rows.
        UserDatabase.getDatabase(ctx).insert("userScannedCodes", null, cv);
    }

    public static boolean isQRCodeScanned(Context ctx, String scannedCode)
    {
        // Matches the full scanned text exactly. A code that differs in any character, including
        // case, counts as not scanned.
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userScannedCodes WHERE fullUri = ?", new String[] {scannedCode});
        return c.moveToFirst();
    }

    /**
     * Refreshes the name, date, duration and location of each bookmarked item from the show
     * database, matched by schedule serverId. Bookmarks whose schedule is gone keep their old
     * values.
     */
    public static void updateBookmarks(Context ctx)
    {
        SQLiteDatabase db = getDatabase(ctx);
        Cursor c = db.rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL", null);
        while (c.moveToNext())
        {
            // The location is the schedule's own locationDescription unless it is null or empty.
            // In that case the session's locationDescription is used instead: '' and "Hall B" give
            // "Hall B".
            Cursor session = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title, schedules.date, schedules.duration, coalesce(nullif(schedules.locationDescription, ''), sessions.locationDescription), sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[]{c.getString(1)});
            if (session.moveToFirst())
            {
                // The date is read with getLong, so any fractional seconds are dropped: 1234.5 is
                // stored as "1234". The query selects rows whatever their isDeleted value, so
                // soft-deleted items are refreshed too.
                db.execSQL("UPDATE userScheduleItems SET name = ?, date = ?, duration = ?, location = ? WHERE rowid = ?", new String[] {session.getString(0), Long.toString(session.getLong(1)),
                            session.getString(2), session.getString(3), c.getString(0)});
            }
            session.close();
        }
        c.close();
    }

    /**
     * Expects scheduleId to match a schedules row. Its allowAddToSchedule value decides the
     * outcome: a value of 1 or more adds the item, 2 also shows a registration warning, and 0 or
     * less shows a dialog instead. Because it shows a Toast and an AlertDialog, the call has to
     * come from the UI thread with a context that can host a dialog.
     */
    static void bookmark(final Context ctx, String scheduleId, String name, double date, double duration, String location)
    {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.allowAddToSchedule FROM schedules WHERE schedules.serverId = ?", new String[] {scheduleId});
        c.moveToFirst();
        if (c.getInt(0) > 0)
        {
            if (c.getInt(0) == 2)
            {
                Toast.makeText(ctx, SyncEngine.localizeString(ctx, "addWarningMessage", "We have added this %%event%% to your schedule, but it requires registration."), Toast.LENGTH_LONG).show();
            }

            c.close();

            // New items get this color, which is the same value the open-time remap writes.
            Integer color = 12607521;

            c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userScheduleItems WHERE scheduleServerId = ?", new String[] { scheduleId });
            // An existing row, even a soft-deleted one, is brought back with isDeleted 0 and
            // synced 0 instead of a duplicate being inserted. In this branch its name, date,
            // duration and location are not changed.
            if (c.moveToFirst())
            {
                UserDatabase.getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 0, synced = 0 WHERE scheduleServerId = ?", new String[] { scheduleId });
            }
            else
            {
                // Every value is bound as a string; for example, a duration of 90.0 is sent as
                // "90.0" and the columns' affinity converts it.
                UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, name, date, duration, color, isDeleted, location) VALUES (?, ?, ?, ?, ?, ?, ?)", new String[] {scheduleId, name, Double.toString(date), Double.toString(duration), Integer.toString(color), "0", location});
            }
            // A statistics entry is logged only when the item is added or restored, not when the
            // dialog is shown.
            logAction(ctx, "Added Event to Schedule", scheduleId);
        }
        else
        {
            c.close();

            // The dialog's single button only dismisses it, and nothing is written to the store.
            new AlertDialog.Builder(ctx).setMessage(SyncEngine.localizeString(ctx, "noAddMessage", "This event can only be added to your schedule by adding it to your registration and linking your registration to this app in the settings screen."))
                                        .setTitle(SyncEngine.localizeString(ctx, "Unable to add to your schedule"))
                                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
        }
    }

    /**
     * Person bookmarks are keyed only by name, so this deletes every row with that name, and two
     * people who share a name share one bookmark.
     */
    public static void removePersonBookmark(Context ctx, String name)
    {
        UserDatabase.logAction(ctx, "Deleted person bookmark");
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        db.execSQL("DELETE FROM userPersonTags WHERE name = ?", new String[] {name});
    }

    /**
     * Inserts without checking for an existing row; togglePersonBookmark checks first.
     */
    public static void addPersonBookmark(Context ctx, String name)
    {
        UserDatabase.logAction(ctx, "Added person bookmark");
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        UserDatabase.getDatabase(ctx).insert("userPersonTags", null, cv);
    }

    public static boolean isPersonBookmarked(Context ctx, String name)
    {
        return UserDatabase.queryHasResults(ctx, "SELECT name FROM userPersonTags WHERE name = ?", new String[] { name });
    }

    public static void togglePersonBookmark(Context ctx, String name)
    {
        if (isPersonBookmarked(ctx, name))
        {
            removePersonBookmark(ctx, name);
        }
        else
        {
            addPersonBookmark(ctx, name);
        }
    }

    /**
     * Stores a purchase record. The int state and the long purchaseTime go into TEXT columns, so
     * they are stored as text such as "0".
     */
    public static void addPremiumDocument(Context context, String orderId, String productId, int state, long purchaseTime)
    {
        ContentValues values = new ContentValues();
        values.put("orderId", orderId);
        values.put("productId", productId);
        values.put("state", state);
        values.put("purchaseTime", purchaseTime);
        getDatabase(context).insert("userPremiumDocuments", null, values);
    }

    /**
     * Soft-deletes every item with this scheduleServerId and clears synced. The row stays, so
     * bookmark can restore it later.
     */
    static void removeScheduleBookmark(Context ctx, String scheduleId)
    {
        getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE scheduleServerId = ?", new String[] { scheduleId });
        logAction(ctx, "Removed Event from Schedule", scheduleId);
    }

    /**
     * Expects scheduleId to be a local schedules rowid that has a joined sessions row. The first
     * row supplies the serverId, the session title, the date, the duration and two location
     * columns.
     */
    public static void toggleScheduleBookmark(Context ctx, long scheduleId)
    {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, sessions.locationDescription FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?", new String[] { Long.toString(scheduleId) });
        c.moveToFirst();
        if (isScheduleBookmarked(ctx, scheduleId))
        {
            removeScheduleBookmark(ctx, c.getString(0));
        }
        else
        {
            String location = c.getString(4);
            // A null or empty schedule location falls back to the session's location column.
            if (location == null || location.length() == 0)
            {
                location = c.getString(6);
            }
            bookmark(ctx, c.getString(0), c.getString(1), c.getDouble(2), c.getDouble(3), location);
        }
        c.close();
    }

    /**
     * Translates the local rowid into a serverId and then looks at the first matching user row.
     * isDeleted null reads as 0 and counts as bookmarked; only 1 counts as removed. No user row
     * gives false.
     */
    public static boolean isScheduleBookmarked(Context ctx, long scheduleId)
    {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.serverId FROM schedules WHERE schedules.rowid = ?", new String[] { Long.toString(scheduleId) });
        c.moveToFirst();
        Cursor c2 = UserDatabase.getDatabase(ctx).rawQuery("SELECT isDeleted FROM userScheduleItems WHERE scheduleServerId = ?", new String[] { c.getString(0) });
        boolean ret = false;
        if (c2.moveToFirst())
        {
            ret = c2.getInt(0) != 1;
        }
        c.close();
        c2.close();

        return ret;
    }

    /**
     * Both branches first translate the local premiumDocuments rowid into its serverId, because
     * the tag table is keyed by serverId.
     */
    public static void toggleDocumentBookmark(Context ctx, long documentId)
    {
        if (isDocumentBookmarked(ctx, documentId))
        {
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
            c.moveToFirst();
            removeDocumentBookmark(ctx, c.getString(0));
            c.close();
        }
        else
        {
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
            c.moveToFirst();
            bookmarkDocument(ctx, c.getString(0));
            c.close();
        }
    }

    /**
     * Translates the local exhibitor rowid into its serverId. An unknown rowid gives false. Tags
     * with isDeleted null or 0 count as live.
     */
    public static boolean isExhibitorBookmarked(Context ctx, long exhibitorId)
    {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitors.serverId FROM exhibitors WHERE exhibitors.rowid = ?", new String[] { Long.toString(exhibitorId) });
        boolean ret = false;
        if (c.moveToFirst())
        {
            Cursor c2 = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND (isDeleted IS NULL or isDeleted = 0)", new String[] { c.getString(0) });
            ret = c2.getCount() > 0;
            c.close();
            c2.close();
        }

        return ret;
    }

    /**
     * Soft-deletes every tag row for this exhibitor and clears synced, then logs the untag.
     */
    static void removeExhibitorBookmark(Context ctx, String exhibitorId)
    {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] { exhibitorId });
        UserDatabase.logAction(ctx, "Untagged Exhibitor", exhibitorId);
    }

    /**
     * Soft-deletes the visit rows in the same way, so visitExhibitor can bring them back.
     */
    static void removeExhibitorVisited(Context ctx, String exhibitorServerId)
    {
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isDeleted = 1, synced = 0 WHERE exhibitorServerId = ?", new String[] {exhibitorServerId});
        UserDatabase.logAction(ctx, "Unvisit Exhibitor", exhibitorServerId);
    }

    /**
     * Uses the String overload of isExhibitorBookmarked, which reads only the user store and needs
     * no exhibitor row in FMDatabase.
     */
    public static void toggleExhibitorBookmark(Context ctx, String exhibitorServerId)
    {
        if (isExhibitorBookmarked(ctx, exhibitorServerId))
        {
            removeExhibitorBookmark(ctx, exhibitorServerId);
        }
        else
        {
            bookmarkExhibitor(ctx, exhibitorServerId);
        }
    }

    /**
     * Expects documentId to match a premiumDocuments row. Tags with isDeleted null or 0 count as
     * live.
     */
    public static boolean isDocumentBookmarked(Context ctx, long documentId)
    {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM premiumDocuments WHERE rowid = ?", new String[] { Long.toString(documentId) });
        c.moveToFirst();
        Cursor c2 = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userPremiumDocTags WHERE documentServerId = ? AND (isDeleted IS NULL or isDeleted = 0)",
            new String[] { c.getString(0) });
        boolean ret = c2.getCount() > 0;
        c.close();
        c2.close();

        return ret;
    }

    /**
     * Searches only live tags. If one exists, its isDeleted is set to 0 again, which leaves it as
     * it was. Otherwise a new row is inserted with isDeleted left null, which the checks also
     * treat as live. Soft-deleted rows are never brought back; a new row is added beside them.
     */
    public static void bookmarkDocument(Context ctx, String serverId)
    {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userPremiumDocTags " +
            "WHERE documentServerId = ? " +
            "AND (isDeleted = 0 OR isDeleted IS NULL)",
            new String[] {serverId});
        if (c.moveToFirst())
        {
            ContentValues values = new ContentValues();
            values.put("isDeleted", "0");
            UserDatabase.getDatabase(ctx).update("userPremiumDocTags", values, "rowid = ?", new String[] {c.getString(0)});
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("documentServerId", serverId);
            UserDatabase.getDatabase(ctx).insert("userPremiumDocTags", null, values);
        }
        c.close();
        UserDatabase.logAction(ctx, "Tagged Premium Document", serverId);
    }

    public static void removeDocumentBookmark(Context ctx, String serverId)
    {
        // This table has no synced column, so only isDeleted is set.
        UserDatabase.getDatabase(ctx).execSQL("UPDATE userPremiumDocTags SET isDeleted = 1 WHERE documentServerId = ?", new String[] { serverId });
        UserDatabase.logAction(ctx, "Untagged Premium Document", serverId);
    }

    public static void toggleExhibitorVisited(Context ctx, String exhibitorServerId)
    {
        if (isExhibitorVisited(ctx, exhibitorServerId))
        {
            removeExhibitorVisited(ctx, exhibitorServerId);
        }
        else
        {
            visitExhibitor(ctx, exhibitorServerId);
        }
    }

    /**
     * getCount runs the query and counts the rows, so any number of live rows gives true.
     */
    public static boolean isExhibitorBookmarked(Context ctx, String exhibitorServerId)
    {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags " +
                                                        "WHERE exhibitorServerId = ? " +
                                                        "AND (isDeleted IS NULL or isDeleted = 0)",
                                                        new String[] { exhibitorServerId });
        boolean ret = c.getCount() > 0;
        c.close();

        return ret;
    }

    public static boolean isExhibitorVisited(Context ctx, String exhibitorServerId)
    {
        // Unlike the tag checks, a null isDeleted does not count here: only rows with isDeleted
        // set and not 1 mean visited. Rows from visitExhibitor always have isDeleted 0, so they
        // match.
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted IS NOT NULL AND isDeleted <> 1", new String[] {exhibitorServerId});
        boolean ret = false;
        if (c.moveToFirst())
        {
            c.close();
            ret = true;
        } else
        {
            c.close();
        }
        return ret;
    }

    /**
     * Follows the same pattern as bookmarkDocument. A live tag is set to isDeleted 0 and synced 0.
     * Otherwise a new row is inserted with hasVisited 0 and isDeleted 0, and any soft-deleted rows
     * stay as they are.
     */
    static void bookmarkExhibitor(Context ctx, String exhibitorId)
    {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorTags " +
                                                        "WHERE exhibitorServerId = ? " +
                                                        "AND (isDeleted IS NULL or isDeleted = 0)",
                                                        new String[] {exhibitorId});
        if (c.moveToFirst())
        {
            UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 0, synced = 0 WHERE rowid = ?", new String[] {c.getString(0)});
        }
        else
        {
            UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, hasVisited, isDeleted) VALUES (?, ?, ?)", new String[] {exhibitorId, "0", "0"});
        }
        c.close();
        
        UserDatabase.logAction(ctx, "Tagged Exhibitor", exhibitorId);
    }

    static void visitExhibitor(Context ctx, String exhibitorId)
    {
        // Looks for any visit row for this exhibitor, including soft-deleted ones. If one exists,
        // every row for the exhibitor is revived with isDeleted 0 and synced 0. Otherwise a single
        // row is inserted with isDeleted 0.
        Cursor c = getDatabase(ctx).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[] {exhibitorId});
        if (c.moveToFirst())
        {
            c.close();
            UserDatabase.getDatabase(ctx).execSQL("UPDATE userExhibitorVisits SET isDeleted = 0, synced = 0 WHERE exhibitorServerId = ?", new String[] {exhibitorId});
        }
        else
        {
            c.close();
            UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isDeleted) VALUES (?, ?)", new String[] {exhibitorId, "0"});
        }
        c.close();
        
        UserDatabase.logAction(ctx, "Visited Exhibitor", exhibitorId);
    }

    public static void logAction(Context ctx, String action)
    {
        // This overload and the next one fill the missing id and subId with null before reaching
        // the four-argument version.
        UserDatabase.logAction(ctx, action, null);
    }

    public static void logAction(Context ctx, String action, String id)
    {
        UserDatabase.logAction(ctx, action, id, null);
    }

    static void logAction(Context ctx, String action, String id, String subId)
    {
        // Untimed entries store -1 in duration, while stopTimingAction stores the measured
        // seconds. The date is whole seconds taken from the current time.
        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?, ?, ?, ?, -1)", new String[] {Long.toString(new Date().getTime() / 1000), action, id, subId});
    }

    static void timeAction(Context ctx, String action)
    {
        timeAction(ctx, action, null);
    }

    static void timeAction(Context ctx, String action, String id)
    {
        timeAction(ctx, action, id, null);
    }

    /**
     * id and subId are accepted but not stored. Only the action name and the current time in
     * milliseconds are kept.
     */
    static void timeAction(Context ctx, String action, String id, String subId)
    {
        if (sTimedActions == null)
        {
            sTimedActions = new HashMap<String, Long>();
        }
        sTimedActions.put(action, new Date().getTime());
    }

    static void stopTimingAction(Context ctx, String action)
    {
        stopTimingAction(ctx, action, null);
    }

    static void stopTimingAction(Context ctx, String action, String id)
    {
        stopTimingAction(ctx, action, id, null);
    }

    static void stopTimingAction(Context ctx, String action, String id, String subId)
    {
        // Needs a timeAction call for the same action earlier in this process; without one, there
        // is no start time to unbox and this line throws. The entry is not removed, so a second
        // stop measures from the same start.
        long startTime = sTimedActions.get(action);
        long endTime = new Date().getTime();
        // Converts the elapsed milliseconds to seconds; for example, a start of 10,000 and an end
        // of 12,500 give 2.5.
        double duration = ((double)(endTime - startTime)) / 1000.0;

        UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userStatistics (date, action, serverId, subId, duration) values (?,?,?,?,?)", 
            new String[] {Long.toString(new Date().getTime() / 1000), action, id, subId, Double.toString(duration)});
    }

    /**
     * Expects a schedules row with this rowid and returns its serverId.
     */
    private static String getScheduleServerId(Context ctx, long id)
    {
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM schedules WHERE rowid = ?", new String[] {Long.toString(id)});
        c.moveToFirst();
        String sid = c.getString(0);
        c.close();
        return sid;
    }

    /**
     * Takes a local schedules rowid, converts it to the serverId the ratings are keyed by, and
     * returns the stored rating, or -1 when there is none.
     */
    static int getSessionRating(Context ctx, long id)
    {
        int rating = -1;
        Cursor c = getDatabase(ctx).rawQuery("SELECT rating FROM userScheduleRatings WHERE scheduleId = ?", new String[]{getScheduleServerId(ctx, id)});
        if (c.moveToFirst())
        {
            rating = c.getInt(0);
        }
        c.close();
        return rating;
    }

    /**
     * Takes the serverId directly. Deleting before inserting keeps at most one rating per
     * schedule, and uploaded starts at 0 on every save.
     */
    static void rateSession(Context ctx, String sid, int rating, int q1, int q2, int q3, int q4, int q5, String comments)
    {
        getDatabase(ctx).execSQL("DELETE FROM userScheduleRatings WHERE scheduleId = ?", new String[]{sid});
        getDatabase(ctx).execSQL("INSERT INTO userScheduleRatings (date, scheduleId, rating, q1, q2, q3, q4, q5, comments, uploaded) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
            new String[]{Long.toString(new Date().getTime() / 1000), sid, Integer.toString(rating), Integer.toString(q1), Integer.toString(q2), Integer.toString(q3), Integer.toString(q4), Integer.toString(q5), comments});
    }

    /**
     * Returns true when the query yields at least one row, and closes the cursor before returning.
     */
    public static boolean queryHasResults(Context ctx, String sql, String[] params)
    {
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        Cursor c = db.rawQuery(sql, params);
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }

    /**
     * Plain insert with no duplicate check.
     */
    public static void addRegistrant(Context ctx, String firstName, String lastName, String serverId, String data)
    {
        ContentValues values = new ContentValues();
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("serverId", serverId);
        values.put("data", data);
        UserDatabase.getDatabase(ctx).insert("registrants", null, values);
    }

    /**
     * The date is stored exactly as given, and the caller chooses the synced value.
     */
    public static void addLead(Context ctx, String badgeId, String firstName, String lastName, String title, String company, String phone, String date, String email, int synced)
    {
        ContentValues values = new ContentValues();
        values.put("badgeId", badgeId);
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("title", title);
        values.put("company", company);
        values.put("phone", phone);
        values.put("date", date);
        values.put("email", email);
        values.put("synced", synced);
        UserDatabase.getDatabase(ctx).insert("leads", null, values);
    }

    /**
     * Reports true when any visit row holds this serverId.
     */
    public static boolean isAbstractVisited(Context ctx, String abstractServerId) {
        Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[] {abstractServerId});
        boolean ret = false;
        if (c.moveToFirst()) {
            c.close();
            ret = true;
        } else {
            c.close();
        }
        return ret;
    }

    public static void toggleAbstractVisit(Context ctx, String abstractServerId) {
        if (isAbstractVisited(ctx, abstractServerId)) {
            removeAbstractVisited(ctx, abstractServerId);
        } else {
            addAbstractVisited(ctx, abstractServerId);
        }
    }

    public static void removeAbstractVisited(Context ctx, String abstractServerId) {
        // Deletes every row for this serverId outright.
        UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userAbstractVisits WHERE serverId = ?", new String[] {abstractServerId});
    }

    /**
     * Stores the paper's name next to its id. If the papers table has no such serverId, an empty
     * name is stored. No duplicate check is made.
     */
    public static void addAbstractVisited(Context ctx, String abstractServerId) {
        String name = "";
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT name FROM papers WHERE serverId = ?", new String[] {abstractServerId});
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();
        
        ContentValues cv = new ContentValues();
        cv.put("serverId", abstractServerId);
        cv.put("name", name);
        
        UserDatabase.getDatabase(ctx).insert("userAbstractVisits", null, cv);
    }

    /**
     * Copies each asset under "handouts" into a handouts folder in the app's external files
     * directory. A file already present at the target is kept as it is, not overwritten.
     */
    private static void copyAssets(Context ctx) {
        AssetManager assetManager = ctx.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("handouts");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for(String filename : files) {
            try {
                InputStream in = assetManager.open("handouts" + File.separator + filename);
                File f = new File(ctx.getExternalFilesDir(null) + File.separator + "handouts/");
                // mkdir runs for each asset; when the folder already exists it does nothing.
                f.mkdir();
                File path = new File(ctx.getExternalFilesDir(null) + File.separator + "handouts", filename);
                if (!path.exists() || !path.isFile()) {
                    OutputStream out = new FileOutputStream(path);
                    
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        } 
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the bytes read each time. For
     * example, a 2,500-byte asset is written as 1024, 1024 and 452 bytes. The caller closes both
     * streams.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }

    /**
     * Copies the bundled handouts first, then adds a userDownloads row for each file in the
     * folder, using the absolute path as both url and localPath. Rows are inserted on every call
     * without checking for existing ones.
     */
    public static void cachePreloadedHandouts(Context ctx) {
        copyAssets(ctx);
        File handoutDirectory = new File(ctx.getExternalFilesDir(null) + "/handouts/");
        SQLiteDatabase db = UserDatabase.getDatabase(ctx);
        if(handoutDirectory.isDirectory() && handoutDirectory.exists()) {
            File[] allHandouts = handoutDirectory.listFiles();
            for (File f : allHandouts) {
                ContentValues cv = new ContentValues();
                cv.put("name", f.getName());
                cv.put("localPath", f.getAbsolutePath());
                cv.put("url", f.getAbsolutePath());
                cv.put("completed", 100);
                // Sets the preloaded column, which getDatabase adds to older stores when its probe
                // finds the column missing.
                cv.put("preloaded", true);
                db.insert("userDownloads", null, cv);
            }
        }
    }
}
