/*
 * Reads graph edges between route points from the routeConnections table. Both loaders select the
 * same columns and size the result array from the cursor's row count. They fill each slot at the
 * cursor's position, so the array order matches the query order.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.FMDatabase;

public class RouteConnection {
	public String startPlaceServerId;
	public String endPlaceServerId;
	public String startPointServerId;
	public String endPointServerId;
	public String serverId;
	public int weight;

	/**
	 * The argument order differs from the column order: serverId is passed fifth, after the four
	 * place and point ids.
	 */
	public RouteConnection(String aPlaceId, String bPlaceId, String aPointId, String bPointId, String serverId, int weight) {
		this.startPlaceServerId = aPlaceId;
		this.endPlaceServerId = bPlaceId;
		this.startPointServerId = aPointId;
		this.endPointServerId = bPointId;
		this.serverId = serverId;
		this.weight = weight;
	}
	
	/**
	 * Leaves every id null and the weight 0 for the caller to fill in.
	 */
	public RouteConnection() {
	}
	
	public static RouteConnection[] getAllRouteConnections(Context context) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		Cursor routeCursor = db.rawQuery("SELECT serverId, startPlaceId, endPlaceId, startPointId, endPointId FROM routeConnections ORDER BY serverId", null);
		RouteConnection[] ret = new RouteConnection[routeCursor.getCount()];
		while(routeCursor.moveToNext()) {
			// The table has no weight column, so every loaded connection gets weight 1.
			RouteConnection connection = new RouteConnection(routeCursor.getString(1), routeCursor.getString(2), routeCursor.getString(3), routeCursor.getString(4), routeCursor.getString(0), 1);
			// After the first moveToNext the position is 0, so slot i holds row i and every slot
			// is filled.
			ret[routeCursor.getPosition()] = connection;
		}
		routeCursor.close();
		return ret;
	}
	
	public static RouteConnection[] getRouteConnectionsMatching(Context context, String query, String[] args) {
		SQLiteDatabase db = FMDatabase.getDatabase(context);
		// query is appended verbatim and supplies any WHERE or ORDER BY; args fill its ?
		// placeholders.
		Cursor routeCursor = db.rawQuery("SELECT serverId, startPlaceId, endPlaceId, startPointId, endPointId FROM routeConnections " + query, args);
		RouteConnection[] ret = new RouteConnection[routeCursor.getCount()];
		while(routeCursor.moveToNext()) {
			RouteConnection connection = new RouteConnection(routeCursor.getString(1), routeCursor.getString(2), routeCursor.getString(3), routeCursor.getString(4), routeCursor.getString(0), 1);
			ret[routeCursor.getPosition()] = connection;
		}
		routeCursor.close();
		return ret;
	}

}
