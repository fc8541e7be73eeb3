/*
 * Shows a meeting's topic, exhibitor, editable location and a date button, and on Propose stores a
 * response for upload. onCreate reads the meeting from the user database and the exhibitor name
 * from the show database, and sets cal to the meeting time in the show's time zone. The date
 * button runs a date picker and then a time picker, and both write into cal. propose saves
 * response 1, adding a new date only if the time changed. It then writes the location and date
 * onto the local meeting row, starts a background user upload and closes.
 */
package com.talnora.android.followme;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lets an exhibitor's staff member propose another time or place for a meeting. The new time is
 * stored as the user's meeting response and uploaded by the next user sync.
 */
public class MeetingProposeChanges extends TimedActivity implements View.OnClickListener {
	private String meetingId;
	/**
	 * Meeting time as loaded. propose compares cal with it to decide whether a date is sent.
	 */
	private Date originalDate;
	/**
	 * Working copy of the proposed time in the show's time zone. The pickers change it, and
	 * showDate and propose read it.
	 */
	private GregorianCalendar cal;
	/**
	 * Button label format, 24-hour or 12-hour to match the device setting.
	 */
	private SimpleDateFormat dateFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires extras carrying "meetingid"; the query and the response rows below depend on
		// it.
		meetingId = getIntent().getExtras().getString("meetingid");
		setTimedAction("Meeting Propose Changes");
		setTimedId(meetingId);
		setContentView(R.layout.meeting_propose_change);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Propose Changes"));

		Cursor meeting = UserDatabase.getDatabase(this).rawQuery("SELECT topic, location, date, exhibitorServerId FROM meetings WHERE serverId = ?", new String[] { meetingId });
		// The meeting must exist in the user database; the reads below assume the cursor is on its
		// row.
		meeting.moveToFirst();
		((TextView) findViewById(R.id.tvTopic)).setText(SyncEngine.localizeString(this, "Topic") + ":");
		((TextView) findViewById(R.id.tvTopicActual)).setText(meeting.getString(0));
		((TextView) findViewById(R.id.tvLocation)).setText(SyncEngine.localizeString(this, "Location") + ":");
		((EditText) findViewById(R.id.etLocation)).setText(meeting.getString(1));
		((TextView) findViewById(R.id.tvDate)).setText(SyncEngine.localizeString(this, "Date") + ":");
		// Meeting dates are server date strings, read as the other meeting screens read them.
		originalDate = new Date(meeting.getString(2));
		// The calendar uses the show's time zone, so the day and hour the pickers set are
		// show-local rather than device-local.
		cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(originalDate);
		dateFormat = new SimpleDateFormat(DateFormat.is24HourFormat(this) ? "EE, MMM dd HH:mm" : "EE, MMM dd h:mm a");
		dateFormat.setTimeZone(FMDatabase.getTimeZone(this));
		// Exhibitor names are read from the show database, while the meeting came from the user
		// database. The label stays empty when no exhibitor matches.
		Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { meeting.getString(3) });
		((TextView) findViewById(R.id.tvExhibitor)).setText(exhibitor.moveToFirst() ? SyncEngine.localizeString(this, "Exhibitor: ") + exhibitor.getString(0) : "");
		exhibitor.close();
		meeting.close();

		findViewById(R.id.schDate).setOnClickListener(this);
		Button cancel = (Button) findViewById(R.id.btnCancel);
		cancel.setText(SyncEngine.localizeString(this, "Cancel"));
		cancel.setOnClickListener(this);
		Button propose = (Button) findViewById(R.id.btnPropose);
		propose.setText(SyncEngine.localizeString(this, "Propose Changes"));
		propose.setOnClickListener(this);
		// Fills the date button from cal before any picker is used.
		showDate();
	}

	private void showDate() {
		((Button) findViewById(R.id.schDate)).setText(dateFormat.format(cal.getTime()));
	}

	public void onClick(View v) {
		if (v.getId() == R.id.schDate) {
			// The day is picked first, then the time of day, both in the show's time zone.
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// Month is zero-based as Calendar expects. The old hour and minute stay until
					// the time picker sets them.
					cal.set(year, month, day);
					// The time picker opens only after a day is chosen, and it starts from cal's
					// current hour and minute.
					new TimePickerDialog(MeetingProposeChanges.this, new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cal.set(Calendar.MINUTE, minute);
							// The button is refreshed only once the time of day is set.
							showDate();
						}
					}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(MeetingProposeChanges.this)).show();
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
		} else if (v.getId() == R.id.btnPropose) {
			propose();
		} else {
			finish();
		}
	}

	/**
	 * Writes one response for this meeting: existing rows for the meeting are updated, otherwise a
	 * row is inserted.
	 */
	private void propose() {
		ContentValues values = new ContentValues();
		values.put("meetingId", meetingId);
		values.put("response", 1);
		values.put("synced", 0);
		// Date is sent only when the time moved, in GMT as yyMMddHHmm. For example, a 15:30 show
		// time in a zone five hours behind GMT is written with 2030 as its last four digits. With
		// an update and an unchanged time, any earlier date column is left as it was.
		if (cal.getTimeInMillis() != originalDate.getTime()) {
			SimpleDateFormat outgoing = new SimpleDateFormat("yyMMddHHmm");
			outgoing.setTimeZone(TimeZone.getTimeZone("GMT"));
			values.put("date", outgoing.format(cal.getTime()));
		}
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		if (UserDatabase.queryHasResults(this, "SELECT rowid FROM meetingResponses WHERE meetingId = ?", new String[] { meetingId })) {
			db.update("meetingResponses", values, "meetingId = ?", new String[] { meetingId });
		} else {
			db.insert("meetingResponses", null, values);
		}
		// The upload carries no location, so the new place is kept on this device.
		db.execSQL("UPDATE meetings SET location = ?, date = ? WHERE serverId = ?", new String[] { ((EditText) findViewById(R.id.etLocation)).getText().toString(),
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).format(cal.getTime()), meetingId });
		// ctx is captured for the Runnable, and the upload runs off the UI thread.
		final MeetingProposeChanges ctx = this;
		new Thread(new Runnable() {
			public void run() {
				SyncEngine.sendUserInformation(ctx);
			}
		}).start();
		// Closes at once; the upload continues without this screen waiting for it.
		finish();
	}
}
