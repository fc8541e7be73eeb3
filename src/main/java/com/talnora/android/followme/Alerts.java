/*
 * Lists past alerts marked for Android, newest first, grouped into one section per calendar day
 * with a header showing that day's date. setupAlertsList builds the sections and a map from list
 * position to alert rowid, which onItemClick uses to open AlertDetail. It runs on every resume and
 * after marking all alerts read. Read state comes from the user database's userReadAlerts table,
 * and whenever it changes the static helper sets a shared preference flag. The scroll position
 * saved in onPause is restored in onResume.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Alerts extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	
	/**
	 * Keyed by list position, with gaps left for header rows; rebuilt by each setupAlertsList
	 * call.
	 */
	private HashMap<Integer,Long> rowIdMap;
	/**
	 * Both dates are rewritten while setupAlertsList walks the cursor, and isCurrentAlertOnNewDay
	 * compares them.
	 */
	private Date previousAlertDate = null;
	private Date currentAlertDate = null;
	/**
	 * First visible list position, saved in onPause and reapplied after the list is rebuilt in
	 * onResume.
	 */
	int index = 0;
	
	// Keys for the list item maps
	public static final String	ITEM_TITLE		=	"title";
	public static final String	ITEM_CAPTION	=	"caption";
	public static final String	ITEM_IMAGE		=	"image";
	
	/**
	 * The title slot holds the rowid, not display text; AlertAdapter.getView looks the status up
	 * by it and shows that instead. The unread icon is used only when read is false.
	 */
	public Map<String, ?> createItem(String rowId, String caption, boolean read) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_TITLE, rowId);
		item.put(ITEM_CAPTION, caption);
		
		if(!read) {
			item.put(ITEM_IMAGE, R.raw.alerts); // image
		} else {
			item.put(ITEM_IMAGE, R.raw.blankalert); // image
		}
		
		return item;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_list);

		// Set up action bar
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);

		actionBar.addRightButton(SyncEngine.localizeString(this, "Mark All As Read", "Mark All As Read"));
		actionBar.setOnItemPressedListener(this);
		
		setTimedAction("Alerts");		
	}

	/**
	 * Compares only day-of-year, so the same date in two different years counts as the same day.
	 * It is computed in the conference zone used for the headers.
	 */
	public boolean isCurrentAlertOnNewDay() {
		// With no previous alert, the first one never counts as a new day.
		boolean newDay = false;
		if(previousAlertDate != null) {
			Calendar currentDate = Calendar.getInstance(FMDatabase.getTimeZone(this));
			currentDate.setTime(currentAlertDate);
			int current = currentDate.get(Calendar.DAY_OF_YEAR);
			Calendar previousDate = Calendar.getInstance(FMDatabase.getTimeZone(this));
			previousDate.setTime(previousAlertDate);
			int previous = previousDate.get(Calendar.DAY_OF_YEAR);
			
			if(current != previous)
				newDay = true;
		}
		return newDay;
	}

	@Override
    protected void onResume() {
		// The list is rebuilt before super.onResume so read states changed in AlertDetail show on
		// return; the saved index is applied afterwards.
		setupAlertsList();
        super.onResume();
        getListView().setSelectionFromTop(index, 0);
    }
    @Override
    public void onPause() {
    	super.onPause();
    	index = getListView().getFirstVisiblePosition();
    }
    
    private void setupAlertsList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Only alerts whose date, in epoch seconds, is before now and whose android column is
		// nonzero are listed, newest first.
		Cursor alerts = db.query("conferenceAlerts",
				new String[] { "rowid as _id", "status", "date", "serverId" },
				"date < ? and android <> 0",
				new String[] { Long.toString(new Date().getTime() / 1000) },
				null, null, "DATE desc");
		
		final SimpleDateFormat	sdf;
		sdf = new SimpleDateFormat("'Sent on '" + SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
		sdf.setTimeZone(FMDatabase.getTimeZone(this));
		String spacing = "     ";
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String,?>> tempList = new LinkedList<Map<String,?>>();
				
		SimpleDateFormat headerSdf = new SimpleDateFormat("  " + SyncEngine.localizeString(this, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
		headerSdf.setTimeZone(FMDatabase.getTimeZone(this));
		
		this.rowIdMap = new HashMap<Integer,Long>();
		
		// When no alert qualifies, no adapter is attached to the list.
		if (alerts.moveToFirst()) {
			
			currentAlertDate = new Date(alerts.getLong(2)*1000);

			// An alert counts as read only when its row holds read 1; a missing row or read 0
			// leaves it unread.
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[] { alerts.getString(3) });
			
			boolean read = false;
			if(c.moveToFirst() && c.getInt(0) == 1) {
				read = true;
			}
			c.close();	

			tempList.add(createItem(alerts.getString(0), 
									// left pad each entry by 10
									spacing + spacing + sdf.format(new Date(alerts.getLong(2)*1000)), 
									read));
				
			previousAlertDate = currentAlertDate;;
			// Keys start at 1 and skip one value per section change, leaving header slots empty.
			// With two alerts on one day and a third on an earlier day, the keys are 1, 2 and 4,
			// while positions 0 and 3 have no entry.
			this.rowIdMap.put(new Integer(1), new Long(alerts.getLong(0)));
			int position = 2;
			while (alerts.moveToNext()) {
				
				currentAlertDate = new Date(alerts.getLong(2)*1000);
				
				if(isCurrentAlertOnNewDay()) {
					// A day change closes the previous section. Its header is formatted from
					// previousAlertDate, which still holds the last alert of that day, before
					// previousAlertDate moves on.
					adapter.addSection(headerSdf.format(previousAlertDate), 
										new AlertAdapter(this, tempList, R.layout.alerts_list_complex, 
															new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_IMAGE }, 
															new int[] { R.id.list_complex_title, R.id.list_complex_caption, R.id.unread_icon }));
					tempList = new LinkedList<Map<String,?>>();
					position++;
				}
				
				previousAlertDate = currentAlertDate;
				
				
				read = false;
				
				c = UserDatabase.getDatabase(this).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[] { alerts.getString(3) });

				if(c.moveToFirst() && c.getInt(0) == 1) {
					read = true;
				}
				
				c.close();
				
				tempList.add(createItem(alerts.getString(0), 
										// left pad each entry by 10
										spacing + spacing + sdf.format(new Date(alerts.getLong(2)*1000)), 
										read));
				
				this.rowIdMap.put(new Integer(position), new Long(alerts.getLong(0)));
				
				position++;
			}
			// The last group is never closed inside the loop, so it is added here.
			adapter.addSection(headerSdf.format(previousAlertDate), new AlertAdapter(this, tempList, R.layout.alerts_list_complex, 
														new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_IMAGE }, 
														new int[] { R.id.list_complex_title, R.id.list_complex_caption, R.id.unread_icon }));
			alerts.close();
			
			ListView list = (ListView)findViewById(android.R.id.list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, AlertDetail.class);
		// Looks up the rowid by the position the list reports, which counts header rows.
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}
	
	/**
	 * Replaces the stored rowid in each item's title with the alert's status and sets the title
	 * style from the user database.
	 */
	private class AlertAdapter extends SimpleAdapter {

		Context ctx;
		LayoutInflater mLayoutInflater;
		List<Map<String,?>> mList;

		public AlertAdapter(Context context,
                List<Map<String,?>> data,
                int resource,
                String[] from,
                int[] to) {
			super(context, data, resource, from, to);
			ctx = context;
		    mLayoutInflater = LayoutInflater.from(ctx);
		    mList = data;
		}
		
		 @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
			 
			 Map<String,?> map = mList.get(position);
			 
			 // The super binds caption and icon into a new or reused view.
			 View v = super.getView(position, convertView, parent);
			 
			 TextView tv = (TextView) v.findViewById(R.id.list_complex_title);

			 String rowId = map.get(Alerts.ITEM_TITLE).toString();
			 Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, status FROM conferenceAlerts WHERE rowId = ?", new String[] { rowId });
			 c.moveToFirst();
			 
			 // Bold means no userReadAlerts row exists for the alert at all, whatever its read
			 // value; the icon chosen in createItem checks for read 1 instead.
			 if (!UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userReadAlerts WHERE alertServerId = ?", new String[] { c.getString(0) })) {
				 tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			 }
			 else {
				 tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			 }
			 
			 tv.setText(c.getString(1));
	
			 c.close();
			 return v;
		    }
		
	}
	
	/**
	 * Covers every alert dated before now, without the android filter the list uses, and inserts a
	 * read row for each one lacking a row with read 1. The list is then rebuilt, and the shared
	 * flag is raised only if something was inserted.
	 */
	public void markAllAsRead() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		SQLiteDatabase userDb = UserDatabase.getDatabase(this);
		Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ?", new String[] { Long.toString(new Date().getTime() / 1000) });
		Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
		
		boolean updated = false;
		
		while (c.moveToNext()) {
			if (!UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { c.getString(0) })) {
				UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String [] { c.getString(0) });
				updated = true;
			}
		}
		c.close();
		userRead.close();
		setupAlertsList();
		
		if(updated)
			markAlertsReadCountUpdated(this);
	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		
		// set title
		builder.setTitle(SyncEngine.localizeString(this, "Mark All Read", "Mark All Read"));
		
		// set dialog message
		builder
			.setMessage(SyncEngine.localizeString(this, "Would you like to mark all alerts as read?", "Would you like to mark all alerts as read?"))
			.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes"), new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog,int id) { 
					markAllAsRead();
			}
		});
		
		builder
		.setNegativeButton(SyncEngine.localizeString(this, "No", "No"), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog,int id) { 		
		}
		});
		
		builder.show();
	}
	
	
	/**
	 * Sets the alertsUpdated flag in the Prefs preferences; commit writes it synchronously before
	 * returning.
	 */
	public static void markAlertsReadCountUpdated(Context ctx) {
		
		// stash it in shared preferences
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putBoolean("alertsUpdated", true);
        
        editor.commit();
		
	}
}
