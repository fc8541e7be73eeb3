package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Track filtering over the nested track tree (a track also matches the sessions of its
 * sub-tracks, through the hierarchy numbers), its caches, and routing for the map.
 */
public class FMDatabaseConveniences {
	private static final String NULL_TRACK_TYPE = "track";
	/**
	 * A track matches its own sessions and those of every track whose hierarchy range lies inside
	 * its own. DISTINCT keeps a schedule reached through several sub-tracks only once.
	 */
	private static final String TRACK_SCHEDULES = "SELECT DISTINCT schedules.rowid FROM tracks t "
			+ "INNER JOIN tracks sub ON sub.serverId = t.serverId OR (sub.lowerHierarchyTest >= t.lowerHierarchyTest AND sub.upperHierarchyTest <= t.upperHierarchyTest) "
			+ "INNER JOIN trackSessions ON trackSessions.trackId = sub.rowid "
			+ "INNER JOIN schedules ON schedules.sessionId = trackSessions.sessionId WHERE t.serverId = ?";
	/** schedules.rowid strings per track serverId, sub-tracks included */
	private static HashMap<String, Set<String>> trackCache = new HashMap<String, Set<String>>();
	/**
	 * Keyed by String.valueOf of the requested type, so a null type is cached as "null". Only one
	 * type's schedules are held at a time.
	 */
	private static String cachedSessionType;
	private static Set<String> cachedSessionTypeSchedules;

	public static synchronized void resetTrackCache() {
		trackCache.clear();
	}

	public static synchronized void resetCachedSessionType() {
		cachedSessionType = null;
		cachedSessionTypeSchedules = null;
	}

	/**
	 * Every value of column 0 is collected as a string, and duplicates merge in the set. The
	 * cursor is closed once it has been read.
	 */
	private static Set<String> rowids(Context ctx, String sql, String[] args) {
		Set<String> ids = new HashSet<String>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, args);
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	/**
	 * The schedules (rowids as strings) of the session type that match every given track. Type
	 * "0" also counts sessions with a negative typeId; a null type does not filter.
	 */
	public static synchronized Set<String> schedulesMatchingTracks(Context ctx, List<String> trackServerIds, String sessionType) {
		// The type's schedules are queried again only when the requested type differs from the
		// cached one. resetCachedSessionType forces a reload.
		if (cachedSessionTypeSchedules == null || !String.valueOf(sessionType).equals(cachedSessionType)) {
			String sql = "SELECT schedules.rowid FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId";
			if (sessionType != null) {
				sql += sessionType.equals("0") ? " WHERE sessions.typeId < 0 OR sessions.typeId = ?" : " WHERE sessions.typeId = ?";
			}
			cachedSessionTypeSchedules = rowids(ctx, sql, sessionType == null ? null : new String[] {sessionType});
			cachedSessionType = String.valueOf(sessionType);
		}
		// This is a copy, because retainAll below would otherwise shrink the cached set.
		Set<String> result = new HashSet<String>(cachedSessionTypeSchedules);
		// Each track narrows the result, so a schedule must match every track. An empty track list
		// returns all schedules of the type.
		for (String track : trackServerIds) {
			// Track sets are cached regardless of session type, and only resetTrackCache drops
			// them.
			Set<String> schedules = trackCache.get(track);
			if (schedules == null) {
				schedules = rowids(ctx, TRACK_SCHEDULES, new String[] {track});
				trackCache.put(track, schedules);
			}
			result.retainAll(schedules);
		}
		return result;
	}

	/**
	 * Finds the track types left to browse: the types (NULL as "track") of the tracks at this
	 * level (top level, or the children of parentTrack) that still match schedules together with
	 * the selection. A type whose pick is parentTrack itself stays open, as its children are being
	 * browsed; any other picked type is done.
	 */
	public static class TrackCacher {
		HashMap<String, String> selectedTracks;
		ArrayList<String> unselectedTrackTypes = new ArrayList<String>();

		public TrackCacher(Context ctx) {
			this(ctx, null, null, null, null);
		}

		public TrackCacher(Context ctx, HashMap<String, String> selectedTracks, String parentTrack, String sessionType, String trackType) {
			this.selectedTracks = selectedTracks != null ? selectedTracks : new HashMap<String, String>();
			ArrayList<String> selected = new ArrayList<String>();
			for (String track : this.selectedTracks.values()) {
				if (track != null) {
					selected.add(track);
				}
			}
			Cursor c;
			if (parentTrack != null) {
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, trackType FROM tracks WHERE parentServerId = ? ORDER BY upper(trackType)", new String[] {parentTrack});
			} else {
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, trackType FROM tracks WHERE parentServerId IS NULL OR parentServerId = '' ORDER BY upper(trackType)", null);
			}
			while (c.moveToNext()) {
				// A NULL type groups under "track", the same key selectedTracks uses for it.
				String type = c.isNull(1) ? NULL_TRACK_TYPE : c.getString(1);
				String pick = this.selectedTracks.get(type);
				// A type is skipped if it has already been found open, or if its pick is a track
				// other than parentTrack.
				if (unselectedTrackTypes.contains(type) || (pick != null && !pick.equals(parentTrack))) {
					continue;
				}
				// A track keeps its type open only if some schedule still matches once it is added
				// to the current picks.
				ArrayList<String> test = new ArrayList<String>(selected);
				test.add(c.getString(0));
				if (!schedulesMatchingTracks(ctx, test, sessionType).isEmpty()) {
					unselectedTrackTypes.add(type);
				}
			}
			c.close();
		}
	}

	/**
	 * Works out the route between two booths off the UI thread and shows it on the map that
	 * asked for it.
	 */
	public static class GetRouteTask extends AsyncTask<Booth, Void, MapRoute> {
		private TileMapView mapView;

		public GetRouteTask(TileMapView mapView) {
			this.mapView = mapView;
		}

		@Override
		protected MapRoute doInBackground(Booth... booths) {
			// Both booths are needed; if either is missing, a null route is stored and no route is
			// shown.
			if (booths[0] == null || booths[1] == null) {
				return null;
			}
			return MapRouter.routeFromBooth(mapView.getContext(), booths[0], booths[1]);
		}

		@Override
		protected void onPostExecute(MapRoute route) {
			// onPostExecute runs on the UI thread, so the view can be updated here.
			mapView.route = route;
			mapView.clearCache();
			mapView.invalidate();
		}
	}
}
