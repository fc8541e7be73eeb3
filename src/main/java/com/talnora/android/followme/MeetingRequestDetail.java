/*
 * Lets the user choose a start and end time inside one available meeting window, enter a topic and
 * a location, and then either insert a new meeting request or record proposed changes to an
 * existing meeting. onCreate reads the intent extras, sets default times and wires the views. The
 * time pickers in onClick change meetingStartTime, meetingEndTime and durationInMins, and
 * updateButtons then redraws the time labels. Scheduling runs checkRequiredFields, then
 * validateTimes (which calls matchStaffMember when no attendee was given), then requestMeeting or
 * proposeMeetingChanges. Each of those two writes through UserDatabase and starts a
 * SyncEngine.sendUserInformation thread before finishing.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for all four buttons and its own TextWatcher for both edit
 * fields, so one onClick and one onTextChanged serve every view.
 */
public class MeetingRequestDetail extends TimedActivity implements View.OnClickListener, TextWatcher {

    private String name;
    private Button btnCancel;
    private Button btnSchedule;
    private Button btnStart;
    private Button btnEnd;
    private EditText etTopic;
    private EditText etLocation;
    private Bundle extras;
    private String exhibitorServerId;
    private String attendeeId;
    /**
     * Bounds of the offered slot, read from the meetingjson extra as epoch milliseconds;
     * validateTimes rejects meeting times outside them.
     */
    private Date windowStartTime;
    private Date windowEndTime;
    /**
     * Meeting length in whole minutes. It is recomputed whenever either time changes, and
     * proposeMeetingChanges compares it with the stored duration.
     */
    private long durationInMins;
    private Context ctx;
    /**
     * "Required" text in a black span, set as the EditText error on any required field that is
     * empty.
     */
    private SpannableStringBuilder ssbuilder;
    private Date meetingStartTime;
    private Date meetingEndTime;
    /**
     * Pattern is picked from the device's 12/24-hour setting; its time zone is set in
     * updateButtons, so labels and toasts show event-zone times.
     */
    private SimpleDateFormat timeFormatter;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getApplicationContext();
        setContentView(R.layout.meeting_request_detail);
        JSONObject meetingSlot = new JSONObject();
        UserDatabase.logAction(this, "finalizing meeting request", this.exhibitorServerId, this.attendeeId);
        extras = getIntent().getExtras();
        // Without extras, or when meetingjson fails to parse, meetingSlot stays an empty object,
        // and optLong below then yields 0 for both window times.
        if (extras != null) {
            exhibitorServerId = extras.getString("exhibitorserverid");
            attendeeId = extras.getString("attendeeid");
            try {
                meetingSlot = new JSONObject(extras.getString("meetingjson"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.setTimedAction("Meeting Request Detail");
        this.setTimedId(attendeeId);

        String estring;
        ForegroundColorSpan fgcspan;

        // ARGB value for fully opaque black.
        int ecolor = 0xff000000;
        estring = "Required";
        fgcspan = new ForegroundColorSpan(ecolor);
        ssbuilder = new SpannableStringBuilder(estring);
        ssbuilder.setSpan(
                fgcspan,
                0,
                estring.length(),
                0
                );

        // The localized pattern keys fall back to "HH:mm" or "h:mm a" when no translation exists.
        if (android.text.format.DateFormat.is24HourFormat(ctx)) {
            timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString24", "HH:mm"));
        } else {
            timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString", "h:mm a"));
        }

        @SuppressWarnings("unused")
        SimpleDateFormat servertimes = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

        try {
            // optLong returns 0 for a missing key, which gives a Date at the epoch.
            windowStartTime = new Date(meetingSlot.optLong("start_time"));
            windowEndTime = new Date(meetingSlot.optLong("end_time"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvEmployee = (TextView) findViewById(R.id.tvEmployee);
        tvEmployee.setText("Employee");
        TextView etEmployeeName = (TextView) findViewById(R.id.etEmployeeName);
        // A null attendee means any staff member; in that case name stays unset until
        // matchStaffMember picks someone. If the id is not in the staff list, name becomes an
        // empty string.
        if (attendeeId != null) {
            JSONObject attendeeInfo = getAttendeeInfo(attendeeId);
            name = attendeeInfo != null ? attendeeInfo.optString("name") : "";
            etEmployeeName.setText(name);
        } else {
            etEmployeeName.setText("Any");
        }

        TextView tvTopic = (TextView) findViewById(R.id.tvTopic);
        tvTopic.setText(SyncEngine.localizeString(this.ctx, "Meeting Topic"));
        etTopic = (EditText) findViewById(R.id.etTopic);
        etTopic.setHint(SyncEngine.localizeString(this.ctx, "Enter a topic for your meeting"));
        etTopic.addTextChangedListener(this);

        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        tvLocation.setText(SyncEngine.localizeString(this.ctx, "Location"));
        etLocation = (EditText) findViewById(R.id.etLocation);
        etLocation.setHint(SyncEngine.localizeString(this.ctx, "Enter a location for your meeting"));
        etLocation.addTextChangedListener(this);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnCancel.setText(SyncEngine.localizeString(this.ctx, "Cancel"));

        btnSchedule = (Button) findViewById(R.id.btnSchedule);
        btnSchedule.setOnClickListener(this);
        // An existing meeting keeps its topic: the editable field is hidden, a read-only label is
        // shown, and the button proposes changes instead of requesting.
        if (extras.containsKey("meetingid")) {
            etTopic.setVisibility(View.GONE);
            findViewById(R.id.tvTopicUneditable).setVisibility(View.VISIBLE);
            btnSchedule.setText(SyncEngine.localizeString(this.ctx, "Propose Changes"));
        } else {
            btnSchedule.setText(SyncEngine.localizeString(this.ctx, "Request Meeting"));
        }

        // The default meeting starts at the window start and runs 30 minutes, clipped to the
        // window end. A 10:00–11:00 window gives 10:00–10:30 and a duration of 30; a 10:00–10:20
        // window gives 10:00–10:20 and a duration of 20.
        meetingStartTime = windowStartTime;
        long defaultLengthInMinutes = 30;
        Date temp = new Date(meetingStartTime.getTime() + (defaultLengthInMinutes*60*1000));
        if (temp.getTime() > windowEndTime.getTime()) {
            meetingEndTime = windowEndTime;
        } else {
            meetingEndTime = temp;
        }

        durationInMins = (meetingEndTime.getTime()-meetingStartTime.getTime())/(60*1000);

        // updateButtons formats meetingStartTime and meetingEndTime, so it has to run after both
        // are assigned; checkRequiredFields then marks empty fields straight away.
        updateButtons();
        checkRequiredFields();

        // Loads the stored location and topic. setText on etLocation fires onTextChanged, which
        // re-runs checkRequiredFields and clears the location error.
        if (extras.containsKey("meetingid")) {
            String meetingId = extras.getString("meetingid");
            Cursor meeting = UserDatabase.getDatabase(this).rawQuery("SELECT location, topic FROM meetings WHERE serverId = ?", new String[] {meetingId});
            meeting.moveToFirst();
            etLocation.setText(meeting.getString(0));
            ((TextView) findViewById(R.id.tvTopicUneditable)).setText(meeting.getString(1));
            meeting.close();
        }
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        // Back sets RESULT_CANCELED and finishes, and the event is still handed on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Linear search of the staff array for the first entry whose attendee_id string equals the
     * given id. An entry that raises JSONException is skipped, and null is returned when nothing
     * matches.
     */
    private JSONObject getAttendeeInfo(String attendeeId) {
        JSONObject jsonObject;
        JSONArray allStaff = getAttendeeInfo();
        for (int i = 0; i < allStaff.length(); i++) {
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

    /**
     * Returns null when SyncEngine.getMeetingJSON throws, since the exception is only printed.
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

    private void updateButtons(){
        // The zone is re-read from FMDatabase on every call, so times display in that zone rather
        // than the device zone.
        timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
        btnStart = (Button) findViewById(R.id.start_time_btn);
        btnStart.setOnClickListener(this);
        btnStart.setText(timeFormatter.format(meetingStartTime));

        btnEnd = (Button) findViewById(R.id.end_time_btn);
        btnEnd.setOnClickListener(this);
        btnEnd.setText(timeFormatter.format(meetingEndTime));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_time_btn) {
            // The picker opens on the current start time, expressed in the event time zone.
            GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
            cal.setTime(meetingStartTime);
            TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(MeetingRequestDetail.this));
                    // Duration is taken from the times before the start moves, so the end moves by
                    // the same amount: 10:00–10:30 with 11:15 picked becomes 11:15–11:45.
                    durationInMins = (meetingEndTime.getTime()-meetingStartTime.getTime())/(60*1000);

                    cal.setTime(meetingStartTime);
                    // Only hour and minute are replaced; the calendar date of the existing start
                    // is kept.
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);

                    meetingStartTime = cal.getTime();
                    meetingEndTime = new Date(meetingStartTime.getTime() + (durationInMins*60*1000));

                    updateButtons();
                }

            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
            dialog.show();

        } else if (v.getId() == R.id.end_time_btn) {
            GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
            cal.setTime(meetingEndTime);
            TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener(){
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(MeetingRequestDetail.this));

                    // Changing the end leaves the start fixed and recomputes the duration, which
                    // can come out below 15 or negative (start 10:00, end set to 9:45 gives -15).
                    // validateTimes rejects both cases.
                    cal.setTime(meetingEndTime);
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);

                    meetingEndTime = cal.getTime();
                    durationInMins = (meetingEndTime.getTime()-meetingStartTime.getTime())/(60*1000);

                    updateButtons();
                }

            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
            dialog.show();

        } else if (v.getId() == R.id.btnCancel) {
            finish();

        } else if (v.getId() == R.id.btnSchedule) {
            // Field checks come before time checks. validateTimes may fill attendeeId and name
            // through matchStaffMember, and requestMeeting reads both afterwards.
            if (checkRequiredFields()) {
                if (validateTimes()) {
                    if (extras.containsKey("meetingid")){
                        proposeMeetingChanges();
                    } else {
                        requestMeeting();
                    }
                }
            } else {
                AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(SyncEngine.localizeString(this, "Please complete all required fields."))
                .setCancelable(false)
                .setPositiveButton(SyncEngine.localizeString(this.ctx, "Ok"),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        dialog.cancel();
                    }
                })
                .show();
            }
        }
    }

    /**
     * Inserts an unsynced meeting row (synced 0) holding the length in minutes and the start as a
     * GMT yyMMddHHmm string (a 14:05 GMT start ends in "1405"). It then starts the upload thread
     * and closes with RESULT_OK.
     */
    public void requestMeeting(){
        Toast.makeText(this, SyncEngine.localizeString(this, "Requesting meeting..."), Toast.LENGTH_LONG).show();

        EditText topic = (EditText) findViewById(R.id.etTopic);
        EditText location = (EditText) findViewById(R.id.etLocation);

        ContentValues values = new ContentValues();
        values.put("name", this.name);
        values.put("synced", 0);
        values.put("duration", (long) ((meetingEndTime.getTime()-meetingStartTime.getTime())/(1000*60)));
        values.put("location", location.getText().toString());

        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        values.put("date", format.format(meetingStartTime));
        values.put("exhibitorServerId", exhibitorServerId);

        values.put("attendeeId", attendeeId);
        values.put("topic", topic.getText().toString());
        // The meeting row is written before the sync thread starts, so the upload can pick it up.
        UserDatabase.getDatabase(this).insert("meetings", null, values);

        Toast toast = Toast.makeText(this, SyncEngine.localizeString(this, "You have requested a meeting with") + " " + this.name + " " + SyncEngine.localizeString(this, "you will be alerted when he/she responds"), Toast.LENGTH_LONG);
        toast.show();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SyncEngine.sendUserInformation(ctx);
            }
        });
        // The result is set before finish; the sync thread runs on after the activity closes and
        // is not waited for.
        setResult(RESULT_OK);
        t.start();
        finish();

    }

    /**
     * Compares the edited values with the stored meeting row. Location and duration changes go
     * into meetingValues for the meetings table, and a new start goes into values for
     * meetingResponses (response 1, synced 0). Nothing is written unless there is a change and
     * meetingConflictCheck finds no overlap.
     */
    private void proposeMeetingChanges(){
        boolean changesMade = false;
        String meetingId = extras.getString("meetingid");

        ContentValues values = new ContentValues();
        ContentValues meetingValues = new ContentValues();
        values.put("meetingId", meetingId);
        values.put("response", 1);
        values.put("synced", 0);

        //Check if there is a change in location.
        String[] columns = new String[] {"topic", "location", "date", "duration"};
        Cursor meeting = UserDatabase.getDatabase(this).query("meetings", columns, "serverId = ?", new String[] {meetingId}, null, null, null);
        meeting.moveToFirst();

        // Both sides are trimmed before comparing, so whitespace-only edits do not count as
        // changes, but the untrimmed text is what gets stored.
        if (!meeting.getString(1).trim().equals(etLocation.getText().toString().trim())) {
            changesMade = true;
            meetingValues.put("location", etLocation.getText().toString());
        }
        //Check if there is a change in time.
        Calendar originalStartTime = Calendar.getInstance();
        // The stored date string is parsed with the Date(String) constructor and compared in
        // milliseconds with the chosen start.
        originalStartTime.setTime(new Date(meeting.getString(2)));

        if (originalStartTime.getTimeInMillis() != (meetingStartTime.getTime())) {
            changesMade = true;
            SimpleDateFormat outgoingFormat = new SimpleDateFormat("yyMMddHHmm");
            outgoingFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String outgoingString = outgoingFormat.format(meetingStartTime.getTime());
            values.put("date", outgoingString);
        }
        //Check if the duration has changed
        if (durationInMins != meeting.getInt(3)) {
            changesMade = true;
            meetingValues.put("duration", durationInMins);
        }

        if (changesMade) {
            // On a conflict, meetingConflictCheck has already shown a toast, and the activity
            // stays open for the user to adjust the times.
            if (!meetingConflictCheck()) {
                SQLiteDatabase db = UserDatabase.getDatabase(this);
                // meetingResponses holds no location or duration (nor does the upload): the meeting row keeps them.
                if (meetingValues.size() > 0) {
                    db.update("meetings", meetingValues, "serverId = ?", new String[] {meetingId});
                }
                //Check to see if we have already proposed changes.
                if (UserDatabase.getDatabase(this).rawQuery("SELECT rowId FROM meetingResponses WHERE meetingId = ?", new String[] {meetingId}).moveToFirst()) {
                    db.update("meetingResponses", values, "meetingId = ?", new String[] {meetingId});
                } else {
                    db.insert("meetingResponses", null, values);
                }

                SharedPreferences prefs = this.getSharedPreferences("Prefs", 0);
                // The attendee id stored under the FMID preference is set to accepted, every other
                // attendee of the meeting to 0, and the meeting status to 'accepted'.
                db.execSQL("UPDATE meetingAttendees SET accepted = 1 WHERE meetingServerId = ? AND attendeeId = ?", new String[] {meetingId, prefs.getString("FMID", null)});
                db.execSQL("UPDATE meetingAttendees SET accepted = 0 WHERE meetingServerId = ? AND attendeeId != ?", new String[] {meetingId, prefs.getString("FMID", null)});
                db.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[] {meetingId});

                startBackgroundSync(this);

                Toast.makeText(this, SyncEngine.localizeString(this, "Proposing changes to meeting"), Toast.LENGTH_SHORT).show();
                this.setResult(RESULT_OK);

                finish();
            }
        } else {
            // When nothing changed, there are no writes and no setResult call, so the caller gets
            // the default result.
            Toast.makeText(this, "No changes", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Runs its checks in order and shows one toast for the first that fails. The minimum length
     * comes first: 10:00–10:10 fails because 10:00 plus 15 minutes is after 10:10. Then come the
     * window bounds. Only when every check passes does it accept a named attendee or search for
     * free staff.
     */
    public boolean validateTimes(){
        boolean valid = false;
        long start = meetingStartTime.getTime();
        long end = meetingEndTime.getTime();
        int minDuration = 15*60*1000;

        String genericScheduleError = SyncEngine.localizeString(ctx, "No staff is available from ") + timeFormatter.format(meetingStartTime) + SyncEngine.localizeString(ctx, " to ") + timeFormatter.format(meetingEndTime);
        // Built up front for every failing window check, but shown only on those branches.
        Toast genericScheduleToast = Toast.makeText(ctx, genericScheduleError, Toast.LENGTH_SHORT);

        if (start + minDuration > end){
            Toast toast = Toast.makeText(ctx, SyncEngine.localizeString(this, "Meetings must be at least 15 minutes long"), Toast.LENGTH_SHORT);
            toast.show();
        } else if (start < windowStartTime.getTime()){
            genericScheduleToast.show();
        } else if (end < windowStartTime.getTime()){
            genericScheduleToast.show();
        } else if (end > windowEndTime.getTime()){
            genericScheduleToast.show();
        } else if (start > windowEndTime.getTime()){
            genericScheduleToast.show();
        } else if (end < start){
            genericScheduleToast.show();
        } else {
            // With no attendee, validity depends on finding a staff member whose free time covers
            // the whole meeting.
            if (attendeeId == null){
                valid = matchStaffMember();
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * For each staff entry, the meeting_slots blocks are reduced by its busy_slots through
     * MeetingSchedule.handleConflicts, and the results are pooled. The first pooled block, in
     * staff-array order, that contains the meeting wins, and attendeeId and name are set from it
     * as a side effect.
     */
    private boolean matchStaffMember() {
        JSONArray meetingJSON = SyncEngine.getMeetingJSON(this, exhibitorServerId);
        ArrayList<Utils.MeetingBlock> allMeetingSlots = new ArrayList<Utils.MeetingBlock>();
        for (int j=0; j<meetingJSON.length();j++){
            JSONObject oneStaffMember;
            try {
                oneStaffMember = meetingJSON.getJSONObject(j);
                JSONArray oneStaffMeetings = oneStaffMember.optJSONArray("meeting_slots");
                ArrayList<Utils.MeetingBlock> oneMemberAvailibility = MeetingSchedule.convertToMeetingBlock(oneStaffMeetings, oneStaffMember.optString("attendee_id"));
                ArrayList<Utils.MeetingBlock> oneMemberBusySlots = MeetingSchedule.convertToMeetingBlock(oneStaffMember.optJSONArray("busy_slots"), oneStaffMember.optString("attendee_id"));
                allMeetingSlots.addAll(MeetingSchedule.handleConflicts(oneMemberAvailibility, oneMemberBusySlots, oneStaffMember.optString("attendee_id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (Utils.MeetingBlock block : allMeetingSlots) {
            // Both bounds are inclusive: a 10:00–10:30 meeting fits a 10:00–10:30 block exactly.
            if (meetingStartTime.getTime() >= block.start.getTime() && meetingEndTime.getTime() <= block.end.getTime()) {
                attendeeId = block.attendeeId;
                name = getAttendeeInfo(attendeeId).optString("name");
                return true;
            }
        }
        String genericScheduleError = SyncEngine.localizeString(ctx, "No staff is available from ") + timeFormatter.format(meetingStartTime) + SyncEngine.localizeString(ctx, " to ") + timeFormatter.format(meetingEndTime);
        Toast.makeText(ctx, genericScheduleError, Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean checkRequiredFields(){
        boolean valid = true;

        // The topic is required only while its field is visible, which means only for new
        // requests; location is required in both modes.
        if (etTopic.getVisibility() == View.VISIBLE && etTopic.getText().length() < 1){
            etTopic.setError(ssbuilder);
            valid = false;
        } else {
            etTopic.setError(null);
        }
        if (etLocation.getText().length() < 1){
            etLocation.setError(ssbuilder);
            valid = false;
        } else {
            etLocation.setError(null);
        }
        return valid;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        //Unused
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke in either field re-runs the check, so error markers appear and clear as
        // the user types.
        checkRequiredFields();
    }

    @Override
    public void afterTextChanged(Editable s) {
        //Unused
    }

    /**
     * Only schedule items whose serverId also exists in the meetings table, other than the meeting
     * being changed, are checked. Their date column is in seconds, hence the multiplication by
     * 1000. The first overlap, whatever was checked before it, shows a toast and returns true.
     */
    private boolean meetingConflictCheck() {
        boolean conflict = true;
        Cursor scheduledMeetings = UserDatabase.getDatabase(this).rawQuery("SELECT date, duration, serverId FROM userScheduleItems WHERE serverId IS NOT NULL AND serverId != ?", new String[] {extras.getString("meetingid")});
        while(scheduledMeetings.moveToNext()) {
            Cursor meetings = UserDatabase.getDatabase(this).rawQuery("SELECT * FROM meetings WHERE serverID = ?", new String[] {scheduledMeetings.getString(2)});
            if (meetings.moveToFirst()) {
                Calendar scheduleItemStartDate = Calendar.getInstance();
                // The userScheduleItems date column holds seconds, while Calendar works in
                // milliseconds.
                scheduleItemStartDate.setTimeInMillis(scheduledMeetings.getLong(0) * 1000);

                Calendar scheduleItemEndDate = Calendar.getInstance();
                scheduleItemEndDate.setTime(scheduleItemStartDate.getTime());
                // The item's end is its start plus its duration column in minutes.
                scheduleItemEndDate.add(Calendar.MINUTE, scheduledMeetings.getInt(1));

                // Meetings overlap when each starts before the other ends, so a meeting that starts
                // exactly when another ends, or ends exactly when another starts, is not a conflict.
                if (meetingStartTime.getTime() < scheduleItemEndDate.getTimeInMillis() && meetingEndTime.getTime() > scheduleItemStartDate.getTimeInMillis()) {
                    showConflictError(scheduleItemStartDate, scheduleItemEndDate);
                } else {
                    continue;
                }
                return conflict;
            }
        }
        conflict = false;
        return conflict;
    }

    /**
     * Formats both times with timeFormatter, which carries the time zone last set in
     * updateButtons.
     */
    private void showConflictError(Calendar scheduleItemStartDate, Calendar scheduleItemEndDate) {
        Toast.makeText(this, SyncEngine.localizeString(this, "Your schedule already contains a meeting between") + " " + timeFormatter.format(scheduleItemStartDate.getTime()) + " " + SyncEngine.localizeString(this, "and") + " " + timeFormatter.format(scheduleItemEndDate.getTime()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a new thread for the upload and returns at once; the caller finishes the activity
     * without waiting for it.
     */
    private void startBackgroundSync(final Context ctx){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SyncEngine.sendUserInformation(ctx);
            }
        });
        t.start();
    }
}
