/*
 * Routes an "events" action to the right screen and shows the resulting event list.
 * handleEventsAction turns the action's type and track attributes into a session type id and an
 * optional track. It counts matching tracks and track types in FMDatabase to choose between the
 * event list, a single-track list and a track filter screen. The Events activity titles itself
 * from the session type and builds its adapter on a background task behind a progress dialog. When
 * the adapter reports exactly one day, that day's group is expanded automatically.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class Events extends TimedExpandableListActivity {
	/**
	 * Written on the background thread in doInBackground and read in onPostExecute, which runs
	 * after it.
	 */
	int numberOfDaysWithEvents;
	
	/**
	 * typeId "0" is the default when no type attribute is given; otherwise the attribute is a type
	 * name mapped to its id through the show record's session_types object.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String, String> attributes) {
		String typeId = "0";
		if(attributes.containsKey("type")) {
			typeId = SyncEngine.getShowRecord(ctx).optJSONObject("session_types").optString(attributes.get("type"));
		}
		HashMap<String, String> selectedTracks = new HashMap<String, String>();
		if(attributes.containsKey("track")) {
			// A requested track is stored with itself as both key and value, and any entry here
			// makes the method skip the track screens.
			selectedTracks.put(attributes.get("track"), attributes.get("track"));
		}
		Intent i = null;
		int numTracks;
		int numTrackTypes;
		// For type "0" the queries also take in sessions with a negative typeId, so "all events"
		// covers those sessions as well.
		if(typeId.equals("0")) {
			numTracks = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR sessions.typeId = ?", new String[] {typeId}).getCount();
			// Grouping by trackType leaves one row per distinct track type, so this count is the
			// number of track types among the matching tracks.
			numTrackTypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId < 0 OR sessions.typeId = ? GROUP BY trackType", new String[] {typeId}).getCount();
		} else {
			numTracks = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ?", new String[] {typeId}).getCount();
			numTrackTypes = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ? GROUP BY trackType", new String[] {typeId}).getCount();
		}
		// In effect this holds when no track was requested and at least one track matches.
		if(selectedTracks.size() == 0 && ((numTrackTypes == 1 && numTracks > 0) || numTracks > 0)) {
			if(numTrackTypes == 1 && numTracks > 0) {
				// With exactly one track, the list of all schedules of this type is compared with
				// the schedules that track matches; if the track covers them all, filtering adds
				// nothing, so the plain event list is opened.
				if(numTracks == 1) {
					Set<String> scheduleList = new HashSet<String>();
					Cursor schedules = FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid FROM schedules INNER JOIN sessions on sessions.rowid = schedules.sessionId WHERE sessions.typeId = ?", new String[] {typeId});
					while(schedules.moveToNext()) {
						scheduleList.add(schedules.getString(0));
					}
					schedules.close();
					schedules = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE " + (typeId.equals("0") ? "sessions.typeId < 0 OR " : "") + "sessions.typeId = ?", new String[] {typeId});
					schedules.moveToFirst();
					ArrayList<String> trackId = new ArrayList<String>();
					trackId.add(schedules.getString(0));
					Set<String> matchList = FMDatabaseConveniences.schedulesMatchingTracks(ctx, trackId, typeId);
					if(matchList.containsAll(scheduleList)) {
						i = new Intent(ctx, Events.class);
						i.putExtra("type", typeId);
						return i;
					}
				}
				i = new Intent(ctx, TracksListActivity.class);
				i.putExtra("type", typeId);
				// trackType is taken from the first matching track and falls back to "track" when
				// null; singleTrack is set only if such a row exists.
				Cursor typeCheck = FMDatabase.getDatabase(ctx).rawQuery("SELECT trackType FROM tracks INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId WHERE sessions.typeId = ?", new String[] {typeId});
				if(typeCheck.moveToFirst()) {
					if(!typeCheck.isNull(0)) {
						i.putExtra("trackType", typeCheck.getString(0));
					} else {
						i.putExtra("trackType", "track");
					}
					i.putExtra("singleTrack", true);
				}
				return i;
			} else if(numTracks > 0) {
				// Several track types lead to the filter screen rather than a single list.
				i = new Intent(ctx, TracksFilterActivity.class);
				i.putExtra("type", typeId);
				return i;
			}
		}
		// Reached when a track was requested or no tracks match; the list opens filtered by
		// selectedTracks, which may be empty.
		i = new Intent(ctx, Events.class);
		i.putExtra("selectedTracks", selectedTracks);
		i.putExtra("type", typeId);
		return i;
		
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Events");
		setContentView(R.layout.events_list);

		
		Bundle extras = getIntent().getExtras();
		// The title is found by a reverse search of session_types for the name whose id equals the
		// type; "0" always gets the title "Events", and an unmatched id leaves the name null.
		if(extras != null && extras.containsKey("type") && extras.getString("type") != null) {
			String type = extras.getString("type");
			JSONObject session_types = SyncEngine.getShowRecord(Events.this).optJSONObject("session_types");
			@SuppressWarnings("unchecked")
			Iterator<String> it = session_types.keys();
			String typeName = null;
			while(it.hasNext()) {
				String curName = it.next();
				if(session_types.optString(curName).equals(type)) {
					typeName = curName;
					break;
				}
			}
			if(type.equals("0")) {
				typeName = "Events";
			}
			ActionBar action_bar = (ActionBar) findViewById(R.id.action_bar);
			action_bar.setText(SyncEngine.localizeString(Events.this, typeName));
		}
		
		// The extras may be null and are handed to the adapter as they are.
		new LoadEventsListTask(this, extras).execute();
	}
	
	/**
	 * Collapsing and then re-expanding each open group makes it lay out its children again; only
	 * indexes below getCount() - 1 are visited.
	 */
	public void resetGroups() {
		ExpandableListView elv = (ExpandableListView) findViewById(android.R.id.list);
		if(elv != null) {
			for(int i = 0; i < elv.getCount() - 1; i++) {
				if(elv.isGroupExpanded(i)) {
					elv.collapseGroup(i);
					elv.expandGroup(i);
				}
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		resetGroups();
	}
	
	private class LoadEventsListTask extends AsyncTask<Void, Void, EventsExpandableListAdapter> {
		ProgressDialog pd;
		private Context ctx;
		Bundle extras;
		
		public LoadEventsListTask(Context ctx, Bundle extras) {
			this.ctx = ctx;
			this.extras = extras;
		}
		@Override
		protected void onPreExecute() {
			// Shown before the background work starts and dismissed in onPostExecute after the
			// adapter is set.
			pd = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading"), SyncEngine.localizeString(ctx, "Please wait"), true);
		}
		
		@Override
		protected EventsExpandableListAdapter doInBackground(Void... arg0) {
			// The adapter is built off the main thread, and its day count is copied here for
			// onPostExecute.
			EventsExpandableListAdapter eela = new EventsExpandableListAdapter(ctx, extras);
			numberOfDaysWithEvents = eela.numberOfDaysWithEvents;
			return eela;
		}
		
		@Override
		protected void onPostExecute(EventsExpandableListAdapter result) {
			setListAdapter(result);
			pd.dismiss();
			// With exactly one day of events, group 0 is expanded so its events show at once.
			if(numberOfDaysWithEvents == 1) {
				ExpandableListView elv = (ExpandableListView) findViewById(android.R.id.list);
				if(elv != null) { 
					elv.expandGroup(0);
				} else {
					System.out.println("elv is null");
				}
			}
		}
		
	}
	
}
