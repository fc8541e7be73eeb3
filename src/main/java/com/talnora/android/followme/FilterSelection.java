/*
 * Lets the user choose a category and optionally one of its subcategories from the categories
 * table through two spinners, persisting the choice in the "FM_Filters" preferences. The ids are
 * stored under PRIMARY_CATEGORY and SECONDARY_CATEGORY, with -1 meaning no choice. onCreate
 * restores the saved selection into both spinners, and onItemSelected writes every later change
 * back. Each spinner's position 0 is a localized "No Category" entry, so the id arrays are indexed
 * by spinner position with slot 0 unused.
 */
package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.asceports13.R;

public class FilterSelection extends TimedActivity implements
		AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemSelectedListener {

	String parentId;
	/**
	 * One flag shared by both spinners, so only the first selection callback after setup, from
	 * either spinner, is skipped.
	 */
	boolean firstSelection = true;
	static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
	static final String SECONDARY_CATEGORY = "FMSecondaryCategory";
	
	/**
	 * Display names and matching rowids, kept in parallel arrays indexed by spinner position.
	 */
	String [] cats, subcats;
	long [] catIds, subcatIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Filters");
		setContentView(R.layout.filter_selection);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);
		
		SharedPreferences myPrefs = this.getSharedPreferences("FM_Filters", 0);
		// -1 stands for no stored choice, and the same value is written when a spinner is set back
		// to "No Category".
		int previouslySelectedRowId = -1, previouslySelectedSubId = -1;
		if (myPrefs.contains(PRIMARY_CATEGORY)){
			previouslySelectedRowId = myPrefs.getInt(PRIMARY_CATEGORY, -1);	
		}
		if (myPrefs.contains(SECONDARY_CATEGORY)) {
			previouslySelectedSubId = myPrefs.getInt(SECONDARY_CATEGORY, -1);
		}
		
		int selectIndex = 0;
		Spinner s = (Spinner)findViewById(R.id.spinner1);
		Spinner s2 = (Spinner)findViewById(R.id.spinner2);
		s2.setVisibility(View.INVISIBLE);
		s2.setOnItemSelectedListener(this);
		
		// Top-level categories are those whose parentId is "0".
		parentId = "0";
		
		Cursor categories = FMDatabase.getDatabase(this)
				.query("categories",
						new String[] { "rowid as _id", "name" },
						"parentId = ?",
						new String[] { parentId},
						null, null, "UPPER(name)");
		
		// One extra slot holds the "No Category" entry. For example, 4 categories give arrays of
		// length 5, with the categories at positions 1 to 4.
		cats = new String[categories.getCount() + 1];
		catIds = new long[cats.length];
		
		cats[0] = SyncEngine.localizeString(this, "No Category");
		int i = 1;
		while (categories.moveToNext()){
			if (previouslySelectedRowId == categories.getInt(0)){
				selectIndex = i;
			}
			cats[i] = categories.getString(1);
			catIds[i] = categories.getLong(0);
			i++;
		}
		
		s.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cats));
		s.setOnItemSelectedListener(this);
		s.setSelection(selectIndex);
		
		// Subcategories are restored only when the saved primary id matched a listed category;
		// otherwise the second spinner stays hidden.
		if (selectIndex > 0) {
			int subSelectedIndex = 0;
			Cursor subCategories = 
					FMDatabase.getDatabase(this)
					.query("categories", 
							new String[] { "name", "rowid" }, 
							"parentId = ?", new String[] { 
								Integer.toString(previouslySelectedRowId)
							}, null, null, "UPPER(name)");
			
			if (subCategories.getCount() == 0) {
				s2.setVisibility(View.INVISIBLE);
			} else {
				s2.setVisibility(View.VISIBLE);
				subcats = new String[subCategories.getCount() + 1];
				subcatIds = new long[subcats.length];
				subcats[0] = SyncEngine.localizeString(this, "No Category");
				int j = 1;
				while (subCategories.moveToNext()) {
					// A saved subcategory that is no longer a child of the restored primary
					// category leaves the second spinner at position 0.
					if (previouslySelectedSubId == subCategories.getInt(1))
						subSelectedIndex = j;
					subcats[j] = subCategories.getString(0);
					subcatIds[j] = subCategories.getLong(1);
					j++;
				}
				s2.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, subcats));
				s2.setOnItemSelectedListener(this);		
				s2.setSelection(subSelectedIndex);
			}
		}
	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The initial selection made while the screen is set up is ignored
		if (firstSelection) {
			firstSelection = false;
		} else {
			SharedPreferences myPrefs = this.getSharedPreferences("FM_Filters",
					0);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			// The position is read from the spinner itself, and the parent's id tells which
			// spinner fired.
			int i = parent.getSelectedItemPosition();
			if (parent.getId() == R.id.spinner1) {
				Spinner s2 = (Spinner) findViewById(R.id.spinner2);
				// Choosing "No Category" for the primary clears both keys, because a subcategory
				// is meaningful only under a primary.
				if (i == 0) {
					subcats = null;
					s2.setVisibility(View.INVISIBLE);
					prefsEditor.putInt(PRIMARY_CATEGORY, -1);
					prefsEditor.putInt(SECONDARY_CATEGORY, -1);
				} else {
					prefsEditor.putInt(PRIMARY_CATEGORY, (int)catIds[i]);
					// Any new primary resets the secondary, since the previous subcategory
					// belonged to another parent.
					prefsEditor.putInt(SECONDARY_CATEGORY, -1);
					
					Cursor subCategories = FMDatabase.getDatabase(this).query(
							"categories", new String[] { "name", "rowid" }, "parentId = ?",
							new String[] {Long.toString(catIds[i])},
							null,null, "UPPER(name)");
					// With no children, the second spinner is hidden and the primary choice is
					// committed at once.
					if (subCategories.getCount() == 0) {
						s2.setVisibility(View.INVISIBLE);
						prefsEditor.commit();
						return;
					}

					// Rebuilds the subcategory arrays for the newly chosen primary, again with "No
					// Category" at position 0.
					subcats = new String[subCategories.getCount() + 1];
					subcatIds = new long[subcats.length];
					subcats[0] = SyncEngine.localizeString(this, "No Category");
					int j = 1;
					while (subCategories.moveToNext()) {
						subcats[j] = subCategories.getString(0);
						subcatIds[j] = subCategories.getLong(1);
						j++;
					}
					s2.setAdapter(new ArrayAdapter<String>(this,
							android.R.layout.simple_list_item_1, subcats));
					s2.setVisibility(View.VISIBLE);

				}

			} else {
				if (i == 0) {
					prefsEditor.putInt(SECONDARY_CATEGORY, -1);
				} else {
					// subcatIds is indexed by spinner position, and index 0 is the "No Category"
					// entry handled above.
					prefsEditor.putInt(SECONDARY_CATEGORY, (int)subcatIds[i]);
				}
			}
			// Saves the secondary-spinner change. The primary branch without children has already
			// committed and returned.
			prefsEditor.commit();

		}
	}
	
	public void onNothingSelected(AdapterView<?> parent) {}

}
