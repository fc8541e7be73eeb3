package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Leads from scanned badge ids, filled from the registrant whose serverId is md5(abbreviation +
 * badge id); a badge with no registrant yet is kept as a 'Pending' lead.
 */
public class CaptureLeads {

	/**
	 * With update, the badge's existing leads are filled in (sync, once the registrant arrives);
	 * otherwise a new lead is captured now.
	 */
	public static void captureLead(String badgeId, Context ctx, boolean update) {
		try {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			ContentValues cv = new ContentValues();
			Cursor r = db.rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?",
					new String[] { Utils.md5(SyncEngine.abbreviation(ctx) + badgeId) });
			if (r.moveToFirst()) {
				cv.put("firstName", r.getString(0));
				cv.put("lastName", r.getString(1));
				JSONObject data = new JSONObject(r.isNull(2) ? "{}" : r.getString(2));
				for (String key : new String[] { "title", "company", "phone", "email" }) {
					// Keys that are missing or null in data stay out of cv, so an update leaves
					// those columns as they were.
					if (data.has(key) && !data.isNull(key)) {
						cv.put(key, data.getString(key));
					}
				}
			}
			r.close();
			// Set on both paths, so updating a lead also clears its synced flag.
			cv.put("synced", 0);
			if (update) {
				// Without a registrant an update writes nothing, and the Pending lead stays as it
				// is.
				if (cv.containsKey("firstName")) {
					db.update("leads", cv, "badgeId = ?", new String[] { badgeId });
				}
			} else {
				if (!cv.containsKey("firstName")) {
					cv.put("firstName", "Pending");
				}
				cv.put("badgeId", badgeId);
				// Seconds since the epoch.
				cv.put("date", System.currentTimeMillis() / 1000);
				db.insert("leads", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
