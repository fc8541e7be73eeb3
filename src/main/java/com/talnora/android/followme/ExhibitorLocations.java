/*
 * Lists the places that have at least one exhibitor assigned to a booth in them, sorted
 * case-insensitively by name, and opens the exhibitor list filtered to the tapped place. An "all"
 * handler opens the exhibitor list with no filter.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class ExhibitorLocations extends TimedListActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Locations");
		
		setContentView(R.layout.exhibitor_locations);
		
		Button all = (Button) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%"));
		
		TextView browse = (TextView) findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Location%%"));
		
		setupLocationList();
	}
	
	public void allExhibitorsClicked(View v) {
		Intent intent = new Intent(this, com.talnora.android.followme.Exhibitors.class);
		startActivity(intent);
	}
	
	public void setupLocationList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// The joins keep only places reached through a booth with a linked exhibitor; DISTINCT is
		// needed because a place with several booths or exhibitors would otherwise appear once per
		// match.
		Cursor c = db.rawQuery("SELECT DISTINCT places.rowid as _id, places.name as name, places.serverId as serverId FROM [places] INNER JOIN booths ON (places.rowid = booths.placeId) INNER " +
			   					"JOIN boothExhibitors ON (booths.rowid = boothExhibitors.boothId) " +
			   					"WHERE boothExhibitors.exhibitorId IS NOT NULL ORDER BY upper(name)", null);
		getListView().setOnItemClickListener(this);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c, new String[] { "name" }, new int[] { android.R.id.text1 }));
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		Intent intent = new Intent(this, com.talnora.android.followme.Exhibitors.class);
		// The id is the place rowid, taken from the _id alias in the query.
		intent.putExtra("locationId", id);
		startActivity(intent);
	}

}
