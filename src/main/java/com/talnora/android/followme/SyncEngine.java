/*
 * Keeps the device in step with the event server. A worker thread started by sync runs doSync,
 * which checks for a newer show database, downloads it and the show configuration, then uploads
 * the user's pending activity, applies the server's reply and refreshes friends, ads, calendar
 * export and auto-added schedule items. All state is static and shared: sync sets syncContext and
 * syncCallback, postSync clears them on the handler's thread, and the cancelled flag set from the
 * progress dialog is polled between steps. The cached showRecord also drives feature flags,
 * colors, button order and caption localization, and a separate unlock flow keeps its own static
 * fields.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, so every field below is shared by all callers and threads; a sync, a
 * timer-driven upload and an unlock can all touch the same fields.
 */
public class SyncEngine {

	/**
	 * finishUnlock calls this with the context that began the unlock and true plus the returned
	 * feature names (null when the reply had no features array), or false plus an empty array when
	 * the server rejected the code; a failed request reaches neither call.
	 */
	public static interface UnlockDelegate {
		public void unlockFinished(Context finishedContext, Boolean success, String[] unlockedFeatures);	
	}

	/**
	 * syncDone fires once per sync from postSync on the handler's thread, or at once on the
	 * caller's thread when autosync decides no sync is due.
	 */
	public static interface Delegate {
		public void syncDone();	
	}

	
	/**
	 * Set by downloadDatabase to three times the gzip Content-Length, so a 10,000,000-byte
	 * download reports 30,000,000; an unknown length of -1 gives -3.
	 */
	private static long databaseSize;

	/**
	 * Set by sync and getRegistrants(Context), cleared by postSync; several steps in
	 * sendUserInformation, updateFriends, syncPrePopulatedEvents and the progress dialog open the
	 * database or build UI through this field rather than their own argument, so they expect it to
	 * be set.
	 */
	private static Context syncContext;
	private static Delegate syncCallback;
	/**
	 * The four unlock fields are filled by callUnlockAPI, read by UnlockAPITask and finishUnlock,
	 * and cleared by unsetAllUnlockVariables only after an OK reply; on a rejection they stay set
	 * so handleUnlock can prompt again for the same feature.
	 */
	private static Context unlockContext;
	private static UnlockDelegate unlockDelegate;
	private static String unlockCode;
	private static String featureName;
	/**
	 * Created on the handler's thread by displayProgressDialog and replaced by an indeterminate
	 * "Cancelling" dialog when the user backs out, so postSync dismisses whichever one is current.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Created lazily by the first sync or autosync, so it posts to the looper of that calling
	 * thread; the dialog and postSync both run there.
	 */
	private static Handler handler;
	
	private static final int NO_RESULT = 1;

	/**
	 * Host name only; each request adds the scheme in front and the show abbreviation and path
	 * after it.
	 */
	private static String SERVERURL = "m.eventserver.example";
	/**
	 * These keys name entries in the "FM_Profile" preferences file: sendUserInformation uploads
	 * them when the profile was edited and overwrites them when the server's profile version is
	 * newer.
	 */
	private static String FNAME = "FM_First_Name";
	private static String LNAME = "FM_Last_Name";
	private static String EMAIL = "FM_Email";
	private static String JOBTITLE = "FM_Job_Title";
	private static String COMPANY = "FM_Company";
	private static String PHONE = "FM_Phone";
	private static String TWITTER = "FM_Twitter";
	private static String VERSION = "FM_Profile_Version";
	private static String STATUS = "FM_STATUS";
	private static String PUBLISH_PROFILE = "FM_Publish_Profile";
	private static String PROFILE_EDITED = "FM_Profile_Edited";
	/**
	 * The registrant paging cursor lives under this file and key; restorePreferences loads it into
	 * nextSinceValue and updatePreferences writes it back.
	 */
	private static final String PREFS_NAME = "LeadPreferences";
	private static final String PREFS_ID = "NextSince";
	private static int nextSinceValue = 0;

	/**
	 * Trimmed to the newest 50 entries only when clearSyncLog runs at the start of sync or
	 * autosync, so entries added during a run accumulate until the next one.
	 */
	private static ArrayList<SyncLogEntry> syncLog;
	
	/**
	 * updateAvailable is reset by each autosync; both flags are set to true only in
	 * checkForUpdate.
	 */
	private static boolean updateAvailable;
	private static boolean updateRequired;
	
	/**
	 * Set by doSync when the server reported a newer revision; postSync then records the sync date
	 * and app version that autosync compares against.
	 */
	private static boolean downloadedUpdates;
	
	private static boolean wasCancelled() {
		return cancelled;
	}
	
	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}
	
	public static boolean isUpdateRequired() {
		return updateRequired;
	}
	
	/**
	 * Compares the installed versionCode with the show record's current and required Android
	 * versions. With installed 40, current 42 and required 41 both flags become true; with
	 * required 40 only updateAvailable does. The required version is checked only when the current
	 * one is newer, and missing keys read as 0, which changes nothing. Any failure, such as a null
	 * show record, is written to the sync log.
	 */
	private static void checkForUpdate(Context ctx) {
		try {
			JSONObject showRecord = getShowRecord(ctx);
			int serverVersion = showRecord.optInt("current_android_version", 0);
			int requiredServerVersion = showRecord.optInt("required_android_version", 0);

			try {
				PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (serverVersion > pInfo.versionCode) {
					updateAvailable = true;
					
					if (requiredServerVersion > pInfo.versionCode) {
						updateRequired = true;
					}
				}
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading android version: "+exc.toString());
			System.out.println("Exception occurred while downloading android version.");
		}
	}
	
	public static long getDatabaseSize() {
		return databaseSize;
	}
	
	/**
	 * Returns free space on the data partition in whole megabytes: 300,000 free blocks of 4,096
	 * bytes give 1,228,800,000 bytes, which two integer divisions by 1024 turn into 1171.
	 */
	public static long getStorageSpace() {
		   StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		   stat.restat(Environment.getDataDirectory().getPath());
		   // Both factors are widened to long before multiplying, so a partition over 2 GB cannot
		   // overflow an int product.
		   long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		   long megabytesAvailable = bytesAvailable / 1024 / 1024;
		   return megabytesAvailable;
	}
	
	/**
	 * Holds the array parsed by the latest getMeetingJSON call, whichever exhibitor it was for.
	 */
	static JSONArray meetingJSON;
	
	/**
	 * Reads the per-exhibitor file meetings-<id>.json from internal storage, downloading it first
	 * only when it does not exist; an existing file is never refreshed here. Lines are rejoined
	 * with newlines before parsing. Any failure, including a download that left no file, returns
	 * null.
	 */
	public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			File f = new File(ctx.getFilesDir(), "meetings-"+exhibitorServerId+".json");
			
			if (!f.exists()) {
				downloadMeetingJSON(ctx, exhibitorServerId);
			}
				
			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			StringBuilder b = new StringBuilder();
			String oneLine;
			while ((oneLine = stream.readLine()) != null) {
				b.append(oneLine);
				b.append('\n');
			}
			stream.close();

			meetingJSON = new JSONArray(b.toString());
			
			return meetingJSON;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * True only when the exhibitor module is unlocked; with no show setting the module counts as
	 * locked, and any exception, such as a missing show record, gives false.
	 */
	public static boolean isExhibitorDevice(Context ctx) {
		try {
			return !isFeatureLocked(ctx, "exhibitorModule", true);
		} catch (Exception exc) {
			return false;
		}
	}
	
	/**
	 * Fetches the exhibitor staff list and writes the body whole over meetings-<id>.json. A
	 * non-200 status returns without touching the file; exceptions are recorded through
	 * UserDatabase.logAction with the exhibitor id.
	 */
	public static void downloadMeetingJSON(Context ctx, String exhibitorServerId) {
		try {
			String url = "https://"+SERVERURL+"/"+abbreviation(ctx)+"/exhibitors_staff/"+exhibitorServerId;
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				return;
			}

			String value = Utils.readStream(response.getEntity().getContent());

	    	FileOutputStream os = new FileOutputStream(new File(ctx.getFilesDir(), "meetings-"+exhibitorServerId+".json"));
	    	os.write(value.getBytes("UTF-8"));
	    	os.close();
		} catch (Exception e) {
			e.printStackTrace();
			UserDatabase.logAction(ctx, "Error downloading employee availability", exhibitorServerId);
		}	
	}
	
	/**
	 * Streams the gzipped show database into tmp.sqlite3 beside the live database file, then swaps
	 * it in. Connect timeout is 10 seconds and read timeout 240 seconds. FMDatabase.resetDatabase
	 * runs before the file is written, and the download is skipped entirely if cancellation was
	 * already requested.
	 */
	private static void downloadDatabase(Context ctx) {
		try {
			addToSyncLog("Downloading database");
	    	URL u = new URL("https://api.eventdata.example/"+abbreviation(ctx)+"/data/db.sqlite3.gz");
	    	HttpURLConnection c = (HttpURLConnection) u.openConnection();
	    	c.setConnectTimeout(10000);
	    	c.setReadTimeout(240000);
	    	
	    	c.setRequestMethod("GET");
	    	c.connect();
			
			databaseSize = c.getContentLength()*3;
	
			if (!cancelled) {
				FMDatabase.resetDatabase();
				
				File db = FMDatabase.getDatabasePath(ctx);
	
				db.getParentFile().mkdirs();
		    	
				File dbtmp = new File(db.getParentFile(), "tmp.sqlite3");
				// FileOutputStream would create the file anyway; the parent directories made just
				// above are what let both calls succeed on a first install.
				dbtmp.createNewFile();
				
		    	FileOutputStream f = new FileOutputStream(dbtmp.getAbsolutePath());
	    	        
				InputStream in = c.getInputStream();
				GZIPInputStream gz = new GZIPInputStream(in);
		    	byte[] buffer = new byte[1024];
				int len1;
				int downloadedSize = 0;
				// Decompressed bytes are copied 1,024 at a time; the cancelled flag is checked
				// after each chunk, so a cancel stops within one buffer and leaves the partial
				// temp file behind.
				while ((len1 = gz.read(buffer)) > 0) {
					f.write(buffer, 0, len1);
					downloadedSize += len1;
					if (cancelled) {
						break;
					}
				}
			  
				f.close();
				
				// The live file is deleted first so the rename has a free target; on cancel the
				// existing database file is left where it was and downloadedUpdates stays false.
				if (!cancelled) {
					downloadedUpdates = true;
					db.delete();
					dbtmp.renameTo(db);
				}
				
			}
		} catch (Exception exc) {
			exc.fillInStackTrace();
			addToSyncLog("Exception occurred while downloading new database: "+exc.toString());
			System.out.println("Exception occurred while downloading database.");
		}
	}

	/**
	 * Compares the local shows.currentRevision with the integer the server returns. It answers
	 * false only when the server value is not greater, e.g. local 17 and server "17"; server "18"
	 * gives true. No local database, any exception (including an unparsable reply) and
	 * cancellation all return true, and doSync rechecks cancelled before acting on it.
	 */
	public static boolean serverHasUpdates(Context ctx) {
		try {
			addToSyncLog("Checking for updates: checking for local database");
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);

			if (db != null) {
				addToSyncLog("Checking for updates: pinging server for current revision");
				Cursor version = db.rawQuery("SELECT currentRevision FROM shows LIMIT 1", null);
				version.moveToFirst();
				int localVersion = version.getInt(0);
				version.close();
				
		    	URL u = new URL("https://api.eventdata.example/"+abbreviation(ctx)+"/data/currentVersion");
		    	HttpURLConnection c = (HttpURLConnection) u.openConnection();
		    	c.setConnectTimeout(10000);
		    	c.setReadTimeout(240000);

		    	c.setRequestMethod("GET");
		    	c.connect();
				
		    	StringBuilder sb = new StringBuilder();

				InputStream in = c.getInputStream();
				
				byte[] buffer = new byte[1024];
				int len1;
				// Each byte is appended as one char, which is enough for ASCII digits; a trailing
				// newline in the reply would make parseInt throw and the method return true.
				while ((len1 = in.read(buffer)) > 0) {
					for (int i=0;i<len1;i++) {
						sb.append((char)buffer[i]);
					}
					if (cancelled) {
						return true;
					}
				}
				
				String value = sb.toString();
				int serverVersion = Integer.parseInt(value);
			  
				return (serverVersion > localVersion);
			}
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading current version: "+exc.toString());
			System.out.println("Exception occurred while downloading current version.");
		}
		
		return true;
	}
	
	/**
	 * True when the installer package name contains "com.google"; a sideloaded install has a null
	 * installer name and yields false.
	 */
	public static boolean checkIfMarketAccess(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String installSource = pm.getInstallerPackageName(ctx.getPackageName());
		return (installSource != null && installSource.contains("com.google"));
	}	
	
	/**
	 * Probes for upperHierarchyTest; an SQLiteException is taken to mean the column is missing,
	 * and both hierarchy columns are then added together, so they are expected to appear or be
	 * absent as a pair.
	 */
	public static void checkForFixedTracks(Context ctx) {
		try {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT upperHierarchyTest FROM tracks LIMIT 1", null);
			c.close();
		} catch (SQLiteException e) {
			FMDatabase.getDatabase(ctx).execSQL("ALTER TABLE tracks ADD COLUMN upperHierarchyTest INTEGER");
			FMDatabase.getDatabase(ctx).execSQL("ALTER TABLE tracks ADD COLUMN lowerHierarchyTest INTEGER");
		}
	}
	
	/**
	 * Writes the two bounds with separate UPDATE statements keyed by serverId; every row sharing
	 * that serverId gets the same values.
	 */
	public static void updateTrack(Context ctx, String serverId, int lowerHierarchyTest, int upperHierarchyTest) {
			ContentValues cv = new ContentValues();
			cv.put("lowerHierarchyTest", lowerHierarchyTest);
			cv.put("upperHierarchyTest", upperHierarchyTest);
			FMDatabase.getDatabase(ctx).execSQL("UPDATE tracks SET lowerHierarchyTest = ? WHERE serverId = ?", new String[] {String.valueOf(lowerHierarchyTest), serverId});
			FMDatabase.getDatabase(ctx).execSQL("UPDATE tracks SET upperHierarchyTest = ? WHERE serverId = ?", new String[] {String.valueOf(upperHierarchyTest), serverId});
	}
	
	/**
	 * Numbers the track tree depth first: each child gets lower = counter before its subtree and
	 * upper = counter after it, so any descendant's range lies inside its ancestor's. For root A
	 * with leaf children B and C, startFixTracks gives A [0,5], B [1,2] and C [3,4]. Returns the
	 * last number used by the subtree; checkForFixedTracks runs on every recursive call.
	 */
	public static int fixTracks(Context ctx, String parentServerId, int start) {
		checkForFixedTracks(ctx);
		
		int current = start;
		
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ?", new String[] {parentServerId});
		while (c.moveToNext()) {
			int lowerHierarchyTest = current;
			// The recursive call numbers this child's own children starting just after its lower
			// bound and returns the value that becomes its upper bound.
			current = fixTracks(ctx, c.getString(0), current+1);
			int upperHierarchyTest = current;
			updateTrack(ctx, c.getString(0), lowerHierarchyTest, upperHierarchyTest);
			// The increment reserves a fresh number for the next sibling, so sibling ranges never
			// overlap.
			current++;
		}			
		return current;
	}
	
	/**
	 * Starts the numbering at 0 from tracks with no parent; the hierarchy columns exist before the
	 * first updateTrack here because the first fixTracks call runs checkForFixedTracks.
	 */
	public static void startFixTracks(Context ctx) {
		int current = 0;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId IS NULL", null);
		while (c.moveToNext()) {
			int lowerHierarchyTest = current;
			current = fixTracks(ctx, c.getString(0), current+1);
			int upperHierarchyTest = current;
			updateTrack(ctx, c.getString(0), lowerHierarchyTest, upperHierarchyTest);
			current++;
		}		
	}
	
	/**
	 * Set by the progress dialog's cancel listener and reset only at the start of doSync; download
	 * loops and each sync step read it to stop early.
	 */
	static boolean cancelled = false;
 
	/**
	 * Set to true on every show config download attempt and reset by doSync before its forced
	 * refresh.
	 */
	static boolean hasTriedDownloadingShowConfig = false;
	/**
	 * Fetches the show settings JSON with a 60-second read timeout, joining lines without
	 * separators. The text is parsed before anything is written, so invalid JSON never replaces
	 * show.json; a valid reply updates showRecord in memory before the file write. Returns false
	 * on cancellation or any exception and true once the file is written.
	 */
	private static boolean downloadShowConfig(Context ctx) {
		hasTriedDownloadingShowConfig = true;
		
		System.out.println("Downloading show config");
		try {
			addToSyncLog("Downloading show config");
	    	URL u = new URL("https://"+SERVERURL+"/"+abbreviation(ctx)+"/settings/json");
	    	HttpURLConnection c = (HttpURLConnection) u.openConnection();
	    	c.setConnectTimeout(10000);
	    	c.setReadTimeout(60000);
	    	c.setRequestMethod("GET");
	    	c.connect();
			
	    	StringBuilder sb = new StringBuilder();
			InputStream in = c.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				if (cancelled) {
					return false;
				}
			}
			String value = sb.toString();
			showRecord = new JSONObject(value);
		
			FileOutputStream os = new FileOutputStream(new File(ctx.getFilesDir(), "show.json"));
	    	os.write(value.getBytes("UTF-8"));
	    	os.close();
	    	
	    	try {
		    	// The show's locale becomes the "language" preference only when none is stored, so
		    	// a choice made earlier is never overwritten; a missing locale key is caught here
		    	// without failing the download.
		    	SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		    	if ((prefs.getString("language", null)) == null) {
			    	Editor e = prefs.edit();
			    	e.putString("language", showRecord.getString("locale"));
			    	e.commit();
		    	}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	
			return true;
	    } catch (Exception exc) {
			   addToSyncLog("Exception occurred while downloading show config: "+exc.toString());
			   System.out.println("Exception occurred while downloading show config: "+exc.toString());
	    }
		return false;
	}
	
	static JSONObject showRecord;
	/**
	 * Loads the record from memory, disk or bundled assets, and downloads only as a last resort.
	 */
	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, true, false);
	}
	
	static SimpleDateFormat serverDf1, serverDf2, serverDf3;
	/**
	 * Does nothing while no dialog exists, so sync steps can report their fixed milestones (5 up
	 * to 90) whether or not a dialog is showing.
	 */
	private static void updateProgressDialog(final int progress) {
		if (progressDialog != null) {
			progressDialog.setProgress(progress);
		}
	}
	
	/**
	 * Lookup order when not forced and nothing is cached: show.json in internal storage, then the
	 * bundled cache/show.json asset; either success is stored and returned. If both fail, the
	 * method calls itself once with forcing on, which downloads and returns whatever showRecord
	 * then holds, possibly null. A forced call skips the disk and asset reads and returns the
	 * cached record even when the download fails. A cached record is returned without touching
	 * disk.
	 */
	public static JSONObject getShowRecord(Context ctx, boolean tryToDownload, boolean forceDownload) {
		if (showRecord == null && !forceDownload) {
			try {
				File f = new File(ctx.getFilesDir(), "show.json");
				BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				StringBuilder b = new StringBuilder();
				String oneLine;
				while ((oneLine = stream.readLine()) != null) {
					b.append(oneLine);
					b.append('\n');
				}
				stream.close();

				showRecord = new JSONObject(b.toString());
				return showRecord;

			} catch (Exception exc) {
				addToSyncLog("Exception occurred while loading show config from disk: "+exc.toString());
				exc.printStackTrace();
				try {
					BufferedReader stream = new BufferedReader(new InputStreamReader(ctx.getAssets().open("cache/show.json"), "UTF-8"));
					StringBuilder b = new StringBuilder();
					String oneLine;
					while ((oneLine = stream.readLine()) != null) {
						b.append(oneLine);
						b.append('\n');
					}
					stream.close();

					showRecord = new JSONObject(b.toString());
					return showRecord;
				} catch (Exception exc2) {
					addToSyncLog("Exception occurred while loading show config from cache: "+exc2.toString());
					exc2.printStackTrace();
				}
			}
		}
		
		if (forceDownload) {
			downloadShowConfig(ctx);
		}
		
		if (showRecord == null && !forceDownload) {
			return getShowRecord(ctx, false, true);
		} else {
			return showRecord;
		}
	}
	
	/**
	 * Tries three GMT patterns in turn: slash-separated date with time and zone, dash-separated
	 * date with time and zone, and a bare dash-separated date read as midnight GMT. The first
	 * pattern that parses wins; if none does the result is null, which callers use to skip the
	 * entry.
	 */
	private static Date dateFromServerString(Context ctx, String date) {
		if (serverDf1 == null) {
			serverDf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
			serverDf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		if (serverDf2 == null) {
			serverDf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			serverDf2.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		if (serverDf3 == null) {
			serverDf3 = new SimpleDateFormat("yyyy-MM-dd");
			serverDf3.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		Date value = null;
		try {
			value = serverDf1.parse(date);
		} catch (Exception e) {
			try {
				value = serverDf2.parse(date);
			} catch (Exception e2) { 
				try {
					value = serverDf3.parse(date);
				} catch (Exception e3) {}
			}
		}
		
		return value;
	}
	
	/**
	 * Returns immediately and sends the request on a new thread: a multipart POST with device_id,
	 * install_id and delete=true to the same upload path uploadProfilePicture uses. Only the
	 * status code is printed; failures are printed and otherwise ignored.
	 */
	public static void deleteProfilePicture(final Context context) {
		final Context ctx = context;

    	
		new Thread(
	        new Runnable() {
	            public void run() {
	            	try {
		            	ByteArrayOutputStream body = new ByteArrayOutputStream();

		            	// Each part starts with two dashes and the boundary, and the body ends
		            	// with the boundary followed by two more dashes; the boundary must match
		            	// the one declared in the Content-Type header below.
		            	body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));			
		    			body.write("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n".getBytes("UTF8"));
	            		// The Android ID and installation id are written with the platform default
	            		// charset, unlike the UTF-8 headers around them.
	            		body.write(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
	            		body.write("\r\n".getBytes());

		            	body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));			
		    			body.write("Content-Disposition: form-data; name=\"install_id\"\r\n\r\n".getBytes("UTF8"));
	            		body.write(Installation.id(ctx).getBytes());
	            		body.write("\r\n".getBytes());		
	            		
		            	body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));			
		    			body.write("Content-Disposition: form-data; name=\"delete\"\r\n\r\n".getBytes("UTF8"));
	            		body.write("true".getBytes());
	            		body.write("\r\n".getBytes());
		            	
	            		body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
	            		byte[] fullBody = body.toByteArray();
	            		
	            		System.out.println("Creating client");
	            		HttpClient client = new DefaultHttpClient();
	            		HttpPost post = new HttpPost("https://"+SERVERURL+"/"+abbreviation(ctx)+"/android/uploadProfilePicture");
	            		
	            		
	            		post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");

	            		post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
	            		
	            		System.out.println("Encoding data");
	            		post.setEntity(new ByteArrayEntity(fullBody));
	            		
	            		System.out.println("Executing");
	            		HttpResponse response = client.execute(post);
	            		System.out.println(response.getStatusLine().getStatusCode());
	            	} catch (Exception exc) {
	            		exc.printStackTrace();
	            	}
	            }
	        }).start();
	}
	
	static Bitmap uploadingBitmap;
	/**
	 * Decodes the picture at one eighth of its size (inSampleSize 8 turns 4000x3000 into 500x375),
	 * hands it to Utils.scaleImage when either side exceeds 300, then compresses and uploads it on
	 * a new thread. If the URI cannot be decoded the width check throws, the outer catch prints it
	 * and nothing is sent.
	 */
	public static void uploadProfilePicture(final Context context, Uri pictureUri) {
		final Context ctx = context;
		
    	try {
        	BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inSampleSize = 8;
			// The bitmap is kept in the static field that the upload thread reads, so a second
			// call before compression finishes replaces the image the first thread sends.
			uploadingBitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(pictureUri), null, options);
    	
			if (Math.max(uploadingBitmap.getWidth(), uploadingBitmap.getHeight()) > 300) {
	    		uploadingBitmap = Utils.scaleImage(uploadingBitmap, 300); 
	    	}
	    	
			new Thread(
	            new Runnable() {
	                public void run() {
	                	try {
	    	    
	                		System.out.println("Got bitmap");
	                		
	    					ByteArrayOutputStream os = new ByteArrayOutputStream();
	    				    
	    					System.out.println("Compressing");
	    				    // JPEG at quality 80 keeps the request small; the compressed bytes
	    				    // become the image part below.
	    				    uploadingBitmap.compress(CompressFormat.JPEG, 80, os);
	    				    
	    				    byte[] data = os.toByteArray();
	    				    os.close();
	    				    
	                    	ByteArrayOutputStream body = new ByteArrayOutputStream();
	    
	                    	body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));			
	            			body.write("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n".getBytes("UTF8"));
		            		body.write(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
		            		body.write("\r\n".getBytes());

	                    	body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));			
	            			body.write("Content-Disposition: form-data; name=\"install_id\"\r\n\r\n".getBytes("UTF8"));
		            		body.write(Installation.id(ctx).getBytes());
		            		body.write("\r\n".getBytes());		
		            		
	            			body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));			
	            			// The image part carries a filename and content type so the server
	            			// treats it as a file upload rather than a form field.
	            			body.write("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpg\r\n\r\n".getBytes("UTF8"));
	            			body.write(data);
	            			body.write("\r\n".getBytes());
	                    	
		            		body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
		            		byte[] fullBody = body.toByteArray();
		            		
		            		System.out.println("Creating client");
		            		HttpClient client = new DefaultHttpClient();
		            		HttpPost post = new HttpPost("https://"+SERVERURL+"/"+abbreviation(ctx)+"/android/uploadProfilePicture");
		            		
		            		
		            		post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
	
		            		post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
		            		
		            		System.out.println("Encoding data");
		            		post.setEntity(new ByteArrayEntity(fullBody));
		            		
		            		System.out.println("Executing");
		            		HttpResponse response = client.execute(post);
		            		System.out.println(response.getStatusLine().getStatusCode());
	                	} catch (Exception exc) {
	                		exc.printStackTrace();
	                	}
	                }
	            }).start();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Reads every unsynced row from the user database into one compact JSON payload, POSTs it, and
	 * on a 200 reply marks those rows synced and applies the server's data, all inside one
	 * user-database transaction. Only the row ids collected during the read are marked, so rows
	 * added meanwhile stay pending for the next run. Progress moves from 5 to 70.
	 */
	public static void sendUserInformation(Context ctx) {
		
		final Lock lock = new ReentrantLock();
		if (lock.tryLock()) {
			JSONObject fullObject = new JSONObject();
			String jsonSource = null;
			ArrayList<Long> statisticsUploaded = new ArrayList<Long>();
			ArrayList<Long> ratingsUploaded = new ArrayList<Long>();
			ArrayList<Long> unsyncedScheduleItems = new ArrayList<Long>();
			ArrayList<Long> unsyncedExhibitorVisits = new ArrayList<Long>();
			ArrayList<Long> unsyncedExhibitorBookmarks = new ArrayList<Long>();
			ArrayList<Long> unsyncedSurveys = new ArrayList<Long>();
			ArrayList<Long> unsyncedHuntCodes = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingRequestsOut = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingResponses = new ArrayList<Long>();
			ArrayList<Long> unsyncedMeetingComments = new ArrayList<Long>();
			ArrayList<Long> unsyncedLeads = new ArrayList<Long>();
			// The transaction opens before the first read and is ended either on the cancel path
			// or at the end; exceptions in the network block are caught, so writes made before one
			// are still committed.
			SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
			userDb.beginTransaction();
			try {
				addToSyncLog("Updating server information");
				SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
				fullObject.put("device_id", Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
				fullObject.put("install_id", Installation.id(ctx));
	    		fullObject.put("device_model", Build.MODEL);
	    		fullObject.put("device_brand", Build.BRAND);
	    		fullObject.put("system_version", Build.VERSION.RELEASE);
	    		fullObject.put("schedule_blocks_availability", prefs.getBoolean("schedule_blocks_availability", false));

	    		// The GCM registration id is nested under "gcm"; if reading it fails the key is
	    		// left out and the upload continues.
	    		try {
		    		JSONObject gcmId = new JSONObject();
		    		gcmId.put("id", GCMRegistrar.getRegistrationId(ctx));
		    		fullObject.put("gcm", gcmId);
	    		} catch (Exception exc) {
	    			exc.printStackTrace();
	    		}
				
            	// Formats dates as ten digits, two each for year, month, day, hour and minute, in
            	// GMT; stored dates are Unix seconds, hence the multiplication by 1000.
            	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmm");
            	dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                
            	// Dictionaries that shrink the payload: each distinct action name gets the next
            	// index in order of first use, so actions view, tap, view send n = 0, 1, 0 with
            	// "sn" = {view:0, tap:1}. Server ids share sidMap across statistic objects ("o"),
            	// sub-objects ("i") and rating sessions ("s").
            	HashMap<String,Integer> stringMap = new HashMap<String,Integer>();
            	HashMap<String,Integer> sidMap = new HashMap<String,Integer>();
				
				JSONArray statistics = new JSONArray();
				Cursor c = userDb.rawQuery("SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
				updateProgressDialog(5);
				while (c.moveToNext()) {
					JSONObject obj = new JSONObject();

					// The row id is kept even when the action is null and no object is built, so
					// such rows are still deleted after a successful upload.
					statisticsUploaded.add(c.getLong(0));
					
					if (c.getString(1) != null) {
						Integer nvalue = stringMap.get(c.getString(1));
						if (nvalue == null) {
							nvalue = stringMap.size();
							stringMap.put(c.getString(1), nvalue);
						}
						obj.put("n", nvalue);
						
						obj.put("d", dateFormatter.format(new Date(c.getLong(3)*1000)));

						if (!c.isNull(2)) {
							Integer value = sidMap.get(c.getString(2));
							if (value == null) {

								value = sidMap.size();
								sidMap.put(c.getString(2), value);
							} 

							obj.put("o", value);
						}
						

						if (!c.isNull(5)) {
							Integer value = sidMap.get(c.getString(5));
							if (value == null) {

								value = sidMap.size();
								sidMap.put(c.getString(5), value);
							} 
							obj.put("i", value);
						}
						// Duration goes out only when positive, so zero and negative values are
						// omitted.
						if (c.getFloat(4) > 0) {
							obj.put("s", Float.valueOf(c.getFloat(4)));
						}
						statistics.put(obj);
					}
				}
				c.close();

				JSONArray ratings = new JSONArray();
				// Only ratings with uploaded = 0 are sent; after success they are flagged rather
				// than deleted.
				Cursor ratingsc = userDb.rawQuery("SELECT rowid, scheduleId, date, rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE uploaded = 0", null);
				while (ratingsc.moveToNext()) {
					JSONObject obj = new JSONObject();
					
					obj.put("d", dateFormatter.format(new Date(ratingsc.getLong(2)*1000)));
					
					Integer value = sidMap.get(ratingsc.getString(1));
					if (value == null) {
						value = sidMap.size();
						sidMap.put(ratingsc.getString(1), value);
					} 
					
					obj.put("s", value);

					obj.put("r", ratingsc.getInt(3));
					obj.put("q1", ratingsc.getInt(4));		
					obj.put("q2", ratingsc.getInt(5));		
					obj.put("q3", ratingsc.getInt(6));		
					obj.put("q4", ratingsc.getInt(7));		
					obj.put("q5", ratingsc.getInt(8));		
					obj.put("c", ratingsc.getString(9));
					
					ratings.put(obj);
					ratingsUploaded.add(ratingsc.getLong(0));
				}
				ratingsc.close();
			
				updateProgressDialog(10);
				// Pending schedule items are collected in cursor order; that order is what
				// new_schedule_ids is later matched against. "id" is sent only for a nonzero
				// serverId, so items never seen by the server go without one.
				c = userDb.rawQuery("SELECT rowid, name, location, notes, scheduleServerId, exhibitorServerId, date, duration, color, isExternal, isFromServer, isDeleted, serverId FROM userScheduleItems WHERE synced = 0 OR synced is null", null);
				JSONArray scheduleItems = new JSONArray();
				while (c.moveToNext()) {
					JSONObject obj = new JSONObject();
					unsyncedScheduleItems.add(c.getLong(0));
					obj.put("n", c.getString(1));
					obj.put("l", c.getString(2));
					obj.put("not", c.getString(3));
					obj.put("ssid",c.getString(4));
					obj.put("esid",c.getString(5));
					obj.put("date",dateFormatter.format(new Date(c.getLong(6)*1000)));
					obj.put("dur",c.getFloat(7));
					obj.put("c",c.getInt(8));
					obj.put("ex",c.getInt(9) != 0);
					obj.put("s",c.getInt(10) != 0);
					obj.put("del",c.getInt(11) != 0);
					
					if (c.getInt(12) != 0) {
						obj.put("id",c.getInt(12));
					}

					
					scheduleItems.put(obj);
				}
				c.close();

				c = userDb.rawQuery("SELECT rowid, exhibitorServerId, isDeleted FROM userExhibitorTags WHERE synced = 0 OR synced is null", null);
				JSONArray exhibitorBookmarks = new JSONArray();
				while (c.moveToNext()) {
					unsyncedExhibitorBookmarks.add(c.getLong(0));
					JSONObject obj = new JSONObject();
					obj.put("esi",c.getString(1));
					obj.put("del",c.getInt(2) != 0);
					exhibitorBookmarks.put(obj);
				}
				c.close();

				c = userDb.rawQuery("SELECT rowid, exhibitorServerId, isDeleted FROM userExhibitorVisits WHERE synced = 0 OR synced is null", null);
				JSONArray exhibitorVisits = new JSONArray();
				while (c.moveToNext()) {
					unsyncedExhibitorVisits.add(c.getLong(0));
					JSONObject obj = new JSONObject();
					obj.put("esi",c.getString(1));
					obj.put("del",c.getInt(2) != 0);
					exhibitorVisits.put(obj);
				}
				c.close();
				
				// Leads whose firstName is 'Pending' wait for later runs. Each lead takes its note
				// from userNotes by badge id, and its date uses a formatter in the device's
				// default time zone, unlike the GMT formatter used elsewhere.
				c = userDb.rawQuery("SELECT rowid, badgeId, date FROM leads WHERE (synced = 0 OR synced is null) AND firstName != 'Pending' ", null);
				JSONArray capturedLeads = new JSONArray();
				while (c.moveToNext()) {

					unsyncedLeads.add(c.getLong(0));
				
					JSONObject obj = new JSONObject();
			        Cursor leadNotes = userDb.rawQuery("SELECT notes FROM userNotes WHERE linkedId = ?", new String[] { c.getString(1) });
			        if (leadNotes.moveToFirst()) {
			            obj.put("notes", leadNotes.getString(0));
			            
			        }
			        leadNotes.close();
			        
			        obj.put("rid", c.getString(1));
			        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmm");
			        obj.put("date", simpleDateFormat.format(new Date(c.getLong(2)*1000)));

					capturedLeads.put(obj);
				}
				c.close();
				
				// Outgoing meeting requests are deleted locally after a successful upload, and the
				// copies the server returns in "meetings" take their place.
				c = userDb.rawQuery("SELECT rowid, status, name, boothServerId, duration, location, date, serverId, exhibitorServerId, attendeeId, topic FROM meetings WHERE (synced = 0 OR synced is null)", null);
				JSONArray meetingRequestsOut = new JSONArray();
				while (c.moveToNext()) {
					unsyncedMeetingRequestsOut.add(c.getLong(0));
					
					JSONObject obj = new JSONObject();
					obj.put("date", c.getString(6));
					obj.put("duration", c.getString(4));
					obj.put("location", c.getString(5));
					obj.put("exhibitor_id", c.getString(8));
					obj.put("topic", c.getString(10));
					obj.put("attendee_id", c.getString(9));
					meetingRequestsOut.put(obj);
				}
				updateProgressDialog(15);
				c.close();
				
				c = userDb.rawQuery("SELECT meetingId, response, rowId, comment, date FROM meetingResponses WHERE synced = 0 or synced is null", null);
				JSONArray meetingResponses = new JSONArray();
				while (c.moveToNext()) {
					unsyncedMeetingResponses.add(c.getLong(2));

					JSONObject obj = new JSONObject();
					
					obj.put("meeting_id", c.getString(0));
					// Stored response "1" becomes accept, "0" decline_and_hide and null an empty
					// string; any other value sends the meeting id with no response key.
					if (c.isNull(1)) {
						obj.put("response", "");
					} else if (c.getString(1).equals("1")) {
						obj.put("response", "accept");
					} else if (c.getString(1).equals("0")) {
						obj.put("response", "decline_and_hide");
					}
					// Unsent comments for the meeting travel inside its response object; the array
					// is added only when at least one exists.
					Cursor comments = userDb.rawQuery("SELECT rowId, text FROM meetingComments WHERE synced = 0 AND meetingServerId = ?", new String[] { c.getString(0) });
					if (comments.getCount() > 0) {
						JSONArray commentsJSON = new JSONArray();
						while (comments.moveToNext()) {
							JSONObject oneComment = new JSONObject();
							oneComment.put("text", comments.getString(1));
							commentsJSON.put(oneComment);
						}
						obj.put("comments", commentsJSON);
					}
					if (c.getString(4) != null) {
						obj.put("date", c.getString(4));
					}
					meetingResponses.put(obj);
				}
				c.close();
				
				JSONObject profile = new JSONObject();
				SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
				// The profile goes out only when edited locally, with its version raised by one: a
				// stored version of 3 is sent as 4.
				if (myPrefs.getBoolean(PROFILE_EDITED, false)) {
					profile.put("fn",myPrefs.getString(FNAME, null));
					profile.put("ln",myPrefs.getString(LNAME, null));
					profile.put("e",myPrefs.getString(EMAIL, null));
					profile.put("t",myPrefs.getString(JOBTITLE, null));
					profile.put("c",myPrefs.getString(COMPANY, null));
					profile.put("p",myPrefs.getString(PHONE, null));
					profile.put("tp",myPrefs.getString(TWITTER, null));
					profile.put("v",myPrefs.getInt(VERSION, 0)+1);
					profile.put("s", myPrefs.getString(STATUS, null));
					profile.put("pub",myPrefs.getBoolean(PUBLISH_PROFILE, false));
				}
				
				// Each survey lists general answers first as idx/v pairs, then speaker answers
				// keyed by the speaker id instead of "v", each group ordered by questionId.
				JSONArray surveys = new JSONArray();
				c = userDb.rawQuery("SELECT rowid, surveyServerId, otherId, date FROM survey_responses WHERE synced = 0", null);
				while (c.moveToNext()) {
					

					unsyncedSurveys.add(c.getLong(0));

					JSONObject survey = new JSONObject();
					survey.put("sid",c.getString(1));
					survey.put("oid",c.getString(2));
					survey.put("d",dateFormatter.format(new Date(c.getLong(3)*1000)));
					Cursor answers = userDb.rawQuery("SELECT questionId, value FROM survey_response_answers WHERE surveyId = ? AND speakerId IS NULL ORDER BY questionId ASC", new String[] { Long.toString(c.getLong(0)) });
					JSONArray answerArray = new JSONArray();
					while (answers.moveToNext()) {
						JSONObject obj = new JSONObject();
						obj.put("idx", answers.getLong(0));
						obj.put("v", answers.getString(1));
						answerArray.put(obj);
					}
					answers.close();
					
					answers = userDb.rawQuery("SELECT questionId, value, speakerId FROM survey_response_answers WHERE surveyId = ? AND speakerId IS NOT NULL ORDER BY questionId ASC", new String[] { Long.toString(c.getLong(0)) });
					while (answers.moveToNext()) {
						JSONObject obj = new JSONObject();
						obj.put("idx", answers.getLong(0));
						obj.put(answers.getString(2), answers.getString(1));
						answerArray.put(obj);
					}
					
					
					survey.put("a",answerArray);
					surveys.put(survey);
				}
				c.close();
				
				updateProgressDialog(20);
				c = UserDatabase.getDatabase(ctx).rawQuery("SELECT huntId, goalCode, date, rowid FROM completedGoals WHERE synced = 0 OR synced IS NULL", null);
				JSONArray hunts = new JSONArray();
				while (c.moveToNext()) {
					

					unsyncedHuntCodes.add(c.getLong(3));

					JSONObject obj = new JSONObject();
					obj.put("id", c.getString(0));
					obj.put("code",c.getString(1));
					obj.put("date",dateFormatter.format(new Date(c.getLong(2)*1000)));
					hunts.put(obj);
				}
				c.close();
				
				
				// Lead notes are excluded here because they travel inside the leads array.
				c = UserDatabase.getDatabase(ctx).rawQuery("SELECT linkedName, notes, linkedId, noteType, rowId, date FROM userNotes WHERE (synced = 0 OR synced IS NULL) AND noteType != 'lead' ", null);
				JSONArray notes = new JSONArray();
				while (c.moveToNext()) {
					JSONObject obj = new JSONObject();
					obj.put("name",c.getString(0));
					obj.put("text",c.getString(1));
					obj.put("model_id",c.getString(2));
					obj.put("type",c.getString(3));
					obj.put("timestamp",c.getString(5));
					notes.put(obj);
				}
				c.close();

				

				// Short keys form the request body the server parses; "p" is present only when the
				// profile was edited.
				fullObject.put("sn",new JSONObject(stringMap));
				fullObject.put("s",statistics);
				fullObject.put("i",new JSONObject(sidMap));
				fullObject.put("r",ratings);
				if (myPrefs.getBoolean(PROFILE_EDITED, false))
					fullObject.put("p",profile);
				fullObject.put("si",scheduleItems);
				fullObject.put("eb",exhibitorBookmarks);
				fullObject.put("ev",exhibitorVisits);
				fullObject.put("requestMeetings",meetingRequestsOut);
				fullObject.put("meetingResponses",meetingResponses);
				fullObject.put("survey",surveys);
				fullObject.put("hunt",hunts);
				fullObject.put("notes",notes);

				fullObject.put("leads", capturedLeads);

				jsonSource = fullObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsonSource != null) {
				try {

					SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
				    byte[] data = jsonSource.getBytes("UTF-8");
					
					// si and ei are the values the server returned on the previous reply (0 before
					// any); fmid is appended when FMID is known or when no sync date has ever been
					// recorded, in which case it may be empty.
					String urlString = "https://"+SERVERURL+"/"+abbreviation(ctx)+"/android/update?si=";
					urlString+= Integer.toString(prefs.getInt("SSI", 0));
					urlString+= "&ei=";
					urlString+= Integer.toString(prefs.getInt("EI", 0));
					
					if (prefs.getLong("last_sync_date",-1) < 0 || prefs.getString("FMID", "").length() > 0) {
						urlString+= "&fmid=";
						urlString+= prefs.getString("FMID", "");
					}
					
					
					URL u = new URL(urlString);
					
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
			    	c.setConnectTimeout(10000);
			    	c.setReadTimeout(60000);

			    	c.setRequestMethod("POST");
			    	c.addRequestProperty("Content-Type","application/json");
					c.setDoOutput(true);
					c.setDoInput(true);
					c.connect();
					
					OutputStream upload = c.getOutputStream();
					upload.write(data);
				    upload.close();
				    
				    // Any other status only prints a message; the transaction is still committed,
				    // and nothing is marked synced, so the same rows go out again next time.
				    if (c.getResponseCode() == 200) {
				    	BufferedReader stream = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
						StringBuilder b = new StringBuilder();
						String oneLine;
						while ((oneLine = stream.readLine()) != null) {
							b.append(oneLine);
							b.append('\n');
							// Cancelling while the reply is read ends the transaction without
							// marking it successful, rolling back, so no row counts as synced.
							if (cancelled) {
								userDb.endTransaction();
								lock.unlock();
								return;
							}

						}
						stream.close();

						// Rows are marked before the reply is parsed: statistics and outgoing
						// meeting requests are deleted, ratings set uploaded = 1 and the rest
						// synced = 1. If parsing fails afterwards the exception is caught and
						// these changes still commit.
						SQLiteDatabase db = userDb;
	        			for (Long i : statisticsUploaded) {
	        				db.execSQL("DELETE FROM userStatistics WHERE rowid=?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : ratingsUploaded) {
	        				db.execSQL("UPDATE userScheduleRatings SET uploaded = 1 WHERE rowid=?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : unsyncedExhibitorBookmarks) {
	        				db.execSQL("UPDATE userExhibitorTags SET synced = 1 WHERE rowid = ?", new String[] { Long.toString(i) });
	        			}

	        			for (Long i : unsyncedExhibitorVisits) {
	        				db.execSQL("UPDATE userExhibitorVisits SET synced = 1 WHERE rowid = ?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : unsyncedScheduleItems) {
	        				db.execSQL("UPDATE userScheduleItems SET synced = 1 WHERE rowid = ?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : unsyncedSurveys) {
	        				db.execSQL("UPDATE survey_responses SET synced = 1 WHERE rowid = ?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : unsyncedHuntCodes) {
	        				db.execSQL("UPDATE completedGoals SET synced = 1 WHERE rowid = ?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : unsyncedMeetingRequestsOut) {
	        				db.execSQL("DELETE FROM meetings WHERE rowid = ?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : unsyncedMeetingResponses) {
	        				db.execSQL("UPDATE meetingResponses set synced = 1 WHERE rowId = ?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : unsyncedMeetingComments) {
	        				db.execSQL("UPDATE meetingComments set synced = 1 WHERE rowId = ?", new String[] { Long.toString(i) });
	        			}
	        			for (Long i : unsyncedLeads) {
	        				db.execSQL("UPDATE leads SET synced = 1 WHERE rowid = ?", new String[] { Long.toString(i) });
	        			}

						//PROCESS RESPONSE
	                	String jsonString = b.toString();
		    			JSONObject jsonResponse = new JSONObject(jsonString);
		    			
		    			
		    			SharedPreferences.Editor timeEditor = prefs.edit();
		    			// A reply without serverTime throws here, which skips everything after
		    			// this point while the marks above still commit.
		    			timeEditor.putLong("serverTime", jsonResponse.getLong("serverTime"));
		    			timeEditor.commit();
		    			
		    			
		    			System.out.println("Device ID: "+Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		    			System.out.println("Installation ID: "+Installation.id(ctx));
		    			System.out.println("SSI: "+prefs.getInt("SSI", 0));
		    			System.out.println("EI: "+prefs.getInt("EI", 0));
		    			updateProgressDialog(30);
		    			
		    			// UPDATE MEETING REQUESTS BEFORE SCHEDULE
		    			JSONArray meetings = jsonResponse.optJSONArray("meetings");
		    			// Meetings are upserted by server id; the hidden column is written only on
		    			// the update path. Attendees are replaced only when the server sends any,
		    			// and an empty list counts as not all accepted. The meeting's schedule
		    			// item is then rebuilt from the server copy.
		    			if (meetings != null) {
		    				for(int i = 0; i<meetings.length(); i++) {
			    				JSONObject oneMeeting = meetings.getJSONObject(i);
			    				String meetingServerId = oneMeeting.optString("_id");
	
			    				Cursor cur = userDb.rawQuery("SELECT rowId FROM meetings WHERE  serverId = ?", new String[] { meetingServerId });
			    				if (cur.moveToFirst()) {
			    					ContentValues values = new ContentValues();
		    						values.put("topic", oneMeeting.optString("topic"));
		    						values.put("duration", oneMeeting.optInt("duration"));
		    						values.put("status", oneMeeting.optString("status"));
		    						values.put("location", oneMeeting.optString("location"));
		    						values.put("exhibitorServerId", oneMeeting.optString("exhibitor_id"));
		    						values.put("date", oneMeeting.optString("date"));
		    						values.put("notes", oneMeeting.optString("comments"));
		    						values.put("synced", 1);
		    						if ((oneMeeting.optString("hidden").equals("true"))) {
		    							values.put("hidden", 1);
		    						} else {
		    							values.put("hidden", 0);
			    					}
		    						
			    					userDb.update("meetings", values, "serverId = ?", new String[] { meetingServerId });
			    				} else {
			    					ContentValues values = new ContentValues();
			    					values.put("topic", oneMeeting.optString("topic"));
			    					values.put("duration", oneMeeting.optInt("duration"));
			    					values.put("serverId", oneMeeting.optString("_id"));
			    					values.put("status", oneMeeting.optString("status"));
			    					values.put("location", oneMeeting.optString("location"));
			    					values.put("exhibitorServerId", oneMeeting.optString("exhibitor_id"));
			    					values.put("date", oneMeeting.optString("date"));
			    					values.put("notes", oneMeeting.optString("comments"));
			    					values.put("synced", 1);
			    					userDb.insert("meetings", null, values);
			    				}
			    				
			    				cur.close();
								boolean allAttendeesAccepted = true;
								JSONArray attendees = oneMeeting.getJSONArray("attendees");
								if (attendees.length() > 0) {
									UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM meetingAttendees WHERE meetingServerId = ?", new String[] { meetingServerId } );
									for (int j = 0; j < attendees.length(); j++) {
										JSONObject oneAttendee = attendees.getJSONObject(j);
										ContentValues v = new ContentValues();
	
										v.put("name", oneAttendee.optString("name"));
										v.put("attendeeId", oneAttendee.optString("attendee_id"));
										v.put("pictureUrl", oneAttendee.optString("picture_url"));
										v.put("title", oneAttendee.optString("title"));
										v.put("phone", oneAttendee.optString("phone"));
										v.put("company", oneAttendee.optString("company"));
										v.put("email", oneAttendee.optString("email"));
										v.put("meetingServerId", meetingServerId);
										if (oneAttendee.optString("accepted").equals("true")) {
											v.put("accepted", 1);
										} else {
											v.put("accepted", 0);
											allAttendeesAccepted = false;
										}
										
										if (oneAttendee.optBoolean("staff")) {
											v.put("staff", 1);
										} else {
											v.put("staff", 0);
										}
	
										UserDatabase.getDatabase(syncContext).insert("meetingAttendees", null, v);
									}
								} else {
									allAttendeesAccepted = false;
								}
								
								// The calendar event id is read before the schedule item is
								// deleted so the rebuilt row keeps its link to the exported
								// calendar event.
								long calendarEventId = 0;
								Cursor cachedEventId = userDb.rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE serverId = ?", new String[] { meetingServerId });
								if (cachedEventId.moveToFirst()) {
									calendarEventId = cachedEventId.getLong(0);
								}

								// With the row gone, the lookup below normally finds nothing and
								// the item is inserted afresh; hidden meetings get no schedule
								// item.
								userDb.execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] { meetingServerId });
								if (oneMeeting.getString("hidden").equals("false")) { 
									String name = oneMeeting.optString("topic");;
									String location = oneMeeting.optString("location");
									String duration = oneMeeting.optString("duration");
									String isFromServer = "1";
									String notes = "";
									String exhibitorServerId = oneMeeting.optString("exhibitor_id");
									String serverId = meetingServerId;
									String synced = "1";
									
									ContentValues cv = new ContentValues();
									cv.put("name", name);
									cv.put("location", location);
									cv.put("duration", duration);
									cv.put("isFromServer", isFromServer);
									// The server date string goes through the legacy Date(String)
									// parser and is stored as Unix seconds.
									Date d = new Date(oneMeeting.optString("date"));
									cv.put("date", Long.toString(d.getTime()/1000));
									cv.put("notes", notes);
									cv.put("exhibitorServerId", exhibitorServerId);
									cv.put("serverId", serverId);
									cv.put("synced", synced);

									if (calendarEventId != 0) {
										cv.put("calendarEventId", calendarEventId);
										cv.put("exported", 1);
									}
									
									Cursor x = userDb.rawQuery("SELECT rowId FROM userScheduleItems WHERE exhibitorServerId = ? AND serverId = ?", new String[] { exhibitorServerId, serverId });
									if (x.moveToFirst()) {
								        userDb.update("userScheduleItems", cv, "where serverId = ?", new String[] { serverId });
	
									} else {
									    userDb.insert("userScheduleItems", null, cv);
									}
									x.close();
								} else {
									userDb.execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] { meetingServerId });
								}
								
								updateProgressDialog(40);

								// Status becomes 'accepted' only when the attendee list was
								// non-empty and every attendee was marked accepted.
								if (allAttendeesAccepted) {
			    					userDb.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[] {meetingServerId});
			    				}

			    				// Local comments are replaced only when the server sends at least
			    				// one, so an empty array leaves existing comments in place.
			    				JSONArray meetingComments = oneMeeting.getJSONArray("comments");
			    				if (meetingComments.length() > 0) {
			    					userDb.execSQL("DELETE FROM meetingComments WHERE meetingServerId = ?", new String[] { meetingServerId } );
			    				}
			    				for (int j = 0 ; j < meetingComments.length(); j++) {
			    					JSONObject oneComment = meetingComments.getJSONObject(j);
			    					ContentValues v = new ContentValues();
			    					v.put("date", oneComment.optString("date"));
			    					v.put("attendeeId", oneComment.optString("attendee_id"));
			    					v.put("text", oneComment.optString("text"));
			    					v.put("meetingServerId", meetingServerId);
			    					v.put("synced", 1);
			    					userDb.insert("meetingComments", null, v);
			    				}
			    			}
		    			}
		    			
		    			
		    			// APPLY SERVER IDS TO NEWLY UPLOADED SCHEDULE ITEMS
		    			JSONArray newScheduleIds = jsonResponse.optJSONArray("new_schedule_ids");
		    			// Server ids are applied by position and only when the counts match: three
		    			// uploaded items and three ids give item i the i-th id; with two ids none
		    			// are applied, though the items stay marked synced from above.
		    			if (newScheduleIds != null && newScheduleIds.length() == unsyncedScheduleItems.size()) {
		    				for (int i = 0; i < unsyncedScheduleItems.size(); i++) {
		    					db.execSQL("UPDATE userScheduleItems SET synced = 1, serverId = ? WHERE rowid = ?", new String[] { Integer.toString(newScheduleIds.getInt(i)) , Long.toString(unsyncedScheduleItems.get(i)) });
		    				}
		    			}
		    			
		    			

		    			// DOWNLOAD SCHEDULE
		    			JSONArray schedules = jsonResponse.optJSONArray("schedule");
		    			// Official sessions the user saved are upserted by scheduleServerId with a
		    			// fixed color; is_deleted is stored rather than removing the row.
		    			if (schedules != null) {
		    				for (int i = 0; i < schedules.length(); i++) {
		    					JSONObject schedule = schedules.getJSONObject(i);
		    					Cursor existingScheduleItem = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ?", new String[]{schedule.optString("schedule_id")});
		    					Integer deleted = (schedule.getBoolean("is_deleted") == true) ? 1 : 0;
		    					if (existingScheduleItem.moveToFirst()) {
		    						UserDatabase.getDatabase(syncContext).execSQL("UPDATE userScheduleItems SET isFromServer = 1, isDeleted = ?, color= 12607521 WHERE rowid = ?", new Object[]{deleted, existingScheduleItem.getLong(0)});
		    					} else {
		    						UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userScheduleItems (scheduleServerId, isFromServer, isDeleted, color) values (?, 1, ?, 12607521)", new Object[]{schedule.optString("schedule_id"), deleted});
		    					}
		    					existingScheduleItem.close();
		    				}
		    			}
		    			
		    			// DOWNLOAD CUSTOM SCHEDULE
		    			schedules = jsonResponse.optJSONArray("custom_schedule");
		    			// User-created items are upserted by server id; an entry whose start
		    			// cannot be parsed is skipped. A missing color falls back to 8385, and
		    			// SQLite table names ignore case, so both spellings reach the same table.
		    			if (schedules != null) {
		    				for (int i = 0; i < schedules.length(); i++) {
		    					JSONObject schedule = schedules.getJSONObject(i);
		    					ContentValues values = new ContentValues();
		    					Date dt = dateFromServerString(ctx, schedule.getString("start"));
		    					if (dt != null) {
			    					values.put("date", dt.getTime()/1000);
			    					values.put("duration", schedule.getInt("minutes_long"));
			    					values.put("name", schedule.getString("title"));
			    					values.put("scheduleServerId", schedule.getString("schedule_id"));
			    					values.put("isExternal", schedule.getBoolean("is_external") ? 1 : 0);
									values.put("location", schedule.getString("location_description"));
									values.put("notes", schedule.getString("notes"));
									values.put("color", schedule.optInt("color", 8385));
									values.put("exhibitorServerId", schedule.getString("exhibitor_id"));
				        			values.put("synced", 1);
			    					values.put("isFromServer", 1);
			    					values.put("isDeleted", schedule.getBoolean("deleted") ? 1 : 0);
			    					values.put("serverId", schedule.getInt("id"));
			    					
			    					Cursor existingItem = userDb.rawQuery("SELECT rowid FROM userScheduleItems WHERE serverId = ?", new String[] { Integer.toString(schedule.getInt("id")) });
			    					
			    					if (existingItem.moveToFirst()) {
			    						userDb.update("UserScheduleItems", values, "rowid = ?", new String[] {Long.toString(existingItem.getLong(0))});
			    					} else {
			    						userDb.insert("UserScheduleItems", "", values);
			    					}
			    					existingItem.close();
		    					}
		    				}
		    			}
						
						UserDatabase.updateBookmarks(syncContext);
						updateProgressDialog(50);
	
						// DOWNLOAD EXHIBITOR TAGS
		    			JSONArray exhibitors = jsonResponse.optJSONArray("exhibitors");
		    			// Exhibitor bookmarks and, below, visits are upserted by exhibitor server
		    			// id with the server's deleted flag.
		    			if (exhibitors != null) {
		    				for (int i = 0; i < exhibitors.length(); i++) {
		    					JSONObject exhibitor = exhibitors.getJSONObject(i);
		    					
		    					Cursor existingTag = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ?", new String[]{exhibitor.getString("exhibitor_id")});
		    					Integer deleted = (exhibitor.getBoolean("deleted") == true) ? 1 : 0;
		    					if (existingTag.moveToFirst()) {
		    						UserDatabase.getDatabase(syncContext).execSQL("UPDATE userExhibitorTags SET isFromServer = 1, isDeleted = ? WHERE rowid = ?", new Object[]{deleted, existingTag.getLong(0)});
		    					} else {
		    						UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isFromServer, isDeleted) values (?, 1, ?)", new Object[]{exhibitor.getString("exhibitor_id"), deleted});
		    					}
		    					
		    					existingTag.close();
		    				}
		    			}
						
						// DOWNLOAD EXHIBITORS VISITED
		    			JSONArray exhibitorsVisited = jsonResponse.optJSONArray("exhibitors_visited");
		    			if (exhibitorsVisited != null) {
		    				for (int i = 0; i < exhibitorsVisited.length(); i++) {
		    					JSONObject exhibitor = exhibitorsVisited.getJSONObject(i);
		    					
		    					Cursor existingTag = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[]{exhibitor.getString("exhibitor_id")});
		    					Integer deleted = (exhibitor.getBoolean("deleted") == true) ? 1 : 0;
		    					if (existingTag.moveToFirst()) {
		    						UserDatabase.getDatabase(syncContext).execSQL("UPDATE userExhibitorVisits SET isFromServer = 1, isDeleted = ? WHERE rowid = ?", new Object[]{deleted, existingTag.getLong(0)});
		    					} else {
		    						UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isFromServer, isDeleted) values (?, 1, ?)", new Object[]{exhibitor.getString("exhibitor_id"), deleted});
		    					}
		    					
		    					existingTag.close();
		    				}
		    			}
		    			
		    			// ADD ASSET IDS AND THEIR URLS
		    			JSONArray assets = jsonResponse.optJSONArray("assets");
		    			// Assets flagged deleted are removed; others are upserted by server id
		    			// with their image URL.
		    			if (assets != null) {
		    				for (int i = 0; i < assets.length(); i++) {
		    					JSONObject asset = assets.getJSONObject(i);
		    					if (asset.has("deleted") && asset.getBoolean("deleted")) {
	    							UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM userAssets WHERE serverId = ?", new String[] { asset.getString("id") });
		    					} else {
		    						Cursor existingAsset = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userAssets WHERE serverId = ?", new String[]{asset.getString("id")});
			    					if (existingAsset.moveToNext()) {
			    						UserDatabase.getDatabase(syncContext).execSQL("UPDATE userAssets SET url = ? WHERE rowid = ?", new String[] { asset.getString("image_url"), Long.toString(existingAsset.getLong(0)) });
			    					} else {
			    						UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userAssets (url, serverId) VALUES (?, ?)", new String[] { asset.getString("image_url"), asset.getString("id") });			    					
			    					}
		    					}
		    				}
		    			}
		    			
		    			JSONArray allNotes = jsonResponse.optJSONArray("notes");
		    			// Notes are upserted by linked id and marked synced so they are not sent
		    			// back.
		    			if (allNotes != null) {
		    				for (int j = 0; j < allNotes.length() ; j++) {
		    					JSONObject oneNote = allNotes.getJSONObject(j);
		    					if (UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userNotes WHERE linkedId = ?", new String[] { oneNote.optString("model_id") })) {
		    						UserDatabase.getDatabase(ctx).execSQL("UPDATE userNotes SET linkedName = ?, notes = ?, noteType = ?, synced = 1 WHERE linkedId = ?", new String[] {oneNote.optString("name"), oneNote.optString("text"), oneNote.optString("type"), oneNote.optString("model_id")});
		    					} else {
		    						UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName, synced) VALUES(?,?,?,?,?)", new String[] { oneNote.optString("model_id"), oneNote.optString("type"), oneNote.optString("text"), oneNote.optString("name"), "1" });
		    					}			
		     				}
		    			}
		    			
		    			// SSI and EI are echoed in the next upload's query string; beta feeds
		    			// isFeatureEnabled, and the fm_id is also attached to ACRA crash reports.
		    			SharedPreferences.Editor prefsEditor = prefs.edit();
		    			prefsEditor.putBoolean("beta", jsonResponse.optBoolean("beta", false));
		    			prefsEditor.putInt("SSI",jsonResponse.optInt("si"));
		    			prefsEditor.putInt("EI",jsonResponse.optInt("ei"));
		    			prefsEditor.putString("FMID", jsonResponse.optString("fm_id"));
		    			ErrorReporter.getInstance().putCustomData("fmid", jsonResponse.optString("fm_id"));
		    			if (jsonResponse.has("quick_checkin_image_url") && jsonResponse.getString("quick_checkin_image_url") != null) {
		    				prefsEditor.putString("QuickCheckinImage", jsonResponse.getString("quick_checkin_image_url"));
		    			}
		    			prefsEditor.commit();

		    			// SAVE PROFILE AND UNLOCKED FEATURES
		    			JSONObject newProfile = jsonResponse.optJSONObject("profile");
		    			SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		    			prefsEditor = myPrefs.edit();
		    			// The server profile is applied only when its version is newer than the
		    			// stored one: stored 3 and pversion 4 overwrite the fields, store 4 and
		    			// clear the edited flag; pversion 3 changes nothing.
		    			int version = jsonResponse.optInt("pversion", 0);
		    			int curVersion = myPrefs.getInt(VERSION, 0);
		    			updateProgressDialog(55);
		    			
		    			if (version > curVersion) {
		    			  	prefsEditor.putString(FNAME, newProfile.getString("first_name"));
		    			  	prefsEditor.putString(LNAME, newProfile.getString("last_name"));
		    			  	prefsEditor.putString(EMAIL, newProfile.getString("email"));
		    			  	prefsEditor.putString(JOBTITLE, newProfile.getString("title"));
		    			  	prefsEditor.putString(COMPANY, newProfile.getString("company"));
		    			  	prefsEditor.putString(PHONE, newProfile.getString("phone"));
		    			  	prefsEditor.putString(TWITTER, newProfile.getString("twitter_profile"));
		    			  	prefsEditor.putInt(VERSION, version);
		    			  	prefsEditor.putBoolean(PROFILE_EDITED, false);
		    			  	
		    			  	String profilePicUrl = newProfile.getString("profile_image_url");
		    			  	// Escaped slashes in the URL are turned into plain ones before the
		    			  	// image is cached and its local path stored.
		    			  	profilePicUrl = profilePicUrl.replace("\\/", "/");

							if (profilePicUrl != null && profilePicUrl.length() > 0) {
								String profilePicLocalPath = ImageCaching.localPathForURL(ctx, profilePicUrl, true);
			    			  	if (profilePicLocalPath != null && profilePicLocalPath.length() > 0) {
				    			    File f = new File(profilePicLocalPath);
			    					prefsEditor.putString("FM_Profile_Picture", f.getAbsolutePath());
				    			}
							}
		    			}
		    			
		    			// The unlocked feature names are joined with commas and replace the stored
		    			// list, e.g. {exhibitorModule:true, x:true} gives "exhibitorModule,x"; no
		    			// object stores an empty string. isFeatureLocked reads this list.
		    			StringBuilder featuresb = new StringBuilder();
		    			JSONObject featuresObject = jsonResponse.optJSONObject("unlocked_features");
		    			if (featuresObject != null) {
		    				JSONArray features = featuresObject.names();
		    				for (int i = 0; i < features.length(); i++) {
		    					if (featuresb.length() > 0) {
		    						featuresb.append(',');
		    					}
		    					featuresb.append(features.getString(i));
		    				}
		    			}
		    			prefsEditor.putString("features", featuresb.toString());
		    			prefsEditor.commit();
		    			
		    			// An exhibitor device with an empty registrants table loads them now;
		    			// getRegistrants(Context) also sets the shared syncContext.
		    			if (isExhibitorDevice(ctx) && !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM registrants LIMIT 1", null)) {
		    				getRegistrants(ctx);
		    			}
		    			
						// DOWNLOAD MESSAGES
		    			JSONArray messages = jsonResponse.optJSONArray("inbox");
		    			// Inbox messages are upserted by server id, with the date stored as Unix
		    			// seconds.
		    			if (messages != null) {
		    				for (int i = 0; i < messages.length(); i++) {
		    					JSONObject message = messages.getJSONObject(i);

		    					Cursor existingTag = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userMessages WHERE serverId = ?", new String[]{message.getString("_id")});
		    					Long dateLong = dateFromServerString(ctx, message.getString("date")).getTime() / 1000;
		    					if (existingTag.moveToFirst()) {
		    						UserDatabase.getDatabase(syncContext).execSQL("UPDATE userMessages SET fromAttendeeId = ?, date = ?, fromExhibitorId = ?, message = ?, subject = ?, meetingId = ?  WHERE rowid = ?", new Object[]{message.getString("from_attendee_id"), dateLong, message.getString("from_exhibitor_id"), message.getString("message"), message.getString("subject"), message.getString("meeting_id"), existingTag.getLong(0)});
		    					} else {
		    						UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userMessages (serverId, fromAttendeeId, date, fromExhibitorId, message, subject, meetingId) values (?, ?, ?, ?, ?, ?, ?)", new Object[]{message.getString("_id"), message.getString("from_attendee_id"), dateLong, message.getString("from_exhibitor_id"), message.getString("message"), message.getString("subject"), (message.has("meeting_id") && message.getString("meeting_id") != null ? message.getString("meeting_id") : null)});
		    					}
		    					
		    					existingTag.close();
		    				}
		    			}
		    			updateProgressDialog(60);
		    			
		    			// Both ids default to an empty string, so the unlink branch runs only when
		    			// a stored id turns empty, e.g. stored "abc" and none in the reply; the
		    			// reply's value is always stored afterwards.
		    			String newLinkedId = jsonResponse.optString("linked_staff_id", "");
		    			String previousLinkedId = prefs.getString("linkedStaffId", "");
		    			Editor editor = prefs.edit();
		    			// Runs only when a linked staff id has just disappeared. Records
		    			// "unlinked" and removes every meeting this user attended, along with
		    			// their comments, responses and messages.
		    			if (newLinkedId.equals("") && !previousLinkedId.equals("")) {
		    				editor.putBoolean("unlinked", true);
			    			Cursor meeting = userDb.rawQuery("SELECT meetingServerId FROM meetingAttendees WHERE attendeeId = ?", new String[] { prefs.getString("FMID", "") } );
			    			while (meeting.moveToNext()) {
			    				userDb.execSQL("DELETE FROM meetingComments WHERE meetingServerId = ?", new String[] { meeting.getString(0) } );
			    				userDb.execSQL("DELETE FROM meetingAttendees WHERE meetingServerId = ?", new String[] { meeting.getString(0) } );
			    				userDb.execSQL("DELETE FROM meetings WHERE serverId = ?", new String[] { meeting.getString(0) } );
			    				userDb.execSQL("DELETE FROM meetingResponses WHERE meetingId = ?", new String[] { meeting.getString(0) } );
			    				userDb.execSQL("DELETE FROM userMessages WHERE meetingId = ?", new String[] { meeting.getString(0) } );
			    			}
			    		} else {
			    			editor.putBoolean("unlinked", false);
			    		}
		    			editor.putString("linkedStaffId", jsonResponse.optString("linked_staff_id"));
				    	editor.commit();
				    	
				    	
				    } else {
				    	System.out.println("Invalid response code");
				    }
					
					
				} catch (Exception exc) {
				    exc.printStackTrace();
				    exc.fillInStackTrace();
				    addToSyncLog("Exception occurred while updating server information: "+exc.toString());
				}
				// The transaction is marked successful whether the upload succeeded, failed or
				// returned another status.
				updateProgressDialog(70);
				userDb.setTransactionSuccessful();
				userDb.endTransaction();
			}
			lock.unlock();
		}
	}
	
	static String getFmid(Context ctx) {
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("FMID", "");
	}
	
	/**
	 * Uploads each local friend's id, share flag and timestamp, sending device_id, install_id and
	 * the last friend timestamp (default "1") in the query. On a 200 reply it stores the new
	 * timestamp, replaces the friend tables when "friends" is present and always rebuilds friend
	 * requests. Statements run individually, with no transaction.
	 */
	static void updateFriends(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		JSONObject fullObject = new JSONObject();
		try {
			JSONArray friendsArray = new JSONArray();
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, shareSchedule, timestamp FROM friends", null);
			while(c.moveToNext()) {
				JSONObject oneFriend = new JSONObject();
				oneFriend.put("id", c.getString(0));
				boolean publishSchedule = false;
				if (c.getInt(1) == 1) {
					publishSchedule = true;
				}
				oneFriend.put("publish_schedule_to", publishSchedule);
				oneFriend.put("timestamp", c.getInt(2));
				friendsArray.put(oneFriend);
			}
			fullObject.put("friends", friendsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonSource = fullObject.toString();
		addToSyncLog("Updating friends");
		String uid = Settings.System.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
    	    byte[] data = jsonSource.getBytes("UTF-8");
    	    String urlString = "https://"+SERVERURL+"/"+abbreviation(ctx)+"/android/friends?device_id="+uid+"&ts="+(prefs.getString("friendTSKey", "1"))+"&install_id="+Installation.id(ctx);
			URL u = new URL(urlString);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
	    	c.setConnectTimeout(10000);
	    	c.setReadTimeout(60000);

	    	c.setRequestMethod("POST");
	    	c.addRequestProperty("Content-Type","application/json");
			c.setDoOutput(true);
			c.setDoInput(true);
			c.connect();
			
			OutputStream upload = c.getOutputStream();
			upload.write(data);
		    upload.close();
		    
		    if (c.getResponseCode() == 200) {
		    	BufferedReader stream = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
		    	StringBuilder b = new StringBuilder();
				String oneLine;
				while ((oneLine = stream.readLine()) != null) {
					b.append(oneLine);
					b.append('\n');
					// Cancelling while the reply is read returns before the timestamp or any table
					// is touched.
					if (cancelled) {
						return;
					}

				}
				stream.close();

				String jsonString = b.toString();
				JSONObject jsonResponse = new JSONObject(jsonString);
				
				// UPDATE FRIEND TIMESTAMP
				Editor editor = prefs.edit();
				editor.putString("friendTSKey", jsonResponse.optString("ts"));
				editor.commit();
				
				// UPDATE FRIENDS
				JSONArray newFriends = jsonResponse.optJSONArray("friends");
				if (newFriends != null) {
					// Both tables are emptied before the server's list is inserted, so friends the
					// server omits disappear, and the later lookup by server id normally finds
					// nothing.
					UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM friends WHERE 1");
					UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM friendScheduleItems WHERE 1");
					for (int i = 0; i < newFriends.length(); i++) {
						JSONObject friend = newFriends.getJSONObject(i);
						JSONArray newFriendsSchedule = friend.optJSONArray("schedule");
						if (newFriendsSchedule != null) {
							for (int j = 0; j < newFriendsSchedule.length(); j++) {
								JSONObject friendSchedule = newFriendsSchedule.getJSONObject(j);
								// Deleted entries and ones with an unparsable start are skipped;
								// optString yields the text "null" for JSON null, which is turned
								// into an empty string for notes and location.
								if (!friendSchedule.optBoolean("deleted")) {
									Date dt = dateFromServerString(ctx, friendSchedule.optString("start"));
									if (dt != null) {
										ContentValues values = new ContentValues();
										values.put("scheduleId", friendSchedule.optString("schedule_id"));
										values.put("deleted", friendSchedule.optInt("deleted"));
										values.put("color", "12601010");
										values.put("name", friendSchedule.optString("title"));
										String desc = friendSchedule.optString("description");
										if (desc.equals("null")) {
											desc = "";
										}
										values.put("notes", desc);
										values.put("duration", friendSchedule.optString("minutes_long"));
										values.put("isFromServer", 1);
										values.put("date", dt.getTime()/1000);
										values.put("serverId", friendSchedule.optString("id"));
										String loc = friendSchedule.optString("location_description");
										if (loc.equals("null")) {
											loc = "";
										}
										values.put("location", loc);
										values.put("friendId", friend.optString("id"));
										values.put("exhibitorId", friendSchedule.optString("exhibitor_id"));
										UserDatabase.getDatabase(syncContext).insert("friendScheduleItems", null, values);
									}
								}
							}
						}
						Cursor existingFriend = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM friends WHERE serverId = ?", new String[]{friend.optString("id")});
						// The server's sharing_schedule fills scheduleSharedByFriend and
						// sending_schedule fills shareSchedule.
						int receivingSch = 0;
						if (friend.optBoolean("sharing_schedule")) {
							receivingSch = 1;
						}
						int sendingSch = 0;
						if (friend.optBoolean("sending_schedule")) {
							sendingSch = 1;
						}
						if (existingFriend.moveToFirst()) {
							UserDatabase.getDatabase(syncContext).execSQL("UPDATE friends SET firstName = ?, lastName = ?, title = ?, company = ?, email = ?, twitterProfile = ?, profileImageUrl = ?,profileThumbUrl = ?, status = ?, statusDate = ?, statusExhibitorId = ?, phone = ?, shareSchedule = ?, scheduleSharedByFriend = ?, timeStamp = ? WHERE rowid = ?", new Object[]{friend.optString("first_name"), friend.optString("last_name"), friend.optString("title"), friend.optString("company"), friend.optString("email"), friend.optString("twitter_profile"),  friend.optString("profile_image_url"), friend.optString("profile_thumb_url"), friend.optString("status"), friend.optDouble("status_date"), friend.optString("status_exhibitor_id"), friend.optString("phone"), sendingSch, receivingSch, friend.optInt("ts"), existingFriend.getLong(0)});
						} else {
							UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO friends(firstName, lastName, title, company, email, twitterProfile, profileImageUrl, profileThumbUrl, status, statusDate, statusExhibitorId, phone, shareSchedule, scheduleSharedByFriend, timeStamp, serverId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{friend.optString("first_name"), friend.optString("last_name"), friend.optString("title"), friend.optString("company"), friend.optString("email"), friend.optString("twitter_profile"),  friend.optString("profile_image_url"), friend.optString("profile_thumb_url"), friend.optString("status"), friend.optDouble("status_date"), friend.optString("status_exhibitor_id"), friend.optString("phone"), sendingSch, receivingSch, friend.optInt("ts"), friend.optString("id")});
						}
						existingFriend.close();
					}				
				}
				// GET FRIEND REQUESTS
				JSONArray friendRequests = jsonResponse.optJSONArray("requests");
				// Requests are cleared even when the reply lacks them, so an absent key empties
				// the table.
				UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM friendRequests WHERE 1");
				if (friendRequests != null && friendRequests.length() > 0) {
					for (int i = 0; i < friendRequests.length(); i++) {
						JSONObject friendRequest = friendRequests.getJSONObject(i);
						ContentValues values = new ContentValues();
						values.put("firstName", friendRequest.optString("first_name"));
						values.put("lastName", friendRequest.optString("last_name"));
						values.put("title", friendRequest.optString("title"));
						values.put("company", friendRequest.optString("company"));
						values.put("key", friendRequest.optString("key"));
						values.put("profileThumbUrl", friendRequest.optString("profile_image_url"));
						values.put("attendeeId", friendRequest.optString("id"));
						if (friendRequest.optBoolean("ignored")) {
							values.put("ignored", 1);
						} else {
							values.put("ignored", 0);
						}
						UserDatabase.getDatabase(ctx).insert("friendRequests", null, values);
					}
				}
			} else {
				addToSyncLog("Bad response code from server on friend sync: "+c.getResponseCode());
			}
		} catch (Exception exc) {
			exc.fillInStackTrace();
			exc.printStackTrace();
			addToSyncLog("Exception occurred while updating friends information: "+exc.toString());
		}
	}
	
	/**
	 * Each entry stamps the moment it was created for display by getSyncLog.
	 */
	private static class SyncLogEntry {
		public Date date;
		public String message;
		
		public SyncLogEntry(String message) {
			this.date = new Date();
			this.message = message;
		}
	}
	
	/**
	 * Drops the oldest entries until 50 remain: a log of 73 entries loses its first 23.
	 */
	private static void clearSyncLog() {
		if (syncLog != null) {
			while (syncLog.size() > 50) {
				syncLog.remove(0);
			}
		}
	}
	
	private static void addToSyncLog(String message) {
		if (syncLog == null) {
			syncLog = new ArrayList<SyncLogEntry>();
		}
		
		syncLog.add(new SyncLogEntry(message));
	}
	
	/**
	 * Each entry is printed as month, day and 12-hour time in UTC, a colon, the message and a
	 * blank line; before any entry is logged the result is empty.
	 */
	public static String getSyncLog() {
		if (syncLog == null) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mm a");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (SyncLogEntry entry : syncLog) {
			builder.append(df.format(entry.date));
			builder.append(": ");
			builder.append(entry.message);
			builder.append("\n\n");
		}
		
		return builder.toString();
	}
	
	/**
	 * Starts a sync (never with displayDialog set) when forcedSyncHours have passed since the last
	 * recorded download, the show database is invalid, or the app's versionCode differs from the
	 * one last recorded; otherwise it calls syncDone at once. The default of 8 hours is 28,800,000
	 * ms, and a fresh install's date of -1 is always due.
	 */
	public static void autosync(Context ctx, SyncEngine.Delegate callback, boolean displayDialog) {
		clearSyncLog();
		addToSyncLog("Autosyncing");
		if (handler == null) {
			handler = new Handler();
		}
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		long lastSyncDate = prefs.getLong("last_sync_date", -1);
		long lastSyncVersion = prefs.getLong("last_sync_version", -1);
		long currentVersion = -1;
		long now = new Date().getTime();
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			currentVersion = pInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		updateAvailable = false;
		if ((lastSyncDate + (positiveFloatNamed(ctx, "forcedSyncHours", 8f) * 60.f * 60.f * 1000.f) < now) || !FMDatabase.isValidDatabase(ctx) || lastSyncVersion != currentVersion) {
			sync(ctx, callback, false);
		} else {
			callback.syncDone();
		}
	}
	
	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}
	
	/**
	 * Saves every non-deleted schedule item as a calendar event: a start of 1000 seconds and 90
	 * minutes gives 1,000,000 to 6,400,000 ms. Then it deletes the calendar events of items that
	 * are both deleted and exported.
	 */
	public static void syncEventsToCalendar(Context ctx) {
		CalendarAbstractor abstractor = CalendarAbstractor.getInstance();
		Cursor events = UserDatabase.getDatabase(ctx).rawQuery("SELECT name, duration, date, rowid, location FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted = 0)", null);
		while (events.moveToNext()) {
			EventInfo info = new EventInfo();
			info.title = events.getString(0);
			info.dtstart = events.getLong(2) * 1000;
			info.dtend = events.getLong(2) * 1000 + events.getLong(1) * 60000;
			info.rowid = events.getLong(3);
			info.location = events.getString(4);
			abstractor.saveEvent(ctx, info);
		}
		Cursor deletedEvents = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE isDeleted = 1 AND exported = 1", null);
		while (deletedEvents.moveToNext()) {
			abstractor.deleteEvent(ctx, deletedEvents.getString(0));
		}
	}
	
	/**
	 * Deletes the calendar event of every item marked exported; the rows themselves are left
	 * unchanged.
	 */
	public static void removeAllExportedScheduleItems(Context ctx) {
		CalendarAbstractor abstractor = CalendarAbstractor.getInstance();
		Cursor events = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE exported = 1", null);
		while (events.moveToNext()) {
			abstractor.deleteEvent(ctx, events.getString(0));
		}
	}
	
	/**
	 * Returns the server's current alert only when its _id differs from the last one seen, and
	 * stores that id first, so each alert is returned once; the same id or any failure gives null.
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		try {
			URL u = new URL("https://api.eventdata.example/"+abbreviation(ctx)+"/data/alert.android.json");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
		
	    	c.setRequestMethod("GET");
	    	c.connect();
			
			String value = Utils.readStream(c.getInputStream());
			JSONObject object = new JSONObject(value);
			SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			String latestAlert = prefs.getString("LatestAlertId", null);
			if (latestAlert == null || !latestAlert.equals(object.getString("_id"))) {
				// Alert was not equal
				Editor pedit = prefs.edit();
				pedit.putString("LatestAlertId", object.getString("_id"));
				pedit.commit();
				return object;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Adds the prepopulated column if the probe query fails. Auto-added items are then rebuilt
	 * from sessions flagged prepopulate, while ones the user deleted (isDeleted = 1) are kept so
	 * they are not re-added, and ones exported to the calendar keep their calendar event.
	 */
	public static void syncPrePopulatedEvents(Context ctx) {
		try {
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT prepopulated FROM userScheduleItems LIMIT 1", null);
			c.close();
		
		} catch (Exception e) {
			UserDatabase.getDatabase(ctx).execSQL("ALTER TABLE userScheduleItems ADD COLUMN prepopulated INTEGER");
		}
		// This step opens the database through syncContext, so it needs a sync to have set it.
		UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM userScheduleItems WHERE prepopulated = 1 AND isDeleted != 1 AND exported IS NULL");
		
		Cursor event = FMDatabase.getDatabase(ctx).rawQuery("SELECT sc.date, sc.duration, sc.serverID, sc.locationDescription, s.title FROM schedules sc, sessions s WHERE sc.sessionId = s.rowid AND prepopulate = 1", null);
		while (event.moveToNext()) {
			Cursor cur =  UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM userScheduleItems WHERE scheduleServerId = ?", new String[] { event.getString(2) });
			if (!cur.moveToFirst()) {
				Integer color = 12607521;
				// Inserts only when no row has this scheduleServerId, so an item the user deleted,
				// which the delete above keeps, blocks its own re-insertion.
				UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (location, color, duration, isFromServer, date, scheduleServerId, prepopulated, name, isDeleted) VALUES(?,?,?,?,?,?,?,?,?)", new String[] { event.getString(3), Integer.toString(color), event.getString(1), "1", Double.toString(event.getDouble(0)), event.getString(2), "1", event.getString(4), "0" });
			}
		}		
	}

	/**
	 * Needs handler to exist, which sync ensures. Back cancels the dialog: that sets cancelled and
	 * swaps in a non-cancelable "Cancelling" dialog, which postSync dismisses when the worker
	 * finishes.
	 */
	public static void displayProgressDialog() {
		handler.post(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(syncContext);
				progressDialog.setMessage(localizeString(syncContext, "Downloading Updates", "Downloading Updates")+"\n"+localizeString(syncContext, "Please wait...", "Please wait...")+"\n"+localizeString(syncContext, "backButtonCancel", "Press back to cancel."));
				
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(true);
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
						progressDialog = ProgressDialog.show(syncContext, localizeString(syncContext, "Please wait...", "Please wait..."), localizeString(syncContext, "Cancelling...", "Cancelling..."), true);
					}
				});
				progressDialog.show();
			}
		});
	}
	
	/**
	 * Sets the shared syncContext to ctx before loading registrants.
	 */
	public static void getRegistrants(Context ctx) {
		syncContext = ctx;
		getRegistrants();
	}

	public static void restorePreferences() {
		SharedPreferences sharedPreferences = syncContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        nextSinceValue = (int) sharedPreferences.getInt(PREFS_ID, 0);
	}

	public static void updatePreferences(int sync) {
		nextSinceValue = sync;
		SharedPreferences sharedPreferences = syncContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREFS_ID, nextSinceValue);
        editor.commit();
	}
	
	/**
	 * Fetches registrants changed since the stored cursor, upserts each by server id inside a
	 * transaction and checks it against captured leads. The new cursor is saved only after the
	 * transaction ends, so a failed fetch retries from the old one: stored 0 and next_since 500
	 * make the next call ask for 500.
	 */
	private static void getRegistrants() {
		
		// Restore preferences from disk.
		restorePreferences();
		
		SQLiteDatabase db = UserDatabase.getDatabase(syncContext);
		db.execSQL("CREATE TABLE IF NOT EXISTS registrants (rowid INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, serverId TEXT, data TEXT)");
    	String authURL = "https://"+SERVERURL+"/"+abbreviation(syncContext)+"/registrants?since="+nextSinceValue;
    	try {
			URL u = new URL(authURL);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
	    	c.setConnectTimeout(10000);
	    	c.setReadTimeout(60000);
	    	c.setRequestMethod("GET");
	    	c.connect();
			
			JSONObject jsonResult = new JSONObject(Utils.readStream(c.getInputStream()));
			int newNextSince = jsonResult.getInt("next_since");
			JSONArray registrantsArray = jsonResult.getJSONArray("registrants");
			db.beginTransaction();
			try {
			for (int i = 0; i < registrantsArray.length(); i++) {
				JSONObject registrant = (JSONObject) registrantsArray.get(i);
				ContentValues cv = new ContentValues();
				cv.put("firstName", registrant.getString("first_name"));
				cv.put("lastName", registrant.getString("last_name"));
				cv.put("serverId", registrant.getString("id"));
				cv.put("data", registrant.getString("data"));
				if (UserDatabase.queryHasResults(syncContext, "SELECT rowid FROM registrants WHERE serverId = ?", new String[] {registrant.optString("id")})) {
					db.update("registrants", cv, "serverId = ?", new String[]{registrant.optString("id")});
				} else {
					db.insertWithOnConflict("registrants", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				updateLead(cv, syncContext);
			}
			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			UserDatabase.getDatabase(syncContext);
			updatePreferences(newNextSince);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hashes the show abbreviation plus each captured badge id with MD5 and compares it with the
	 * registrant's server id; on a match the lead is captured again with that badge. Every
	 * registrant scans all leads.
	 */
	public static void updateLead(ContentValues cv, Context ctx) {
    	String serverId = cv.getAsString("serverId");
    	
    	Cursor leads = UserDatabase.getDatabase(ctx).rawQuery("SELECT badgeId FROM leads", null);
    	while(leads.moveToNext()) {
    		String hashedKey = Utils.md5(abbreviation(ctx)+leads.getString(0));
    		if (serverId.equals(hashedKey)) {
    			CaptureLeads.captureLead(leads.getString(0), ctx, true);
    		}
    	}
    	leads.close();
	}
	
	public static void addRegistrant(SQLiteDatabase db, String firstName, String lastName, String serverId, String data) {
		ContentValues values = new ContentValues();
		values.put("firstName", firstName);
		values.put("lastName", lastName);
		values.put("serverId", serverId);
		values.put("data", data);
		db.insert("registrants", null, values);
	}

	/**
	 * Reads bannerRotationTime from the show features, falling back to 30 when the features object
	 * or key is missing.
	 */
	public static long bannerRefreshPeriod(Context ctx) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		if (features != null) {
			return features.optLong("bannerRotationTime", 30);
		} else {
			return 30;
		}
	}
	
	/**
	 * Uses the show's feature flag, or the default when absent. A disabled feature that
	 * betaFeatures marks true is enabled only on devices whose stored beta flag, set from the
	 * server reply, is true: features.x false, betaFeatures.x true and beta true gives true.
	 */
	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		JSONObject showRecord = getShowRecord(ctx);
		JSONObject features = showRecord.optJSONObject("features");
		JSONObject betaFeatures = showRecord.optJSONObject("betaFeatures");
		boolean enabled = defaultValue;
		if (features != null) {
			enabled = features.optBoolean(name, defaultValue);
		}
		if (!enabled && betaFeatures != null && betaFeatures.optBoolean(name, false)) {
			enabled = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("beta", false); 
		}
		return enabled;
	}
	
	public static int colorNamed(Context ctx, String name, int defaultColor) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		int color = defaultColor;
		if (features != null) {
			color = features.optInt(name, defaultColor);
		}
		return color;
	}

	/**
	 * Reads the value from the top level of the show record, not from features; zero, negative and
	 * NaN values, and any exception, return the default.
	 */
	public static float positiveFloatNamed(Context ctx, String name, float defaultFloat) {
		try {
			JSONObject showRecord = getShowRecord(ctx);
			float value = (float) showRecord.optDouble(name, defaultFloat);
			if (!(value > 0)) {
				return defaultFloat;
			}
			return value;
		} catch (Exception exc) {
		}
		return defaultFloat;
	}
	
	/**
	 * An Android-specific buttonOrder inside features overrides the general one; with neither, an
	 * empty array is returned.
	 */
	public static String[] buttonOrder(Context ctx) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		JSONArray buttonOrder = null;
		JSONObject androidFeatures = features.optJSONObject("android");
		if (androidFeatures != null && androidFeatures.has("buttonOrder")) {
			buttonOrder = androidFeatures.optJSONArray("buttonOrder");
		} else if (features.has("buttonOrder")) {
			buttonOrder = features.optJSONArray("buttonOrder");
		}

		
		String[] ss = new String[0];
		if (buttonOrder != null) {
			ss = new String[buttonOrder.length()];
			for (int i = 0; i < ss.length; i++) {
				ss[i] = buttonOrder.optString(i);
			}
		}
		
		return ss;
	}
	
	/**
	 * Stores the callback and context in shared fields, starts the worker thread and posts the
	 * progress dialog; a call made while a sync is running replaces the context and callback the
	 * first one reports to.
	 */
	public static void sync(Context ctx, Delegate callback, boolean displayDialog) {
		clearSyncLog();
		addToSyncLog("Sync");
		if (handler == null) {
			handler = new Handler();
		}
		syncCallback = callback;
		syncContext = ctx;
		Thread thread = new Thread(null, doSync, "Synchronizer");
		thread.start();
		// the progress dialog is shown regardless of displayDialog
		if (true) {
			displayProgressDialog();
		}
	}
	
	/**
	 * Runs on the handler's thread after doSync. Date and app version are recorded only when a
	 * database download occurred; the callback runs before the shared context is cleared, and the
	 * current dialog is dismissed last.
	 */
	private static Runnable postSync = new Runnable() {
		public void run() {
			if (downloadedUpdates) {
				SharedPreferences prefs = syncContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("last_sync_date", new Date().getTime());
				try {
					editor.putLong("last_sync_version", syncContext.getPackageManager().getPackageInfo(syncContext.getPackageName(), PackageManager.GET_META_DATA).versionCode);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				editor.commit();
			}
			syncCallback.syncDone();
			syncCallback = null;
			syncContext = null;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Each step after the database check runs only while not cancelled. Order: newer database and
	 * forced show config, registrants on exhibitor devices, user upload, friends, ads, update
	 * check, abstract unlock, calendar export or removal, auto-added items and handout caching.
	 */
	private static Runnable doSync = new Runnable() {
		public void run(){
			cancelled = false;
			addToSyncLog("Synchronizing");
			UserDatabase.timeAction(syncContext, "Synchronization");
			downloadedUpdates = false;
			if (serverHasUpdates(syncContext)) {
				if (!cancelled) {
					downloadDatabase(syncContext);
				}
				hasTriedDownloadingShowConfig = false;
				if (!cancelled) {
					getShowRecord(syncContext, true, true);
				}
				// Set after the update branch even when the download was cancelled or failed,
				// which makes postSync record the sync date.
				downloadedUpdates = true;
			}  else {
				downloadedUpdates = false;
			}
			
			if (!cancelled && isExhibitorDevice(syncContext)) {
				getRegistrants();
			}
			
			if (!cancelled) {
				sendUserInformation(syncContext);
			}
			
			if (!cancelled) {
				updateFriends(syncContext);
			}
						
			if (!cancelled) {
				AdEngine.synchronize(syncContext);
			}
			
			if (!cancelled) {
				checkForUpdate(syncContext);
    		}
			
    		updateProgressDialog(80);
    		if (!cancelled && FMDatabase.isValidDatabase(syncContext)) {
    			// Encrypted abstracts are unlocked only when some paper still holds encrypted
    			// JSON.
    			if (FMDatabase.queryHasResults(syncContext, "SELECT rowid FROM papers WHERE encryptedAsJson IS NOT NULL", null)) {
    				FMDatabase.unlockAbstracts(syncContext);
    			}
    		}
    		
    		SharedPreferences prefs = syncContext.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    		// With export on, events are pushed to the calendar; with it off, previously exported
    		// ones are removed.
    		boolean exportingEvents = prefs.getBoolean("exportEventsToCalendar", false);
    		
    		if (!cancelled && FMDatabase.isValidDatabase(syncContext) && exportingEvents) {
    			syncEventsToCalendar(syncContext);
    		}
    		
    		if (!cancelled && FMDatabase.isValidDatabase(syncContext) && !exportingEvents && UserDatabase.queryHasResults(syncContext, "SELECT rowid FROM userScheduleItems WHERE exported = 1", null)) {
    			removeAllExportedScheduleItems(syncContext);
    		}
    		
    		updateProgressDialog(90);
    		
    		if (!cancelled && FMDatabase.isValidDatabase(syncContext)) {
    			syncPrePopulatedEvents(syncContext);
    		}

    		// Timing stops even after a cancel so it pairs with the timeAction call at the start.
    		UserDatabase.stopTimingAction(syncContext, "Synchronization");

    		if (!cancelled) {
    			UserDatabase.cachePreloadedHandouts(syncContext);
    		}
    		
    		addToSyncLog("Done syncing");
    		// Posting hands completion to the handler's thread, where the dialog and callback were
    		// created.
    		handler.post(postSync);
		}
	};

	public static String localizeString(Context ctx, String original) {
		return localizeString(ctx, original, original);
	}
	
	/**
	 * Replaces a key with its non-empty custom caption from the show's custom_captions, or returns
	 * the original; a null key stays null. With custom_captions {Sponsors: Partners}, key
	 * "Sponsors" gives "Partners".
	 */
	private static String transmogrifyCaption(Context ctx, String key, String original) {
		if (key != null) {
			JSONObject show = getShowRecord(ctx);
			if (show != null && show.has("custom_captions")) {
				JSONObject captions = show.optJSONObject("custom_captions");
				String custom = captions.optString(key);
				if (custom == null || custom.length() <= 0) {
					key = original;
				} else {
					key = custom;
				}
			} else {
				key = original;
			}
		}
		return key;
	}
	
	/**
	 * Resolves a custom caption, then looks it up in the strings table, falling back to the
	 * caption itself. Text between pairs of "%%" is a placeholder: SCHEME, ABOUTSHOW and
	 * ALERTCOUNT are filled in, any other is localized recursively. "Hi %%Name%%!" splits into "Hi
	 * ", "Name" and "!". Java's split drops a trailing empty part, so "a%%" counts as plain text.
	 * A null key returns null.
	 */
	public static String localizeString(Context ctx, String key, String original) {
		String newCaption = transmogrifyCaption(ctx, key, original);
		
		if (key != null) {

			String localizedVersion = localizedStringResource(ctx, newCaption);
			if (localizedVersion == null || localizedVersion.length() == 0) {
				localizedVersion = newCaption;
			}
			
			String[] parts = localizedVersion.split("%%");
			if (parts.length == 1) {
		        // When rot is true, letters are rotated by 13 places before returning; other
		        // characters pass through.
		        if (rot == true) {
		        	StringBuilder rotted = new StringBuilder();
		        	for (int i = 0; i < localizedVersion.length(); i++) {
		        		char c = localizedVersion.charAt(i);
		        		if (c >= 'a' && c <= 'm') {
		        			c += 13;
		        		} else if (c >= 'n' && c <= 'z') {
		        			c -= 13;
		        		} else if (c >= 'A' && c <= 'M') {
		        			c += 13;
		        		} else if (c >= 'A' && c <= 'Z') {
		        			c -= 13;
		        		}
		        		rotted.append(c);
		        	}
		        	localizedVersion = rotted.toString();
		        }
				return localizedVersion;
			} else {
				StringBuilder output = new StringBuilder();
				int i = 0;
				while (i < parts.length) {
					output.append(parts[i++]);
					if (i < parts.length) {
						// After the first increment i points at a placeholder, since placeholders
						// fall at odd positions of the split.
						if ("SCHEME".equals(parts[i])) {
							output.append(ctx.getString(R.string.fm_shortcode));
						} else if ("ABOUTSHOW".equals(parts[i])) {
							output.append(localizeString(ctx, "About %@").replace("%@", getShowRecord(ctx).optString("name")));
						} else if ("ALERTCOUNT".equals(parts[i])) {
							// Counts alerts already dated before now and flagged for Android that
							// have no entry in userReadAlerts.
							Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? and android <> 0", new String[] { Long.toString(new Date().getTime()/1000) });
							int unreadCount = 0;
							while (c.moveToNext()) {
								if (!UserDatabase.queryHasResults(ctx, "SELECT rowId FROM userReadAlerts WHERE alertServerId = ?", new String[] { c.getString(0) })) {
									unreadCount++;
								}
							}
							output.append(unreadCount);
						} else {
							output.append(localizeString(ctx, parts[i]));
						}
						++i;
					}
				}
				if (rot == true) {
		        	StringBuilder rotted = new StringBuilder();
		        	for (int i2 = 0; i2 < output.toString().length(); i2++) {
		        		char c = output.charAt(i2);
		        		if (c >= 'a' && c <= 'm') {
		        			c += 13;
		        		} else if (c >= 'n' && c <= 'z') {
		        			c -= 13;
		        		} else if (c >= 'A' && c <= 'M') {
		        			c += 13;
		        		} else if (c >= 'A' && c <= 'Z') {
		        			c -= 13;
		        		}
		        		rotted.append(c);
		        	}
		        	output = rotted;
		        }
				// Expanded text gets one more pass through the custom captions, so a whole
				// expanded phrase can itself be overridden.
				key = transmogrifyCaption(ctx, output.toString(), output.toString());
			}
		}
		
		return key;
	} 
	
	/**
	 * Picks the language from the language_code preference, then the show record, falling back to
	 * "en" on error. Lookups run in order: this show in that language, this show in English,
	 * shared strings in that language, shared in English. No match or any exception returns an
	 * empty string.
	 */
	public static String localizedStringResource(Context ctx, String key) {
		try {
			String languageCode = "en";
			
			try {
				languageCode = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("language_code", null);
				if (languageCode == null) {
					languageCode = getShowRecord(ctx).getString("language_code");
				}
			} catch (Exception e) {
				e.printStackTrace();
				languageCode = "en";
			}
			
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation = ? AND language = ?", new String[] {key, SyncEngine.abbreviation(ctx), languageCode});
			if (c.moveToFirst()) {
				String value = c.getString(0);
				c.close();
				return value;
			}
			c.close();
			
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation = ? AND language = 'en'", new String[] {key, SyncEngine.abbreviation(ctx)});
			if (c.moveToFirst()) {
				String value = c.getString(0);
				c.close();
				return value;
			}
			c.close();
			
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation is null AND language = ?", new String[] {key, languageCode});
			if (c.moveToFirst()) {
				String value = c.getString(0);
				c.close();
				return value;
			}
			c.close();
	
			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation is null AND language = 'en'", new String[] {key});
			if (c.moveToFirst()) {
				String value = c.getString(0);
				c.close();
				return value;
			}
			c.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * A feature is locked per the show's features.locked entry, else the default. A locked feature
	 * is treated as unlocked when its exact name appears in the comma list stored under
	 * "features": with "a,exhibitorModule" stored, exhibitorModule returns false.
	 */
	public static boolean isFeatureLocked(Context ctx, String name, boolean defaultValue) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		boolean locked = defaultValue;
		if (features != null) {
			JSONObject lockedFeatures = features.optJSONObject("locked");
			if (lockedFeatures != null) {
				locked = lockedFeatures.optBoolean(name, defaultValue);
			}
		}
		if (locked) {
			SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
			if (myPrefs.contains("features")) {
				String[] enabledFeatures = myPrefs.getString("features", "").split(",");
				for (String feature : enabledFeatures) {
					if (feature.equals(name)) {
						return false;
					}
				}
			}
		}
		
		return locked;
	}
	

	/**
	 * On an OK reply, appends the returned features to the stored list (duplicates are kept),
	 * tells the delegate and, unless one of them matches the requested feature, shows a
	 * code-accepted notice; the unlock fields are then cleared. A rejection tells the delegate,
	 * shows the server message and falls through to prompt again. A null result throws inside the
	 * try, so it skips the delegate and also prompts again.
	 */
	public static void finishUnlock(JSONObject result) {
		try {
			if (result.optString("result").equals("OK")) {
				JSONArray features = result.optJSONArray("features");
				boolean foundFeature = false;
				String[] featuresArray = null;
				if (features != null) {
					SharedPreferences myPrefs = unlockContext.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
					String existingFeatures = myPrefs.getString("features", "");
					featuresArray = new String[features.length()];
					for (int i = 0; i < features.length(); i++ ) {
						String feature = features.getString(i);
						if (existingFeatures.length() > 0) {
							existingFeatures+=',';
						}
						
						existingFeatures+=feature;
						
						featuresArray[i] = feature;
						
						// Once any returned name matches the requested feature the flag stays true
						// for the rest of the loop.
						if (foundFeature || featureName.equals(feature)) {
							foundFeature = true;
						} else {
							foundFeature = false;
						}
					}
					
					SharedPreferences.Editor editor = myPrefs.edit();
					editor.putString("features", existingFeatures);
					editor.commit();
				}
				if (unlockDelegate != null) {
					unlockDelegate.unlockFinished(unlockContext, true, featuresArray);
				}
				if (!foundFeature) {
					CaptureActivity.closeWith(unlockContext, new AlertDialog.Builder(unlockContext).setTitle(localizeString(unlockContext, "Code Accepted")).setMessage(localizeString(unlockContext, "validCodeWrongFeature", "The code entered is valid, but did not unlock the feature you were trying to use. If you have another code, please try it.")).setNeutralButton(localizeString(unlockContext, "OK"), null).show());
				}
				unsetAllUnlockVariables();
				return;
			} else {
				if (unlockDelegate != null) {
					unlockDelegate.unlockFinished(unlockContext, false, new String[] {});
				}
				Toast.makeText(unlockContext, localizeString(unlockContext, "Error Unlocking Features")+": "+localizeString(unlockContext, result.getString("message")), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		handleUnlock(unlockContext, featureName, unlockDelegate);
	}

	public static void unsetAllUnlockVariables() {
		unlockCode = null;
		unlockContext = null;
		unlockDelegate = null;
		featureName = null;
	}
	
	/**
	 * Stores the request in the shared unlock fields, which the task and finishUnlock read, then
	 * starts the task; AsyncTask requires this to run on the UI thread.
	 */
	public static void callUnlockAPI(Context ctx, String code, String name, UnlockDelegate delegate) {
		unlockContext = ctx;
		unlockCode = code;
		featureName = name;
		unlockDelegate = delegate;
		
		new UnlockAPITask().execute(new Void[] {});
	}
	
	
	public static void handleUnlock(final Context ctx, final String featureName, final UnlockDelegate delegate) {
		// A per-feature message comes from a custom caption for lockedFeature plus the name; when
		// that lookup yields an empty string the generic text is shown.
		String localized = localizeString(ctx, "lockedFeature:"+featureName, "");
		if (localized.length() == 0) {
			localized = SyncEngine.localizeString(ctx, "lockedFeature", "This feature requires permissions to use. If you have an access code, please enter it below.");
		}
		View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
		TextView explanationField = (TextView) textEntryView.findViewById(android.R.id.text1);
		explanationField.setText(localized);

		final EditText usernameField = (EditText) textEntryView.findViewById(R.id.username);
		// Only the code field is used, so the username field is hidden.
		usernameField.setVisibility(View.GONE);
		final EditText tv = (EditText) textEntryView.findViewById(R.id.unlock_code);
		
		
		AlertDialog prompt = new AlertDialog.Builder(ctx)
    		.setTitle(localizeString(ctx, "Enter Code"))
			.setView(textEntryView)
			.setPositiveButton(localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String code = tv.getText().toString();
			    	// Each OK press starts a new unlock request for the same feature and delegate,
			    	// so a rejection can lead back to this prompt.
			    	SyncEngine.callUnlockAPI(ctx, code, featureName, delegate);
				}
			})
			.setNegativeButton(localizeString(ctx, "Cancel"), null)
			.show();	
		CaptureActivity.closeWith(ctx, prompt);
	}
	
	/**
	 * Uses the fm_abbreviation string resource unless it is empty, then the preference of the same
	 * name, which can be null; every server URL is built from this value.
	 */
	public static String abbreviation(Context ctx) {
		return ctx.getString(R.string.fm_abbreviation).length() == 0 ? ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("fm_abbreviation", null) : ctx.getString(R.string.fm_abbreviation);
	}
	
	static Timer timer;
    
    /**
     * Cancels any pending timer, whose unrun task is discarded, and schedules a single
     * sendUserInformation 120,000 ms (two minutes) later on a timer thread. Repeated calls within
     * those two minutes push the upload back each time.
     */
    public static void setScheduleUpdateTimer(final Context ctx) {
            if (timer == null) {
        		System.out.println("Setting new update timer");

                timer = new Timer("scheduleUpdate");
            } else {
        		System.out.println("Cancelling old timer, creating new one");

                timer.cancel();
                
                timer = new Timer("scheduleUpdate");
            }
            
            TimerTask updateTask = new TimerTask() {
                    @Override
                    public void run() {
                    	System.out.println("Sending user information");
                            sendUserInformation(ctx);
                    }
            };
            
    		System.out.println("Scheduling task");
            timer.schedule(updateTask, 2*60*1000);
    }
    
    public static String getServerUrl() {
		return SERVERURL;
	}
    
    /**
     * Caches every distinct product image and each product picture's URL and thumbnail; a failure
     * on one URL is printed and the rest continue.
     */
    public static void cacheProductImages(Context ctx) {
    	Cursor products = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT image_url FROM products WHERE image_url IS NOT NULL", null);
		while (products.moveToNext()) {
			try {
				ImageCaching.cacheURL(ctx, products.getString(0), null);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
    	}

    	Cursor productPictures = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT url, thumbnail FROM productPictures WHERE url IS NOT NULL", null);
		while (productPictures.moveToNext()) {
			try {
		    	ImageCaching.cacheURL(ctx, productPictures.getString(0), null);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
    	
			try {
		    	ImageCaching.cacheURL(ctx, productPictures.getString(1), null);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
    }
    
    /**
     * Shows a blocking progress dialog, requests the unlock endpoint off the UI thread and passes
     * the parsed reply, or null on any failure, to finishUnlock.
     */
    private static class UnlockAPITask extends AsyncTask<Void,Void,JSONObject> {
    	ProgressDialog pd;
    	
    	public void onPreExecute() {
    		pd = ProgressDialog.show(unlockContext, localizeString(unlockContext, "Loading..."), localizeString(unlockContext, "Please wait..."), true);
    		CaptureActivity.closeWith(unlockContext, pd);
    	}
    	
    	public JSONObject doInBackground(Void... params) {
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
		    	// The code is URI-encoded so spaces or slashes cannot alter the path; device and
		    	// install ids go in the query.
		    	HttpGet method = new HttpGet(new URI("https://m.eventserver.example/"+abbreviation(unlockContext)+"/unlock/"+Uri.encode(unlockCode))+"?device_id="+Settings.System.getString(unlockContext.getContentResolver(), Secure.ANDROID_ID)+"&android_install_id="+Installation.id(unlockContext));

		    	// Execute and get the response.
		    	HttpResponse response = httpClient.execute(method);

				InputStream in = response.getEntity().getContent();
				
		    	StringBuilder sb = new StringBuilder();

				byte[] buffer = new byte[1024];
				int len1;
				// Each byte becomes one char, so ASCII replies parse correctly and multibyte UTF-8
				// characters arrive split into separate chars.
				while ((len1 = in.read(buffer)) > 0) {
					for (int i=0;i<len1;i++) {
						sb.append((char)buffer[i]);
					}
				}
				
				String value = sb.toString();
				return new JSONObject(value);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			return null;
    	}
    	public void onPostExecute(JSONObject result) {
    		SyncEngine.finishUnlock(result);
    		// Dismissed after the answer, so a scanner under it closes only when no prompt follows.
    		pd.dismiss();
    	}
    }

	/**
	 * When true, localizeString rotates ASCII letters by 13 places, turning "Hello" into "Uryyb".
	 */
	static boolean rot = false;
}
