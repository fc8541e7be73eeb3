/*
 * Finds walking routes over a graph of route points and connections loaded from the database,
 * including routes between booths that are not themselves graph nodes. cacheNodes builds the graph
 * once into static fields, and every search and booth helper reads those fields; reloadRoutes
 * forces a rebuild on the next call. A booth joins the graph through simulated edges: from a booth
 * point to its perpendicular foot on the nearest same-place connection, then on to each end of
 * that connection. routeFromBooth tries every pairing of start and end attachments, runs a
 * lowest-score-first search for each pairing, and keeps the cheapest result.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.BoothExitPoint;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteConnection;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MapRouter {
    
    /**
     * Graph nodes keyed by point serverId; null means cacheNodes must rebuild the graph.
     */
    static HashMap<String, MapRouteNode> mapRouteNodes = null;
    /**
     * Every connection whose two ends both resolved to nodes. simulatedConnectionForMidpoint reads
     * it, so cacheNodes must have run first.
     */
    static List<MapRouteConnection> allConnections = null;
    
    /**
     * Clearing only the node map is enough, because cacheNodes checks just that field and replaces
     * both fields when it rebuilds.
     */
    public static void reloadRoutes() {
        mapRouteNodes = null;
    }
    
    public static void cacheNodes(Context ctx) {
        // Builds only when no graph is cached; later calls return at once.
        if (mapRouteNodes == null) {
            HashMap<String, MapRouteNode> theNodes = new HashMap<String, MapRouteNode>();
            RoutePoint [] points = RoutePoint.getAllPoints(ctx);
            for(RoutePoint p : points) {
                MapRouteNode node = new MapRouteNode();
                node.point = p;
                node.placeServerId = p.placeServerId;
                node.availableConnections = new ArrayList<MapRouteConnection>();
                node.serverId = p.serverId;
                node.coordinateX = p.coordinateX;
                node.coordinateY = p.coordinateY;
                // A later point with the same serverId replaces the earlier node.
                theNodes.put(p.serverId, node);
            }
            RouteConnection [] routeConnections = RouteConnection.getAllRouteConnections(ctx);
            ArrayList<MapRouteConnection> mapConnections = new ArrayList<MapRouteConnection>();
            
            for(RouteConnection c : routeConnections) {
                MapRouteConnection connection = new MapRouteConnection();
                connection.weight = c.weight;
                MapRouteNode startNode = theNodes.get(c.startPointServerId);
                MapRouteNode endNode = theNodes.get(c.endPointServerId);
                // An id with no matching point leaves that end null, and the check below then
                // drops the connection.
                if (startNode != null)
                    connection.a = startNode;
                if (endNode != null)
                    connection.b = endNode;
                if (connection.a != null && connection.a.point != null && connection.b != null && connection.b.point != null) {
                    // Each connection is added to both of its ends, so the search can walk it in
                    // either direction.
                    connection.a.availableConnections.add(connection);
                    connection.b.availableConnections.add(connection);
                    mapConnections.add(connection);
                }
            }
            
            // The fields are set only after the whole graph is built.
            mapRouteNodes = theNodes;
            allConnections = mapConnections;
        }
    }
    
    /**
     * Searches from start to end, always expanding the route with the lowest effectiveScore from a
     * sorted list, and returns the first route whose last node is end, or null when the list runs
     * out. baseConnections are appended to the starting route before the search, so the route may
     * already lead away from start; routeFromBooth uses this to lead in from a booth point.
     */
    public static MapRoute routeFromNodeToNodeWithBaseConnections(Context ctx, MapRouteNode start, MapRouteNode end, List<MapRouteConnection> baseConnections) {
        cacheNodes(ctx);
        List<MapRoute> routeQueue = new ArrayList<MapRoute>();
        HashMap<String, MapRoute> shortestRoutesToNodes = new HashMap<String, MapRoute>();
        MapRoute startingRoute = MapRoute.routeWithPoint(start);
        if (baseConnections != null)
            for(MapRouteConnection c : baseConnections)
                startingRoute = startingRoute.routeByAddingConnection(c);
        routeQueue.add(startingRoute);
        Collections.sort(routeQueue);
        while(routeQueue.size() > 0) {
            MapRoute route = routeQueue.get(0);
            routeQueue.remove(0);
            
            MapRoute currentBest = shortestRoutesToNodes.get(route.getEndPoint().serverId);
            // A route is dropped only when a recorded route to the same node scored strictly
            // lower; a route with an equal score is recorded and expanded again.
            if (currentBest != null) {
                if (currentBest.effectiveScore() < route.effectiveScore())
                    continue;
            }
            shortestRoutesToNodes.put(route.getEndPoint().serverId, route);
            
            MapRouteNode lastPointNode = route.points.getLast();
            // Compared by reference, so end must be the very node object held in the graph, not an
            // equal copy.
            if (lastPointNode == end)
                return route;
            
            for(MapRouteConnection connection : lastPointNode.availableConnections) {
                MapRoute newRoute = route.routeByAddingConnection(connection);
                // Null routes and routes with infinite scores are never queued.
                if (newRoute != null && newRoute.effectiveScore() != Float.POSITIVE_INFINITY && newRoute.effectiveScore() != Float.NEGATIVE_INFINITY) {
                    boolean inserted = false;
                    // Linear insertion keeps the list sorted. The test is strict, so a new route
                    // goes after queued routes with the same score; for example, scores [2, 5, 5,
                    // 9] plus a new 5 give [2, 5, 5, 5, 9].
                    for(int i = 0; i < routeQueue.size(); i++) {
                        if (routeQueue.get(i).effectiveScore() > newRoute.effectiveScore()) {
                            routeQueue.add(i, newRoute);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted)
                        routeQueue.add(newRoute);
                }
            }
        }
        // Reached when no chain of connections leads from start to end.
        return null;
    }
    
    public static MapRoute routeFromPointToPoint(Context ctx, RoutePoint start, RoutePoint end) {
        cacheNodes(ctx);
        // A serverId with no cached node passes null for that end.
        return routeFromNodeToNodeWithBaseConnections(ctx, mapRouteNodes.get(start.serverId), mapRouteNodes.get(end.serverId), null);
    }
    
    /**
     * Returns the node point nearest, by straight-line distance, to the centre of the booth's
     * bounds, checking nodes of every place. It returns null only when the graph has no nodes.
     */
    public static RoutePoint bestPointForBooth(Context ctx, Booth booth) {
        float closestPointDistance = Float.MAX_VALUE;
        RoutePoint closestPoint = null;
        cacheNodes(ctx);
        Point center = new Point(booth.boundsX + booth.boundsWidth / 2, booth.boundsY + booth.boundsHeight / 2);
        for(MapRouteNode node : mapRouteNodes.values()) {
            float dx = node.coordinateX - center.x;
            float dy = node.coordinateY - center.y;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance < closestPointDistance) {
                closestPoint = node.point;
                closestPointDistance = distance;
            }
        }
        return closestPoint;
    }
    
    /**
     * Projects testPoint onto the segment from lineStart to lineEnd. fR is the dot product of
     * (testPoint − lineStart) with the segment, divided by the segment's squared length. For
     * example, segment (0,0)–(10,0) with test (4,3) gives 40 / 100 = 0.4 and the point (4,0); test
     * (12,3) gives 1.2 and a NaN point.
     */
    public static Point closestPoint(Point lineStart, Point lineEnd, Point testPoint) {
        float fAtob = testPoint.x - lineStart.x;
        float fAtoc = testPoint.y - lineStart.y;
        float fBtoc = lineEnd.x - lineStart.x;
        float fBtod = lineEnd.y - lineStart.y;
        float fAtocdotBtoc = (fAtob * fBtoc + fAtoc * fBtod);
        float fLengthAtoc2 = (fBtoc * fBtoc + fBtod * fBtod);
        float fR = fAtocdotBtoc / fLengthAtoc2;
        
        // A NaN point marks a foot outside the segment. A zero-length segment gives 0/0 = NaN or
        // an infinite ratio, and this check catches both.
        if (fR < 0 || fR > 1 || Float.isNaN(fR))
            return new Point((float) Float.NaN, (float) Float.NaN);
        else
            return new Point(lineStart.x + fR * fBtoc, lineStart.y + fR * fBtod);
    }
    
    /**
     * Attaches a point to the graph through the nearest connection whose two ends are both in the
     * given place, measuring distance to each connection's perpendicular foot. The result holds
     * two entries, one for each end of that connection. Each entry is a two-item list: the graph
     * end node, then an array of two weight-1 connections, point → foot and foot → that end. If no
     * connection qualifies, the list is empty. The new nodes are not added to the cached graph,
     * and their availableConnections are not set.
     */
    public static List simulatedConnectionForMidpoint(Point midpoint, String placeServerId) {
        List<List> simulatedConnections = new ArrayList(2);
        MapRouteConnection closestConnection = null;
        Point closestIntersectionPoint = new Point(0, 0);
        float closestConnectionDistance = Float.MAX_VALUE;
        for(MapRouteConnection connection : allConnections) {
            if (connection.a == null || connection.b == null)
                continue;
            if (connection.a.placeServerId.equals(placeServerId) && connection.b.placeServerId.equals(placeServerId)) {
                Point intersection = closestPoint(new Point(connection.a.coordinateX, connection.a.coordinateY), new Point(connection.b.coordinateX, connection.b.coordinateY), midpoint);
                // A connection whose foot falls outside its segment is skipped, even when one of
                // its ends is close.
                if (!Float.isNaN(intersection.x) && !Float.isNaN(intersection.y)) {
                    float dx = intersection.x - midpoint.x;
                    float dy = intersection.y - midpoint.y;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    if (distance < closestConnectionDistance) {
                        closestConnectionDistance = distance;
                        closestConnection = connection;
                        closestIntersectionPoint = intersection;
                    }
                }
            }
        }
        if (closestConnection != null) {
            MapRouteNode midpointNode = new MapRouteNode();
            midpointNode.point = new RoutePoint(placeServerId, midpoint.x, midpoint.y, "");
            midpointNode.placeServerId = placeServerId;
            midpointNode.coordinateX = midpoint.x;
            midpointNode.coordinateY = midpoint.y;
            MapRouteNode intersectionNode = new MapRouteNode();
            intersectionNode.point = new RoutePoint(placeServerId, closestIntersectionPoint.x, closestIntersectionPoint.y, "");
            intersectionNode.placeServerId = placeServerId;
            intersectionNode.coordinateX = closestIntersectionPoint.x;
            intersectionNode.coordinateY = closestIntersectionPoint.y;
            
            MapRouteConnection connectionA = new MapRouteConnection();
            connectionA.a = midpointNode;
            connectionA.b = intersectionNode;
            connectionA.weight = 1;
            
            MapRouteConnection connectionB = new MapRouteConnection();
            connectionB.a = intersectionNode;
            connectionB.b = closestConnection.a;
            connectionB.weight = 1;
            
            List pointConnectionsA = new ArrayList();
            pointConnectionsA.add(closestConnection.a);
            pointConnectionsA.add(new MapRouteConnection[] {connectionA, connectionB});
            
            simulatedConnections.add(pointConnectionsA);
            
            // The second entry gets fresh connection objects, but they share the point and foot
            // nodes with the first entry.
            MapRouteConnection otherConnectionA = new MapRouteConnection();
            otherConnectionA.a = midpointNode;
            otherConnectionA.b = intersectionNode;
            otherConnectionA.weight = 1;
            
            MapRouteConnection otherConnectionB = new MapRouteConnection();
            otherConnectionB.a = intersectionNode;
            otherConnectionB.b = closestConnection.b;
            otherConnectionB.weight = 1;
            
            List pointConnectionsB = new ArrayList();
            pointConnectionsB.add(closestConnection.b);
            pointConnectionsB.add(new MapRouteConnection[] {otherConnectionA, otherConnectionB});
            
            simulatedConnections.add(pointConnectionsB);
        }
        return simulatedConnections;
    }
    
    /**
     * Attaches the midpoint of start and end, passing an empty place id, so only connections whose
     * two ends carry that same place id can match. For example, (0,0) and (4,2) give (2,1).
     */
    public static List simulatedConnectionForEdgeWithStart(Point start, Point end) {
        return simulatedConnectionForMidpoint(new Point((start.x + end.x) / 2, (start.y + end.y) / 2), "");
    }
    
    /**
     * Collects attachment entries for a booth, in the shape that simulatedConnectionForMidpoint
     * returns, so each attached point adds two entries. Booth exit points are tried first. Only
     * when they give nothing does the code fall back to booth-edge midpoints and corners, each
     * behind a feature flag, and then to the centre of the bounds.
     */
    public static List simulatedConnectionsForBooth(Context ctx, Booth booth) {
        List connections = new ArrayList(4);
        
        // The else branch handles a booth with no serverId and with zero width and height.
        if (booth.serverId != null || booth.boundsWidth != 0f || booth.boundsHeight != 0f) {
            // Looks up the place serverId for this booth, which limits the connections a booth
            // point may attach to.
            Cursor cursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT places.serverId FROM places INNER JOIN booths ON places.rowid = booths.placeId WHERE booths.rowid = ?", new String [] {Long.toString(booth.rowid)});
            cursor.moveToFirst();
            String placeServerId = cursor.getString(0);
    
            for(BoothExitPoint exitPoint : BoothExitPoint.getBoothExitPointsMatching(ctx, "WHERE boothId = ?", new String[] {Long.toString(booth.rowid)})) {
                float x = exitPoint.x;
                float y = exitPoint.y;
                List sim = simulatedConnectionForMidpoint(new Point(x, y), placeServerId);
                if (sim != null)
                    connections.addAll(sim);
            }
            // Fallback used when no exit point found a connection, including a booth that has no
            // exit points.
            if (connections.isEmpty()) {
                List sim = new ArrayList();
                // Edge midpoints are used unless the feature flag turns them off.
                if (SyncEngine.isFeatureEnabled(ctx, "routingUseBoothMidpoints", true)) {
                    if (booth.isRectangular) {
                        // Order: top, bottom, left and right edge midpoints.
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + booth.boundsWidth / 2f, booth.boundsY),placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + booth.boundsWidth / 2f, booth.boundsY + booth.boundsHeight),placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY + booth.boundsHeight / 2f),placeServerId));
                        sim.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX + booth.boundsWidth, booth.boundsY + booth.boundsHeight / 2f),placeServerId));
                    } else {
                        // Only consecutive pairs are used, so n points give n − 1 midpoints, and
                        // no pair joins the last point to the first.
                        for(int i = 0; i < booth.points.size() - 1; i++) {
                            float ix = (booth.points.get(i).x + booth.points.get(i + 1).x) / 2f;
                            float iy = (booth.points.get(i).y + booth.points.get(i + 1).y) / 2f;
                            sim.addAll(simulatedConnectionForMidpoint(new Point(ix, iy),placeServerId));
                        }
                    }
                }
                // Corners are skipped unless the flag turns them on, and they add to any midpoints
                // already found.
                if (SyncEngine.isFeatureEnabled(ctx, "routingUseBoothCorners", false)) {
                    if (booth.isRectangular) {
                        float ix, iy;
                        ix = booth.boundsX;
                        iy = booth.boundsY;
                        sim.addAll(simulatedConnectionForMidpoint(new Point(ix, iy),placeServerId));
                        ix = booth.boundsX + booth.boundsWidth;
                        iy = booth.boundsY + booth.boundsHeight;
                        sim.addAll(simulatedConnectionForMidpoint(new Point(ix, iy),placeServerId));
                        ix = booth.boundsX;
                        iy = booth.boundsY + booth.boundsHeight;
                        sim.addAll(simulatedConnectionForMidpoint(new Point(ix, iy),placeServerId));
                        ix = booth.boundsX + booth.boundsWidth;
                        iy = booth.boundsY;
                        sim.addAll(simulatedConnectionForMidpoint(new Point(ix, iy),placeServerId));
                    } else {
                        // Takes every polygon point except the last.
                        for(int i = 0; i < booth.points.size() - 1; i++) {
                            float ix = booth.points.get(i).x;
                            float iy = booth.points.get(i).y;
                            sim.addAll(simulatedConnectionForMidpoint(new Point(ix, iy),placeServerId));
                        }
                    }
                }
                // Last resort: the centre of the bounds, reached when both flags are off or no
                // tried point found a connection.
                if (sim.size() == 0) {
                    float ix = booth.boundsX + booth.boundsWidth / 2f;
                    float iy = booth.boundsY + booth.boundsHeight / 2f;
                    sim.addAll(simulatedConnectionForMidpoint(new Point(ix, iy),placeServerId));
                }
                connections.addAll(sim);
            }
        } else {
            // Booth without a server id or size: treat its origin as a single point
            connections.addAll(simulatedConnectionForMidpoint(new Point(booth.boundsX, booth.boundsY), booth.placeServerId));
        }
        return connections;
    }
    
    /**
     * Tries every start entry against every end entry and keeps the route with the lowest
     * effectiveScore. For example, one exit point per booth gives two entries each, so four
     * searches; four edge midpoints per booth give eight entries each, so 64 searches.
     */
    public static MapRoute routeFromBooth(Context ctx, Booth start, Booth end) {
        cacheNodes(ctx);
        List possibleStarts = simulatedConnectionsForBooth(ctx, start);
        List possibleEnds = simulatedConnectionsForBooth(ctx, end);
        MapRoute bestRoute = null;
        for(Object oneStartObject : possibleStarts) {
            List oneStart = (List) oneStartObject;
            // Copies the stored array into a typed MapRouteConnection[].
            MapRouteConnection [] startConnections = Arrays.copyOf((Object[])oneStart.get(1), ((Object[])oneStart.get(1)).length, MapRouteConnection[].class);
            for(Object oneEndObject : possibleEnds) {
                List oneEnd = (List) oneEndObject;
                MapRouteNode lastServerNode = (MapRouteNode) oneEnd.get(0);
                MapRouteConnection [] endConnections = Arrays.copyOf((Object[])oneEnd.get(1), ((Object[])oneEnd.get(1)).length, MapRouteConnection[].class);
                // Starts at the booth point with its lead-in (point → foot → graph end) already in
                // the route, and searches to the end entry's graph node.
                MapRoute thisRoute = routeFromNodeToNodeWithBaseConnections(ctx, startConnections[0].a, lastServerNode, Arrays.asList(startConnections));
                // The end lead-in is appended in reverse order, foot → graph end and then point →
                // foot, so the route continues from the graph node out to the end booth's point.
                for (int k = endConnections.length - 1; k >= 0; k--) {
                    if (thisRoute != null)
                        thisRoute = thisRoute.routeByAddingConnection(endConnections[k]);
                }
                // A null first result is replaced by the next result, and a null route never
                // replaces a non-null best.
                if (bestRoute == null || (thisRoute != null && bestRoute.effectiveScore() > thisRoute.effectiveScore()))
                    bestRoute = thisRoute;
            }
        }
        return bestRoute;
    }
}
