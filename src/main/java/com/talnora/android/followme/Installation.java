package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/** A random id made on first use and kept in the app's files dir, so it lasts as long as the install. */
public class Installation {

	private static String id;

	public static synchronized String id(Context ctx) {
		if (id == null) {
			File file = new File(ctx.getFilesDir(), "INSTALLATION");
			try {
				// The file is written once; every later call and launch reads the same id back.
				if (!file.exists()) {
					FileOutputStream out = new FileOutputStream(file);
					out.write(UUID.randomUUID().toString().getBytes());
					out.close();
				}
				RandomAccessFile in = new RandomAccessFile(file, "r");
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				in.close();
				// Cached in memory, so the file is read at most once per process.
				id = new String(bytes);
			} catch (IOException e) {
				// An I/O failure is rethrown unchecked, so callers always get an id or an
				// exception.
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
