/*
 * Lists exhibitor categories one level at a time, starting from the top level (parent id 0) or
 * from the parent passed in the launching intent, showing only categories with a nonzero exhibitor
 * count, sorted case-insensitively by name. Each row shows the category name, run through a
 * translation lookup for the stored language, followed by its count in parentheses. Tapping a
 * category that has child categories opens this same screen again for that category. Tapping one
 * without children opens the exhibitor list filtered to it.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class ExhibitorCategories extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener {

	/**
	 * Zero selects top-level categories, since the query matches rows whose parentid equals this
	 * value.
	 */
	private long parentId = 0;
	String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Categories");

		setContentView(R.layout.exhibitor_categories);

		final ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);

		Button all = (Button) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%"));
		
		TextView browse = (TextView) findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Category%%"));
		
		// Are we getting a parentId as a category?
		SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		// May be null when no language was saved; the adapter reads this field when it draws rows,
		// so it must be set before the list is shown.
		language = prefs.getString("language", null);
		
		Bundle b = getIntent().getExtras();
		if(b != null && b.containsKey("parentId")) {
			parentId = b.getLong("parentId");
			// The button label ends with the parent's name as shown in the previous list, for
			// example "Pumps (12)", since the row text is passed on as is.
			all.setText(SyncEngine.localizeString(this, "All %%Exhibitors%% in %%Category%% ")+b.getString("category"));
		}

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Selecting rowid as _id gives the cursor the _id column a cursor adapter needs, and makes
		// each row's id the category rowid that onItemClick receives.
		Cursor cat = db.rawQuery("SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentid = ? AND exhibitorCount > " +
		"0 ORDER BY upper(name)", new String[] { Long.toString(parentId) });
		startManagingCursor(cat);
		getListView().setOnItemClickListener(this);
		setListAdapter(new ExhibitorCategoriesAdapter(this, android.R.layout.simple_list_item_1, cat, new String[] { "name" }, new int[] { android.R.id.text1 }));
		
	}

	public void onItemPressed(ActionBar actionBar, int itemPosition) { }
	
	private class ExhibitorCategoriesAdapter extends SimpleCursorAdapter {

		Context ctx;
		
		public ExhibitorCategoriesAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			ctx = context;
		}

		/**
		 * Builds the row text from the cursor columns _id (0), name (1) and exhibitorCount (2); a
		 * category named "Pumps" with 12 exhibitors and no translation shows "Pumps (12)".
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			if (convertView == null) {
				view = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_1, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(android.R.id.text1);

			Cursor c = getCursor();
			// Rows are read by moving the shared cursor, so each row is filled from the record at
			// its list position.
			c.moveToPosition(position);

			tv.setText(Utils.getCategoryTranslationIfExists(ctx, "name", c.getString(1), language, c.getString(0)) + " (" + c.getString(2)
					+ ")");

			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The tapped row's id is the category rowid; LIMIT 0,1 stops after the first child found,
		// since only whether a child exists matters.
		if(FMDatabase.queryHasResults(this, "SELECT rowid FROM categories WHERE parentId = ? LIMIT 0,1", new String[] { Long.toString(id) }))
		{
			Intent intent = new Intent(this, ExhibitorCategories.class);
			intent.putExtra("parentId", id);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			intent.putExtra("category", tv.getText().toString());
			startActivity(intent);
			parent.clearFocus();
		}
		else
		{
			Intent intent = new Intent(this, com.talnora.android.followme.Exhibitors.class);
			intent.putExtra("categoryId", id);
			startActivity(intent);
			parent.clearFocus();
		}
	}
	
	public void allExhibitorsClicked(View view) {
		Intent intent = new Intent(this, com.talnora.android.followme.Exhibitors.class);
		// With no parent (0) the exhibitor list opens unfiltered; otherwise it is limited to the
		// current parent category.
		if (parentId>0)
			intent.putExtra("categoryId", this.parentId); // Put in default category
		startActivity(intent);
	}	

}
