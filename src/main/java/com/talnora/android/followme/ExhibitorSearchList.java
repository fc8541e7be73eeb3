/*
 * Lets the user fix their position by typing an exhibitor name, booth number or room number, then
 * opens the map or a route at the matching booth. Each edit to the search field is debounced
 * through a Handler and handed to ExhibitorSearchListAdapter, which ranks its cached records.
 * Tapping a result queries the booths linked to that exhibitor or room and asks which one if there
 * are several. The chosen booth goes to displayOption and handleRouting. The launching intent's
 * extras, the routing flag set in onCreate and the saved "selectedBooth" preference decide which
 * map screen starts.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.util.HashMap;
import java.util.TimerTask;

public class ExhibitorSearchList extends TimedListActivity implements TextWatcher, AdapterView.OnItemClickListener
{
	private EditText searchField;
	private ExhibitorSearchListAdapter listAdapter;
	String secondPassServerId;
	/**
	 * Debounced refresh that pushes the field's current text into the adapter, which rescores at
	 * once, then makes the list redraw; it runs through mHandler on the thread that created the
	 * activity, so it may touch views.
	 */
	private Runnable mUpdateListTask = new Runnable() {
		public void run() {
			String nowStr = searchField.getText().toString();
			listAdapter.setSearchText(nowStr);
			listAdapter.notifyDataSetChanged();
		}
	};
	private Handler mHandler = new Handler();
	/**
	 * Set only in onCreate, when the intent has a "routing" extra and the mapRouting feature is
	 * enabled (default off); it makes displayOption offer a choice between routing and setting the
	 * location.
	 */
	private boolean routing;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setTimedAction("LocateMe");
        
        setContentView(R.layout.exhibitor_search_list);
        searchField = (EditText)findViewById(R.id.searchField);
        searchField.addTextChangedListener(this);
        searchField.setHint(SyncEngine.localizedStringResource(this, "What exhibitor do you see near you?"));
        getListView().setOnItemClickListener(this);
        
        // The adapter's constructor queries the database and caches every exhibitor and room, so
        // all later searches run in memory.
        listAdapter = new ExhibitorSearchListAdapter(this, R.id.caption);
        
        searchField.setSingleLine(true);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		boolean handled = false;
        		// A non-null key event (such as a hardware Enter), IME_NULL or Done hides the soft
        		// keyboard and consumes the action; other IME actions fall through unhandled.
        		if (event != null || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
        			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		    manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        			handled = true;
        		}
        		return handled;
        	}
        });
        setListAdapter(listAdapter);
        
        // One-time tip: the flag defaults to true and is written false right after the toast, so
        // the toast shows only until that preference is cleared.
        SharedPreferences settings = getSharedPreferences("locatemetoast", MODE_PRIVATE);
        boolean showtoast = settings.getBoolean("showlocatemetoast", true);
        if (showtoast)
        {
            CharSequence text = SyncEngine.localizeString(this, "locateMeTip", "To use the 'Locate Me' feature, type in an exhibitor you see near you or their booth number.");
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
            
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("showlocatemetoast", false);
            editor.commit();
        }
        
        // Only the presence of the "routing" key matters, not its value; a launch with no extras
        // leaves routing false.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("routing")) {
        	if(SyncEngine.isFeatureEnabled(this, "mapRouting", false)) {
        		routing = true;
        	}
        }
    }
    
    protected void updateSearchResults()
    {
    }

	public void afterTextChanged(Editable s)
	{
		// Cancelling the pending task before reposting means only the last edit within 500 ms
		// triggers a rescore; typing "boo" quickly runs one search, 500 ms after the final "o".
		mHandler.removeCallbacks(mUpdateListTask);
		mHandler.postDelayed(mUpdateListTask, 500);
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) 
	{

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{

	}
	
	class UpdateListTask extends TimerTask {
		@Override
		public void run() {
			String nowStr = searchField.getText().toString();
			listAdapter.setSearchText(nowStr);
			listAdapter.notifyDataSetChanged();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
		// Exhibitor maps carry an "exhibitor" key and room maps do not, which picks the WHERE
		// clause below.
		HashMap<String,String> currentResult = ((ExhibitorSearchListAdapter)getListAdapter()).getItem(position);
		String query = "SELECT DISTINCT booths.rowid as _id, number, " + "places.name, " + "places.rowid, places.serverId, booths.serverId FROM booths "
				+ "LEFT OUTER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId "
				+ "INNER JOIN places ON booths.placeId = places.rowid";
		
		// The id comes from the adapter's getItemId, the map's "rowid": for an exhibitor that is
		// its exhibitor rowid, matched against boothExhibitors; for a room it is the booth's own
		// rowid.
		String where;
		if(currentResult.get("exhibitor") != null) {
			where = " WHERE boothExhibitors.exhibitorId = ?";
		} else {
			where = " WHERE booths.rowid = ?";
		}
		// largest booths first
		String orderBy = " ORDER BY (booths.boundsHeight * booths.boundsWidth) DESC";
		// Column order matters: index 1 (number) labels the dialog rows, and indexes 4 and 5
		// (place and booth serverIds) feed displayOption.
		final Cursor boothsCursor = FMDatabase.getDatabase(this).rawQuery(query + where + orderBy, new String[] {Long.toString(id)});
		
		
		// Logs the tapped record's serverId and its list position.
		UserDatabase.logAction(this, "ExhibitorLocated", (String) ((HashMap<String,String>) getListAdapter().getItem(position)).get("serverId"), Integer.toString(position));
		
		// Zero rows, for example an exhibitor with no linked booth, does nothing; several rows
		// open a chooser fed directly by the still-open cursor.
		if(boothsCursor.getCount() > 1) {
	    	AlertDialog.Builder boothsDialog = new AlertDialog.Builder(this);
	    	boothsDialog.setTitle(SyncEngine.localizeString(this, "Multiple Booths", "This exhibitor has multiple booths. Which one is closest to you?"));
	    	boothsDialog.setCursor(boothsCursor, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// which is the cursor row index of the chosen entry, so moving there reads
					// that booth's serverIds.
					boothsCursor.moveToPosition(which);
					displayOption(boothsCursor.getString(4), boothsCursor.getString(5));
				}
	    	}, boothsCursor.getColumnName(1));
	    	boothsDialog.setNegativeButton(SyncEngine.localizedStringResource(this, "Cancel"), null);
	    	AlertDialog boothsAlert = boothsDialog.create();
	    	boothsAlert.show();
    	} else if(boothsCursor.getCount() == 1) {
    		boothsCursor.moveToFirst();
    		displayOption(boothsCursor.getString(4), boothsCursor.getString(5));
    	}
		
		

	}
	
	/**
	 * Three paths: a "routingFromExhibitorDetail" launch goes straight to handleRouting; routing
	 * mode offers route or set-location; otherwise the map opens at the booth with click-through
	 * allowed.
	 */
	public void displayOption(final String placeServerId, final String boothServerId) {
		Bundle extras = this.getIntent().getExtras();
		if(extras != null && extras.containsKey("routingFromExhibitorDetail")) {
			handleRouting(placeServerId, boothServerId);
		} else {
			if(routing) {
				final CharSequence[] items = { 
						SyncEngine.localizeString(this, "Route to Here"), 
						SyncEngine.localizeString(this, "Set as Current Location")
						};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "Found Booth"));
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialogInterface, int id) {
				        // 'id' is the index of the selected item
				    	if(items[id].equals(SyncEngine.localizeString(ExhibitorSearchList.this, "Route to Here"))) {
				    		handleRouting(placeServerId, boothServerId);
				    	} else {
				    		Intent i = com.talnora.android.followme.Places.handleMapAction(ExhibitorSearchList.this, placeServerId, boothServerId);
							i.putExtra("clickThroughAllowed", true);
							startActivity(i);
				    	}
				    		
				    }
				});
				builder.show();
			} else {
				Intent i = com.talnora.android.followme.Places.handleMapAction(ExhibitorSearchList.this, placeServerId, boothServerId);
				i.putExtra("clickThroughAllowed", true);
				startActivity(i);
			}
		}
	}
	
	/**
	 * From exhibitor detail, the picked booth is the start and the "destinationBooth" extra the
	 * destination; otherwise the saved "selectedBooth" is the start and the picked booth the
	 * destination.
	 */
	public void handleRouting(String placeServerId, String boothServerId) {
		Intent i = new Intent(this, TileMap.class);
		
		Bundle extras = this.getIntent().getExtras();
		if(extras != null && extras.containsKey("routingFromExhibitorDetail")) {
			i.putExtra("DrawRoute", true);
			i.putExtra("destinationBoothServerId", extras.getString("destinationBooth"));
			// Turns the booth serverId into its rowid, then into its place rowid, which TileMap
			// receives as "id".
			final Cursor boothCursor = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[] {boothServerId});
			boothCursor.moveToFirst();
			i.putExtra("initialBoothId", boothCursor.getLong(0));
			i.putExtra("skipPopup", true);
			final Cursor placeCursor = FMDatabase.getDatabase(this).rawQuery("SELECT places.rowid FROM places INNER JOIN booths ON booths.placeId = places.rowid WHERE booths.rowid = ?", new String[] {boothCursor.getString(0)});
			placeCursor.moveToFirst();
			i.putExtra("id", placeCursor.getLong(0));
		} else {
			SharedPreferences settings = getSharedPreferences("Prefs", 0);
			long selectedBoothId = settings.getLong("selectedBooth", 0);
			
			Cursor placeCursor = FMDatabase.getDatabase(this).rawQuery("SELECT places.rowid FROM places INNER JOIN booths ON booths.placeId = places.rowid WHERE booths.rowid = ?", new String[] {Long.toString(selectedBoothId)});
			// With no saved booth (default 0) or a booth without a place, no row comes back and no
			// map is started.
			if (!placeCursor.moveToFirst()) {
				placeCursor.close();
				return;
			}
			
			i.putExtra("DrawRoute", true);
			i.putExtra("initialBoothId", selectedBoothId);
			i.putExtra("destinationBoothServerId", boothServerId);
			i.putExtra("id", placeCursor.getLong(0));
			placeCursor.close();
		}	
		
		startActivity(i);
	}

	/**
	 * When launched with "comingFromPlace", back reopens that place's TileMap and finishes this
	 * screen instead of returning to the previous one.
	 */
	@Override
	public void onBackPressed() {
		Bundle extras = this.getIntent().getExtras();
		if(extras != null && extras.containsKey("comingFromPlace")) {
			Intent i = new Intent(this, TileMap.class);
			i.putExtra("id", extras.getLong("comingFromPlace"));
			startActivity(i);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
