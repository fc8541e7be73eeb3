/*
 * Lists the event's places and opens each one on a map screen: GraphicMap for places of type
 * static, TileMap otherwise. handlePlacesAction and handleMapAction are static entry points that
 * build the Intent without this screen, and handlePlacesAction skips the list when there is
 * exactly one place. onCreate fills the list sorted by sortText or name, with names translated for
 * the stored language. It may also add a filter button, whose icon onResume keeps in step with the
 * saved primary category.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.HashMap;

public class Places extends TimedListActivity implements AdapterView.OnItemClickListener,ActionBar.ActionBarOnItemPressedListener  {

	/**
	 * Read from preferences in onCreate and used by the static adapter class when it translates
	 * names.
	 */
	private static String language;

	/** Set when onCreate adds the filter button. */
	private boolean filterButton;

	public static Intent handlePlacesAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, type FROM places", null);

		// Exactly one place goes straight to its map, while zero or several places show the list.
		// When the single place has no serverId, the result is null.
		if(c.getCount()==1) {
			c.moveToFirst();
			if (c.getString(1)!=null && c.getString(1).length()>0 && ctx!=null) {
				UserDatabase.logAction(ctx, "Places");
				i = handleMapAction(ctx, c.getString(1), null);
			}
		}
		else {
			i = new Intent(ctx, Places.class);
		}
		c.close();
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Places");

		SharedPreferences prefs = getSharedPreferences("Prefs", 0);
		language = prefs.getString("language", null); 

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// rowid is aliased to _id, so the item id that onItemClick receives is the place rowid.
		// Sorting ignores case and uses sortText, falling back to name.
		Cursor places = db.query("places", new String[] {"rowid as _id", "name"}, null, null, null, null, "UPPER(coalesce(sortText, name))");

		setContentView(R.layout.places_list);
		// Column 1 (name) is the last column of this two-column cursor, so it is within range for the
		// alpha index.
		setListAdapter(new PlacesListAdapter(this, android.R.layout.simple_list_item_1, places, 1, new String[] { "name" }, new int[] { android.R.id.text1 }));
		getListView().setOnItemClickListener(this);
		if(SyncEngine.isFeatureEnabled(this, "mapFilters", true)){
			// The filter button appears only when both categories and boothExhibitors have at
			// least one row.
			if(FMDatabase.queryHasResults(this, "SELECT rowid FROM categories LIMIT 0,1", null)&&FMDatabase.queryHasResults(this, "SELECT rowid FROM boothExhibitors LIMIT 0,1", null))
			{
				ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
				actionBar.setOnItemPressedListener(this);  
				filterButton = true;
				SharedPreferences filterPrefs = getSharedPreferences("FM_Filters", 0);
				// A primary category above 0 means a filter is set, which is shown by the active
				// funnel icon.
				if(filterPrefs.getInt("FMPrimaryCategory", 0)>0){
					actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small_active));
				}
				else{
					actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small));
				}
			}

		}
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);  
		Cursor c = db.rawQuery("SELECT type FROM Places WHERE rowid=?", new String[]{Long.toString(id)});
		c.moveToFirst();		
		Intent i;
		// Comparing from the literal also sends a null type to TileMap.
		if ("static".equals(c.getString(0))) {
			i = new Intent(this, GraphicMap.class);
		} else {
			i = new Intent(this, TileMap.class);
		}
		c.close();
		i.putExtra("id", id);
		startActivity(i);
		adapterView.clearFocus();
	}

	/**
	 * Looks up the place by serverId, and the Intent carries its rowid as id. boothId matters only
	 * for TileMap, where it becomes the initial booth; when that booth has a row, its exhibitor is
	 * logged.
	 */
	public static Intent handleMapAction(Context ctx, String placeId, String boothId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT type, rowid FROM Places WHERE serverId=?", new String[]{placeId});
		c.moveToFirst();
		Intent i;
		if ("static".equals(c.getString(0))) {
			i = new Intent(ctx, GraphicMap.class);
		} else {
			i = new Intent(ctx, TileMap.class);
			if(boothId != null){
				i.putExtra("initialBoothServerId", boothId);
				Cursor exhibitor = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorId FROM booths WHERE serverId = ?", new String[]{boothId});
				if(exhibitor.moveToFirst()){
					UserDatabase.logAction(ctx, "Locate Exhibitor on Map", exhibitor.getString(0));		
				}
				exhibitor.close();
			}
		}
		i.putExtra("id", c.getLong(1));
		c.close();
		return i;
	}


	public void onItemPressed(ActionBar actionBar, int index) {
		switch(index){
		case 0:
			//open the map filter selection
			Intent i = new Intent(this, FilterSelection.class);
			startActivity(i);	
			break;

		default:
			break;
		}
	}


	@Override
	protected void onResume(){
		super.onResume();
		// This only swaps the existing button 0, so only when onCreate added it.
		if(filterButton)
		{
			ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
			SharedPreferences filterPrefs = getSharedPreferences("FM_Filters", 0);
			if(filterPrefs.getInt("FMPrimaryCategory", 0)>0){
				// Runs again after returning from FilterSelection, so the icon reflects any change
				// made there.
				actionBar.setRightButton(getResources().getDrawable(R.drawable.funnel_small_active), 0);
			}
			else{
				actionBar.setRightButton(getResources().getDrawable(R.drawable.funnel_small), 0);
			}
		}
	}

	private static class PlacesListAdapter extends AlphaSimpleCursorAdapter {

		Context ctx;		

		public PlacesListAdapter(Context ctx, int layout, Cursor c, int columnToAlphaIndex,
				String[] from, int[] to) {
			super(ctx, layout, c, columnToAlphaIndex, from, to);
			this.ctx = ctx;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			Cursor c = getCursor();

			TextView txt1 = (TextView)view.findViewById(android.R.id.text1);
			// Replaces the bound name with the result of Utils.getPlaceTranslation, given column 1
			// (name), the stored language and column 0 (the rowid).
			txt1.setText(Utils.getPlaceTranslation(ctx, "name", c.getString(1),language, c.getString(0)));

			return view;
		}
	}
}
