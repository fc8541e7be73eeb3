/*
 * Shows a menu screen with three buttons whose labels are localized on creation. Each public
 * handler takes the pressed view and starts one screen with no extras: the full exhibitor list,
 * the top level of the category browser, or the location list.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talnora.android.followme.asceports13.R;

public class ExhibitorLauncher extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibitor_launcher);
		
		Button all = (Button) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%"));
		
		Button allCategories = (Button) findViewById(R.id.allCategoriesButton);
		allCategories.setText(SyncEngine.localizeString(this, "Browse by Category"));
		
		Button allLocations = (Button) findViewById(R.id.allLocationsButton);
		allLocations.setText(SyncEngine.localizeString(this, "Browse by Location"));
		
	}
	
	public void allExhibitorsClicked(View v) {
		Intent intent = new Intent(this, com.talnora.android.followme.Exhibitors.class);
		startActivity(intent);
	}
	
	public void categoriesClicked(View v) {
		Intent intent = new Intent(this, com.talnora.android.followme.ExhibitorCategories.class);
		startActivity(intent);
	}
	
	public void allLocationsClicked(View v) {
		Intent intent = new Intent(this, com.talnora.android.followme.ExhibitorLocations.class);
		startActivity(intent);
	}
}
