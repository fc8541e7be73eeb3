package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnora.android.followme.qrcode.CaptureActivity;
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
		// Everything below clears state that outlives a test in statics, so the next use opens or
		// loads it anew, as a new process would.
		EventServer.start();
		// Screens an earlier test left open stop first: stopping writes to that test's user database
		StartExample.closeAll();
		// The download services an earlier test started would reopen its databases
		if (DownloadsManager.runningService != null) {
			DownloadsManager.runningService.onDestroy();
		}
		if (PremiumDownloadManager.runningService != null) {
			PremiumDownloadManager.runningService.onDestroy();
		}
		// The cached databases and lookups are dropped, so the next getDatabase opens the copy
		// that install puts in place.
		FMDatabase.resetDatabase();
		UserDatabase.database = null;
		AdEngine.database = null;
		FMDatabaseConveniences.resetTrackCache();
		FMDatabaseConveniences.resetCachedSessionType();
		SyncEngine.showRecord = null;
		ReflectionHelpers.setStaticField(SyncEngine.class, "handler", null);
		ReflectionHelpers.setStaticField(SyncEngine.class, "syncContext", null);
		// The timer is cancelled before it is dropped, so nothing it scheduled runs during this
		// test.
		if (SyncEngine.timer != null) {
			SyncEngine.timer.cancel();
			SyncEngine.timer = null;
		}
		ReflectionHelpers.setStaticField(Installation.class, "id", null);
		ReflectionHelpers.setStaticField(MyProfile.class, "leadsEnabled", false);
		ReflectionHelpers.setStaticField(MyProfile.class, "huntEnabled", false);
		Application app = RuntimeEnvironment.getApplication();
		// What a device has and Robolectric leaves out: an id, and room on the data partition
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0fdeadbeef01");
		// The data partition has 100000 blocks, all free and available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		return app;
	}

	/** The show database and show record in place, without a launch. */
	static Application install() throws Exception {
		Application app = newProcess();
		File db = FMDatabase.getDatabasePath(app);
		// The databases directory may not exist yet in a new app.
		db.getParentFile().mkdirs();
		// REPLACE_EXISTING overwrites a database an earlier test left at the same path.
		Files.copy(new File(System.getProperty("stub.dir"), "db.sqlite3").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "show.json"));
		// The show record is written as UTF-8 JSON into the app's files directory.
		out.write(new JSONObject(EventServer.SHOW).toString().getBytes("UTF-8"));
		out.close();
		return app;
	}

	/** The first column of the first row a query of the user database gives. */
	static int count(String sql, String... args) {
		Cursor c = UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).rawQuery(sql, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Hands the scanner's camera one NV21 frame: a QR code of the text on white, neutral chroma. */
	static void showCode(CaptureActivity capture, String text) throws Exception {
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 is a full-size luma plane followed by interleaved chroma at a quarter size each. At
		// 640 by 480 that is 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int k = 0; k < frame.length; k++) {
			// The code sits 100 pixels in and 60 down, so all of it fits only if the preview is at
			// least 400 by 360.
			int x = k % size.width - 100, y = k / size.width - 60;
			boolean dark = k < size.width * size.height && x >= 0 && y >= 0 && x < 300 && y < 300 && code.get(x, y);
			// Luma is 0 for a dark module and 255 for white. Every chroma byte is 128, which
			// carries no colour.
			frame[k] = (byte) (k < size.width * size.height ? (dark ? 0 : 255) : 128);
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
