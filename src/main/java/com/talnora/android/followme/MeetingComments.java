/*
 * Lists a meeting's comments with author name and formatted date, and lets the user add a comment.
 * The meeting id comes from the intent extras and the user's own id from shared preferences. An
 * action bar press opens MeetingNewComment; its result is stored as an unsynced comment, and the
 * list is rebuilt.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MeetingComments extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener {
	private boolean newComments;
	private String meetingId;
	private String FMID;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.meeting_comments_list);
	    // The launching intent must carry extras; a null from getExtras() would throw here.
	    meetingId = this.getIntent().getExtras().getString("meetingid");
	    UserDatabase.logAction(this, "Viewing meeting comments", meetingId);
	    SharedPreferences prefs = this.getSharedPreferences("Prefs", MODE_PRIVATE);
	    // The user's own attendee id, stored as attendeeId on new comments; it is null if the
	    // preference was never saved.
	    FMID = prefs.getString("FMID", null);	
	    setupList();
	    
	    ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText("Comments");
        actionBar.setOnItemPressedListener(this);
        
        setTimedAction("Meeting Comments");
        setTimedId(meetingId);
	}
	/**
	 * Rebuilds the adapter from the database into three parallel arrays with one slot per row, so
	 * index i in each array belongs to the same comment.
	 */
	private void setupList(){
		// GROUP BY keeps one row per comment, as its attendee has a row for each meeting. A comment
		// whose attendee has no row in meetingAttendees is left out by the join.
		Cursor comments = UserDatabase.getDatabase(this).rawQuery("SELECT mc.date, ma.name, mc.text FROM meetingComments mc, meetingAttendees ma WHERE mc.meetingServerId = ? AND mc.attendeeId = ma.attendeeId GROUP BY mc.rowid ORDER BY mc.date", new String [] {meetingId});
		String [] names = new String [comments.getCount()];
		String [] dates = new String [comments.getCount()];
		String [] texts = new String [comments.getCount()];
		int i = 0;
        SimpleDateFormat format;
        // The date pattern is localized and chosen by the device's 24-hour setting.
        if (DateFormat.is24HourFormat(this))
        	format = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString24", "EEE, MMM d, hh:mm"));
        else
        	format = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEE, MMM d, h:mm a"));
		while(comments.moveToNext()) {
			names[i] = comments.getString(1);
			try {
				// new Date(String) throws IllegalArgumentException for text it can't parse, and
				// such a value is then shown raw; a comment saved below with date "Just Now"
				// appears exactly as written.
				dates[i] = format.format(new Date(comments.getString(0)));
			} catch (IllegalArgumentException e) {
				dates[i] = comments.getString(0);
			}
			texts[i] = comments.getString(2);
			i++;
		}
		comments.close();
		MySimpleArrayAdapter adapter = new MySimpleArrayAdapter(this, names, dates, texts);
		this.getListView().setAdapter(adapter);
	}
	/**
	 * Builds rows from the parallel arrays. The base adapter is given names, so the row count
	 * equals the length of the names array.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		  private final Context ctx;
		  private final String [] names;
		  private final String [] dates;
		  private final String [] texts;
		  
		  public MySimpleArrayAdapter(Context ctx, String [] names, String [] dates, String [] texts) {
		    super(ctx, R.layout.meeting_comments_row, names);
		    this.ctx = ctx;
		    this.names = names;
		    this.dates = dates;
		    this.texts = texts;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) ctx
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A new row is inflated on every call.
		    View rowView = inflater.inflate(R.layout.meeting_comments_row, parent, false);
		    TextView tvName = (TextView) rowView.findViewById(R.id.tvNameComment);
		    TextView tvDate = (TextView) rowView.findViewById(R.id.tvDateComment);
            TextView text = (TextView) rowView.findViewById(R.id.tvTextComment);
		    tvName.setText(names[position]);
		    tvDate.setText(dates[position]);
		    text.setText(texts[position]);
		    
		    return rowView;
          
		  }
	}
	
	@Override
	 public void onItemPressed(ActionBar bar, int itemId) {
	  Intent i = new Intent(this, MeetingNewComment.class);
	  this.startActivityForResult(i, 0);
	 }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored.
		if (resultCode == RESULT_OK) { 
			String comments = data.getExtras().getString("comments");
			// An empty comment is not saved.
			if(comments.length() > 0) {
                ContentValues values = new ContentValues();
                values.put("attendeeId", FMID);
                values.put("text", comments);
                values.put("meetingServerId", meetingId);
                values.put("synced", 0);
                // This is literal text, not a timestamp; setupList can't parse it, so it is shown
                // as written.
                values.put("date", "Just Now");
                UserDatabase.getDatabase(this).insert("meetingComments", null, values);
                // Also resets synced on this meeting's rows in meetingResponses.
                UserDatabase.getDatabase(this).execSQL("UPDATE meetingResponses SET synced = 0 WHERE meetingId = ?", new String [] {meetingId});
                // Reloads the list so the new comment shows; it passes the join only if FMID
                // matches an attendeeId in meetingAttendees.
                setupList();
                newComments = true;
			}
		}
	}
}
