/*
 * Lets the user create, edit, view or delete one personal schedule item for the show. onCreate
 * fills the form from an existing row (userScheduleItems, or friendScheduleItems shown read-only)
 * or with a default noon-to-1pm slot, then builds formatters in the show time zone and sets the
 * button captions. The four date and time buttons open pickers whose callbacks change the shared
 * startDate and endDate fields, pass them through constrainTimes to keep them ordered and inside
 * the show, and refresh the captions. Done checks the title and length, warns about overlaps,
 * stores the start in seconds and the length in minutes, and finishes with a result.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditEvent extends Activity implements View.OnClickListener, TextWatcher{
	/**
	 * Read once from the device setting; it picks the caption pattern and is passed to both time
	 * pickers, so captions and dialogs use the same 12 or 24 hour style.
	 */
	private boolean format24;
	/**
	 * Both formatters are set to the show time zone, so captions show show-local times whatever
	 * zone the device is in.
	 */
	private SimpleDateFormat timeFormatter, dayFormatter;
	/**
	 * Working start and end of the item in epoch milliseconds; every picker callback and
	 * constrainTimes replaces these, and Done saves them.
	 */
	private Date startDate, endDate;
	/**
	 * Bounds of the show read from FMDatabase in onCreate; constrainTimes keeps the item between
	 * them.
	 */
	private Date eventStartDate, eventEndDate;
	/**
	 * Row id of the item being edited; it stays 0 for a new item, and Done uses that 0 to choose
	 * INSERT over UPDATE.
	 */
	private long editingId;
	/**
	 * Coloured "Required" text used as the title field's error marker, built once in onCreate and
	 * reused by onTextChanged and Done.
	 */
	SpannableStringBuilder ssbuilder;
	RelativeLayout rlExhibitor;
	TextView tvExhibitorLabel;
	/**
	 * The exhibitor's rowId in the exhibitors table as a string, or null when the item has no
	 * linked exhibitor.
	 */
	private String exhibitorId;
	
  /** Called when the activity is first created. */
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The show bounds must be loaded before any picker callback runs, because constrainTimes
        // compares against them.
        eventStartDate = FMDatabase.getEarliestScheduleDate(this);
        eventEndDate = FMDatabase.getShowEndDate(this);
        setContentView(R.layout.new_schedule_item);
        Localize();
        
        Context ctx = getApplicationContext();
		// Opaque black in ARGB, applied over the whole "Required" string so the error text shows
		// in that colour.
		int ecolor = 0xff000000;
		String estring = SyncEngine.localizeString(EditEvent.this, "Required");
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
		ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
                Bundle extras = getIntent().getExtras();
		EditText text = (EditText) findViewById(R.id.name);
	    text.setHint(SyncEngine.localizeString(ctx, text.getHint().toString()));
		// The title starts out empty, so the error marker is shown at once; onTextChanged clears
		// it when text is typed.
		text.setError(ssbuilder);
		
		EditText notes = (EditText) findViewById(R.id.notes);
		notes.setHint(SyncEngine.localizeString(ctx, notes.getHint().toString()));
		
		EditText location = (EditText) findViewById(R.id.location);
		location.setHint(SyncEngine.localizeString(ctx, location.getHint().toString()));
		
		TextView what = (TextView) findViewById(R.id.what);
		what.setText(SyncEngine.localizeString(ctx, what.getText().toString()));
		
		TextView where = (TextView) findViewById(R.id.where);
		where.setText(SyncEngine.localizeString(ctx, where.getText().toString()));
		
		TextView noteTitle = (TextView) findViewById(R.id.Notes);
		noteTitle.setText(SyncEngine.localizeString(ctx, noteTitle.getText().toString()));
		
		TextView from = (TextView) findViewById(R.id.from);
		from.setText(SyncEngine.localizeString(ctx, from.getText().toString()));
		
		TextView to = (TextView) findViewById(R.id.to);
		to.setText(SyncEngine.localizeString(ctx, to.getText().toString()));
		
		Button doneBtn = (Button) findViewById(R.id.done_btn);
		doneBtn.setText(SyncEngine.localizeString(ctx, doneBtn.getText().toString()));
		
		Button revertBtn = (Button) findViewById(R.id.revert_btn);
		revertBtn.setText(SyncEngine.localizeString(ctx, revertBtn.getText().toString()));
    		
    	Button deleteButton = (Button) findViewById(R.id.delete_btn);
		// Every change to the title re-runs onTextChanged, which sets or clears the required
		// marker.
		text.addTextChangedListener(this);

        rlExhibitor = (RelativeLayout) findViewById(R.id.rlExhibitor);
        tvExhibitorLabel = (TextView) findViewById(R.id.tvExhibitorLabel);
        // The exhibitor row and its label stay hidden unless setupExhibitorLink shows them for a
        // linked exhibitor.
        rlExhibitor.setVisibility(View.GONE);
        tvExhibitorLabel.setVisibility(View.GONE);

        // Opened from an exhibitor: the link is shown and the location is prefilled with the
        // exhibitor's name. If an id is also passed, the saved location read further down replaces
        // this text.
        if(extras != null && extras.containsKey("exhibitor")) {
            exhibitorId = Long.toString(extras.getLong("exhibitor"));
            Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE rowId = ?", new String[]{exhibitorId});
            c.moveToFirst();
            setupExhibitorLink(exhibitorId, c.getString(0));
            
            location.setText(c.getString(0));
        }
    	// The delete button only makes sense for a stored item, so it is hidden when no id is
    	// passed.
    	if (extras != null && extras.containsKey("id")) {
    		deleteButton.setText(SyncEngine.localizeString(ctx, "Delete Schedule Item", "Delete Schedule Item"));
    	} else {
    		deleteButton.setVisibility(View.GONE);
    	}
    	if (extras != null && extras.containsKey("id")) {
    		editingId = extras.getLong("id");
    		Cursor c;
    		// A friendserverid extra means the item belongs to a friend's schedule; it is read
    		// from friendScheduleItems and the form is made read-only at the end of onCreate.
    		if(extras.getString("friendserverid") != null) {
    			c = UserDatabase.getDatabase(this).rawQuery("SELECT name, duration, date, notes, location, exhibitorId FROM friendScheduleItems WHERE rowId = ?", new String[] {Long.toString(extras.getLong("id"))});
    		} else {
    			c = UserDatabase.getDatabase(this).rawQuery("SELECT name, duration, date, notes, location, exhibitorServerId FROM userScheduleItems WHERE rowid = ?", new String[] {Long.toString(editingId)});
    		}
    		c.moveToFirst();
    		// Dates are stored in seconds and duration in minutes. The cast applies to the float
    		// alone, so fractional minutes are dropped before conversion: 90.5 becomes 90 minutes,
    		// 5,400,000 ms.
    		startDate = new Date(c.getLong(2) * 1000);
    		endDate = new Date(startDate.getTime() + (long)c.getFloat(1) * 60 * 1000);
    		text.setText(c.getString(0));
    		notes.setText(c.getString(3));
    		location.setText(c.getString(4));

            // Only a non-null, non-empty server id is looked up; if no exhibitor row matches, no
            // link is shown.
            if(!c.isNull(5) && c.getString(5).length() > 0) {
                Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[]{c.getString(5)});
                if(exhibitor.moveToFirst()) {
                    this.exhibitorId = exhibitor.getString(0);
                    setupExhibitorLink(this.exhibitorId, exhibitor.getString(1));
                }
            }
            
    		c.close();
    	} else {
    		GregorianCalendar cal2=null;
    		// The calendar uses the show time zone, so the default slot is noon to 1pm show-local
    		// time.
    		cal2 = new GregorianCalendar(FMDatabase.getTimeZone(this));
    		// A "date" extra is in milliseconds; without it the effective date from FMDatabase is
    		// used. Either way only the day is kept, e.g. 09:47 on some day becomes 12:00–13:00
    		// that day.
    		if (extras != null && extras.containsKey("date")) {
    			startDate = new Date(extras.getLong("date"));
    		} else {
    			startDate = FMDatabase.getEffectiveDate(this);
    		}
    		cal2.setTime(startDate);
    		cal2.set(Calendar.MINUTE,0);
    		cal2.set(Calendar.SECOND,0);
    		cal2.set(Calendar.MILLISECOND,0);
    		cal2.set(Calendar.HOUR_OF_DAY,12);
    		startDate = cal2.getTime();
    		cal2.set(Calendar.HOUR_OF_DAY,13);
    		endDate = cal2.getTime();
    	}
    	
    	
		// The localized pattern falls back to the full weekday, month, day and year form; the
		// formatters must exist before updateButtonCaptions is called.
		dayFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		format24 = DateFormat.is24HourFormat(this);
		if (format24) {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
		} else {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
		}
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		Button btn = (Button) findViewById(R.id.done_btn);
		btn.setOnClickListener(this);
		btn.setText(SyncEngine.localizeString(this, "Done"));
		
		Button btn1 = (Button) findViewById(R.id.revert_btn);
		btn1.setOnClickListener(this);
		btn1.setText(SyncEngine.localizeString(this, "Cancel"));		

		// Needs startDate, endDate and both formatters, which is why it comes after the branches
		// and formatter setup above.
		updateButtonCaptions();

		// Friend items are shown but every field, picker button and action button is locked or
		// hidden.
		if(extras != null && extras.getString("friendserverid") != null) {
			setReadOnly();
		}
		
    }
     
     /**
      * Disables the three text fields and removes their key listeners, stops the four date and
      * time buttons from reacting to clicks, and hides Cancel, Delete and Done, so the activity
      * can only be left with Back.
      */
     private void setReadOnly() {
     	((EditText)findViewById(R.id.name)).setEnabled(false);
		((EditText)findViewById(R.id.name)).setKeyListener(null);
		((EditText)findViewById(R.id.location)).setEnabled(false);
		((EditText)findViewById(R.id.location)).setKeyListener(null);
		((EditText)findViewById(R.id.notes)).setEnabled(false);
		((EditText)findViewById(R.id.notes)).setKeyListener(null);
		((Button)findViewById(R.id.start_date_btn)).setClickable(false);
		((Button)findViewById(R.id.start_time_btn)).setClickable(false);
		((Button)findViewById(R.id.end_date_btn)).setClickable(false);
		((Button)findViewById(R.id.end_time_btn)).setClickable(false);

		((Button)findViewById(R.id.revert_btn)).setVisibility(View.GONE);
		((Button)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
		((Button)findViewById(R.id.done_btn)).setVisibility(View.GONE);
     }

     /**
      * Shows the exhibitor row with its name underlined and makes it clickable; the click is
      * handled by the rlExhibitor case in onClick, which opens ExhibitorDetail using the
      * exhibitorId field.
      */
     private void setupExhibitorLink(String exhibitorId, String exhibitorName) {
         rlExhibitor.setVisibility(View.VISIBLE);
         rlExhibitor.setOnClickListener(this);
         tvExhibitorLabel.setVisibility(View.VISIBLE);
         TextView tvExhibitorTitle = (TextView) findViewById(R.id.tvExhibitorTitle);
         SpannableString exhibitorTitle = new SpannableString(exhibitorName);
         exhibitorTitle.setSpan(new UnderlineSpan(), 0, exhibitorTitle.length(), 0);
         tvExhibitorTitle.setText(exhibitorTitle);
     }
    /**
     * Sets the labels, hints and two button captions from fixed English keys through
     * SyncEngine.localizeString; onCreate then localizes the same texts again from their current
     * values.
     */
    private void Localize()
     {
    	TextView What = (TextView)findViewById(R.id.what);
    	What.setText(SyncEngine.localizeString(this, "Title"));
    	EditText eventname = (EditText)findViewById(R.id.name);
    	eventname.setHint(SyncEngine.localizeString(this, "Title"));
    	TextView Where = (TextView)findViewById(R.id.where);
    	Where.setText(SyncEngine.localizeString(this, "Location"));
    	EditText eventlocation = (EditText)findViewById(R.id.location);
    	eventlocation.setHint(SyncEngine.localizeString(this,"Location"));
    	TextView Notes = (TextView)findViewById(R.id.Notes);
    	Notes.setText(SyncEngine.localizeString(this, "Notes"));
    	EditText notes = (EditText)findViewById(R.id.notes);
    	notes.setHint(SyncEngine.localizeString(this, "Notes"));
    	TextView From = (TextView)findViewById(R.id.from);
    	From.setText(SyncEngine.localizeString(this, "Starts at"));
    	TextView To = (TextView)findViewById(R.id.to);
    	To.setText(SyncEngine.localizeString(this, "Ends at"));
    	Button btn = (Button) findViewById(R.id.done_btn);
		btn.setText(SyncEngine.localizeString(this, "Done"));
		
		Button btn1 = (Button) findViewById(R.id.revert_btn);
		btn1.setText(SyncEngine.localizeString(this, "Cancel")); 
    	
     }
     
     /**
      * Rewrites the four picker captions from startDate and endDate and attaches this activity as
      * their click listener; it runs after every change to either date so the buttons always show
      * the current values.
      */
     private void updateButtonCaptions() {
 		Button btn = (Button) findViewById(R.id.start_date_btn);
 		btn.setOnClickListener(this);
 		btn.setText(dayFormatter.format(startDate));
 		
 		btn = (Button) findViewById(R.id.start_time_btn);
 		btn.setOnClickListener(this);
 		btn.setText(timeFormatter.format(startDate));
 		
 		btn = (Button) findViewById(R.id.end_date_btn);
 		btn.setOnClickListener(this);
 		btn.setText(dayFormatter.format(endDate));
 		
 		btn = (Button) findViewById(R.id.end_time_btn);
 		btn.setOnClickListener(this);
 		btn.setText(timeFormatter.format(endDate));
     }
     
     /**
      * Deletion is only offered for an existing user item. The row is flagged deleted and unsynced
      * (isDeleted = 1, synced = 0), so the next upload carries the deletion, and the screen
      * closes without setting a result.
      */
     public void deleteEvent(View v) {
     	// Final so the dialog listener below can read the id after this method returns.
     	final Bundle extras = getIntent().getExtras();
     	if (extras != null && extras.containsKey("id")) {
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
   		builder.setMessage(SyncEngine.localizeString(this, "scheduleDelete", "Are you sure you want to delete this item?"));
   		builder.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes"), new DialogInterface.OnClickListener() {
   			@Override
   			public void onClick(DialogInterface dialog, int id) {
   			            UserDatabase.getDatabase(EditEvent.this).execSQL("UPDATE userScheduleItems SET isDeleted = 1, synced = 0 WHERE rowid = ?", new String[] {Long.toString(extras.getLong("id"))});
   						EditEvent.this.finish();
   			}
   		});
   		builder.setNegativeButton(SyncEngine.localizeString(this, "No", "No"), new DialogInterface.OnClickListener() {
   			@Override
   			public void onClick(DialogInterface dialog, int id) {}
   		});
   		builder.show();
     }
     }
     /**
      * Checks to see if a schedule item fits the constraint of
      * occurring between the eventStartDate and eventEndDate
      */
     private boolean constrainTimes() {
    	 long oldDuration = endDate.getTime() - startDate.getTime();
    	 int cStartCompareStart = startDate.compareTo(eventStartDate);
    	 int cStartCompareEnd = endDate.compareTo(eventEndDate);
    	 
        // A negative length keeps the start and moves the end to one hour after it: start 14:00,
        // end 13:00 becomes 14:00–15:00.
        if(oldDuration < 0) {
	        Context ctx = (Context)getApplicationContext();
	        CharSequence text = "Make sure your event doesn't end before it begins!";
	        int duration = Toast.LENGTH_LONG;
	        Toast t = Toast.makeText(ctx,text,duration);
	        t.show();
	        endDate=(Date) startDate.clone();
        	endDate.setHours(startDate.getHours()+1);
        	return false;
        }
        else if(cStartCompareStart >= 0 && startDate.compareTo(eventEndDate) <= 0) {
        	if(cStartCompareEnd <= 0 && endDate.compareTo(eventStartDate) >= 0) {
        		// Nothing needs to change
        		return true;
        	}
        	else {
        		// Resets to 12:00–13:00 on the show's first day; setHours changes only the hour,
        		// so minutes and seconds of eventStartDate carry over.
        		startDate = (Date) eventStartDate.clone();
				startDate.setHours(12);
				endDate = (Date) startDate.clone();
				endDate.setHours(startDate.getHours()+1);
	        	Context ctx = (Context)getApplicationContext();
		        CharSequence text = "Make sure your event happens within the show!";
		        int duration = Toast.LENGTH_LONG;
		        Toast t = Toast.makeText(ctx,text,duration);
		        t.show();
	        	return false;
        		
        	}	
        }
        else {
        	// The start lies outside the show, so the same noon-to-1pm reset on the first show day
        	// is applied.
        	startDate = (Date) eventStartDate.clone();
			startDate.setHours(12);
			endDate = (Date) startDate.clone();
			endDate.setHours(startDate.getHours()+1);
        	Context ctx = (Context)getApplicationContext();
	        CharSequence text = "Make sure your event happens within the show!";
	        int duration = Toast.LENGTH_LONG;
	        Toast t = Toast.makeText(ctx,text,duration);
	        t.show();
        	return false;
        }
     }
     
     /**
      * Alerts the user if the newly added or modified item will overlap an
      * existing item on their schedule.
      */
     private void eventScheduleCheck(Date startDate, Date endDate) {
    	 SQLiteDatabase db = UserDatabase.getDatabase(this);
    	 Cursor c;
    	 Bundle extras = getIntent().getExtras();
    	 
    	 if (extras != null && extras.containsKey("id")) {
    		 c = db.rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE rowid IS NOT ? AND (isDeleted IS NULL OR isDeleted <> 1) AND date >0",new String[] {Long.toString(extras.getLong("id"))});
    	}
    	else{
    		// date > 0 drops items without a stored start time from the check.
    		c = db.rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE  (isDeleted IS NULL OR isDeleted <> 1) AND date >0",null);
    	}
    	
    	if (c.moveToFirst()) {
    		while (!c.isAfterLast()) {
    			Long storedStartTime = c.getLong(c.getColumnIndex("date"));
  				// duration is stored in minutes, times in seconds
  				Long storedEndTime = storedStartTime + c.getLong(c.getColumnIndex("duration")) * 60;
  				
  				// The new times are converted to seconds so they compare directly with the stored
  				// values.
  				Long newStartTime = startDate.getTime() / 1000;
  				Long newEndTime = endDate.getTime() / 1000;

  				// Strict comparisons, so items that only touch do not count: stored 10:00–11:00
  				// and new 11:00–12:00 fail newStartTime < storedEndTime and give no warning.
  				if( ((storedStartTime < newEndTime) && (newStartTime < storedEndTime)))  {
  					Date start;
  					Date end;
  					GregorianCalendar cal;
  					cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
  					cal.setTime(new Date(storedStartTime * 1000));
  					start = cal.getTime();
  					cal.setTime(new Date(storedEndTime * 1000));
  					end = cal.getTime();
  					
  					String name;
  					// An item with an empty name is called "an event" in the message.
  					if ((c.getString(2)).length() == 0) {
  						name = "an event";
  					}
  					else {
  						name = c.getString(2);
  					}
  					
  					String errorMessage = "Your Schedule already contains " + name + " between " + timeFormatter.format(start) + " and " + timeFormatter.format(end);
					Context ctx = (Context)getApplicationContext();
					CharSequence text = errorMessage;
					int duration = Toast.LENGTH_LONG;

					Toast t = Toast.makeText(ctx,text,duration);
					t.show();
  				}
  				
  				c.moveToNext();
  				
    		}
    		// The cursor is closed on both paths, whether or not any rows came back.
    		c.close();
    	}
    	else{
    		c.close();
    	}
     }
     
     
        
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Changing the start date moves the whole item and keeps its length: 10:00–11:30 moved to
		// another day stays 10:00–11:30 there, 90 minutes long.
		case R.id.start_date_btn: {
			// set up proper date in dialog
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(startDate);
			DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
					cal.setTime(startDate);
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    		// keep endDate the same length relative to startDate
		    		long oldDuration = endDate.getTime() - startDate.getTime();
					startDate = cal.getTime();
					endDate = new Date(startDate.getTime() + oldDuration);
					constrainTimes();
		    		updateButtonCaptions();
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)); 
			dlg.show();
			break;
		}
		// Same as the start date case: the start gets the picked hour and minute, and the end
		// keeps the same distance from it.
		case R.id.start_time_btn: {
			// set up proper time in dialog
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(startDate);
			TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
					cal.setTime(startDate);
					
		    		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    		cal.set(Calendar.MINUTE, minute);
		    		// keep endDate the same length relative to startDate
		    		long oldDuration = endDate.getTime() - startDate.getTime();
		    		startDate = cal.getTime();
					endDate = new Date(startDate.getTime() + oldDuration);
					constrainTimes();
		    		updateButtonCaptions();
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), format24);
			dlg.show();
			break;
		}
		// Changing the end does not move the start; if the new end is earlier than the start,
		// constrainTimes puts it one hour after the start.
		case R.id.end_date_btn: {
			// set up proper date in dialog
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(endDate);
			DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
					cal.setTime(endDate);
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					endDate = cal.getTime();
					
					//ensure event end time is valid
					constrainTimes();
					
		    		updateButtonCaptions();
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)); 
			dlg.show();
			break;
		}
		// Only the end's hour and minute change; its day stays, so picking 09:00 for an item
		// starting at 10:00 the same day gives a negative length that constrainTimes corrects.
		case R.id.end_time_btn: {
			// set up proper time in dialog
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			cal.setTime(endDate);
			TimePickerDialog dlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
					cal.setTime(endDate);
		    		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    		cal.set(Calendar.MINUTE, minute);
					endDate = cal.getTime();
					
					//ensure event end time is valid
					constrainTimes();
					
		    		updateButtonCaptions();
				}
			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), format24);
			dlg.show();
			break;
		}
		case R.id.done_btn: {
			// validate and store data
			EditText name = (EditText) findViewById(R.id.name);
			EditText location = (EditText) findViewById(R.id.location);
			EditText notes = (EditText) findViewById(R.id.notes);
			System.out.println(name.getText().toString());
			// A title of only spaces counts as empty; the marker is set again and the screen stays
			// open.
			if (name.getText().toString().trim().length() <= 0) {
				Toast.makeText(this, SyncEngine.localizeString(EditEvent.this, "Your event must have a title"), Toast.LENGTH_SHORT).show();
				name.setError(ssbuilder);
				break;
			} else if (endDate.getTime() - startDate.getTime() < (15 * 60 * 1000)) {
				Toast.makeText(this, SyncEngine.localizeString(EditEvent.this, "Events must be at least 15 minutes long"), Toast.LENGTH_SHORT).show();
				break;
			} else {
				String exhibitorServerId = "";
				eventScheduleCheck(startDate,endDate);
				if (editingId != 0) {
				// Setting synced = 0 marks the row for the next upload. The start is saved in
				// seconds and the length in minutes as a float, e.g. 3,600,000 ms becomes 60.0;
				// the exhibitor link is left as it is.
				UserDatabase.getDatabase(this).execSQL("UPDATE userScheduleItems SET synced = 0, name = ?, date = ?, duration = ? , notes = ?, location = ? where rowid = ?",new String[] {name.getText().toString(),Long.toString(startDate.getTime()/1000),Float.toString((endDate.getTime() - startDate.getTime()) / 60f / 1000),notes.getText().toString(),location.getText().toString(), Long.toString(editingId)});
                
				}
				else {
					eventScheduleCheck(startDate,endDate);
					
					// With no linked exhibitor the empty string is stored as exhibitorServerId.
					if(exhibitorId != null) {
						Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT serverID from exhibitors WHERE rowId = ?", new String[] {exhibitorId});
						exhibitor.moveToFirst();
						exhibitorServerId = exhibitor.getString(0);
					}

					// New rows get a fixed colour value and carry the exhibitor's server id
					// instead of its local rowId.
					UserDatabase.getDatabase(this).execSQL("INSERT INTO userScheduleItems (name, date, duration, color, notes, location, exhibitorServerId) values (?, ?, ?, ?, ?, ?, ?)",new String[] {name.getText().toString(),Long.toString(startDate.getTime() / 1000),Float.toString((endDate.getTime() - startDate.getTime()) / 60f / 1000),Integer.toString(0x000020C1),notes.getText().toString(),location.getText().toString(), exhibitorServerId});
				}
				
				Intent intent = new Intent(this,MySchedule.class);
				// Result code 1 with the start in milliseconds lets the caller tell a save from
				// Cancel's 0.
				intent.putExtra("currentDate", startDate.getTime());
				setResult(1,intent);
				// The schedule upload timer is started only when at least one friend has
				// shareSchedule = 1.
				if (UserDatabase.queryHasResults(this, "SELECT rowid FROM friends WHERE shareSchedule = 1", null)) {
					SyncEngine.setScheduleUpdateTimer(this);
				}
				finish();
			}
			break;
		}
		case R.id.revert_btn: {
			// Result 0 with no data tells the caller nothing was saved.
			setResult(0, null);
			finish();
			break;
		}
        // Reached only after setupExhibitorLink has made the row visible and clickable.
        case R.id.rlExhibitor: {
            if(exhibitorId != null) {
            	Intent i = new Intent(this, ExhibitorDetail.class);
        		i.putExtra("id", Long.parseLong(exhibitorId));
        		startActivity(i);
            } else {
            	System.out.println("Error linking to exhibitor");
            }
        	
        }
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {		
		EditText name = (EditText) findViewById(R.id.name);
        if (name.getText().toString().trim().length() < 1) {
          name.setError(ssbuilder);
        } else {
          name.setError(null);
        }		
	}
}
