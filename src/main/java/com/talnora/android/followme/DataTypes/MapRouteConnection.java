/*
 * Graph edge between two route nodes; its weight scales the distance score.
 */
package com.talnora.android.followme.DataTypes;

public class MapRouteConnection {
	public RouteConnection connection;
	public int weight;
	public MapRouteNode a;
	public MapRouteNode b;

}
