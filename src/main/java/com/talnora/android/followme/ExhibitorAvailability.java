/*
 * Lets a linked exhibitor staff member view and edit their meeting availability slots, and sends
 * those slots to a server. On creation the activity resolves the exhibitor and attendee ids.
 * GetMeetingJson then fetches the meeting data off the main thread and passes this attendee's
 * slots, sorted by start, to setupAvailabilityRows, which inflates one row per slot. Each row's
 * buttons open date or time pickers, and a choice is written into listOfDates only if it passes
 * constrainTimes; rows find their entry in that list through their integer tags. saveTimesToJSON
 * turns the rows into timesToUpload and UploadTimesTask posts it. Adding or deleting a slot
 * uploads silently, while Done and the back prompt upload with feedback and then close the screen.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExhibitorAvailability extends TimedActivity {
    /**
     * Button container; assigned in addNewRow and used by the delete listeners, so it is set once
     * any row exists.
     */
    private LinearLayout ll;
    /**
     * Start and end instants per slot, indexed by each row's integer tag. An index is the list's
     * size when its row was added, and the row buttons read this list at click time, so they
     * always see the latest accepted edit.
     */
    private List<HashMap<String, Date>> listOfDates;
    private String exhibitorId;
    private String attendeeId;
    /**
     * Set by any add, delete or picker confirmation and never cleared in this class, so once it is
     * set, pressing back always asks whether to save.
     */
    boolean changesMade = false;
    /**
     * Rebuilt by saveTimesToJSON right before each UploadTimesTask starts; the task reads it on
     * its background thread.
     */
    private JSONArray timesToUpload;

    /**
     * Fetches the meeting data for the exhibitor id passed to execute and returns this attendee's
     * slots sorted by start time.
     */
    private class GetMeetingJson extends AsyncTask<String, Void, JSONArray>  {
	    ProgressDialog pd;
	    /**
	     * Separates an error (no data or a JSON failure) from finding no entry for this attendee,
	     * which returns null without setting it.
	     */
	    boolean failed = false;

	    @Override
	    public void onPreExecute() {
	        pd = ProgressDialog.show(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, "Loading..."), SyncEngine.localizeString(ExhibitorAvailability.this, "Please wait..."), false);
	    }

	    @Override
	    public JSONArray doInBackground(String... parameters) {
			// Downloads first and then reads back what was stored, so the lookup sees fresh data
			// when the download succeeds.
			SyncEngine.downloadMeetingJSON(ExhibitorAvailability.this, parameters[0]);
			JSONArray allEmployees = SyncEngine.getMeetingJSON(ExhibitorAvailability.this, parameters[0]);
			if (allEmployees != null) {
	            try {
	            	for (int i = 0; i < allEmployees.length(); i++) {
	            		JSONObject obj = allEmployees.getJSONObject(i);
	            		// Only the first entry whose attendee_id matches is used, because the loop
	            		// returns from inside.
	            		if (obj.getString("attendee_id").equals(attendeeId)) {
	            			JSONArray employeeTime = obj.getJSONArray("meeting_slots");
	            			List<JSONObject> times = new ArrayList<JSONObject>();
            				for (int j = 0; j < employeeTime.length(); j++) {
            					times.add(employeeTime.getJSONObject(j));
            				}
            				// Slots are copied into a List so that Collections.sort can order them
            				// by parsed start_time; they are then copied back into a new
            				// JSONArray.
            				Collections.sort(times, new Comparator<JSONObject> () {
            					@Override
            					public int compare(JSONObject time1, JSONObject time2) {
                    				SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
                    				int compareTo = 0;
                    				// A start_time that fails to parse leaves compareTo at 0, so
                    				// that pair counts as equal instead of aborting the sort.
                    				try {
										Date date1 = formatter.parse(time1.getString("start_time"));
		                            	Date date2 = formatter.parse(time2.getString("start_time"));
		                            	compareTo = date1.compareTo(date2);
									} catch (Exception e) {
										e.printStackTrace();
									}
                    				return compareTo;
            					}
            				});
            				JSONArray array = new JSONArray();
            				for (JSONObject time: times)
            					array.put(time);
	            			return array;
	            		}
	            	}
				} catch (Exception e) {
					e.printStackTrace();
					failed = true;
				}
			} else
				failed = true;
			// Reached when no entry matched or after an error; failed tells onPostExecute which
			// one happened.
			return null;
	    }

	    @Override
	    public void onPostExecute(JSONArray result) {
	    	pd.dismiss();
	    	// An error closes the screen. A null result without a failure leaves the list empty,
	    	// so slots can still be added.
	    	if (failed) {
	    		Toast.makeText(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, "availabilityUpdateFail", "An error has occurred. Please try again later."), Toast.LENGTH_SHORT).show();
	    		finish();
	    	}
	    	else if (result != null)
	    		setupAvailabilityRows(result);
	    }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	setContentView(R.layout.exhibitor_availability);
    	Button addRowBtn = (Button)findViewById(R.id.addViewBtn);
    	addRowBtn.setText(SyncEngine.localizeString(this, "Add Slot"));
    	// Add Slot creates a one-hour slot, then uploads the whole list at once with no progress
    	// dialog or result toast.
    	addRowBtn.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// Any exception while building the row closes the activity.
    			try {
    				if (!isConnectedToInternet())
    					popNoInternetDialog();
    				else {
	    				addNewRow();
	    				saveTimesToJSON(false, true);
    				}
    			} catch(Exception e) {
    				e.printStackTrace();
    				finish();
    			}
    		}
    	});
    	Button doneBtn = (Button)findViewById(R.id.doneBtn);
    	doneBtn.setText(SyncEngine.localizeString(this, "Done"));
    	// Done uploads with a progress dialog and closes the screen after the result toast,
    	// whether the upload succeeded or not.
    	doneBtn.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			if (!isConnectedToInternet())
    				popNoInternetDialog();
    			else
    				saveTimesToJSON(true, false);
    		}
    	});
        ActionBar ab = (ActionBar)findViewById(R.id.action_bar);
        ab.setText(SyncEngine.localizeString(this, "Set Availability"));
        // Loading starts only after the layout exists, because the task's result inflates rows
        // into llButtons.
        getEmployeeAvailability();
    }
    
    /**
     * The OK button closes the activity, so the screen cannot be used without a connection.
     */
    private void popNoInternetDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(SyncEngine.localizeString(this, "Internet Required"));
    	builder.setMessage(SyncEngine.localizeString(this, "editAvailabilityNoInternet", "Editing your availability requires access to the Internet. Please connect to wi-fi or cellular data and try again."));
    	builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogInterface, int i) {
    			finish();
    		}
    	});
    	builder.show();
    }
    
    /**
     * Needs an active network that reports both connected and available; if any check fails, the
     * result is false.
     */
    private boolean isConnectedToInternet() {
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService
				(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i == null)
			return false;
		if (!i.isConnected())
			return false;
		if (!i.isAvailable())
			return false;
    	return true;
    }
    
    /**
     * Resolves the exhibitor and attendee ids, then starts GetMeetingJson when both are present
     * and a connection exists.
     */
    private void getEmployeeAvailability() {
    	listOfDates = new ArrayList<HashMap<String, Date>>();
    	String staffId = getSharedPreferences("Prefs", 0).getString("linkedStaffId", "");
    	// finish() only schedules the close, so the method still carries on below with an empty
    	// staff id.
    	if (staffId.length() < 1)
    		finish();
    	exhibitorId = getSharedPreferences("Prefs", 0).getString("linkedExhibitorId", "");
    	attendeeId = SyncEngine.getFmid(this);
    	// When no exhibitor id is stored, the exhibitorStaff row whose serverId equals the linked
    	// staff id supplies it. If no row matches, the id stays empty.
    	if (exhibitorId == null || exhibitorId.length() == 0) {
    		Cursor exhId = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitorId FROM exhibitorStaff WHERE serverId = ?", new String[] { getSharedPreferences("Prefs", 0).getString("linkedStaffId", "") });
    		if (exhId.moveToFirst())
    			exhibitorId = exhId.getString(0);
    		exhId.close();
    	}
    	// An empty exhibitor id still passes this check; only null stops the request.
    	if (exhibitorId != null && attendeeId != null) {
    		if (!isConnectedToInternet())
				popNoInternetDialog();
    		else
    			new GetMeetingJson().execute(exhibitorId);
    	}
    }
    
    /**
     * Adds rows in the array's order, which GetMeetingJson has already sorted by start. A slot
     * that fails calls finish, though the loop goes on with the later slots.
     */
    private void setupAvailabilityRows(JSONArray currentAvailability) {
    	if (currentAvailability != null) {
    		for (int i = 0; i < currentAvailability.length(); i++) {
    			try {
    				addNewRow(currentAvailability, i);
    			} catch (Exception e) {
    				e.printStackTrace();
    				finish();
    			}
    		}
    	}
    }

    /**
     * Builds a default slot that starts at the top of the hour of the effective date and lasts one
     * hour, then renders it through the array-based addNewRow.
     */
    public void addNewRow() throws Exception {
    	changesMade = true;
		JSONArray currentAvailability = new JSONArray();
		JSONObject defaultBlockTime = new JSONObject();
		// Formats in the default zone but includes the offset (Z), so the instant survives the
		// parse in addNewRow(JSONArray, int).
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");

		Calendar cal = Calendar.getInstance();
		// The minute is zeroed in UTC and the seconds are kept. For example, an effective time of
		// 14:37:20 UTC gives a slot from 14:00:20 to 15:00:20 UTC.
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(FMDatabase.getEffectiveDate(this));
		cal.set(Calendar.MINUTE, 0);
		String blockStartDate = formatter.format(cal.getTime());
		
		cal.add(Calendar.HOUR_OF_DAY, 1);
		String blockEndDate = formatter.format(cal.getTime());
		defaultBlockTime.put("start_time", blockStartDate);
		defaultBlockTime.put("end_time", blockEndDate);
		currentAvailability.put(defaultBlockTime);
		addNewRow(currentAvailability, 0);
    }

	/**
	 * Parses slot i, appends its instants to listOfDates and inflates a row tagged with that
	 * index. Both strings must match yyyy/MM/dd HH:mm:ss Z, or a ParseException propagates to the
	 * caller.
	 */
	public void addNewRow(JSONArray currentAvailability, int i) throws Exception {
		JSONObject obj = currentAvailability.getJSONObject(i);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		SimpleDateFormat dateFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
		SimpleDateFormat timeFormatter;
		// Time captions follow the device's 12- or 24-hour setting, and all captions are shown in
		// the show's time zone from FMDatabase.
		boolean format24 = DateFormat.is24HourFormat(this);
		if (format24) {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
		}
		else {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
		}
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		Date startDate = formatter.parse(obj.getString("start_time"));
		Date endDate = formatter.parse(obj.getString("end_time"));

		dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		Calendar cal = Calendar.getInstance(FMDatabase.getTimeZone(this));
		cal.setTime(startDate);
		Date startDateTzCorrected = cal.getTime();
		cal.setTime(endDate);
		Date endDateTzCorrected = cal.getTime();
		
		HashMap<String, Date> dateMap = new HashMap<String,Date>();
		dateMap.put("start_time", startDateTzCorrected);
		dateMap.put("end_time", endDateTzCorrected);
	
		// The new index equals the current size; for example, the third row gets 2. The row tag
		// and every listener below use this same value.
		int position = listOfDates.size();
		listOfDates.add(position, dateMap);
		
		ll = (LinearLayout)findViewById(R.id.llButtons);
		LayoutInflater inflater = LayoutInflater.from(this);
		View individualRow = inflater.inflate(R.layout.exhibitor_availability_row, null);
		TextView fromText = ((TextView)individualRow.findViewById(R.id.from));
		TextView toText = ((TextView)individualRow.findViewById(R.id.to));
		Button fromDateBtn = ((Button)individualRow.findViewById(R.id.start_date_btn));
		Button fromTimeBtn = ((Button)individualRow.findViewById(R.id.start_time_btn));
		Button toDateBtn = ((Button)individualRow.findViewById(R.id.end_date_btn));
		Button toTimeBtn = ((Button)individualRow.findViewById(R.id.end_time_btn));
		Button deleteBtn = ((Button)individualRow.findViewById(R.id.delete_btn));
		
		fromDateBtn.setText(dateFormatter.format(startDateTzCorrected));
		fromDateBtn.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// Reads the map at click time rather than the dates parsed above, so the picker
    			// opens on the latest accepted value.
    			Date fromDate = listOfDates.get(position).get("start_time");
    			popDateDialog(v, fromDate, position, true);
    		}
    	});
		
		fromTimeBtn.setText(timeFormatter.format(startDateTzCorrected));
		fromTimeBtn.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Date fromTime = listOfDates.get(position).get("start_time");
    			popTimeDialog(v, fromTime, position, true);
    		}
    	});
		
		toDateBtn.setText(dateFormatter.format(endDateTzCorrected));
		toDateBtn.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Date toDate = listOfDates.get(position).get("end_time");
    			popDateDialog(v, toDate, position, false);
    		}
    	});
		
		toTimeBtn.setText(timeFormatter.format(endDateTzCorrected));
		toTimeBtn.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			Date toTime = listOfDates.get(position).get("end_time");
    			popTimeDialog(v, toTime, position, false);
    		}
    	});
	
		deleteBtn.setText(SyncEngine.localizeString(this, "Delete"));
		// Removes the row from the layout and uploads the remaining rows immediately and silently.
		deleteBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!isConnectedToInternet())
					popNoInternetDialog();
				else {
					// The delete button's direct parent is taken as the row, so the button must
					// sit directly inside the row's root view.
					View row = (View)v.getParent();
					ll.removeView(row);
					changesMade = true;
					listOfDates.remove(row.getTag());
					saveTimesToJSON(false, true);
				}
			}
		});
	
		fromText.setText(SyncEngine.localizeString(this, "From"));
		toText.setText(SyncEngine.localizeString(this, "To"));
		// The tag links the row back to its listOfDates entry for findViewWithTag and
		// saveTimesToJSON.
		individualRow.setTag(position);
		ll.addView(individualRow);
		ll.invalidate();
	}

	/**
	 * Captions a single button with either the long date or the localized time, both in the show's
	 * time zone.
	 */
	public void updateButtonCaptions(View viewToUpdate, Date newDate, boolean isDate) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		SimpleDateFormat timeFormatter;
		boolean format24 = DateFormat.is24HourFormat(this);
		if (format24) {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
		}
		else {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
		}
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		Button btn = (Button)viewToUpdate;
		if (isDate)
			btn.setText(dateFormatter.format(newDate));
		else
			btn.setText(timeFormatter.format(newDate));
	}
	
	/**
	 * Refreshes both end buttons of the row tagged with position; used after a start change has
	 * also moved the end.
	 */
	private void updateButtonCaptions(Date newDate, int position) {
		LinearLayout llButtons = (LinearLayout)findViewById(R.id.llButtons);
        View row = (View)llButtons.findViewWithTag(position);
        Button endTimeButton = (Button)row.findViewById(R.id.end_time_btn);
        updateButtonCaptions(endTimeButton, newDate, false);
        Button endDateButton = (Button)row.findViewById(R.id.end_date_btn);
        updateButtonCaptions(endDateButton, newDate, true);
	}

    /**
     * Opens a date picker on date as seen in the show's time zone. The chosen day replaces only
     * the year, month and day.
     */
    public void popDateDialog(final View view, final Date date, final int position, final boolean start) {
       	final GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
    	cal.setTime(date);
    	
		DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// Rebuilt from the captured date so the time of day is kept; for example, a 09:30
				// start moved to another day still starts at 09:30.
				final GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ExhibitorAvailability.this));
		    	cal.setTime(date);
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DAY_OF_MONTH, day);
				Date newDate = cal.getTime();
				HashMap<String, Date> dateMap = listOfDates.get(position);
				if (start) {
					// A start moved past the end gives the slot one hour; the end it will have is checked
					Date newEndDate = dateMap.get("end_time");
					// Example: a slot runs from 09:00 to 10:00 on one day. Picking the next day
					// makes the start 09:00 next day, which is after the end, so the end becomes
					// 10:00 next day.
					if (newDate.compareTo(newEndDate) > 0) {
						newEndDate = new Date(newDate.getTime() + (60 * 60 * 1000));
					}
					// Passing true skips the end-before-start check, so only the show window is
					// tested. A rejected change leaves the map and the captions untouched.
					if (!constrainTimes(newDate, newEndDate, true)) {
						updateButtonCaptions(view, newDate, true);
						updateButtonCaptions(newEndDate, position);
						dateMap.put("start_time", newDate);
						dateMap.put("end_time", newEndDate);
						listOfDates.set(position, dateMap);
					}
				}
				else {
					// An end change is checked against the stored start and rejected when it is
					// earlier; an end equal to the start is accepted.
					if (!constrainTimes((Date)dateMap.get("start_time"), newDate, false)) {
						updateButtonCaptions(view, newDate, true);
						dateMap.put("end_time", newDate);
						listOfDates.set(position, dateMap);
					}
				}
				// Set even when the change was rejected.
				changesMade = true;
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		 
		datePicker.show();
	}

	/**
	 * Opens a time picker in the show's time zone and the device's hour format. The choice
	 * replaces the hour and minute on the captured date, keeping its day and seconds.
	 */
	public void popTimeDialog(final View view, final Date date, final int position, final boolean start) {
		final GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(date);
		TimePickerDialog timePicker = new TimePickerDialog(this, new OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker timePicker, int hour, int minute) {
				final GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(ExhibitorAvailability.this));
				cal.setTime(date);
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				Date newDate = cal.getTime();
				HashMap<String, Date> dateMap = listOfDates.get(position);
				if (start) {
					// Moving the start keeps the slot's previous length
					long oldDuration = dateMap.get("end_time").getTime() - date.getTime();
					// Example: a slot from 09:00 to 10:30 lasts 90 minutes, so a new start of
					// 13:15 gives an end of 14:45.
					Date newEndDate = new Date(newDate.getTime() + oldDuration);
					if (!constrainTimes(newDate, newEndDate, true)) {
						updateButtonCaptions(view, newDate, false);
						updateButtonCaptions(newEndDate, position);
						dateMap.put("start_time", newDate);
						dateMap.put("end_time", newEndDate);
						listOfDates.set(position, dateMap);
					}
				}
				else {
					// An end time earlier than the stored start is rejected. The end's day is not
					// changed here, so an end on a later day can take any hour.
					if (!constrainTimes(dateMap.get("start_time"), newDate, false)) {
						updateButtonCaptions(view, newDate, false);
						dateMap.put("end_time", newDate);
						listOfDates.set(position, dateMap);
					}
				}
				changesMade = true;
			}
			
		}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
		timePicker.show();
	}
	
	// Returns true (and shows a toast) when the times are not acceptable
	private boolean constrainTimes(Date startDate, Date endDate, boolean startTimeChanged) {
		// Starts as bad and is cleared only when every check passes; the first failing check
		// decides which toast appears.
		boolean badTimes = true;
		// Both instants must lie between the earliest schedule date and the show end date, bounds
		// included, since only strict comparisons reject.
		if (startDate.compareTo(FMDatabase.getEarliestScheduleDate(this)) < 0)
			showErrorToast(SyncEngine.localizeString(this, "outsideShowDateError", "Please keep your availability within the dates of the show."));
		else if (endDate.compareTo(FMDatabase.getEarliestScheduleDate(this)) < 0)
			showErrorToast(SyncEngine.localizeString(this, "outsideShowDateError", "Please keep your availability within the dates of the show."));
		else if (startDate.compareTo(FMDatabase.getShowEndDate(this)) > 0)
			showErrorToast(SyncEngine.localizeString(this, "outsideShowDateError", "Please keep your availability within the dates of the show."));
		else if (endDate.compareTo(FMDatabase.getShowEndDate(this)) > 0)
			showErrorToast(SyncEngine.localizeString(this, "outsideShowDateError", "Please keep your availability within the dates of the show."));
		else if (!startTimeChanged && endDate.compareTo(startDate) < 0)
			showErrorToast(SyncEngine.localizeString(this, "endBeforeBeginError", "Make sure your availability doesn't end before it begins!"));
		else
			badTimes = false;
		return badTimes;
	}
	
	private void showErrorToast(String errorMessage) {
		Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds timesToUpload from the rows in their on-screen order and starts the upload.
	 * exitWhenFinished closes the screen after the result, and silent hides the dialog and the
	 * toasts.
	 */
	public void saveTimesToJSON(boolean exitWhenFinished, boolean silent) {
	    LinearLayout ll = (LinearLayout)findViewById(R.id.llButtons);
	    timesToUpload = new JSONArray();

		for (int i = 0; i < ll.getChildCount(); i++) {
    		View row = ll.getChildAt(i);
			// Ten digits, two each for year, month, day, hour and minute, all in UTC, so seconds
			// are dropped from the upload.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmm");
			dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				// A row's tag selects its entry. A failure here shows the error toast and returns
				// before any upload starts.
				HashMap<String, Date> dateMap = listOfDates.get((Integer)row.getTag());
				Date startDate = dateMap.get("start_time");
				Date endDate = dateMap.get("end_time");
				System.out.println(startDate);
				System.out.println(endDate);
				
        		JSONObject obj = new JSONObject();
            	obj.put("start", dateFormatter.format(startDate));
            	obj.put("end", dateFormatter.format(endDate));
            	timesToUpload.put(obj);
			}
			catch (Exception e) {
				e.printStackTrace();
				showErrorToast(SyncEngine.localizeString(this, "availabilityUpdateFail", "An error has occurred. Please try again later."));
				return;
			}
        }
    	System.out.println(timesToUpload.toString());

		// The array is uploaded even when empty, for example after the last row has been deleted.
		new UploadTimesTask(exitWhenFinished, silent).execute();
	}

    /**
     * Posts timesToUpload as the form field meeting_slots and reports whether the server answered
     * with result OK.
     */
    private class UploadTimesTask extends AsyncTask<Void, Void, Boolean>  {
	    ProgressDialog pd;
	    boolean exitWhenFinished;
	    boolean silent;
	    
	    public UploadTimesTask(boolean exitWhenFinished, boolean silent) {
	    	this.exitWhenFinished = exitWhenFinished;
	    	this.silent = silent;
	    }

	    @Override
	    public void onPreExecute() {
	    	// pd is created only when not silent, and onPostExecute dismisses it under the same
	    	// condition.
	    	if (!silent)
	    		pd = ProgressDialog.show(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, "Submitting"), SyncEngine.localizeString(ExhibitorAvailability.this, "Please wait"));
	    }

	    @Override
	    public Boolean doInBackground(Void... voids) {

	    	Boolean success = false;

	    	// The path is built from the app's abbreviation resource, the exhibitor id and the
	    	// attendee id.
	    	String url = "http://m.app-host.example/" + ExhibitorAvailability.this.getString(R.string.fm_abbreviation) + "/exhibitor_staff/" + ExhibitorAvailability.this.exhibitorId + "/availability/" + attendeeId;;

            try {
            	JSONObject objectToSend = new JSONObject();
            	objectToSend.put("meeting_slots", timesToUpload);

        	    HttpClient client = new DefaultHttpClient();
        	    HttpPost postRequest = new HttpPost(url);
        	    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        	    // The array is sent as its JSON text inside a URL-encoded form field.
        	    nvps.add(new BasicNameValuePair("meeting_slots", timesToUpload.toString()));
        	    postRequest.setEntity(new UrlEncodedFormEntity(nvps)); 
        	    HttpResponse response = client.execute(postRequest);
        	    HttpEntity entity = response.getEntity();
        	    StringBuilder sb = new StringBuilder();
        	    String linebuf;
        	    InputStream is = entity.getContent();
        	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        	    // Response lines are joined without separators and then parsed as a single JSON
        	    // object.
        	    while ((linebuf = reader.readLine()) != null) {
        	        sb.append(linebuf);
        	    }
        	    JSONObject responseObject = new JSONObject(sb.toString());
        	    is.close();
        	    // Only result OK counts as success. FAIL, any other value, a missing key or any
        	    // exception gives false.
        	    if (responseObject.getString("result").equals("FAIL")) { 
        	    } else if (responseObject.getString("result").equals("OK")) {
        	    	return true;
        	    }
            } catch (Exception e) {
            	e.printStackTrace();
            }
			return success;
	    }

	    @Override
	    public void onPostExecute(Boolean success) {
	    	// A silent upload reports nothing either way, so the user is not told when an add or
	    	// delete upload fails.
	    	if (!silent) {
	    		pd.dismiss();
		    	if (success) {
		    		Toast.makeText(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, "availabilityUpdateSuccess", "Your availability was successfully updated."), Toast.LENGTH_SHORT).show();
		    		// The exit follows the toast in both branches, so Done and the back prompt
		    		// close the screen even when the upload failed.
		    		if (exitWhenFinished)
			    		finish();
		    	}
		    	else {
		    		Toast.makeText(ExhibitorAvailability.this, SyncEngine.localizeString(ExhibitorAvailability.this, "availabilityUpdateFail", "An error has occurred. Please try again later."), Toast.LENGTH_SHORT).show();
		    		if (exitWhenFinished)
			    		finish();
		    	}
	    	}
	    }
	}
    
    @Override
    public void onBackPressed() {
    	// Cancel stays on the screen, No leaves without uploading, and Yes uploads with feedback
    	// and then closes.
    	if (changesMade) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(SyncEngine.localizeString(this, "Changes Made"));
	    	builder.setMessage(SyncEngine.localizeString(this, "changesMadeMessage", "You have made changes to your availability without saving them. Would you like to save them?"));
	    	builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
	    	builder.setNeutralButton(SyncEngine.localizeString(this, "No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
	    	builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					saveTimesToJSON(true, false);
				}
			});
	    	builder.show();
    	}
    	else
    		super.onBackPressed();
    }

}
