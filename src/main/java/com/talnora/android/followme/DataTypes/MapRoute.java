package com.talnora.android.followme.DataTypes;

import com.talnora.android.followme.FMApplication;
import com.talnora.android.followme.SyncEngine;

import java.util.LinkedList;

/**
 * Routes order by effective score in reverse: a lower effective score compares as greater, so a
 * descending sort or a max-first queue yields the best route first.
 */
public class MapRoute implements Comparable<MapRoute> {
	public LinkedList<MapRouteNode> points = new LinkedList<MapRouteNode>();
	public float score;
	/**
	 * Negative means not yet computed; effectiveScore fills it once and never clears it, so points
	 * must not change after the first call.
	 */
	float cachedEffectiveScore = -1;
	int routeTurns;
	
	private static float innerAngle(RoutePoint a, RoutePoint b, RoutePoint c) {
		float v1angle = (float)Math.atan2(a.coordinateY - b.coordinateY, a.coordinateX - b.coordinateX);
		float v2angle = (float)Math.atan2(c.coordinateY - b.coordinateY, c.coordinateX - b.coordinateX);
		if (v2angle < v1angle) {
			v2angle += 2*Math.PI;
		}
		// Result is in degrees within 0 to 360, measured from the b-to-a direction round to the
		// b-to-c direction; a straight line through b gives 180.
		return (v2angle - v1angle)*180/3.1415927f;		
	}
	
	// effective score is score + a heavy penalty for turns.
	// this is used for picking the best path when ordering them
	public float effectiveScore() {
		if (cachedEffectiveScore < 0) {
			int turns = 0;
			// Every interior point is tested; routes with fewer than three points count no turns.
			for (int i = 1; i < points.size() - 1; i++) {
				float angle = innerAngle(points.get(i - 1).point, points.get(i).point, points.get(i + 1).point);
				angle = Math.abs(angle);
				// Angles within 30 degrees of straight count as no turn; for example 160 is not a
				// turn, 140 is.
				if (Math.abs(180 - angle) > 30) {
					turns++;
				}
			}
			routeTurns = turns;
			// Each turn adds the configured penalty, 20 by default; 2 turns on score 100 give 120.
			cachedEffectiveScore = score + turns*SyncEngine.positiveFloatNamed(FMApplication.getContext(), "routingTurnPenalty", 20);
		}
		
		return cachedEffectiveScore;
	}
	
	public void setScore(float newScore) {
		this.score = newScore;
	}
	
	// The score of a connection is the distance between its two end points,
	// multiplied by the connection's weight.
	public static float calculateConnectionScore(MapRouteConnection connection) {
		MapRouteNode base = connection.a;
		MapRouteNode openEnd = connection.b;

		float v1 = base.point.coordinateX - openEnd.point.coordinateX;
		float v2 = (base.point.coordinateY - openEnd.point.coordinateY);
		// Example: ends at (0,0) and (3,4) with weight 2 give 5 times 2, that is 10.
		return (float)Math.sqrt(v1*v1 + v2*v2)*connection.weight;
	}
	
	// A new route with just a single point
	public static MapRoute routeWithPoint(MapRouteNode point) {
		MapRoute route = new MapRoute();
		route.points.add(point);
		return route;
	}
	
	public MapRoute routeByAddingConnection(MapRouteConnection connection) {
		MapRouteNode newEnd;
		// The connection may point either way; whichever end is not the current last node becomes
		// the new end. The result is a new route and this one is left unchanged.
		if (connection.a == points.getLast()) {
			newEnd = connection.b;
		} else {
			newEnd = connection.a;
		}
		MapRoute route = new MapRoute();
		route.points.addAll(points);
		route.points.add(newEnd);
		route.setScore(score + calculateConnectionScore(connection));
		
		return route;
	}

	public int compareTo(MapRoute route2) {
		if (effectiveScore() < route2.effectiveScore()) {
			return 1;
		} else if (effectiveScore() == route2.effectiveScore()) {
			return 0;
		} else if (effectiveScore() > route2.effectiveScore()) {
			return -1;
		} else {
			// Only reached when a score is NaN, since every comparison with NaN is false.
			throw new IllegalArgumentException();
		}

	}
	
	public MapRouteNode getStartPoint() {
		return points.getFirst();
	}
	
	public MapRouteNode getEndPoint() {
		return points.getLast();
	}

}
