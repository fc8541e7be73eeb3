/*
 * Serves completed downloads read-only to other apps: the URI's last path segment is taken as a
 * userDownloads rowid, and localPath resolves it to a file path. getType derives the MIME type
 * from that file's extension, openFile opens it, and the other provider operations do nothing.
 */
package com.talnora.android.followme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands a finished download to the app that opens it: content://<package>/<userDownloads rowid>,
 * as the press center builds it.
 */
public class DownloadsProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	private String localPath(Uri uri) {
		// Because of completed = 1, an unfinished or unknown download looks absent: getType
		// returns null and openFile throws FileNotFoundException.
		Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ? AND completed = 1", new String[] { uri.getLastPathSegment() });
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	@Override
	public String getType(Uri uri) {
		String path = localPath(uri);
		// Lower-casing first lets an extension such as PDF match the map's lower-case entries.
		return path == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path.toLowerCase()));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = localPath(uri);
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
