/*
 * Shows one day of a schedule in a ScheduleView, with a Spinner of day labels running from the
 * earliest schedule date for getNumberOfDays days. A spinner position becomes a date (earliest
 * date plus that many days) that is pushed into the view. onActivityResult turns a returned date
 * back into a spinner position, which routes through the same selection handler. New events open
 * EditEvent with the view's current date, from either action bar index 0 or the options menu. A
 * long press stores the touched row id in contextMenuRowid, which the context item handler then
 * uses to view or remove that item.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MySchedule extends TimedActivity implements AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener {

	public MySchedule(){
		super();
	}
	
	/**
	 * The view's current date goes as epoch milliseconds under request code 0; EditEvent's reply
	 * comes back through onActivityResult.
	 */
	public void createNewEvent(){
		Intent i = new Intent(this, EditEvent.class);
		i.putExtra("date", ((ScheduleView)findViewById(R.id.schedule)).getCurrentDate().getTime());
		i.putExtra("editable", true);
		startActivityForResult(i, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(data != null){
			Bundle extras = data.getExtras();
			if(extras != null && extras.containsKey("currentDate")){
				Date currentDate = new Date(extras.getLong("currentDate"));
				// Whole days are taken by truncating division, so a difference of 190,800,000 ms
				// (2 days 5 hours) gives 2.
				long dt = ((currentDate.getTime() - FMDatabase.getEarliestScheduleDate(this).getTime())/24/60/60/1000);
				Spinner spinner = (Spinner)findViewById(R.id.daypicker);
				// Moving the spinner makes onItemSelected set the schedule view to that day, so
				// the view is not updated directly here.
				spinner.setSelection((int)dt);
			}else if(extras != null && extras.containsKey("meetingAccepted")){

			}
		}
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Only the first action bar button is handled; any other index does nothing.
		if (index == 0) createNewEvent();
	}
	
	
	
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
		Date earliestDate = FMDatabase.getEarliestScheduleDate(this);
		// With an ArrayAdapter the item id equals the position. The int constant times the long id
		// is computed as a long, so id 2 gives earliest + 172,800,000 ms without overflow.
		Date newDate = new Date(earliestDate.getTime()+(86400000*arg3));
		System.out.println("Setting schedule begin date as: "+newDate.getTime()/1000);
		sv.setCurrentDate(newDate);
	}

	public void onNothingSelected(AdapterView<?> arg0) {
		
	}


    /**
     * Scrolls the schedule so the current hour is at the top. hourHeight is in density-independent
     * units scaled by dpi/160: 60 at 240 dpi gives 90 px, so at 14:xx y is 1260.
     */
    final Runnable scrollDown = new Runnable(){
            public void run(){
            	ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
            	float scale = (float)(getBaseContext().getResources().getDisplayMetrics().densityDpi/160.0);
            	int hourScaledHeight = (int)(sv.hourHeight * scale);
            	Date date = new Date();
            	// getHours uses the device's default time zone, and minutes are ignored.
            	int y = hourScaledHeight*date.getHours();
            	findViewById(R.id.scrollview).scrollTo(0, y);
            }    
        };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("My Schedule");
		setContentView(R.layout.my_schedule);
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setText("My Schedule");

		ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
		Date startDate = FMDatabase.getEffectiveDate(this);
		sv.setCurrentDate(startDate);
		
		// Long presses on the schedule now reach onCreateContextMenu with a
		// ScheduleView.ContextMenuInfo.
		registerForContextMenu(sv);
		
		Spinner spinner = (Spinner)findViewById(R.id.daypicker);
		
		JSONObject show = SyncEngine.getShowRecord(this);
		
		// The logo is only set when the show record has the key and the image lookup returns a
		// bitmap.
		if (show.has("sponsor_logo_url")) {
            Bitmap logo = ImageCaching.imageForURL(this, show.optString("sponsor_logo_url"), false);
            if (logo != null) {
            	ImageView sponsorLogoView = (ImageView)findViewById(R.id.sponsor);
            	sponsorLogoView.setImageBitmap(logo);
            }
        }
		
		// cal walks forward one day per label from the earliest date, while testCal holds the
		// start date so its index can be found.
		int n = FMDatabase.getNumberOfDays(this);
		String[] array = new String[n];
		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		Calendar testCal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		testCal.setTime(startDate);
		cal.setTime(FMDatabase.getEarliestScheduleDate(this));

		SimpleDateFormat inFormat = new SimpleDateFormat(SyncEngine.localizeString(this, "dateFormatString", "EEEE, MMM d"));
		inFormat.setTimeZone(FMDatabase.getTimeZone(this));
		int startPosition = 0;
		for(int i=0;i<n;i++){
			// The match compares full timestamps, so with earliest Monday 00:00 and start
			// Wednesday 00:00 the index is 2. A start date with a different time of day matches no
			// label and leaves position 0.
			if(testCal.getTime().equals(cal.getTime())){
				startPosition = i;
			}
			array[i] = inFormat.format(cal.getTime());
	    	// Days are added in the show's time zone, so month ends roll over into the next month.
	    	cal.add(Calendar.DAY_OF_MONTH, 1);
		}

    	actionBar.setOnItemPressedListener(this);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
    	// The listener is set before the adapter and selection, so the initial selection is also
    	// delivered to onItemSelected.
    	spinner.setOnItemSelectedListener(this);
    	spinner.setAdapter(adapter);
    	spinner.setSelection(startPosition);
    	
 
        Handler handler = new Handler();
        // Posting defers the scroll until after onCreate has returned.
        handler.postDelayed(scrollDown, 10);
 	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override 
	protected void onResume() { 
		ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
		// Clearing the cache before invalidating makes the view redraw from current data, for
		// example after EditEvent has saved an item.
		sv.resetCache();
		sv.invalidate();
	    sv.postInvalidate();
	    super.onResume();
	}
	
	@Override
	protected void onStop() {
		ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
		sv.resetCache();
		super.onStop();
	}
	
	/**
	 * The first id belongs to the options menu; the other two are context menu items.
	 */
	private final int MENU_NEW_EVENT = Menu.FIRST;
	private final int MENU_VIEW_EVENT = Menu.FIRST+1;
	private final int MENU_REMOVE_EVENT = Menu.FIRST+2;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if (item.getItemId() == MENU_NEW_EVENT){
			createNewEvent();
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_NEW_EVENT, 0, R.string.new_event).setIcon(android.R.drawable.ic_menu_add);
		return true;
	}
	
	/**
	 * Row id of the last long-pressed item, written in onCreateContextMenu and read in
	 * onContextItemSelected.
	 */
	long contextMenuRowid;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		if(v.getId() == R.id.schedule){
			ScheduleView.ContextMenuInfo cmi = (ScheduleView.ContextMenuInfo)menuInfo;
			
			contextMenuRowid = cmi.rowid;
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT scheduleServerId, rowid FROM userScheduleItems WHERE rowid = ?", new String[]{Long.toString(contextMenuRowid)});
			// A row with a non-empty scheduleServerId is labelled as a bookmark. Both label sets
			// use the same ids, so the selection handler treats them alike.
			if(c.moveToFirst() && !c.isNull(0) && c.getString(0).length() > 0){
				menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Bookmark"));
				menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Bookmark", "Remove Bookmark"));
			}else{
				menu.add(0, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Event"));
				menu.add(0, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Event", "Remove Event"));
			}
			c.close();
		}else{
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}  
	  
	@Override
	public boolean onContextItemSelected(MenuItem item){
		switch(item.getItemId()){
		   case MENU_REMOVE_EVENT :
			   ScheduleView svr = (ScheduleView)findViewById(R.id.schedule);
			   svr.removeEventWithRowid(contextMenuRowid);
			   break;
		   case MENU_VIEW_EVENT :
			   ScheduleView svo = (ScheduleView)findViewById(R.id.schedule);
			   svo.openEventWithRowid(contextMenuRowid);
			   break;
		}
		// The base class is called even after a handled item, and its result is what gets
		// returned.
		return super.onContextItemSelected(item);
	}
	
}
