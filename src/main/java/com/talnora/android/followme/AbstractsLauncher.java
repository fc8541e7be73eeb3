/*
 * Builds the abstracts entry screen: it localizes the action bar title, the all-abstracts button
 * and the browse caption through SyncEngine, then lists two browse rows. A row click opens the
 * type browser or the category browser, and allAbstractsClicked opens the full abstracts list.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

/**
 * Entry to the abstracts when papers have both types and categories: all abstracts, or browse by
 * type (row 0) or by category (row 1).
 */
public class AbstractsLauncher extends TimedListActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction("Abstracts");

		// The layout must be set before the findViewById calls below, which would otherwise find
		// nothing and fail on the casts.
		setContentView(R.layout.abstract_categories);

		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Abstracts"));

		((Button) findViewById(R.id.allAbstractsButton)).setText(SyncEngine.localizeString(this, "All Abstracts"));
		((TextView) findViewById(R.id.browse)).setText(SyncEngine.localizeString(this, "Browse"));

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				SyncEngine.localizeString(this, "Browse by Type"), SyncEngine.localizeString(this, "Browse by Category") }));
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the type row; any other position, here only 1, opens the categories.
		startActivity(new Intent(this, position == 0 ? AbstractTypes.class : AbstractCategories.class));
	}

	public void allAbstractsClicked(View v) {
		startActivity(new Intent(this, AbstractsList.class));
	}
}
