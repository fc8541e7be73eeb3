/*
 * Lists the distinct place types so the user can browse by category, or jump to every place. A
 * tapped type is passed as the "type" extra to LocalBusinesses, which filters on it ignoring case.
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

public class LocalPlaceCategories extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Local Places Categories");
		setContentView(R.layout.local_place_categories);
		ActionBar ab = (ActionBar)findViewById(R.id.action_bar);
		ab.setOnItemPressedListener(this);
		
		Button allPlacesButton = (Button)findViewById(R.id.allPlacesButton);
		allPlacesButton.setText(SyncEngine.localizeString(this,"All Places"));

		TextView browse = (TextView)findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
		
		getListView().setOnItemClickListener(this);
				
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// length(type) > 0 drops null and empty types. Grouping by upper(type) merges spellings
		// that differ only in case into one row, and that row gives the displayed spelling.
		Cursor cursor = db.rawQuery(
				"SELECT rowid as _id, type FROM localPlaces " +
				"WHERE length(type) > 0 " +
				"GROUP BY upper(type) " +
				"ORDER BY upper(type)", null);
		
		String[] columns = new String[] { "type" };
		int[] items = new int[] { android.R.id.text1 };
		SimpleCursorAdapter notes = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, cursor, columns, items);
		setListAdapter(notes);
	}

	public void onItemPressed(ActionBar actionBar, int itemId) {
	}
	
	/**
	 * Starts LocalBusinesses with no extras, so it builds its unfiltered list of all places.
	 */
	public void allPlacesClicked(View view){
		Intent detailIntent = new Intent(LocalPlaceCategories.this, LocalBusinesses.class);
		startActivity(detailIntent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long clickId) {
		// The type is taken from the displayed text, whichever spelling the grouped row returned;
		// LocalBusinesses matches it ignoring case.
		TextView tv = (TextView)view.findViewById(android.R.id.text1);
		String clickedType = tv.getText().toString();
		
		Intent detailIntent = new Intent(LocalPlaceCategories.this, LocalBusinesses.class);
		detailIntent.putExtra("type", clickedType);

		startActivity(detailIntent);
		parent.clearFocus();
	}
}
