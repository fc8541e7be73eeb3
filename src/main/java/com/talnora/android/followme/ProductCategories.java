/*
 * A drill-down browser for the three-level productCategories table. Each screen lists the distinct
 * values one level below the path chosen so far, which is carried in the intent's "categories"
 * extra. A tap appends the value and opens another ProductCategories screen if a deeper non-null
 * level exists, or Products if not. The "All" button opens Products with the current path, or with
 * no path at the top level.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;

public class ProductCategories extends TimedListActivity implements AdapterView.OnItemClickListener {

	private ArrayList<String> categories; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.exhibitor_categories);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Product Categories"));
		final Button all = (Button)findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this,"All %%Products%%"));
		TextView browse = (TextView)findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Category%%"));

		// Rebuilt on each onStart from a copy of the intent's list, which clicks then add to.
		categories = new ArrayList<String>();
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("categories")) {
			categories = new ArrayList<String>(extras.getStringArrayList("categories"));
			String allCats = "";
			// Builds the label by joining the path, e.g. ["Tools", "Saws"] gives "All Tools, Saws"
			// (with "All" localized).
			if (categories.size() == 1) {
				allCats = categories.get(0);
			} else 
				for (int i = 0; i < categories.size(); i++) {
					allCats += categories.get(i);
					if (i < categories.size() - 1) {
						allCats += ", ";
					}
				}
			all.setText(SyncEngine.localizeString(this,"All") + " " + allCats);
		} 
		all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ProductCategories.this, Products.class);
				// At the top level no extra is sent, so Products receives no category filter.
				if (categories.size() > 0) {
					i.putExtra("categories", categories);
				}
				startActivity(i);
			}
		});

		// The shown column is one past the path length, e.g. an empty path shows level1.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, getCategoriesCursor(this,  categories), new String[] { "level" + (categories.size() + 1) } , new int[] { android.R.id.text1 }));
		getListView().setOnItemClickListener(this);
	}

	public static Cursor getCategoriesCursor(Context ctx, ArrayList<String> categories) {
		// Example: with ["Tools"] the SQL is "SELECT rowId as _id, level2 FROM productCategories
		// WHERE level1 = ? AND level2 IS NOT NULL GROUP BY level2" with argument "Tools". GROUP BY
		// gives one row per distinct value, and _id is the rowid of a row holding that value.
		int level = categories.size() + 1;
		StringBuilder query = new StringBuilder("SELECT rowId as _id, level" + level + " FROM productCategories WHERE level1 ");
		ArrayList<String> args = new ArrayList<String>();
		if (categories.size() > 0) {
			query.append("= ? AND level2 ");
			args.add(categories.get(0));
		}
		if (categories.size() > 1) {
			query.append("= ? AND level3 ");
			args.add(categories.get(1));
		}

		query.append("IS NOT NULL GROUP BY level" + level);

		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
		// Reads the value back through the grouped _id; this works because that rowid belongs to a
		// row holding the tapped value.
		String query = "SELECT level" + (categories.size() + 1) + " FROM productCategories WHERE rowId = ? AND level" + (categories.size() + 1) + " IS NOT NULL";
		Cursor categoryName = FMDatabase.getDatabase(this).rawQuery(query, new String[] { Long.toString(rowId) });
		categoryName.moveToFirst();
		// Adds to this screen's copy, which it still uses for its column names.
		categories.add(categoryName.getString(0));
		Cursor next = null;
		// After a third choice, next stays null and Products opens.
		if (categories.size() == 1) {
			next = FMDatabase.getDatabase(this).rawQuery("SELECT level2 FROM productCategories WHERE level1 = ? AND level2 IS NOT NULL", new String[] { categories.get(0) });
		} else if (categories.size() == 2) {
			next = FMDatabase.getDatabase(this).rawQuery("SELECT level3 FROM productCategories WHERE level1 = ? AND level2 = ? AND level3 IS NOT NULL", new String[] {
					categories.get(0), categories.get(1)
			});
		}

		// Another category screen opens only if some row has a non-null value at the next level
		// for this path.
		if (next != null && next.moveToFirst() && !next.isNull(0)) {
			Intent i = new Intent(this, ProductCategories.class);
			i.putExtra("categories", categories);
			startActivity(i);
		} else {
			Intent i = new Intent(this, Products.class);
			i.putExtra("categories", categories);
			startActivity(i);
		}
	}
}
