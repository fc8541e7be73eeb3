/*
 * Runs as a background service that fetches queued userDownloads rows to device storage one at a
 * time. Every 60 seconds a timer calls checkForDownloads, which starts the next download when none
 * is active. It also deletes exhibitor and session handout downloads whose handout is gone or past
 * its removeAfter time. Each download runs on its own thread and, when it ends, chains straight
 * into the next eligible row. Static state lets addDownload queue a row and wake the service from
 * anywhere in the app.
 */
package com.talnora.android.followme;

import android.app.Service;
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

public class DownloadsManager extends Service {
	
	static boolean sRunning;
	/**
	 * Listeners are called on whichever thread calls notifyListeners, including a download thread
	 * after a file completes.
	 */
	static ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
	
	public static interface DownloadListener {
		public void downloadsChanged();
	}
	
	public static void addListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}
	
	public static void removeListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}
	
	static void notifyListeners() {
		for (DownloadListener listener : downloadListeners) {
			listener.downloadsChanged();
		}
	}

	public static boolean isRunning() {
		return sRunning;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	Timer updateTimer = new Timer();
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		sRunning = true;
		runningService = this;
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkForDownloads();
			}
		}, 0, 60000);
	}
	
	

	/**
	 * Takes a rowid as text. It looks up the stored path, deletes that file, then deletes the row.
	 */
	public static void deleteDownloadedFile(String id, Context ctx) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ?", new String[] { id });
		c.moveToFirst();
		new File(c.getString(0)).delete();
		UserDatabase.getDatabase(ctx).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] { id });
	}
	
	/**
	 * Holds the rowid of the download in progress, with zero meaning idle. The download thread
	 * resets it to zero before chaining, so checkForDownloads starts a download only when none is
	 * running.
	 */
	private int currentDownloadRowid;
	
	/**
	 * Synchronized together with startNextDownload, so the timer thread and callers of addDownload
	 * cannot claim a row at the same time.
	 */
	private synchronized void checkForDownloads() {
		
		if (currentDownloadRowid == 0)
			startNextDownload();

		// Remove downloads whose handouts no longer exist or have expired
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'exhibitorHandout'", null);
		while (c.moveToNext()) {
			Cursor hand = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitorHandouts.rowid FROM exhibitorHandouts " +
					"INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId " +
					"WHERE exhibitors.serverId = ? AND exhibitorHandouts.serverId = ? " +
					"AND (exhibitorHandouts.removeAfter IS NULL OR exhibitorHandouts.removeAfter > ?)", 
					new String[] { c.getString(2), c.getString(1), Long.toString(new Date().getTime() / 1000) });
			// When no live matching handout is found, the file is deleted with any error ignored,
			// and the row is removed either way.
			if (!hand.moveToFirst()) {
				try {
					File f = new File(c.getString(3));
					f.delete();
				} catch (Exception e) {
					
				}
				UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] { c.getString(0) });
			}
			hand.close();
		}
		c.close();
		c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, id, owningServerId, localPath FROM userDownloads WHERE type = 'sessionHandout'", null);
		while (c.moveToNext()) {
			Cursor hand = FMDatabase.getDatabase(this).rawQuery("SELECT sessionHandouts.rowid FROM sessionHandouts " +
					"INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId " +
					"WHERE sessions.serverId = ? AND sessionHandouts.serverId = ? " +
					"AND (sessionHandouts.removeAfter IS NULL OR sessionHandouts.removeAfter > ?)", 
					new String[] { c.getString(2), c.getString(1), Long.toString(new Date().getTime() / 1000) });
			if (!hand.moveToFirst()) {
				try {
					File f = new File(c.getString(3));
					f.delete();
				} catch (Exception e) {
					
				}
				UserDatabase.getDatabase(this).execSQL("DELETE FROM userDownloads WHERE rowid = ?", new String[] { c.getString(0) });
			}
			hand.close();
		}
		c.close();
	}
	
	private String getFileName(Integer rowid, String url) {
		// Names the file by rowid plus the URL's text after its last dot. For example, row 42 with
		// a URL ending in talk.pdf becomes 42.pdf.
		String [] parts = url.split("\\.");
		return Integer.toString(rowid) + "." + parts[parts.length - 1];
	}
	
	private synchronized void startNextDownload() {
		final SQLiteDatabase db = UserDatabase.getDatabase(this);
		Cursor c = db.rawQuery("SELECT rowid, url, lastAttempt FROM userDownloads WHERE completed is null AND " +
				"(lastAttempt IS NULL or lastAttempt < ?) " +
				"ORDER BY lastAttempt", new String[]{ Long.toString(new Date().getTime() - (1000 * 60 * 30)) });
		if (c.moveToNext()) {
			currentDownloadRowid = c.getInt(0);
			final String url = c.getString(1);
			long lastAttempt = c.getLong(2);
			
			File externalFile = null;
			try {
				// From API level 8 on, the directory comes from WeakExternalStorage. Below that, a
				// folder named by the app abbreviation under external storage is used and created
				// if missing.
				if (Build.VERSION.SDK_INT >= 8) {
					externalFile = new File(WeakExternalStorage.getExternalStorage(this), getFileName(currentDownloadRowid, url));
					
				} else {
					// Find the dir to save downloads to
					File externalFolder = new File(Environment.getExternalStorageDirectory(), SyncEngine.abbreviation(this));
					if (!externalFolder.exists()) {
						externalFolder.mkdir();
					}
					externalFile = new File(externalFolder, getFileName(currentDownloadRowid, url));
				}
			} catch (Exception e) {
				
			}
			// If any step above failed, the file is still null and the app's private files
			// directory is used instead.
			if (externalFile == null) {
				externalFile = getFileStreamPath(getFileName(currentDownloadRowid, url));
			}
			final File existingFile = externalFile;
			final int rowid = currentDownloadRowid;
			
			// The attempt time is stamped before starting, which keeps this row out of the query
			// for 30 minutes. Chaining after a failed or non-2xx attempt therefore moves on
			// instead of retrying the same row at once.
			db.execSQL("UPDATE userDownloads SET lastAttempt = ? WHERE rowid = ?", new Object[] { new Date().getTime(), 
					currentDownloadRowid });
			
			Thread th = new Thread(new Runnable() {

				public void run() {
					FileOutputStream currentDownload = null;
					try {
						URL u = new URL(url);
						HttpURLConnection c = (HttpURLConnection) u.openConnection();
						c.setRequestMethod("GET");
						long size = existingFile.length();
						// Resume a partially downloaded file
						if (size > 0) {
							c.addRequestProperty("Range", "bytes=" + Long.toString(size) + "-");
						}
						c.connect();
						if (c.getResponseCode() >= 200 && c.getResponseCode() <= 299) {
							InputStream in = c.getInputStream();
							String contentRange = c.getHeaderField("Content-Range");
							String contentSize = c.getHeaderField("Content-Length");
							Boolean append = false;
							// A Content-Range header means the server honoured the resume, so
							// bytes are appended and size keeps counting from the existing length.
							// Without it the full body is coming, so the file is overwritten and
							// size restarts at 0.
							if (contentRange != null) {
								append = true;
							} else {
								size = 0;
							}
							currentDownload = new FileOutputStream(existingFile, append);
							byte[] buffer = new byte[1024];
							int len1 = 0;
							int ctr = 0;
							long lastUpdate = System.currentTimeMillis();
							while ((len1 = in.read(buffer)) > 0) {
								currentDownload.write(buffer, 0, len1);
								size += len1;
								// Progress is written only on every 100th read (reads 0, 100, 200,
								// and so on) and only once more than 300 ms have passed. totalSize
								// stores the raw Content-Length header.
								if (ctr++ % 100 == 0 && 300 + lastUpdate < System.currentTimeMillis()) {
									lastUpdate = System.currentTimeMillis();
									db.execSQL("UPDATE userDownloads SET totalSize = ?, amountCompleted = ? WHERE rowid = ?",
											new Object[] { contentSize, size, rowid });
								}
							}
							currentDownload.close();
							db.execSQL("UPDATE userDownloads SET completed = 1, localPath = ? WHERE rowid = ?",
									new Object[] { existingFile.getAbsolutePath(), rowid });
							notifyListeners();
						}
						// Cleared before chaining so the recursive call can claim the next
						// row, also after a non-2xx reply.
						currentDownloadRowid = 0;
						startNextDownload();
					} catch (Exception e) {
						// The partial file stays on disk after a failure, so a later attempt on
						// this row resumes from its length.
						currentDownloadRowid = 0;
						if (currentDownload != null) {
							try { currentDownload.close(); } catch (IOException e1) { }
						}
						startNextDownload();
					}
				}
				
			});
			th.start();
		}
		c.close();
		
	}
	
	static DownloadsManager runningService;
	
	@Override
	public void onDestroy() {
		sRunning = false;
		runningService = null;
		updateTimer.cancel();
		super.onDestroy();
	}

	public static void addDownload(Context ctx, String type, String owningId, String owningName, String id, String name, String url) {
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userDownloads (type, owningServerId, owningName, id, name, url) values (?, ?, ?, ?, ?, ?)",
				new String [] { type, owningId, owningName, id, name, url });
		notifyListeners();
		startServiceIfNeeded(ctx);
		// If a service instance is already registered, the new row is checked at once on the
		// caller's thread. A service that was just started picks the row up in its timer's
		// immediate first run.
		if (runningService != null)
			runningService.checkForDownloads();
	}
	
	public static void startServiceIfNeeded(Context ctx) {
		if (!isRunning()) {
			ctx.startService(new Intent(ctx, DownloadsManager.class));
		}
	}
	
}
