/*
 * Loads a place's map geometry and background-image settings from the local places table.
 * getPlaceMatching runs a fixed column list plus the caller's clause and maps only the first row
 * through loadPlace. It returns null when no row matches.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.FMDatabase;

public class Place {
	public long id;
	public String serverId;
	public String name;
	public float offsetX;
	public float offsetY;
	public float width;
	public float height;
	public float scale;
	public float equatorialCorrection;
	public String backgroundImageURL;
	public float backgroundImageScale;

	/**
	 * Indexes follow the SELECT order in getPlaceMatching. scale is the last selected column,
	 * index 10, which is why it is read out of sequence here.
	 */
	private static Place loadPlace(Cursor rs) {
		Place place = new Place();
		place.id = rs.getLong(0);
		place.backgroundImageURL = rs.getString(1);
		place.backgroundImageScale = rs.getFloat(2);
		place.scale = rs.getFloat(10);
		place.offsetX = rs.getFloat(3);
		place.offsetY = rs.getFloat(4);
		place.width = rs.getFloat(5);
		place.height = rs.getFloat(6);
		place.serverId = rs.getString(7);
		place.name = rs.getString(8);
		place.equatorialCorrection = rs.getFloat(9);
		return place;
	}
	
	public static Place getPlaceMatching(Context context, String whereClause, String[] params) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		// whereClause is appended straight after the table name, so it must carry its own WHERE or
		// ORDER BY keyword; params bind its ? placeholders.
		Cursor rs = db.rawQuery("SELECT rowid, backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale FROM places " + whereClause, params);
		if (rs.moveToFirst()) {
			Place place = loadPlace(rs);
			return place;
		}
		return null;
	}	
}
