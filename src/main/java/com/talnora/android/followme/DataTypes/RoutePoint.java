/*
 * Loads route points from the routePoints table, each stored as a place id, a server id and a
 * coordinate saved as JSON text with x and y fields. loadRoutePoint maps one cursor row and is
 * shared by the single-row, map and array loaders. A row whose coordinate cannot be parsed yields
 * null instead of throwing.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class RoutePoint implements Serializable {
	public float coordinateX;
	public float coordinateY;
	public String placeServerId;
	public String serverId;

	public RoutePoint(String placeId, float x, float y, String serverId) {
		this.placeServerId = placeId;
		this.coordinateX = x;
		this.coordinateY = y;
		this.serverId = serverId;
	}
	
	public RoutePoint() {
	}
	
	/**
	 * Expects the columns placeId, serverId and coordinate in that order, as all three queries
	 * select them. The JSON doubles are narrowed to float.
	 */
	public static RoutePoint loadRoutePoint(Cursor c) {
		RoutePoint point = null;
		try {
			JSONObject coordinate = new JSONObject(c.getString(2));
			point = new RoutePoint(c.getString(0), (float) coordinate.getDouble("x"), (float) coordinate.getDouble("y"), c.getString(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return point;
	}
	
	public static RoutePoint getRoutePointMatching(Context context, String whereClause, String[] params) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor routePointCursor = db.rawQuery("SELECT placeId, serverId, coordinate FROM routePoints " + whereClause, params);
		routePointCursor.moveToFirst();
		return loadRoutePoint(routePointCursor);
	}	
	
	public static HashMap<String, RoutePoint> getRoutePointsMatching(Context context, String whereClause, String[] params) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor routePointCursor = db.rawQuery("SELECT placeId, serverId, coordinate FROM routePoints " + whereClause, params);
		// The row count only presizes the map. Rows with the same serverId overwrite each other,
		// so the last one read wins.
		HashMap<String, RoutePoint> ret = new HashMap<String, RoutePoint>(routePointCursor.getCount());
		while (routePointCursor.moveToNext()) {
			RoutePoint point = loadRoutePoint(routePointCursor);
			ret.put(point.serverId, point);
		}
		routePointCursor.close();
		return ret;
	}

	public static RoutePoint[] getAllPoints(Context context) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor routePointCursor = db.rawQuery("SELECT placeId, serverId, coordinate FROM routePoints ORDER BY serverId", null);
		RoutePoint[] ret = new RoutePoint[routePointCursor.getCount()];
		while (routePointCursor.moveToNext()) {
			RoutePoint point = loadRoutePoint(routePointCursor);
			// Positions start at 0, so the array follows the ORDER BY serverId order; a row that
			// fails to parse leaves its slot null.
			ret[routePointCursor.getPosition()] = point;
		}
		routePointCursor.close();
		return ret;
	}

}
