/*
 * Lists the map places that contain booths of the user's bookmarked exhibitors, with how many of
 * those booths are still to visit. A static entry point chooses between this list, one place's
 * to-visit screen, or an instructions dialog when nothing is bookmarked. Each onResume reads
 * bookmarked and visited exhibitor ids from the user database and joins them into quoted,
 * comma-separated lists. These are spliced into IN clauses against the event database, and the two
 * per-place counts are merged by place serverId. The adapter shows an instruction header at
 * position 0, so list position p maps to placeList index p-1.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("deprecation")
public class HitListPlaces extends TimedListActivity {
	String placeId;
	ArrayList<HashMap<String, String>> placeList;
	
	
	/**
	 * When nothing is bookmarked, it shows a dialog and returns an Intent with no target class.
	 */
	public static Intent handleHitListAction(Context ctx, HashMap<String, String> parameters) {
		Intent intent;
		// A tag counts as active when isDeleted is NULL or any value other than 1.
		String uQuery = "SELECT rowid FROM userExhibitorTags WHERE isDeleted IS NULL OR isDeleted <> 1";
		if (UserDatabase.queryHasResults(ctx, uQuery, null)) {
			// A placeId parameter skips this list and opens that place's to-visit screen directly.
			if (parameters.containsKey("placeId")) {
				intent = new Intent(ctx, HitListToVisit.class);
				intent.putExtra("placeId", parameters.get("placeId"));
			} else {
				intent = new Intent(ctx, HitListPlaces.class);
			}
		} else {
			// no tagged exhibitors: show instructions and return an empty intent
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx, "Hit List"));
			builder.setMessage(SyncEngine.localizeString(ctx, "hitListNoExhibitorsInstructions", "The Hit List allows you to find your bookmarked exhibitors in an easy-to-follow order. You must have bookmarked exhibitors in order to use this feature."));
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null);
			builder.show();
			UserDatabase.logAction(ctx, "Hit List No Exhibitors");
			intent = new Intent();
		}
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Hit List Places");
		setContentView(R.layout.exhibitors_list);
		// The shared exhibitor-list layout has a search field that this screen hides.
		findViewById(R.id.searchText).setVisibility(View.GONE);
		((TextView)findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(this, ""));
		((ActionBar)findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Hit List Places"));
		((ActionBar)findViewById(R.id.action_bar)).clearButtons();
	}

	@Override
	public void onResume() {
		// Rebuilt on every resume, so bookmarks or visits changed on other screens show up on
		// return.
		super.onResume();
		
		// Counts the booth-to-exhibitor join rows per place whose exhibitor is bookmarked. A place
		// appears only if it has at least one such row.
		String tagQuery = String.format("SELECT count(booths.rowid), places.name, places.serverId FROM places INNER JOIN booths ON booths.placeId = places.rowid INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE exhibitors.serverId IN (%s) GROUP BY places.name ORDER BY places.name", bookmarkedExhibitorServerIds());
		Cursor taggedResults = FMDatabase.getDatabase(this).rawQuery(tagQuery, null);
		
		ArrayList<HashMap<String, String>> placeList = new ArrayList<HashMap<String,String>>();
		while(taggedResults.moveToNext()) {
			HashMap<String,String> placeInfo = new HashMap<String,String>();
			placeInfo.put("numBooths", taggedResults.getString(0));
			placeInfo.put("placeName", taggedResults.getString(1));
			placeInfo.put("placeServerId", taggedResults.getString(2));
			placeList.add(placeInfo);
		}
		
		String visitQuery = String.format("SELECT count(booths.rowid), places.name, places.serverId FROM places INNER JOIN booths ON booths.placeId = places.rowid INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE exhibitors.serverId IN (%s) GROUP BY places.name ORDER BY places.name", visitedExhibitorServerIds());
		Cursor visitedResults = FMDatabase.getDatabase(this).rawQuery(visitQuery, null);
		
		// Only places found by the first query get numVisited. Places with no visits lack the key,
		// and getView handles that case.
		while(visitedResults.moveToNext()) {
			String placeServerId = visitedResults.getString(2);
			for (HashMap<String,String> placeInfo : placeList) {
				if (placeServerId.equals(placeInfo.get("placeServerId"))) {
					placeInfo.put("numVisited", visitedResults.getString(0));
				}
			}
		}
		
		this.placeList = placeList;
		setListAdapter(new HitListAdapter());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				Intent i = new Intent(HitListPlaces.this, HitListToVisit.class);
				// Subtracts 1 because row 0 is the header.
				i.putExtra("placeId", HitListPlaces.this.placeList.get(position-1).get("placeServerId"));
				startActivity(i);
			}
		});
	}
	
	/**
	 * Each id is SQL-quoted by sqlEscapeString, and the set removes duplicates. The set's "[a, b]"
	 * text has its brackets stripped, so ids 12 and 34 give "'12', '34'" in no fixed order.
	 */
	public String bookmarkedExhibitorServerIds() {
		Set<String> serverIds = new HashSet<String>();
		Cursor cursor = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
		while (cursor.moveToNext()) {
			serverIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(0))));
		}
		String idsString = serverIds.toString();
		return idsString.replaceAll("\\[", "").replaceAll("]", "");
	}
	
	public String visitedExhibitorServerIds() {
		Set<String> serverIds = new HashSet<String>();
		// The join and the IN list limit visits to exhibitors still bookmarked, so visits to
		// exhibitors that are not bookmarked do not lower any count.
		Cursor cursor = UserDatabase.getDatabase(this).rawQuery("SELECT userExhibitorVisits.exhibitorServerId FROM userExhibitorVisits INNER JOIN userExhibitorTags ON userExhibitorVisits.exhibitorServerId = userExhibitorTags.exhibitorServerId WHERE userExhibitorVisits.exhibitorServerId IN ( " + bookmarkedExhibitorServerIds() + ") AND (userExhibitorVisits.isDeleted = 0 or userExhibitorVisits.isDeleted is null)", null);
		while (cursor.moveToNext()) {
			serverIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(0))));
		}
		String idsString = serverIds.toString();
		return idsString.replaceAll("\\[", "").replaceAll("]", "");
	}
	
	private class HitListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Adds one row for the instruction header.
			return placeList.size()+1;
		}

		@Override
		public Object getItem(int i) {
			// Shifted by one for the header.
			return placeList.get(i-1);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public int getViewTypeCount() {
			// Header and place rows are recycled separately.
			return 2;
		}

		@Override
		public int getItemViewType(int i) {
			// The header row has a view type of its own, so its view is never recycled for a place row.
			return i == 0 ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int i) {
			// Disables the header so taps on it never reach the click listener.
			return i != 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup container) {
			if (view == null) {
				view = LayoutInflater.from(HitListPlaces.this).inflate(android.R.layout.simple_list_item_2, null);
			}
			TextView title = (TextView)view.findViewById(android.R.id.text1);
			TextView caption = (TextView)view.findViewById(android.R.id.text2);
			if (i>0) {
				HashMap<String,String> placeInfo = placeList.get(i-1);
				int numberToVisit;
				try {
					// For example, numBooths "5" and numVisited "2" give 3. When numVisited is
					// absent, parseInt(null) throws, and the count falls back to numBooths.
					numberToVisit = Integer.parseInt(placeInfo.get("numBooths")) - Integer.parseInt(placeInfo.get("numVisited"));
				} catch (Exception e) {
					numberToVisit = Integer.parseInt(placeInfo.get("numBooths"));
				}

				title.setText(placeList.get(i-1).get("placeName"));
				// Recycled place rows are reset here: gravity, background, the title's RIGHT_OF
				// rule (0 clears it) and caption visibility.
				title.setGravity(Gravity.NO_GRAVITY);
				view.setBackgroundColor(Color.TRANSPARENT);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)title.getLayoutParams();
				params.addRule(RelativeLayout.RIGHT_OF, 0);
				caption.setVisibility(View.VISIBLE);
				// For the example above this reads "3 Out Of 5 Booths To Visit".
				caption.setText(String.format("%s Out Of %s Booths To Visit", numberToVisit, placeInfo.get("numBooths")));
				title.setLayoutParams(params);
				
			} else {
				title.setText(SyncEngine.localizeString(HitListPlaces.this, "hitListInstructions", "Your bookmarked exhibitors can be viewed in an easy-to-follow order. Select a map below to begin."));
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				title.setTextSize(14);
				view.setBackgroundColor(Color.LTGRAY);
				caption.setVisibility(View.GONE);
			}
			return view;
		}
		
	}

}
