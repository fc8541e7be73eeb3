/*
 * Shows the user's stored messages newest first, grouped under one header per calendar day, with
 * unread subjects in bold, and opens the message that is tapped. setupMessagesList reads the
 * userMessages table and builds one MessagesListAdapter per day inside a SeparatedListAdapter. It
 * also fills rowIdMap and unreadMap, keyed by list position; onCreate and onResume both rebuild
 * the list. onItemClick looks up the row id for the tapped position, marks that message read in
 * the database, and starts either a meeting response screen or a plain message detail screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Messages extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Maps each list position, counting the day header rows, to the message's SQLite rowid; the
	 * map is replaced on every setupMessagesList call.
	 */
	private HashMap<Integer, Long> rowIdMap;
	/**
	 * Holds true for the positions of unread messages only; read messages get no entry.
	 */
	public HashMap<Integer, Boolean> unreadMap;
	
	private void setupMessagesList() {
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		List<Map<String, ?>> tempList = new LinkedList<Map<String, ?>>();
		rowIdMap = new HashMap<Integer, Long>();
		unreadMap = new HashMap<Integer, Boolean>();
		// Starts at 1 because position 0 is the first day's header. Example: two messages on one
		// day, then one on the day before, give header 0, messages 1 and 2, header 3 and message
		// 4.
		int currentRow = 1;
		Date sectionDate = null, messageDate;
		
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		SimpleDateFormat separatorFormat = new SimpleDateFormat("  " + SyncEngine.localizeString(this, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
		SimpleDateFormat dateFormatter;
		if(DateFormat.is24HourFormat(this))
			dateFormatter = new SimpleDateFormat("'" + "Date: " + "'" + SyncEngine.localizeString(this, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm"));
		else
			dateFormatter = new SimpleDateFormat("'" + "Date: " + "'" + SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
		
		{
			Cursor messages = db.query("userMessages", new String[] {"rowid as _id", "subject", "message", "fromAttendeeId", "date", "read"}, null, null, null, null, "date DESC");
			while(messages.moveToNext()) {
				// The date column holds seconds, so it is multiplied by 1000 to give the
				// milliseconds Date expects.
				messageDate = new Date(messages.getLong(4) * 1000);
				if(sectionDate == null)
					sectionDate = (Date) messageDate.clone();
				// Compares day, month and year in the device's default time zone. A change closes
				// the rows collected so far as a finished section under the previous day's header,
				// and the increment reserves the position of the new day's header.
				if(messageDate.getDate() != sectionDate.getDate() || messageDate.getMonth() != sectionDate.getMonth() || messageDate.getYear() != sectionDate.getYear()) {
					SimpleAdapter simpleAdapter = new MessagesListAdapter(this, tempList, R.layout.message_list_row, 
							new String[] {"subject", "date", "image"}, new int[] { R.id.caption, R.id.date, R.id.bookmark });
					adapter.addSection(separatorFormat.format(sectionDate), simpleAdapter);
					sectionDate = (Date) messageDate.clone();
					tempList = new LinkedList<Map<String, ?>>();
					currentRow++;
				}
				
				Map<String, Object> curRow = new HashMap<String, Object>();
				curRow.put("subject", messages.getString(1));
				curRow.put("date", dateFormatter.format(new Date(messages.getLong(4)*1000)));
				// read is 0 for unread rows; the unread key is what getView checks to choose a
				// bold caption, and the image key shows the messages icon only on these rows.
				if(messages.getInt(5) == 0) {
					curRow.put("image", R.drawable.messages);
					unreadMap.put(currentRow, true);
					curRow.put("unread", true);
				}
				tempList.add(curRow);
				
				rowIdMap.put(new Integer(currentRow), new Long(messages.getLong(0)));
				currentRow++;
			}
		}
		// Adds the last day's rows, which the loop never closes; sectionDate is always set when
		// tempList is non-empty, and with no messages no section is added, so the list is empty.
		if(tempList.size() > 0) {
			SimpleAdapter simpleAdapter = new MessagesListAdapter(this, tempList, R.layout.message_list_row, 
					new String[] {"subject", "date", "image"}, new int[] { R.id.caption, R.id.date, R.id.bookmark });
			adapter.addSection(separatorFormat.format(sectionDate), simpleAdapter);
			tempList = new LinkedList<Map<String, ?>>();
		}
		
		setListAdapter(adapter);
	}
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setTimedAction("Messages");
	    setContentView(R.layout.messages_list);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.clearButtons();
		actionBar.setText(SyncEngine.localizeString(this, "Messages"));
		actionBar.setOnItemPressedListener(this);
		
		
		setupMessagesList();
		
    	getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Rebuilding here makes rows marked read in onItemClick show in normal type once the user
	 * comes back from a detail screen.
	 */
	public void onResume() {
		super.onResume();
		setupMessagesList();
		getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Per-day adapter that picks the caption typeface from the row's unread flag.
	 */
	private static class MessagesListAdapter extends SimpleAdapter {
		SimpleDateFormat format;
		
		public MessagesListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			if(DateFormat.is24HourFormat(context))
				format = new SimpleDateFormat("'" + "Date: " + "'" + SyncEngine.localizeString(context, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm"));
			else
				format = new SimpleDateFormat("'" + "Date: " + "'" + SyncEngine.localizeString(context, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
			format.setTimeZone(FMDatabase.getTimeZone(context));
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled, so the typeface is set in both branches; otherwise a reused
			// bold view could show a read message in bold.
			View view = super.getView(position, convertView, parent);
			TextView text = (TextView) view.findViewById(R.id.caption);
			Map<String, Object> currentItem = (Map<String, Object>) getItem(position);
			if(!currentItem.containsKey("unread")) {
				text.setTypeface(Typeface.DEFAULT);
			}
			else {
				text.setTypeface(Typeface.DEFAULT_BOLD);
			}
			return view;
		}
	}

	/**
	 * onCreate clears the action bar buttons and adds none, so there is nothing to handle here.
	 */
	public void onItemPressed(ActionBar actionBar, int item) {
	}

	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// Positions are looked up in rowIdMap, which has entries only for message rows, not for
		// day headers.
		long rowId = rowIdMap.get(position);
		
		// The message is marked read before the detail screen opens, so the rebuild in onResume
		// drops its bold type and icon.
		UserDatabase.getDatabase(this).execSQL("UPDATE userMessages SET read = 1 WHERE rowId = ?", new String[] {
				Long.toString(rowId)
		});
		
		Intent i;
		// Matches only when meetingId is neither SQL NULL nor the text 'null'; such messages open
		// MeetingResponseDetail with the meeting id, and all others open MessageDetail with the
		// rowid.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT meetingId, read FROM userMessages WHERE rowId = ? AND meetingId IS NOT null AND meetingId IS NOT 'null'", new String[] {
			Long.toString(rowId)
		});
		if(c.moveToFirst()) {
			i = new Intent(this, MeetingResponseDetail.class);
			i.putExtra("meetingid", c.getString(0));
		}
		else {
			i = new Intent(this, MessageDetail.class);
			i.putExtra("id", rowId);
		}
		c.close();
		startActivity(i);
		list.clearFocus();
	}
}
