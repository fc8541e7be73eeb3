/*
 * Loads all exhibitors and all booths of type 'room' into memory once, then builds a ranked subset
 * of them for each search text. Records are string HashMaps; an "exhibitor" key marks exhibitors
 * and a "room" key marks rooms, which getView, the sort and ExhibitorSearchList rely on.
 * setSearchText lowercases the text and calls rescore, which replaces currentResults. getCount,
 * getItem and getItemId read only currentResults, so callers must call notifyDataSetChanged after
 * setSearchText.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ExhibitorSearchListAdapter extends ArrayAdapter<HashMap<String, String>> {

	private LayoutInflater mInflater;
	private Context ctx;
	private String searchText;
	private ArrayList<HashMap<String,String>> currentResults;
	private ArrayList<HashMap<String,String>> cachedExhibitors;
	private ArrayList<HashMap<String,String>> cachedRooms;
	
	/**
	 * Constructor; loads and caches exhibitor records and room records from the database.
	 */
	public ExhibitorSearchListAdapter(Context c, int textViewResourceId) {
		super(c, textViewResourceId);
		setup(c);
	}
	
	public void setup(Context c) {
		ctx = c;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Sorted by sort_text, falling back to upper-cased name; this order only matters as input,
		// since rescore re-sorts every result.
		Cursor exhibQuery = FMDatabase.getDatabase(c).query(
				"exhibitors", 
				new String[] {
						"rowid as _id", 
						"name", 
						"boothNumbers", 
						"score", 
						"serverId" }, 
				null, 
				null, 
				null, 
				null, 
				"coalesce(sort_text,upper(name))");
		cachedExhibitors = new ArrayList<HashMap<String, String>>();
		cachedRooms = new ArrayList<HashMap<String, String>>();
		currentResults = new ArrayList<HashMap<String,String>>();
		// With empty search text the rescore at the end of setup yields no results, so the list
		// starts empty.
		searchText = "";
		
		while(exhibQuery.moveToNext()) {
			HashMap<String,String> exhibMap = new HashMap<String,String>();
			
			exhibMap.put("serverId", exhibQuery.getString(4));
			exhibMap.put("rowid", Long.toString(exhibQuery.getLong(0)));
			exhibMap.put("name", exhibQuery.getString(1));
			// A lowercase name is precomputed so each rescore can match the lowercased search text
			// without converting names again.
			exhibMap.put("lname", exhibQuery.getString(1).toLowerCase());
			exhibMap.put("score", Integer.toString(exhibQuery.getInt(3)));
			// baseScore keeps the database score, since "score" is overwritten on every search.
			exhibMap.put("baseScore", Integer.toString(exhibQuery.getInt(3)));
			exhibMap.put("booths", exhibQuery.getString(2));
			exhibMap.put("exhibitor", ""); // icky, but this tells us that it's not a room.
			
			cachedExhibitors.add(exhibMap);
		}
		
		Cursor roomsQuery = FMDatabase.getDatabase(c).rawQuery("SELECT booths.serverId, booths.rowid, booths.number, booths.placeId, places.name FROM booths INNER JOIN places ON booths.placeId = places.rowid WHERE booths.type = 'room'", null);
		while(roomsQuery.moveToNext()) {
			HashMap<String,String> roomMap = new HashMap<String,String>();
			roomMap.put("serverId", roomsQuery.getString(0));
			roomMap.put("boothId", roomsQuery.getString(1));
			roomMap.put("number", roomsQuery.getString(2));
			roomMap.put("placeId", roomsQuery.getString(3));
			roomMap.put("placeName", roomsQuery.getString(4));
			// A room's rowid is its booth rowid, so getItemId and the booth lookup in
			// ExhibitorSearchList use booths.rowid for rooms.
			roomMap.put("rowid", roomsQuery.getString(1));
			roomMap.put("room", ""); // icky, but this tells us that it IS a room.
			
			cachedRooms.add(roomMap);
		}
		rescore();
	}
	
	public void setSearchText(String s) {
		searchText = s.toLowerCase();
		rescore();
	}
	
	
	public void rescore() {
		// A fresh list each call, but the maps are the cached ones, so the scores written below
		// persist in the caches.
		currentResults = new ArrayList<HashMap<String, String>>();
		
		if(searchText != null && !searchText.equals("")) {
			UserDatabase.logAction(getContext(), "LocateMeSearch", searchText);
			
			for(HashMap<String,String> curExhib : cachedExhibitors) {
				float score = 0.0f;
				// A name prefix scores 1.0 and an inner match 0.3, and each comma-separated booth
				// number starting with the text adds 1.0. Name "acme tools", booths "101, 1020"
				// and text "10": name 0, both booths match, so 2.0; with baseScore 5 the final
				// score is 10.0. A baseScore of 0 still lists the exhibitor, because the test is
				// on the multiplier.
				int pos = curExhib.get("lname").indexOf(searchText);
				if(pos == 0) {
					score = 1.0f;
				} else if(pos != -1) {
					score = 0.3f;
				}
				
				String booths = curExhib.get("booths");
				if(booths != null && booths.length() > 0) {
					String[] boothsArr = booths.split(",");
					for(String s : boothsArr) {
						if(s.trim().toLowerCase().indexOf(searchText) == 0) {
							score += 1.0f;
						}
					}
				}
				if(score > 0.0) {
					curExhib.remove("score");
					curExhib.put("score", Float.toString(Float.valueOf(curExhib.get("baseScore")) * score));
					currentResults.add(curExhib);
				}
			}
			
			// room scores can be tuned through configuration values
			if (SyncEngine.isFeatureEnabled(ctx, "locateMeRooms", true))
			for(HashMap<String,String> curRoom : cachedRooms) {
				// Rooms match on number only; a prefix gets "roomScoreLeading" (default 10) and an
				// inner match "roomScoreInner" (default 1), with no base-score multiplier.
				float score = 0.0f;
				String number = curRoom.get("number").toLowerCase();
				int pos = number.indexOf(searchText);
				if(pos == 0) {
					score = SyncEngine.positiveFloatNamed(ctx, "roomScoreLeading", 10.0f);
				} else if(pos != -1) {
					score = SyncEngine.positiveFloatNamed(ctx, "roomScoreInner", 1.0f);
				}
				if(score > 0.0f) {
					curRoom.put("score", Float.toString(score));
					currentResults.add(curRoom);
				}
			}
			
			// Higher scores come first, because the comparator returns 1 when score1 is smaller;
			// ties order by exhibitor name or room number, ignoring case.
			Collections.sort(currentResults, new Comparator<HashMap<String,String>>() {
				@Override
				public int compare(HashMap<String,String> ex1, HashMap<String,String> ex2) {
					float score1 = Float.valueOf(ex1.get("score"));
					float score2 = Float.valueOf(ex2.get("score"));
					
					if(score1 == score2) {
						String comp1 = "";
						String comp2 = "";
						if(ex1.containsKey("exhibitor")) {
							comp1 = ex1.get("lname");
						} else if(ex1.containsKey("room")) {
							comp1 = ex1.get("number");
						}
						if(ex2.containsKey("exhibitor")) {
							comp2 = ex2.get("lname");
						} else if(ex2.containsKey("room")) {
							comp2 = ex2.get("number");
						}
						
						return comp1.compareToIgnoreCase(comp2);
					} else {
						float delta = score1 - score2;
						return delta < 0 ? 1 : -1;
					}
				}
			});
		}
	}

	@Override
	public int getCount() {
		return currentResults.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if(convertView == null) {
			// standard issue view
			v = mInflater.inflate(R.layout.exhibitor_list_row, null);
			// The bookmark icon is hidden only on freshly inflated rows; recycled rows were hidden
			// when first inflated.
			ImageView b = (ImageView)v.findViewById(R.id.bookmark);
			b.setVisibility(View.GONE);
		} else
			v = convertView;
		TextView tv = (TextView)v.findViewById(R.id.caption);
		
		HashMap<String, String> curItem = currentResults.get(position);
		// Exhibitor rows show the name and room rows the room number.
		tv.setText(curItem.get("exhibitor") != null ? curItem.get("name") : curItem.get("number"));
		return v;
		
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return currentResults.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The parsed "rowid" is the id ListView passes to onItemClick.
		return Long.valueOf(currentResults.get(position).get("rowid"));
	}
}
