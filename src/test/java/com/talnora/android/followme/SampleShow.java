package com.talnora.android.followme;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import com.talnora.stub.EventServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The event server stand-in's sample show on the device, as a finished first sync leaves it. */
public class SampleShow {

	/** A fresh install: what the app keeps in statics goes, as in a new process; the server runs. */
	static Application newProcess() throws Exception {
		EventServer.start();
		// The download services an earlier test started would reopen its databases
		if (DownloadsManager.runningService != null) {
			DownloadsManager.runningService.onDestroy();
		}
		if (PremiumDownloadManager.runningService != null) {
			PremiumDownloadManager.runningService.onDestroy();
		}
		FMDatabase.resetDatabase();
		UserDatabase.database = null;
		AdEngine.database = null;
		FMDatabaseConveniences.resetTrackCache();
		FMDatabaseConveniences.resetCachedSessionType();
		SyncEngine.showRecord = null;
		ReflectionHelpers.setStaticField(SyncEngine.class, "handler", null);
		ReflectionHelpers.setStaticField(SyncEngine.class, "syncContext", null);
		if (SyncEngine.timer != null) {
			SyncEngine.timer.cancel();
			SyncEngine.timer = null;
		}
		ReflectionHelpers.setStaticField(Installation.class, "id", null);
		StartExample.closeAll();
		Application app = RuntimeEnvironment.getApplication();
		// What a device has and Robolectric leaves out: an id, and room on the data partition
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0fdeadbeef01");
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		return app;
	}

	/** The show database and show record in place, without a launch. */
	static Application install() throws Exception {
		Application app = newProcess();
		File db = FMDatabase.getDatabasePath(app);
		db.getParentFile().mkdirs();
		Files.copy(new File(System.getProperty("stub.dir"), "db.sqlite3").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "show.json"));
		out.write(new JSONObject(EventServer.SHOW).toString().getBytes("UTF-8"));
		out.close();
		return app;
	}
}
