/*
 * Builds the meeting-booking screen for one exhibitor, either for a single staff member (when an
 * "attendeeid" extra is present) or for all of that exhibitor's staff together. Staff JSON from
 * SyncEngine is turned into MeetingBlocks, busy time is cut out of each member's meeting slots by
 * handleConflicts, and in the all-staff case the results are unioned by mergeBlocks. The free
 * blocks go to the ScheduleView, and a day spinner is filled with one label per day, where each
 * spinner position indexes the view's date list. When the view reports a picked block through
 * eventScheduled, MeetingRequestDetail is started for a result, and an OK result closes this
 * screen with OK too.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.Utils.MeetingBlock;
import com.talnora.android.followme.Utils.ScheduleListener;
import com.talnora.android.followme.asceports13.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingSchedule extends TimedActivity implements OnItemSelectedListener, ScheduleListener {

    /**
     * Read from the intent in onCreate before the first getAttendeeInfo call, which needs it to
     * fetch the staff JSON.
     */
    private String exhibitorServerId;

    /** Called when the activity is first created. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.schedule_meeting);
	ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
	actionBar.setText(SyncEngine.localizeString(this, "Schedule Meeting"));
	Bundle extras = this.getIntent().getExtras();
	exhibitorServerId = extras.getString("exhibitorserverid");
	String attendeeId = "";
	setTimedAction("Meeting Schedule");
	setTimedId(exhibitorServerId);
	if (getAttendeeInfo() == null) {
	    finish();
	    return;
	}
	
	// Gives labels such as "Monday, Mar 4", which serve both as spinner text and as the key that
	// keeps one entry per day; they carry no year.
	SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE',' MMM d");
	dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
	ArrayList<Date> allDates = new ArrayList<Date>();
	ArrayList<String> formattedDates = new ArrayList<String>();

	ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);

	if (extras.containsKey("attendeeid")) {
	    attendeeId = extras.getString("attendeeid");
	    JSONObject staffMember = getAttendeeInfo(attendeeId);
	    if (staffMember == null) {
		finish();
		return;
	    }
	    JSONArray jsonArray = staffMember.optJSONArray("meeting_slots");	    
	    // Every block is tagged with attendeeId, so the attendee filter in handleConflicts keeps
	    // all of them here.
	    ArrayList<MeetingBlock> meetingSlots = convertToMeetingBlock(jsonArray, attendeeId);
	    jsonArray = staffMember.optJSONArray("busy_slots");
	    ArrayList<MeetingBlock> busySlots = convertToMeetingBlock(jsonArray, attendeeId);
	    
	    // handle conflicts
	    scheduleView.setMeetingSlots(handleConflicts(meetingSlots, busySlots, attendeeId));
	    
	    /**
	     *  modify meeting blocks to a day, for displaying scheduleView
	     */                	    
	    Date startTimes[] = new Date[meetingSlots.size()];
	    Date endTimes[] = new Date[meetingSlots.size()];
	    for (int i = 0; i < meetingSlots.size(); i++) {
		Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
		Date start = meetingSlots.get(i).start;
		Date end = meetingSlots.get(i).end;
		
		// Moves c to the slot's day by zeroing hour and minute; seconds and milliseconds stay, so
		// a 14:30:15 start gives 00:00:15 that day.
		c.setTime(start);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		
		if (start != null && end != null) {
		    startTimes[i] = start;
		    endTimes[i] = end;
		} else {
		    continue;
		}
					
		String startFormatted = dayFormatter.format(start);
		// Only the first slot seen on a day adds to allDates and formattedDates, so the two lists
		// grow in step with one entry per day.
		if (!formattedDates.contains(startFormatted)) {
		    allDates.add(c.getTime());
		    formattedDates.add(startFormatted);
		}
	    }
	    
	    scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);	    
	    ScheduleView.addListener(this);
	    registerForContextMenu(scheduleView);
	    
	    Spinner spinner = (Spinner) findViewById(R.id.schdaypicker);
	    // Orders labels by parsing them back; a label that fails to parse compares as equal.
	    Collections.sort(formattedDates, new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
		    int i = 0;
		    try {
			i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
		    } catch (ParseException e) {
		    }
		    return i;
		}
	    });

	    Collections.sort(allDates, new Comparator<Date>() {
		@Override
		public int compare(Date o1, Date o2) {
		    return o1.compareTo(o2);
		}
	    });
	    
	    ArrayAdapter<String> dates = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formattedDates);
	    // Spinner position i must name the same day as allDates entry i, since onItemSelected uses
	    // the position as an index into the view's dates; both lists are sorted by date for this.
	    scheduleView.setDates(allDates);
	    dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(dates);
	    spinner.setOnItemSelectedListener(this);
	} else {	    
	    JSONArray allStaff = getAttendeeInfo();
	    ArrayList<Date> startTimesList = new ArrayList<Date>();
	    ArrayList<Date> endTimesList = new ArrayList<Date>();
	    
	    ArrayList<MeetingBlock> allMeetingSlots = new ArrayList<MeetingBlock>();
	    
	    // A failure inside one member's entry is caught below and skips only the rest of that
	    // member, not the other staff.
	    for (int j = 0; j < allStaff.length(); j++) {
		try {
		    JSONObject oneStaff = allStaff.getJSONObject(j);
		    JSONArray oneStaffMeetings = oneStaff.optJSONArray("meeting_slots");
		    ArrayList<MeetingBlock> oneMemberAvailibility = convertToMeetingBlock(oneStaffMeetings, oneStaff.optString("attendee_id"));
		    ArrayList<MeetingBlock> oneMemberBusySlots = convertToMeetingBlock(oneStaff.optJSONArray("busy_slots"), oneStaff.optString("attendee_id"));
		    // Each member's free slots are pooled here, so overlapping slots of different members
		    // sit side by side until mergeBlocks unions them.
		    allMeetingSlots.addAll(handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaff.optString("attendee_id")));
		    
		    for (int i = 0; i < oneMemberAvailibility.size(); i++) {
			Date start = oneMemberAvailibility.get(i).start;
			Date end = oneMemberAvailibility.get(i).end;
			Calendar c = new GregorianCalendar(FMDatabase.getTimeZone(this));
			c.setTime(start);
			// Unlike the single-member branch, only the hour is zeroed, so the minute of the first
			// slot on each day stays in the stored date.
			c.set(Calendar.HOUR_OF_DAY, 0);
			
			if ((start != null) && (end != null)) {
			    startTimesList.add(i, start);
			    endTimesList.add(i, end);
			} else {
			    continue;
			}
			
			String startFormatted = dayFormatter.format(start);
			if (!formattedDates.contains(startFormatted)) {
			    allDates.add(c.getTime());
			    formattedDates.add(startFormatted);
			}
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	    
	    // Turns the pooled slots into a union, so the view shows a time as free if any staff
	    // member is free then.
	    ArrayList<MeetingBlock> mergedMeetingSlots = mergeBlocks(allMeetingSlots);
	    
	    scheduleView.setMeetingSlots(mergedMeetingSlots);
	    registerForContextMenu(scheduleView);
	    
	    Spinner spinner = (Spinner) findViewById(R.id.schdaypicker);
	    scheduleView.setAttendeeInfo(exhibitorServerId, attendeeId);
	    ScheduleView.addListener(this);
	    	    	    
	    Collections.sort(formattedDates, new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
		    int i = 0;
		    try {
			i = dayFormatter.parse(o1).compareTo(dayFormatter.parse(o2));
		    } catch (ParseException e) {
		    }
		    
		    return i;
		}
	    });

	    Collections.sort(allDates, new Comparator<Date>() {
		@Override
		public int compare(Date o1, Date o2) {
		    return o1.compareTo(o2);
		}
	    });
	    
	    ArrayAdapter<String> dates = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formattedDates);
	    scheduleView.setDates(allDates);
	    dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(dates);
	    spinner.setOnItemSelectedListener(this);	    
	}
    }
 
    /**
     * Mutates the blocks it is given: the list is a new one, but start, end and attendeeId are
     * changed on the shared block objects, and attendeeId is cleared on each block it visits. For
     * example, 9:00–10:00, 10:00–11:00 and 13:00–14:00 become 9:00–11:00 and 13:00–14:00.
     */
    private ArrayList<MeetingBlock> mergeBlocks(ArrayList<MeetingBlock> allBlocks) {
	ArrayList<MeetingBlock> newBlocks = new ArrayList<MeetingBlock>();
	newBlocks.addAll(allBlocks);
	
	// i only advances once no more blocks merge into block i
	for (int i = 0; i < newBlocks.size() - 1; ) {
	    boolean foundIntersection = false;
	    MeetingBlock iBlock = newBlocks.get(i);
	    iBlock.attendeeId = null;
	    for (int j = i + 1; j < newBlocks.size(); ) {
		MeetingBlock jBlock = newBlocks.get(j);
		jBlock.attendeeId = null;
		// True when the blocks overlap or only touch, since the comparisons include equality, so a
		// block ending at 10:00 merges with one starting at 10:00.
		if ((iBlock.end.compareTo(jBlock.start) >= 0
			&& iBlock.end.compareTo(jBlock.end) <= 0)
		    || (iBlock.start.compareTo(jBlock.start) >= 0
			&& iBlock.start.compareTo(jBlock.end) <= 0)
		    || (jBlock.end.compareTo(iBlock.start) >= 0
			&& jBlock.end.compareTo(iBlock.end) <= 0)
		    || (jBlock.start.compareTo(iBlock.start) >= 0
			&& jBlock.start.compareTo(iBlock.end) <= 0)) {
		    
		    iBlock.start = new Date((Math.min(iBlock.start.getTime(), jBlock.start.getTime())));
		    iBlock.end = new Date((Math.max(iBlock.end.getTime(), jBlock.end.getTime())));
		    newBlocks.remove(jBlock);
		    foundIntersection = true;
		    
		    // j is not advanced because remove shifted the next block into position j.
		    continue;
		}
		
		j++;
	    }
	    
	    // After a merge block i has grown and may now reach blocks already passed over, so the
	    // same i is scanned again until a full pass merges nothing.
	    if (!foundIntersection) {
		i++;
	    }
	}
	
	return newBlocks;
    }

    /**
     * Returns the free parts of attendeeId's meeting slots after subtracting that attendee's busy
     * blocks; a slot can split into several blocks or vanish. Example: slot 9:00–12:00 with busy
     * 10:00–11:00 gives 9:00–10:00 and 11:00–12:00; busy 8:00–9:30 leaves 9:30–12:00; busy
     * 8:00–13:00 drops the slot.
     */
    public static ArrayList<MeetingBlock> handleConflicts(ArrayList<MeetingBlock> meetingList, 
	    ArrayList<MeetingBlock> busyList, String attendeeId) {
	
	ArrayList<MeetingBlock> finalSlots = new ArrayList<MeetingBlock>();
	
	// Sorting by start matters because meetingStart only moves forward: with busy 11:00–11:30
	// handled before 10:00–10:30, 9:00–11:00 would already be emitted and the later block skipped
	// as ending before 11:30.
	ArrayList<MeetingBlock> sortedBusy = new ArrayList<MeetingBlock>(busyList);
	Collections.sort(sortedBusy, new Comparator<MeetingBlock>() {
	    @Override
	    public int compare(MeetingBlock o1, MeetingBlock o2) {
		return o1.start.compareTo(o2.start);
	    }
	});
	
	for (MeetingBlock ms : meetingList) {
	    
	    // Blocks of other attendees are dropped from the result, not just left uncut.
	    if (!ms.attendeeId.equals(attendeeId)) {
		continue;
	    }
	    
	    Date meetingStart = ms.start;
	    Date meetingEnd = ms.end;	    
	    boolean validSlot = true;
	    
	    for (MeetingBlock bs : sortedBusy) {

		if (!bs.attendeeId.equals(attendeeId)) {
		    continue;
		}
		
		Date busyStart = bs.start;
		Date busyEnd = bs.end;
		
		// Touching counts as no conflict: busy 8:00–9:00 leaves a 9:00 slot start untouched.
		if (busyEnd.compareTo(meetingStart) <= 0 || busyStart.compareTo(meetingEnd) >= 0) {
		    continue;
		}
		
		// Reached only when the busy block overlaps. When it starts after the slot start: if it
		// lies strictly inside, the part before it is emitted and the slot continues after it;
		// otherwise the slot is cut at busyStart.
		if (busyStart.compareTo(meetingStart) > 0) {
		    if (busyStart.compareTo(meetingStart) > 0 && busyEnd.compareTo(meetingEnd) < 0) {
			MeetingBlock block = new MeetingBlock(meetingStart, busyStart);
			block.attendeeId = attendeeId;
			finalSlots.add(block);
			meetingStart = busyEnd;
		    } else {
			meetingEnd = busyStart;
		    }
		    continue;
		}
		
		// The busy block starts at or before the slot start: the slot is gone, or resumes after it.
		if (busyEnd.compareTo(meetingEnd) >= 0) {
		    validSlot = false;
		    break;
		} else {
		    meetingStart = busyEnd;
		}
	    }
	    
	    if (validSlot) {
		MeetingBlock block = new MeetingBlock(meetingStart, meetingEnd);
		block.attendeeId = attendeeId;
		finalSlots.add(block);
	    }
	}
	
	return finalSlots;
    }
    
    /**
     * Returns null when there is no staff list; onCreate then closes the screen.
     */
    private JSONArray getAttendeeInfo() {
	JSONArray meetingJSON = null;
	
	try {
	    meetingJSON = SyncEngine.getMeetingJSON(this, exhibitorServerId);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return meetingJSON;
    }

    /**
     * Fetches the full staff list again and returns the first entry whose attendee_id matches, or
     * null if none does.
     */
    private JSONObject getAttendeeInfo(String attendeeId) {
	JSONArray allStaff = getAttendeeInfo();

	for (int i = 0; i < allStaff.length(); i++) {
	    JSONObject jsonObject;
	    try {
		jsonObject = allStaff.getJSONObject(i);
		
		if (jsonObject.optString("attendee_id").equals(attendeeId)) {
		    return jsonObject;
		}
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
	return null;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	ScheduleView scheduleView = (ScheduleView) findViewById(R.id.schscheduleview);
	// The position is used directly as an index into the view's dates, relying on the spinner
	// labels and dates sharing one order.
	scheduleView.setCurrentDate(scheduleView.dates.get(position));
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
	// Records a cancel result before finishing; the key event is still passed on to the
	// superclass.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    setResult(RESULT_CANCELED);
	    finish();
	}
	return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Clears drawable callbacks and detaches child views so the view tree can be released once the
	// activity is gone.
	unbindDrawables(findViewById(R.id.rootlayout));
	System.gc();
    }
    
    private void unbindDrawables(View view) {
	if (view.getBackground() != null) {
	    view.getBackground().setCallback(null);
	}
	if (view instanceof ViewGroup) {
	    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		unbindDrawables(((ViewGroup) view).getChildAt(i));
	    }
	    // AdapterView subclasses throw UnsupportedOperationException from removeAllViews, so their
	    // children are only unbound.
	    if (view instanceof AdapterView<?>) {
		// do nothing
	    } else {
		((ViewGroup) view).removeAllViews();
	    }
	}
    }

    @Override
    public void eventScheduled(MeetingBlock meetingBlock, String exhibitorserverid, String attendeeid) {
	// The request is built from the picked block: start and end as epoch milliseconds, and the
	// block's own attendeeId rather than the attendeeid argument.
	Intent i = new Intent(this, MeetingRequestDetail.class);
	JSONObject oneBlock = new JSONObject();
	try {
	    Date startDate = meetingBlock.start;
	    Date endDate = meetingBlock.end;
	    oneBlock.put("start_time", startDate.getTime());
	    oneBlock.put("end_time", endDate.getTime());
	    i.putExtra("meetingjson", oneBlock.toString());
	    i.putExtra("exhibitorserverid", exhibitorserverid);
	    i.putExtra("attendeeid", meetingBlock.attendeeId);
	    // A meeting id given to this screen is passed on unchanged to the request screen.
	    if (this.getIntent().getExtras().containsKey("meetingid")) {
		i.putExtra("meetingid", this.getIntent().getExtras().getString("meetingid"));
	    }
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivityForResult(i, 0);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public void onActivityResult(
	    int requestCode,
	    int resultCode,
	    Intent data
    )
    {
        // Only RESULT_OK closes this screen and passes OK up to its caller; other results leave
        // the schedule open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
    
    /**
     * Returns an empty list for a null array. Each entry uses start_time/end_time when start_time
     * is present and start/end otherwise, parsed by the Date(String) constructor; an entry that
     * throws while reading or parsing is skipped.
     */
    public static ArrayList<MeetingBlock> convertToMeetingBlock(JSONArray jsonArray, String attendeeId) {

	ArrayList<MeetingBlock> convertedBlocks = new ArrayList<MeetingBlock>();

	for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
	    try {
		Date startUTC;
		Date endUTC;
		
		JSONObject oneBlock = jsonArray.getJSONObject(i);		
		if (oneBlock.has("start_time")) {
		    startUTC = new Date(oneBlock.optString("start_time"));
		    endUTC = new Date(oneBlock.optString("end_time"));
		} else {
		    startUTC = new Date(oneBlock.optString("start"));
		    endUTC = new Date(oneBlock.optString("end"));
		}
		MeetingBlock block = new MeetingBlock(startUTC, endUTC);
		block.attendeeId = attendeeId;
		convertedBlocks.add(block);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	return convertedBlocks;
    }
}
