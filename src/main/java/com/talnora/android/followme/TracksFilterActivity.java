/*
 * Builds a menu for choosing how to narrow the session list. The first row opens the event list
 * directly, and each later row names a track type not yet chosen. onCreate reads the session type,
 * the chosen tracks, the track type and the parent track from the extras, or from the enclosing
 * activity's extras when its own bundle is empty. It passes them to
 * FMDatabaseConveniences.TrackCacher and keeps the list of remaining types, which the adapter and
 * the click listener both read, shifted by one row. Picking a type starts TracksListActivity with
 * a copy of the chosen-tracks map.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class TracksFilterActivity extends TimedListActivity {
    /**
     * unselectedTrackTypes holds the track types still open for choice, in display order; list row
     * n (n ≥ 1) maps to index n - 1.
     */
    ArrayList<String> unselectedTrackTypes, trackTypes;
    String parentTrack;
    String trackType;
    /**
     * selectedTracks maps a track type to the server id of the track picked for it, the same map
     * TracksListActivity fills in.
     */
    HashMap<String, String> selectedTracks;
    String sessionType;

    /**
     * Type name that stands for tracks with no track type; TracksListActivity uses the same string
     * for that case.
     */
    final String NULL_TRACK_TYPE = "track";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Only an empty bundle, not a missing one, falls back to the enclosing activity's extras,
        // for when this screen runs inside a parent activity.
        if(extras != null && extras.isEmpty()) {
            Activity parent = this.getParent();
            if(parent != null) {
                extras = parent.getIntent().getExtras();
            }
        }

        if(extras != null){
            sessionType = extras.getString("type");
            selectedTracks = (HashMap<String, String>) extras.getSerializable("selectedTracks");
            trackType = extras.getString("trackType");
            parentTrack = extras.getString("parentTrack");
            // TrackCacher works out which types remain given the current picks; when no map
            // arrived in the extras, the cacher's own selectedTracks is used instead.
            FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(this, selectedTracks, parentTrack, sessionType, trackType);
            unselectedTrackTypes = cacher.unselectedTrackTypes;
            if(selectedTracks == null){
                selectedTracks = cacher.selectedTracks;
            }
        } else {
            // With no extras at all the cacher is built from the context alone and supplies both
            // lists.
            FMDatabaseConveniences.TrackCacher cacher = new FMDatabaseConveniences.TrackCacher(this);
            unselectedTrackTypes = cacher.unselectedTrackTypes;
            selectedTracks = cacher.selectedTracks;
        }

        // if there are no tracks for the day or the track they just selected
        // then go straight to showing the events for the day or track they selected
        if(unselectedTrackTypes.isEmpty()) {
            Intent i = new Intent(this, Events.class);
            if(sessionType != null){
                i.putExtra("type", sessionType);
            }
            // The map is attached only when it has entries, and it is copied into a new HashMap
            // for the next screen.
            if(selectedTracks.size() > 0) {
                i.putExtra("selectedTracks", new HashMap<String, String>(selectedTracks));
            }
            startActivity(i);
            finish();
        }

        setContentView(R.layout.tracks);
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Browse By"));
        TracksFilterListAdapter adapter = new TracksFilterListAdapter(this);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Row 0 is always the day entry placed above the types, so type rows are read at
                // position - 1; e.g. position 2 opens the list for unselectedTrackTypes.get(1).
                if(position == 0) { // Day
                    Intent i = new Intent(TracksFilterActivity.this, Events.class);
                    i.putExtra("type", sessionType);
                    i.putExtra("selectedTracks", selectedTracks);
                    startActivity(i);
                } else {
                    Intent i = new Intent(TracksFilterActivity.this, TracksListActivity.class);
                    i.putExtra("type", sessionType);
                    i.putExtra("trackType", unselectedTrackTypes.get(position - 1));
                    i.putExtra("selectedTracks", new HashMap<String, String>(selectedTracks));
                    i.putExtra("parentTrack", parentTrack);
                    startActivity(i);
                }
            }
        });
    }

    private class TracksFilterListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context ctx;

        public TracksFilterListAdapter(Context ctx){
            this.ctx = ctx;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            // One more than the number of types, for the fixed day row at position 0.
            return unselectedTrackTypes.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return unselectedTrackTypes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if(view == null) {
                // simple_list_item_1 holds a single TextView with id text1; a recycled row skips
                // inflation and only has its text replaced.
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            if(position == 0) {
                text.setText(SyncEngine.localizeString(ctx, "Browse by Day"));
            } else {
                String type = unselectedTrackTypes.get(position - 1);
                if(type.equals(NULL_TRACK_TYPE)) {
                    // Untyped tracks: 'Browse by Sub-Track' under a parent track,
                    // else 'Browse by Track'
                    if(parentTrack != null) {
                        text.setText(SyncEngine.localizeString(ctx, "Browse by %%Sub-Track%%"));
                    } else {
                        text.setText(SyncEngine.localizeString(ctx, "Browse by %%Track%%"));
                    }
                } else {
                    // Browse by SubType
                    if(parentTrack != null) {
                        // A named type is appended to a localized prefix; e.g. type "Topic" under
                        // a parent track shows the localized "Browse by Sub-" followed by "Topic".
                        text.setText(String.format("%s%s", SyncEngine.localizeString(ctx,"Browse by Sub-"), type));
                    } else {
                        text.setText(String.format("%s%s", SyncEngine.localizeString(ctx,"Browse by "), type));
                    }
                }
            }
            return view;
        }
    }
}
