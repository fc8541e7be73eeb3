package com.talnora.android.followme;

import android.app.Application;

import com.talnora.stub.EventServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The event server stand-in's sample show on the device, as a finished first sync leaves it. */
public class SampleShow {

	/** A fresh install: what the app keeps in statics goes, as in a new process; the server runs. */
	static Application newProcess() throws Exception {
		EventServer.start();
		FMDatabase.resetDatabase();
		UserDatabase.database = null;
		AdEngine.database = null;
		SyncEngine.showRecord = null;
		ReflectionHelpers.setStaticField(SyncEngine.class, "handler", null);
		return RuntimeEnvironment.getApplication();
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
