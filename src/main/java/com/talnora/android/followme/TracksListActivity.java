/*
 * Lists the tracks of one type, or the children of one parent track, that still lead to sessions,
 * and moves the user one step deeper on each tap. onCreate reads the extras, titles the action bar
 * and calls reloadCachedTracks. That method queries track server ids, drops each one that would
 * leave no matching schedule when combined with the tracks already picked, and stores the rest in
 * cachedTracks. onResume installs an adapter over cachedTracks and a click handler that either
 * records the tapped track in a copy of the selectedTracks map and moves on, or opens a list of
 * the track's sub-tracks. With singleTrack set, a day row sits at position 0 and track rows are
 * read at position - 1.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class TracksListActivity extends TimedListActivity {
    /**
     * Track server ids in title order after filtering; set during onCreate and read by both the
     * adapter and the click handler.
     */
    ArrayList<String> cachedTracks;
    String trackType;
    String parentTrack;
    HashMap<String, String> selectedTracks;
    private static final String NULL_TRACK_TYPE = "track";
    String sessionType;
    /**
     * Read with getBoolean, so it is false when the extra is absent; it is passed on only when
     * true, and only then is the next screen another TracksListActivity.
     */
    boolean singleTrack;

    String language;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tracks);
		// May be null when no language preference is stored; getView hands it to the translation
		// lookup for each title.
		language = this.getSharedPreferences("Prefs", 0).getString("language", null);

        // Get and set trackType
		Bundle extras = getIntent().getExtras();
		if(extras != null){
            trackType = extras.getString("trackType");
            selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
            parentTrack = extras.getString("parentTrack");
            sessionType = extras.getString("type");
            singleTrack = extras.getBoolean("singleTrack");
		}

        // Guarantees a map, so reloadCachedTracks and the click handler can iterate and copy it
        // without null checks.
        if(selectedTracks == null){
            selectedTracks = new HashMap<String, String>();
        }

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        // A null or untyped trackType gets the generic "Tracks" title; any other type is localized
        // and used as the title itself.
        if(trackType == null || trackType.equals(NULL_TRACK_TYPE)) {
            actionBar.setText(SyncEngine.localizeString(this, "Tracks"));
        } else {
            actionBar.setText(SyncEngine.localizeString(this, trackType));
        }

        reloadCachedTracks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter and the listener are rebuilt on every resume over the cachedTracks computed
        // in onCreate.
        TracksListAdapter adapter = new TracksListAdapter(this);
        setListAdapter(adapter);
        final TracksListActivity activity = this;
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent i;
                // In singleTrack mode row 0 is the day entry, which opens Events with the picks
                // unchanged.
                if(singleTrack && position == 0){
                    i = new Intent(activity, Events.class);
                    if(sessionType != null){
                        i.putExtra("type", sessionType);
                    }
                    if(trackType != null){
                        i.putExtra("trackType", trackType);
                    }
                    i.putExtra("selectedTracks", selectedTracks);
                    startActivity(i);
                } else if ((singleTrack && position <= 0) ||
                        !FMDatabase.queryHasResults(TracksListActivity.this, "SELECT tracks.rowid " +
                        "FROM tracks " +
                        "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid " +
                        "WHERE parentServerId = ?",
                        new String[] {
                            singleTrack ? cachedTracks.get(position - 1) : cachedTracks.get(position)
                        })) {
                    // If the track has no sub-tracks with sessions, select it

                    HashMap<String,String> newSelectedTracks = new HashMap<String, String>(selectedTracks);
                    // Reached when no child of the tapped track is linked to a session in
                    // trackSessions. The track is stored under trackType in a copy, so the map
                    // held here stays as it was for later taps.
                    newSelectedTracks.put(trackType, singleTrack ? cachedTracks.get(position - 1) : cachedTracks.get(position));

                    FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(TracksListActivity.this, newSelectedTracks, parentTrack, sessionType, trackType);
                    // TrackCacher is rerun on the new picks. If no types remain, or in singleTrack
                    // mode only the untyped type remains (e.g. a remaining list of just
                    // ["track"]), events open; otherwise another list or the filter menu opens for
                    // the remaining types.
                    if(cacher.unselectedTrackTypes.size() < 1 || (singleTrack && cacher.unselectedTrackTypes.size() == 1 && cacher.unselectedTrackTypes.get(0).equals(NULL_TRACK_TYPE))) { // All tracks have been picked for this day, show events
                        i = new Intent(activity, Events.class);
                        if(sessionType != null){
                            i.putExtra("type", sessionType);
                        }
                        i.putExtra("selectedTracks", newSelectedTracks);
                    } else {
                        // Neither trackType nor parentTrack is added in this branch, so the next
                        // screen receives both as absent.
                        if(singleTrack){
                            i = new Intent(activity, TracksListActivity.class);
                        } else {
                            i = new Intent(activity, TracksFilterActivity.class);
                        }
                        if(sessionType != null){
                            i.putExtra("type", sessionType);
                        }
                        i.putExtra("selectedTracks", newSelectedTracks);
                        if(singleTrack){
                            i.putExtra("singleTrack", singleTrack);
                        }
                    }

                    startActivity(i);
                } else {
                    // The track has sub-tracks, go to the list of sub-tracks
                    if(singleTrack) {
                        // Sub-track branch: the tapped track has children with sessions, so the
                        // same kind of screen opens again, scoped to it.
                        i = new Intent(activity, TracksListActivity.class);
                    } else {
                        i = new Intent(activity, TracksFilterActivity.class);
                    }

                    if(sessionType != null){
                        i.putExtra("type", sessionType);
                    }
                    if(trackType != null){
                        i.putExtra("trackType", trackType);
                    }
                    // The tapped track becomes the parent whose children the next screen lists,
                    // and it is also recorded as the pick for trackType.
                    i.putExtra("parentTrack", singleTrack ? cachedTracks.get(position - 1) : cachedTracks.get(position));
                    HashMap<String,String> newSelectedTracks = new HashMap<String, String>(selectedTracks);
                    newSelectedTracks.put(trackType, singleTrack ? cachedTracks.get(position - 1) : cachedTracks.get(position));
                    i.putExtra("selectedTracks", newSelectedTracks);
                    // A random action string makes each intent differ from the others under
                    // Intent.filterEquals, which compares actions.
                    i.setAction("" + Math.random());
                    if(singleTrack){
                        i.putExtra("singleTrack", singleTrack);
                    }
                    startActivity(i);
                }
            }
        });
    }

    private void reloadCachedTracks() {
        ArrayList<String> allTracks = new ArrayList<String>();
        // if the parent track (track menu was clicked) isn't specified, get all the top-most tracks
        if(parentTrack != null) {
            // Children of a parent are listed whatever their trackType, sorted case-insensitively
            // through upper(title).
            Cursor c = FMDatabase.getDatabase(this).rawQuery("" +
                    "SELECT serverId FROM tracks WHERE parentServerId = ? " +
                    "ORDER BY upper(title)", new String[] {parentTrack});
            while(c.moveToNext()) {
                allTracks.add(c.getString(0));
            }
        } else {
            // Top-level tracks have a null or empty parentServerId. The untyped marker adds IS
            // NULL, any other type is bound as a parameter, and a null type adds no condition,
            // leaving args null.
            StringBuilder query = new StringBuilder();
            query.append("SELECT serverId FROM tracks " +
                    "WHERE (parentServerId IS NULL OR parentServerId = '')");

            String[] args = null;
            if(trackType != null && trackType.equals(NULL_TRACK_TYPE)) {
                query.append(" AND (trackType IS NULL) ");
            } else if(trackType != null) {
                query.append(" AND (trackType = ?)");
                args = new String[] {trackType};
            }

            query.append(" ORDER BY upper(title)");
            Cursor c = FMDatabase.getDatabase(this).rawQuery(query.toString(), args);
            while(c.moveToNext()) {
                allTracks.add(c.getString(0));
            }
        }

        // Null values in the map are skipped so they never reach the schedule query.
        ArrayList<String> selectedTrackIds = new ArrayList<String>();
        Iterator<String> iterator = selectedTracks.values().iterator();
        while(iterator.hasNext()){
            String track = iterator.next();
            if(track != null){
                selectedTrackIds.add(track);
            }
        }

        // Items are removed from a copy while the original is iterated, so the removals do not
        // disturb the iterator.
        ArrayList<String> filteredTracks = new ArrayList<String>(allTracks);
        String track;
        Iterator<String> it = allTracks.iterator();
        while(it.hasNext()){
            track = it.next();
            // Each candidate is tested together with all current picks; e.g. picks {A} and
            // candidate B keep B only if schedulesMatchingTracks returns at least one schedule id
            // for [A, B] and the session type, and a null result counts as none.
            ArrayList<String> testSelectedTracks = new ArrayList<String>(selectedTrackIds);
            testSelectedTracks.add(track);
            Set<String> scheduleIds = FMDatabaseConveniences.schedulesMatchingTracks(this, testSelectedTracks, sessionType);
            if (scheduleIds == null || scheduleIds.size() < 1) {
                filteredTracks.remove(track);
            }
        }

        // With nothing to choose from, events open directly.
        if(filteredTracks.size() == 0) {
            Intent i = new Intent(TracksListActivity.this, Events.class);
            i.putExtra("type", sessionType);
            i.putExtra("selectedTracks", selectedTracks);
            TracksListActivity.this.startActivity(i);
            finish();
        }
        cachedTracks = filteredTracks;
    }

    private class TracksListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context ctx;

        public TracksListAdapter(Context ctx){
            this.ctx = ctx;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // In singleTrack mode one extra row is added for the day entry, so track rows are
            // offset by one here, in getView and in the click handler.
            return singleTrack ? cachedTracks.size() + 1 : cachedTracks.size();
        }

        @Override
        public Object getItem(int i) {
            return cachedTracks.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if(view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            if(!singleTrack){
                // Each row looks up its title and rowId by server id and passes them, with the
                // language, to Utils.getTrackTranslationIfExists; the cursor is closed after the
                // first row is read.
                Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, rowId FROM tracks WHERE serverId = ?", new String[] {cachedTracks.get(position)});
                c.moveToFirst();
                text.setText(Utils.getTrackTranslationIfExists(ctx, "title", c.getString(0), language, c.getString(1)));
                c.close();
            } else {
                switch(position){
                    case 0:
                        text.setText(SyncEngine.localizeString(ctx, "Browse by Day"));
                        break;
                    default:
                        // Same lookup as the other branch, shifted by one because row 0 is taken
                        // by the day entry.
                        Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, rowId FROM tracks WHERE serverId = ?", new String[] {cachedTracks.get(position-1)});
                        c.moveToFirst();
                        text.setText(Utils.getTrackTranslationIfExists(ctx, "title", c.getString(0), language, c.getString(1)));
                        c.close();
                        break;
                }
            }

            return view;
        }
    }
}
