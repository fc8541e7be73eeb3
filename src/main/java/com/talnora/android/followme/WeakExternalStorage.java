package com.talnora.android.followme;

import android.content.Context;

import java.io.File;

/** Holds the API 8 call, so older devices never load it. */
public class WeakExternalStorage {

	/** The app's external files dir; throws when external storage is unavailable. */
	public static File getExternalStorage(Context ctx) {
		File dir = ctx.getExternalFilesDir(null);
		if (dir == null) {
			throw new IllegalStateException("External storage is unavailable");
		}
		return dir;
	}
}
