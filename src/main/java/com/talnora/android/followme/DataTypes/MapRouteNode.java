/*
 * Graph node that wraps a RoutePoint and lists the connections along which a route can be extended
 * from it.
 */
package com.talnora.android.followme.DataTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * This is used by MapRoute
 *
 */
public class MapRouteNode {
	public float coordinateX;
	public float coordinateY;
	public RoutePoint point;
	public String placeServerId;
	public String serverId;
	public List<MapRouteConnection> availableConnections;
	
	/**
	 * The connection list starts empty rather than null, so callers can add to it without a check.
	 */
	public MapRouteNode() {
		availableConnections = new ArrayList<MapRouteConnection>();
	}
}
