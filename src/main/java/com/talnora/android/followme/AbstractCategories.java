/*
 * Lists the distinct paper categories, or the subcategories of one category, drawn from the papers
 * table and optionally limited to one paperType. The category and type intent extras choose which
 * query fills the list. A tap on a category with subcategories opens this same screen for that
 * category, carrying the type forward. Other taps, and the all button, open AbstractsList with the
 * filters in force.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class AbstractCategories extends TimedListActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * Empty means the top-level category list; a value means this screen lists that category's
	 * subcategories. An empty type means no paperType filter.
	 */
	String category = "";
	String type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction("Abstract Categories");

		setContentView(R.layout.abstract_categories);

		((ActionBar) findViewById(R.id.action_bar)).setText("Abstracts");

		Button allAbstractsBtn = (Button) findViewById(R.id.allAbstractsButton);
		allAbstractsBtn.setText(SyncEngine.localizeString(this,
				"All Abstracts"));

		TextView browseTxt = (TextView) findViewById(R.id.browse);
		browseTxt.setText(SyncEngine
				.localizeString(this, "Browse by Category"));

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("category")) {
			category = extras.getString("category");
			// With category "Hydrology" the button reads the localized "All " followed by
			// "Hydrology".
			allAbstractsBtn.setText(SyncEngine.localizeString(this, "All ")
					+ category);
			browseTxt.setText(SyncEngine
					.localizeString(this, "Browse by %%Subcategory%%"));
		}
		if (extras != null && extras.containsKey("type")) {
			type = extras.getString("type");
		}

		getListView().setOnItemClickListener(this);

		Cursor listItems;

		// One of four queries is chosen by which filters are set. Each names the shown column
		// "category", so the single adapter mapping below serves all four, and returns rowid as
		// _id, the column a CursorAdapter requires. GROUP BY yields one row per distinct value.
		if (category.length() > 0) {
			if (type.length() > 0) {
				listItems = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, subcategory as category FROM papers WHERE category = ? AND subcategory IS NOT NULL AND paperType = ?"
										+ " AND length(category) > 0 GROUP BY subcategory ORDER BY subcategory",
								new String[] { category, type });
			} else {
				listItems = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, subcategory as category FROM papers WHERE category = ? AND subcategory IS NOT NULL"
										+ " AND length(category) > 0 GROUP BY subcategory ORDER BY subcategory",
								new String[] { category });
			}
		} else if (type.length() > 0) {
			listItems = FMDatabase
					.getDatabase(this)
					.rawQuery(
							"SELECT rowid as _id, category FROM papers WHERE category IS NOT NULL AND paperType = ?"
									+ " AND length(category) > 0 GROUP BY category ORDER BY category",
							new String[] { type });
		} else {
			listItems = FMDatabase
					.getDatabase(this)
					.rawQuery(
							"SELECT rowid as _id, category FROM papers WHERE category IS NOT NULL"
									+ " AND length(category) > 0 GROUP BY category ORDER BY category",
							null);
		}

		ListAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, listItems,
				new String[] { "category" },
				new int[] { android.R.id.text1 });
		setListAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// At top level the tapped label is the category value, so the query checks whether it has
		// any non-empty subcategory; if so the user drills down, otherwise the paper list opens
		// directly.
		if (category.length() == 0) {
			if (FMDatabase
					.queryHasResults(
							this,
							"SELECT subcategory FROM papers WHERE category = ? AND "
									+ "subcategory IS NOT NULL AND length(subcategory) > 0",
							new String[] { ((TextView) view
									.findViewById(android.R.id.text1))
									.getText().toString() })) {
				Intent i = new Intent(this, AbstractCategories.class);
				i.putExtra("category", ((TextView) view
						.findViewById(android.R.id.text1)).getText().toString());
				if (type.length() > 0) {
					i.putExtra("type", type);
				}
				startActivity(i);
			} else {
				Intent i = new Intent(this, AbstractsList.class);
				i.putExtra("category", ((TextView) view
						.findViewById(android.R.id.text1)).getText().toString());
				if (type.length() > 0) {
					i.putExtra("type", type);
				}
				startActivity(i);
			}
		} else {
			// In subcategory mode the parent category comes from the field and the tapped label is
			// the subcategory.
			Intent i = new Intent(this, AbstractsList.class);
			i.putExtra("category", category);
			i.putExtra("subcategory",
					((TextView) view.findViewById(android.R.id.text1))
							.getText().toString());
			if (type.length() > 0) {
				i.putExtra("type", type);
			}
			startActivity(i);
		}
	}

	/**
	 * Only non-empty filters are added, so with none set AbstractsList gets no extras.
	 */
	public void allAbstractsClicked(View v) {
		Intent i = new Intent(this, AbstractsList.class);
		if (category.length() > 0)
			i.putExtra("category", category);
		if (type.length() > 0)
			i.putExtra("type", type);
		startActivity(i);
	}
}
