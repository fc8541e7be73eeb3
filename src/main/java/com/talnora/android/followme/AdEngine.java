package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show's sponsor ads and coupons, copied at each sync from the show record's "ads" list into
 * their own database (ads.sqlite3). Banner ads rotate; coupons are listed by SpecialOffers.
 */
public class AdEngine {
	static SQLiteDatabase database;
	/**
	 * Shared by all callers and kept across syncs, so the first ad after a sync depends on the old
	 * count modulo the new number of banners.
	 */
	private static int nextAd = 0;

	/** One live ad as the banner code reads it. */
	public static class Ad {
		public long rowid;
		public String serverId, bannerImageURL, landingPageURL, action, exhibitorId;
	}

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		if (database == null) {
			database = ctx.getApplicationContext().openOrCreateDatabase("ads.sqlite3", Context.MODE_PRIVATE, null);
			// AUTOINCREMENT keeps rowids from being reused after a sync empties the table.
			database.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, serverId TEXT, type TEXT, live INTEGER, bannerImageURL TEXT, landingPageURL TEXT, action TEXT, exhibitorId TEXT)");
			database.execSQL("CREATE TABLE IF NOT EXISTS adRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, action TEXT)");
		}
		return database;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		Cursor c = getDatabase(ctx).rawQuery(sql, args);
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}

	/** Each call returns the next live banner ad (coupons excluded), or null when there is none. */
	public static synchronized Ad getNextAd(Context ctx) {
		// Sync inserts in the server's list order, so ordering by rowid rotates in that order.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, serverId, bannerImageURL, landingPageURL, action, exhibitorId FROM ads WHERE live <> 0 AND type <> 'coupon' ORDER BY rowid", null);
		Ad ad = null;
		if (c.getCount() > 0) {
			// With 3 live banners, calls 0 to 4 read rows 0, 1, 2, 0, 1.
			c.moveToPosition(nextAd++ % c.getCount());
			ad = new Ad();
			ad.rowid = c.getLong(0);
			ad.serverId = c.getString(1);
			ad.bannerImageURL = c.getString(2);
			ad.landingPageURL = c.getString(3);
			ad.action = c.getString(4);
			ad.exhibitorId = c.getString(5);
		}
		c.close();
		return ad;
	}

	/**
	 * Replaces the ads with the show record's "ads": [{id, type ("banner"/"coupon"), live,
	 * bannerImageURL, landingPageURL, action, exhibitorId, rects: [{action}]}]. Runs on the sync
	 * thread, so nothing is thrown.
	 */
	public static synchronized void synchronize(Context ctx) {
		try {
			JSONArray ads = SyncEngine.getShowRecord(ctx).optJSONArray("ads");
			SQLiteDatabase db = getDatabase(ctx);
			// The deletes and inserts commit together. A failure partway rolls back and leaves the
			// previous ads in place.
			db.beginTransaction();
			try {
				// A show record with no "ads" list still clears both tables.
				db.delete("ads", null, null);
				db.delete("adRects", null, null);
				for (int i = 0; ads != null && i < ads.length(); i++) {
					JSONObject ad = ads.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put("serverId", ad.optString("id"));
					cv.put("type", ad.optString("type"));
					// A missing live flag is stored as 0, so getNextAd skips that ad.
					cv.put("live", ad.optBoolean("live") ? 1 : 0);
					for (String key : new String[] { "bannerImageURL", "landingPageURL", "action", "exhibitorId" }) {
						cv.put(key, ad.optString(key));
					}
					// Each ad's rects refer to the rowid returned here, so they are inserted after
					// it.
					long rowid = db.insert("ads", null, cv);
					JSONArray rects = ad.optJSONArray("rects");
					for (int j = 0; rects != null && j < rects.length(); j++) {
						ContentValues rect = new ContentValues();
						rect.put("adId", rowid);
						rect.put("action", rects.getJSONObject(j).optString("action"));
						db.insert("adRects", null, rect);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
