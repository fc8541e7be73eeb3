/*
 * Shows the locally stored places as a list and opens a detail screen for the tapped one.
 * handleEventsAction builds the intent that leads here or to LocalPlaceCategories, based on how
 * many distinct types or subtypes the localPlaces table holds. onCreate reads the optional type or
 * subtype extra, then setupLocalPlaceList queries the table and builds either a sectioned list or
 * a flat list. For the sectioned list it fills rowIdMap, which maps list positions to row ids.
 * onItemClick reads that map, or the adapter's item id for the flat list, to start
 * LocalPlaceDetail.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.talnora.android.followme.asceports13.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocalBusinesses extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener{

	public static final String ITEM_TITLE = "title";

	private HashMap<Integer, Long> rowIdMap;
	String previousCategory;
	private String type;
	private String subtype;
	
	/**
	 * Builds the intent for a place request from its parameter map. A subtype opens this screen
	 * filtered by that subtype. A type opens the category screen only when that type has more than
	 * one subtype, ignoring case. With neither, the category screen opens only when more than one
	 * type exists. A count of 0 or 1 always falls back to this screen.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String, String> paramMap){
		Intent intent;
		if(paramMap.containsKey("subtype")){
			intent = new Intent(ctx, LocalBusinesses.class);
			intent.putExtra("subtype", paramMap.get("subtype"));			
		}else if(paramMap.containsKey("type")){
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			// Subtypes are counted ignoring case. If there is more than one, the category list is
			// shown instead of a flat list.
			String countQry = "SELECT COUNT(DISTINCT upper(subtype)) FROM localPlaces WHERE type = ?";
			Cursor cursor = db.rawQuery(countQry, new String[] {paramMap.get("type")});
			// The COUNT query always returns exactly one row, so moving to it once is enough
			// before reading column 0.
			cursor.moveToNext();
			if (cursor.getInt(0) > 1) {
				intent = new Intent(ctx, LocalPlaceCategories.class);
			} else {
				intent = new Intent(ctx, LocalBusinesses.class);
			}
			intent.putExtra("type", paramMap.get("type"));
		}else{
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			// COUNT(DISTINCT(type)) skips null types and counts differing spellings separately.
			// The intent built here carries no extras, so this screen would list every place.
			Cursor cursor = db.rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
			cursor.moveToNext();
			if (cursor.getInt(0) > 1) {
				intent = new Intent(ctx, LocalPlaceCategories.class);
			} else {
				intent = new Intent(ctx, LocalBusinesses.class);
			}
		}
		return intent;
	}

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Local Places");
		setContentView(R.layout.local_businesses_list);
		ActionBar ab = (ActionBar)findViewById(R.id.action_bar);
		ab.setText("Local Places");
		ab.setOnItemPressedListener(this);
		// Both fields are reset, then filled from the extras. When both extras are present,
		// subtype wins for the title and for the query choice. setupLocalPlaceList must run after
		// this, since it reads these fields.
		type = null;
		subtype = null;
		if((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("type"))){
			type = getIntent().getExtras().getString("type");
			ab.setText(type);
		}
		if((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("subtype"))){
			subtype = getIntent().getExtras().getString("subtype");
			ab.setText(subtype);
		}
		setupLocalPlaceList();
		getListView().setOnItemClickListener(this);
	}
    
	/**
	 * The one-entry map is keyed by ITEM_TITLE, which the SimpleAdapters below bind to text1.
	 */
	public Map<String, ?> createItem(String title) {
		Map<String, Object> item = new HashMap<String, Object>();
        item.put(ITEM_TITLE, title);
        return item;
    }
    
	/*
	 * Could be more or less granular: "Food and Drink - Dining"
	 * versus "Food and Drink". This method is to determine if we're
	 * in a new category or not. 
	 * */
    private boolean isPlaceInNewCategory(String category)
    {
    	// Null-safe comparison. A null previous with a non-null category counts as new, null to
    	// null does not, and otherwise equal strings mean the same section.
    	return (previousCategory == null ? category != null : !previousCategory.equals(category));
    }
    
    
    /**
     * Picks one of three layouts from what the data holds. With both type and subtype somewhere in
     * the table, places are grouped under "type - subtype" headings. With types only, they are
     * grouped by type. Otherwise a flat list sorted by name, ignoring case, is shown. The ORDER BY
     * clauses keep each group's rows contiguous, which the section loops below rely on.
     */
    private void setupLocalPlaceList() {
    	boolean isSeparated = false;
		boolean isSubSeparated = false;

        // Separated list for subtypes
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);
        List<Map<String, ?>> tmpList = new LinkedList<Map<String, ?>>();

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor cursor = null;

        String tableName = "localPlaces";
		if (subtype != null) {
			// This probe checks the whole table, not rows of this subtype, so it only decides
			// which columns and grouping to use.
			String typeQry = "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1";
			if (FMDatabase.queryHasResults(this, typeQry, null)) {
				cursor = db.rawQuery("SELECT rowid as _id, name, type, subtype FROM " + tableName +
						" WHERE subtype = ? ORDER BY type, subtype, upper(name)", new String[]{subtype});
				isSeparated = true;
				isSubSeparated = true;
			} else {
				cursor = db.rawQuery("SELECT rowid as _id, name, type FROM " + tableName +
						" WHERE subtype = ? ORDER BY type, upper(name)", new String[]{subtype});
				isSeparated = true;
			}
		} else if (type != null) {
			String typeQry = "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1";
			if (FMDatabase.queryHasResults(this, typeQry, null)) {
				cursor = db.rawQuery("SELECT rowid as _id, name, type, subtype FROM " + tableName + 
						" WHERE type = ? COLLATE NOCASE\t ORDER BY type, subtype, upper(name)", new String[]{type});
				isSeparated = true;
				isSubSeparated = true;
			} else {
				typeQry = "SELECT type FROM localPlaces WHERE type IS NOT NULL LIMIT 1";
				if(FMDatabase.queryHasResults(this, typeQry, null)){
					cursor = db.rawQuery("SELECT rowid as _id, name, type FROM " + tableName + 
							" WHERE type = ? COLLATE NOCASE ORDER BY type, upper(name)", new String[]{type});
					isSeparated = true;
				}else{				
					// No row anywhere has a type, so the type filter is dropped and every place is
					// listed by name.
					cursor = db.rawQuery("SELECT rowid as _id, name FROM " + tableName + 
							" ORDER BY upper(name)", null);
				}
			}
		} else {
			String typeQry = "SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1";
			if (FMDatabase.queryHasResults(this, typeQry, null)) {
				cursor = db.rawQuery("SELECT rowid as _id, name, type, subtype FROM " + tableName + 
						" ORDER BY type, subtype, upper(name)", null);
                isSeparated = true;
				isSubSeparated = true;
			} else {
				typeQry = "SELECT type FROM localPlaces WHERE type IS NOT NULL LIMIT 1";
				if(FMDatabase.queryHasResults(this, typeQry, null)){
					cursor = db.rawQuery("SELECT rowid as _id, name, type FROM " + tableName + 
							" ORDER BY type, upper(name)", null);
					isSeparated = true;
				}else{
					cursor = db.rawQuery("SELECT rowid as _id, name FROM " + tableName + 
							" ORDER BY upper(name)", null);
				}
			}
		}

        // Positions start at 1 and skip one extra slot at each new section, leaving a slot before
        // every section's rows. For sections A with two rows and B with one, the rows map to
        // positions 1, 2 and 4.
        int newPos = 1;
        rowIdMap = new HashMap<Integer, Long>();
        // With an empty result no adapter is set, and the list stays empty.
        if (cursor.moveToFirst()) {
			if (isSeparated && isSubSeparated) {
				String currentPlaceCategory;

				// The label joins type and subtype, for example "Food and Drink" and "Dining"
				// become "Food and Drink - Dining". A null subtype leaves just the type.
				if (cursor.getString(3) == null) {
					currentPlaceCategory = cursor.getString(2);
				} else {
					currentPlaceCategory = cursor.getString(2) + " - " + cursor.getString(3);
				}

				tmpList.add(createItem(cursor.getString(1)));

				previousCategory = currentPlaceCategory;
				rowIdMap.put(new Integer(newPos), new Long(cursor.getLong(0)));	
				newPos++;

				while (cursor.moveToNext()) {
					if (cursor.getString(3) == null) {
						currentPlaceCategory = cursor.getString(2);
					} else {
						currentPlaceCategory = cursor.getString(2) + " - " + cursor.getString(3);
					}
					
					// On a category change, the rows gathered so far become a section titled with
					// the previous category. A fresh list then starts for the new one.
					if (isPlaceInNewCategory(currentPlaceCategory)) {
						adapter.addSection(previousCategory, new SimpleAdapter(this, tmpList, 
								android.R.layout.simple_list_item_1,
								new String[] { ITEM_TITLE }, new int[] { android.R.id.text1 }));
						tmpList = new LinkedList<Map<String, ?>>();
						newPos++;
					}
					
					previousCategory = currentPlaceCategory;
					tmpList.add(createItem(cursor.getString(1)));
					rowIdMap.put(new Integer(newPos), new Long(cursor.getLong(0)));	
					newPos++;
				}
				// The loop only closes a section when the category changes, so the last group is
				// added here.
				adapter.addSection(previousCategory, new SimpleAdapter(this, tmpList, 
						android.R.layout.simple_list_item_1,
						new String[] { ITEM_TITLE }, new int[] { android.R.id.text1 }));
				setListAdapter(adapter);
			} else if (isSeparated && !isSubSeparated) {
				String currentPlaceCategory = cursor.getString(2);
				tmpList.add(createItem(cursor.getString(1)));

				previousCategory = currentPlaceCategory;
				rowIdMap.put(new Integer(newPos), new Long(cursor.getLong(0)));		
				newPos++;

				while (cursor.moveToNext()) {
					currentPlaceCategory = cursor.getString(2);

					if (isPlaceInNewCategory(currentPlaceCategory)) {
						adapter.addSection(previousCategory, new SimpleAdapter(this, tmpList, 
								android.R.layout.simple_list_item_1,
								new String[] { ITEM_TITLE }, new int[] { android.R.id.text1 }));
						tmpList = new LinkedList<Map<String, ?>>();
						newPos++;
					}
										
					previousCategory = currentPlaceCategory;
					tmpList.add(createItem(cursor.getString(1)));
					rowIdMap.put(new Integer(newPos), new Long(cursor.getLong(0)));		
					newPos++;
				}
				adapter.addSection(previousCategory, new SimpleAdapter(this, tmpList, 
						android.R.layout.simple_list_item_1,
						new String[] { ITEM_TITLE }, new int[] { android.R.id.text1 }));
				setListAdapter(adapter);
			} else {
				// The flat layout adds no sections and fills no rowIdMap entries. Clicks on it use
				// the adapter's item id instead.
				AlphaSimpleCursorAdapter cursorAdapter = new AlphaSimpleCursorAdapter(this,
						android.R.layout.simple_list_item_1,
						cursor, 1,
						new String[] {"name"},
						new int[] {android.R.id.text1});
				setListAdapter(cursorAdapter);  
			}
        }
	}

	public void onItemPressed(ActionBar actionBar, int itemId) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,	long clickId) {
		Intent detailIntent = new Intent(this, LocalPlaceDetail.class);
		// The flat list is backed by the cursor that aliases rowid as _id, so its click id is
		// passed straight through. Sectioned lists translate the clicked position through
		// rowIdMap.
		if (getListView().getAdapter() instanceof AlphaSimpleCursorAdapter) {
			detailIntent.putExtra("id", clickId);
		} else {
			detailIntent.putExtra("id", rowIdMap.get(position));
		}

		startActivity(detailIntent);
		parent.clearFocus();
	}
}
