/*
 * A background service that downloads each pending row of the userPremiumDownloads table to a
 * local file and records progress and completion back into that row. A timer started in onStart
 * calls checkForDownloads at once and then every minute. addDownload inserts a row, starts the
 * service if needed and, when an instance is already running, asks it to check right away.
 * currentDownloadRowid is non-zero while a download is under way, and checkForDownloads starts one
 * only when it is zero. Each worker thread calls startNextDownload when it ends, so downloads run
 * one after another.
 */
package com.talnora.android.followme;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloadManager extends Service {	                           	

	/**
	 * Created with the service instance and cancelled in onDestroy.
	 */
	Timer updateTimer = new Timer();
	
	public interface DownloadListener {
		public void downloadsChanged();
	}
	
	/**
	 * Listeners are called on whichever thread notifies: the caller of addDownload, or a download
	 * worker thread after a completion.
	 */
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	
	public static void addListener(DownloadListener l) {
		downloadListeners.add(l);
	}
	
	public static void removeListener(DownloadListener l) {
		downloadListeners.remove(l);
	}
	
	/**
	 * Runs after a row is inserted and after a download completes, but not on progress updates.
	 */
	static void notifyListeners() {
		for (DownloadListener l : downloadListeners) {
			l.downloadsChanged();
		}
	}
	
	/**
	 * Set in onStart and cleared in onDestroy, so isRunning stays false until the system has
	 * delivered the start.
	 */
	static boolean sRunning = false;
	/**
	 * Lets the static addDownload reach the live instance and trigger an immediate check.
	 */
	static PremiumDownloadManager runningService = null;
	
    public static boolean isRunning()
    {
        return sRunning;
    }
	
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}
	
	public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        sRunning = true;
        runningService = this;
        
		// Delay 0 and period 60000 ms: the first check runs at once on the timer's thread, then
		// one runs every minute.
		updateTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				checkForDownloads();
			}

		}, 0, 60000);
        
	}
	
	private void checkForDownloads() {
		// Zero means idle, so a timer tick during a download does not start another.
		if (currentDownloadRowid == 0) {
			startNextDownload();
		}
	}
	
	/**
	 * The extension is the text after the last dot in the URL, e.g. rowid 7 and ".../guide.pdf"
	 * give "7-premium.pdf". The rowid prefix keeps names unique.
	 */
	private String getFileName(Integer rowid, String url) {
		String[] parts = url.split("\\.");
		String s = Integer.toString(rowid) + "-premium." + parts[parts.length-1];
		return s;
	}
	
	private int currentDownloadRowid;
	
	private void startNextDownload() {
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		
		// Picks rows not yet completed that were never tried or were last tried more than
		// 1000*60*30 = 1,800,000 ms (30 minutes) ago. SQLite sorts NULL first in ascending order,
		// so never-tried rows come before retries. Only the first row is used.
		Cursor c = db.rawQuery("SELECT rowid, url, lastAttempt" +
				" FROM userPremiumDownloads" +
				" WHERE completed is null AND (lastAttempt IS NULL or lastAttempt < ?) ORDER BY lastAttempt", new String[] { Long.toString(new Date().getTime() - (1000*60*30)) });
		if (c.moveToNext()) {
			currentDownloadRowid = c.getInt(0);
			final String url = c.getString(1);
			c.getLong(2);
			File externalFile = null;
			
			try {
		
				// On API 8 and above the file goes in the folder from WeakExternalStorage. Older
				// versions use a folder under the external storage root, named by
				// SyncEngine.abbreviation.
				if (android.os.Build.VERSION.SDK_INT >= 8) {

					externalFile = new File(WeakExternalStorage.getExternalStorage(this), 
							getFileName(currentDownloadRowid, url));

				}
				else {

					File folder = new File(Environment.getExternalStorageDirectory(), SyncEngine.abbreviation(this));
					if (!folder.exists()) {
						folder.mkdir();
					}
					externalFile = new File(folder, getFileName(currentDownloadRowid, url));
				}
				
			}
			catch (Exception ex) { }
			
			if (externalFile == null) {
				// Reached when the external path threw, for example because storage is missing.
				// The app's private files directory is used instead.
				externalFile = getFileStreamPath(getFileName(currentDownloadRowid, url));
			}
						
			final File existingFile = externalFile;
			// The row is stamped before the thread starts, so a failed or non-2xx attempt leaves
			// it out of the query for 30 minutes.
			db.execSQL("UPDATE userPremiumDownloads SET lastAttempt = ? WHERE rowid = ?", new Object[] { new Date().getTime(), currentDownloadRowid });
			
			Thread th = new Thread(new Runnable() {
				public void run() {
					FileOutputStream currentDownload = null;
					try {
						URL u = new URL(url);
						HttpURLConnection c = (HttpURLConnection) u.openConnection();
						c.setRequestMethod("GET");
						long size = existingFile.length();
						// Resumes a partial file. For example, 5000 bytes already on disk sends
						// "Range: bytes=5000-".
						if (size > 0) {
							c.addRequestProperty("Range", "bytes="+Long.toString(size)+"-");
						}
						
						c.connect();

						if (c.getResponseCode() >= 200 && c.getResponseCode() <= 299) {
							InputStream in = c.getInputStream();		
							String contentRanges = c.getHeaderField("Content-Range");
							String contentSize = c.getHeaderField("Content-Length");
							Boolean append = false;
							// A Content-Range header means the server sent only the requested
							// tail, so bytes are appended. Without it the full body follows, so
							// the file is overwritten and the byte count restarts at 0.
							if (contentRanges != null) {
								append = true;
							} else {
								size = 0;
							}
							currentDownload = new FileOutputStream(existingFile, append);
							byte[] buffer = new byte[1024];
							int len1 = 0;
							int progressCtr = 0;
							long lastUpdate = System.currentTimeMillis();
							while ( (len1 = in.read(buffer)) > 0 ) {
								currentDownload.write(buffer, 0,len1);
								size += len1;
																
								// Progress reaches the database on every 100th chunk of up to 1024
								// bytes, and only if more than 300 ms have passed since the last
								// write.
								if (progressCtr++ % 100 == 0 && lastUpdate + 300 < System.currentTimeMillis()) {
									lastUpdate = System.currentTimeMillis();
									db.execSQL("UPDATE userPremiumDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?", new Object[] { contentSize, size, currentDownloadRowid });
								}
							}
							currentDownload.close();
							// PremiumDownloads reads this localPath to open the finished file.
							db.execSQL("UPDATE userPremiumDownloads SET completed = 1, localPath = ? WHERE rowid = ?", new Object[] { existingFile.getAbsolutePath(), currentDownloadRowid });
							notifyListeners();
						}
						// A non-2xx response also ends here without marking the row completed.
						currentDownloadRowid = 0;
						startNextDownload();
					}
					catch (Exception e) {
						// On failure the row keeps its lastAttempt stamp, so it is retried only
						// after 30 minutes.
						currentDownloadRowid = 0;
						if (currentDownload != null) {
							try {
								currentDownload.close();
							} catch (IOException ex) { }
						}
						startNextDownload();
					}
				}
			});
			th.start();
		}
		// Closed on the calling thread right after the worker starts; the worker uses only the url
		// and file values copied out of the cursor.
		c.close();
	}
	
	@Override
	public void onDestroy() {
        sRunning = false;
        runningService = null;
 
        // Stop the timer
        updateTimer.cancel();
 
        super.onDestroy();
	}
	
	/**
	 * The new row has no lastAttempt, so the next query picks it ahead of retries.
	 */
	public static void addDownload(Context ctx, String type, String serverId, String url, String name) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("serverId", serverId);
		cv.put("url", url);
		cv.put("name", name);
		UserDatabase.getDatabase(ctx).insert("userPremiumDownloads", null, cv);
		PremiumDownloadManager.notifyListeners();
		PremiumDownloadManager.startServiceIfNeeded(ctx);
		if (runningService != null) {
			// When the service is already running this checks on the caller's thread, so the query
			// in startNextDownload runs there too.
			runningService.checkForDownloads();
		}
	}
	
	public static void startServiceIfNeeded(Context ctx) {
		if (!isRunning()) {
			ctx.startService(new Intent(ctx, PremiumDownloadManager.class));
		}
	}
		
}
