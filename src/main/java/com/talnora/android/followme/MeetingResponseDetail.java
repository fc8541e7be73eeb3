package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MeetingResponseDetail extends TimedActivity implements View.OnClickListener, ActionBar.ActionBarOnItemPressedListener {
	private String meetingId;
	private String serverId;
	private String language;
	private long exhibitorRowId;
	private boolean isEditable;
	private boolean isStaffMember;
	private GregorianCalendar cal;
	private SimpleDateFormat timeFormat;
	private boolean is24HourFormat;
	private SimpleDateFormat dateFormat;
	private String FMID;
	private Button btnAccept;

	private String topic;
	private String exhibitorServerId;
	private boolean fullyDeclined = false;

	private Context ctx;

	/**
	 * Needs a "meetingid" extra; getExtras() must not be null. The view is filled in onResume() so
	 * that it reflects changes made in screens opened from here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		
		setContentView(R.layout.meeting_response_detail);

		Bundle extras = getIntent().getExtras();
		meetingId = extras.getString("meetingid");
		// A "declined" extra set to true marks the meeting as fully declined from the start,
		// independent of the hidden column read in onResume().
		if (extras.containsKey("declined") && extras.getBoolean("declined") == true) {
			fullyDeclined = true;
		}

		is24HourFormat = DateFormat.is24HourFormat(this);

		setTimedAction("Meeting Response Detail");
		setTimedId(meetingId);
	}
	
	public void onResume() {
		super.onResume();
		
		// The meeting row must exist: moveToFirst() is not checked, so a missing row makes the
		// getters below throw, and a null topic or location column fails at length().
		SQLiteDatabase userdb = UserDatabase.getDatabase(MeetingResponseDetail.this);
		
		Cursor meetingrequest = userdb.rawQuery("SELECT topic,  duration, status, location, exhibitorServerId, date, notes, serverId, hidden FROM meetings WHERE serverId = ?", new String[] {meetingId});
		meetingrequest.moveToFirst();
		
		exhibitorServerId = meetingrequest.getString(4);
		serverId = meetingrequest.getString(7);
		cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(new Date(meetingrequest.getLong(5))); 
		
		TextView tvTopic = (TextView)findViewById(R.id.tvTopic);
		if (meetingrequest.getString(0).length() > 0) {
			topic = meetingrequest.getString(0);
			tvTopic.setText(SyncEngine.localizeString(this, "Topic") + ": " + topic);
			tvTopic.setVisibility(View.VISIBLE);
		} else {
			tvTopic.setVisibility(View.GONE);
		}
		
		final ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Meeting"));
		// A hidden flag of 1 counts as fully declined, which drops the messages listener here and
		// the Accept/Decline buttons further down; the flag is only ever set to true, never
		// cleared.
		if (meetingrequest.getInt(8) == 1) {
			fullyDeclined = true;
		} else {
			if (actionBar.getRight() == 0) {
				actionBar.addRightButton(getResources().getDrawable(R.drawable.messages));
			}
			actionBar.setOnItemPressedListener(this);
		}
		
		TextView tvLocation = (TextView)findViewById(R.id.tvLocation);
		if (meetingrequest.getString(3).length() > 0) {
			tvLocation.setText(SyncEngine.localizeString(this, "Location: " + meetingrequest.getString(3)));
			tvLocation.setVisibility(View.VISIBLE);
		} else {
			tvLocation.setVisibility(View.GONE);
		}
		
		TextView tvDate = (TextView) findViewById(R.id.tvDate);
		TextView tvExhibitor = (TextView)findViewById(R.id.tvExhibitor);
		
		Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[] {exhibitorServerId});
		if (exhibitor.moveToFirst()) {
			exhibitorRowId = exhibitor.getLong(0);
			tvExhibitor.setText(SyncEngine.localizeString(this, "Exhibitor: ") + Utils.getExhibitorTranslation(this, "name", exhibitor.getString(1), language, Long.toString(exhibitorRowId)));
			tvExhibitor.setOnClickListener(this);
			tvExhibitor.setVisibility(View.VISIBLE);
		} else {
			tvExhibitor.setVisibility(View.GONE);
		}
		exhibitor.close();
		
		// btnAccept must be assigned here, before handleAttendees() below, which may hide it once
		// the current user's attendee row shows acceptance.
		btnAccept = (Button) findViewById(R.id.btnAcceptMeeting);
		btnAccept.setText(SyncEngine.localizeString(this, "Accept"));
		btnAccept.setOnClickListener(this);
		Button btnDecline = (Button) findViewById(R.id.btnDeclineMeeting);
		btnDecline.setText(SyncEngine.localizeString(this, "Decline"));
		btnDecline.setOnClickListener(this);
		Button btnEditNotes = (Button) findViewById(R.id.btnEditNotes);
		btnEditNotes.setText(SyncEngine.localizeString(this, "Edit Notes"));
		btnEditNotes.setOnClickListener(this);
		
		Date date = new Date(meetingrequest.getString(5));
		
		dateFormat = new SimpleDateFormat("EE, MMM dd h:mm a");
		dateFormat.setTimeZone(FMDatabase.getTimeZone(this));
		tvDate.setText(SyncEngine.localizeString(this, "Date: ") + dateFormat.format(date));
		
		if (is24HourFormat) {
			timeFormat = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString24", "HH:mm"));
		} else {
			timeFormat = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString", "h:mm a"));
		}
		timeFormat.setTimeZone(FMDatabase.getTimeZone(this));

		
		TextView tvLength = (TextView)findViewById(R.id.tvLength);
		tvLength.setText(SyncEngine.localizeString(this, "Length: ") + generateLengthString(meetingrequest.getInt(1)));
		
		updateButtons();
		
		// FMID has to be loaded before handleAttendees(), which compares each attendeeId with it
		// to set isEditable and isStaffMember; a null FMID never matches, so neither flag changes.
		SharedPreferences settings = getSharedPreferences("Prefs", 0);
		FMID = settings.getString("FMID", null);
		language = settings.getString("language", null); 
		
		handleAttendees();
		handleComments();

		meetingrequest.close();
		
		// Propose Changes is shown only while the meeting is not fully declined, whether that
		// comes from the intent or from the hidden column.
		if (fullyDeclined) {
			btnAccept.setVisibility(View.GONE);
			btnDecline.setVisibility(View.GONE);
		} else {
			Button btnProposeNew = (Button)findViewById(R.id.btnProposeNew);
			btnProposeNew.setText(SyncEngine.localizeString(this, "Propose Changes"));
			btnProposeNew.setVisibility(View.VISIBLE);
			btnProposeNew.setOnClickListener(this);
		}
	}

	private void handleComments() {
		TextView tvCommentsLabel = (TextView)findViewById(R.id.tvComments);

		LinearLayout llComments = (LinearLayout)findViewById(R.id.llComments);
		// onResume() runs on every return to this screen, so the old comment views are cleared
		// before the list is rebuilt.
		llComments.removeAllViews();

		final Cursor comments = UserDatabase.getDatabase(this).rawQuery("SELECT date, attendeeId, text FROM meetingComments WHERE meetingServerId = ? ORDER BY date DESC", new String[] {meetingId});
		if (comments.getCount() > 0) {

			tvCommentsLabel.setVisibility(View.VISIBLE);
			llComments.setVisibility(View.VISIBLE);

			tvCommentsLabel.setText(SyncEngine.localizeString(this, "Comments"));

			while(comments.moveToNext()) {
				Date commentDate = new Date(comments.getString(0));
				String commentText = comments.getString(2);
				String tstr;

				Cursor attendee = UserDatabase.getDatabase(this).rawQuery("SELECT name FROM meetingAttendees WHERE attendeeId = ?", new String[] {comments.getString(1)});
				// Comments whose attendeeId has no row in meetingAttendees are skipped without any
				// view.
				if (attendee.moveToFirst()) {
					tstr = attendee.getString(0) + " - ";
					SimpleDateFormat sdf = new SimpleDateFormat("EE, MMM dd HH:mm");
					tstr = tstr + sdf.format(commentDate);

					tstr += ": ";
					tstr = tstr + commentText;
					TextView tvAttendee = new TextView(this);
					tvAttendee.setText(tstr);
					tvAttendee.setTextSize((float)16);
					tvAttendee.setPadding(35, 5, 0, 5);
					tvAttendee.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					llComments.addView(tvAttendee);
				}
				attendee.close();
			}
		} else {
			tvCommentsLabel.setVisibility(View.GONE);
			llComments.setVisibility(View.GONE);
		}
		comments.close();
	}

	private void handleAttendees() {
		final Cursor attendees = UserDatabase.getDatabase(this).rawQuery("SELECT accepted, attendeeId, name, title, company, staff FROM meetingAttendees WHERE meetingServerId = ? AND accepted = 1", new String[] {meetingId});
		// Reset on each rebuild; it goes false only when the current user appears among the
		// accepted attendees.
		isEditable = true;

		TextView tvAttendeesLabel = (TextView)findViewById(R.id.tvMeetingAttendees);

		LinearLayout llAttendees = (LinearLayout)findViewById(R.id.llAttendees);
		// Cleared for the same reason as the comments list: handleAttendees() runs on every
		// onResume().
		llAttendees.removeAllViews();

		if (attendees.getCount() > 0) {

			tvAttendeesLabel.setText(SyncEngine.localizeString(this, "Attendees"));
			final Activity thisActivity = this;
			while (attendees.moveToNext()) {
				final String attendeeId = attendees.getString(1);
				String tstr = attendees.getString(2);
				TextView tvAttendee = new TextView(thisActivity);
				tvAttendee.setText(tstr);
				tvAttendee.setTextSize((float)18);
				tvAttendee.setPadding(35, 5, 0, 5);
				tvAttendee.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				tvAttendee.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(thisActivity, MeetingAttendeeDetail.class);
						i.putExtra("attendeeId", attendeeId);
						startActivity(i);
					}
				});

				llAttendees.addView(tvAttendee);
				
				if (attendees.getInt(0) == 1) {
					// attendee has accepted meeting
					if (attendees.getString(1).equals(FMID)) {
						isEditable = false;
					}
				}
				
				if (attendees.getInt(5) == 1) {
					// staff member; is this the current user?
					if (attendees.getString(1).equals(FMID)) {
						isStaffMember = true;
					} 
				}


				if (attendees.getString(4) != null || attendees.getString(3) != null) {
					// Add company/title info
					TextView tvCompany = new TextView(this);
					String company = "";
					if (attendees.getString(3) != null) {
						company += attendees.getString(3);
					}
					// The separator is added only when both title and company are non-empty: title
					// "A" with company "B" gives "A - B", title "A" alone gives "A".
					if (attendees.getString(3) != null && attendees.getString(3).length() > 0 && attendees.getString(4) != null && attendees.getString(4).length() > 0) {
						company += " - ";
					}
					if (attendees.getString(4) != null) {
						company += attendees.getString(4);
					}
					tvCompany.setText(company);
					tvCompany.setTextSize((float)12);
					tvCompany.setTextColor(Color.GRAY);
					tvCompany.setPadding(50, 0, 0, 5);
					tvCompany.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					llAttendees.addView(tvCompany);
				}
			}
		} else {
			tvAttendeesLabel.setVisibility(View.GONE);
			llAttendees.setVisibility(View.GONE);
		}
		attendees.close();
		// Only Accept is hidden once the user has accepted; Decline stays available.
		if (!isEditable) {
			btnAccept.setVisibility(View.GONE);
		}
	}

	/**
	 * Records the current user's answer (1 accepts, 0 declines) with synced = 0 so a later
	 * background sync picks it up, and mirrors it into the user's own meetingAttendees row.
	 */
	public void updateDB(int response) {
		ContentValues cv = new ContentValues();
		cv.put("meetingId", meetingId);
		cv.put("response", response);
		cv.put("synced", 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC")); 
		if (hasTimeChanged()) {
			TimeZone tz = FMDatabase.getTimeZone(this);
			// half the zone offset, in hours
			int adjustment = tz.getOffset(cal.getTimeInMillis()) / (1000 * 60 * 60) / 2;
			cal.set(GregorianCalendar.HOUR_OF_DAY, cal.get(GregorianCalendar.HOUR_OF_DAY) - adjustment);
			cv.put("date", sdf.format(cal.getTime()));
		}

		SQLiteDatabase db = UserDatabase.getDatabase(this);

		// Looks up an existing response first so each meeting keeps a single meetingResponses row:
		// a repeat answer updates it instead of inserting a second one.
		Cursor meetingresponse = db.rawQuery("SELECT rowId FROM meetingResponses WHERE meetingId = ?", new String[] {meetingId});

		if (meetingresponse.moveToFirst()) {
			db.update("meetingResponses", cv, "meetingId = ?", new String[] {meetingId});
		} else {
			db.insert("meetingResponses", null, cv);
		}

		db.execSQL("UPDATE meetingAttendees SET accepted = ? WHERE meetingServerId = ? AND attendeeId = ?", new String[] {Integer.toString(response), meetingId, FMID});
		
		// Only acceptance changes the meeting status; a decline leaves the status column as it is.
		if (response == 1) {
			db.execSQL("UPDATE meetings SET status = 'accepted' WHERE serverId = ?", new String[] {meetingId});
		}
		
		meetingresponse.close();
	}
	
	/**
	 * The local rows are written before the sync starts so the sync thread sees the new response;
	 * finish() does not wait for the thread.
	 */
	public void acceptMeeting() {
		updateDB(1);
		startBackgroundSync();
		this.finish();
	}
	public void declineMeeting() {
		updateDB(0);
		
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		// serverId equals meetingId, because the meeting row was selected by serverId = meetingId,
		// so this removes the declined meeting from the user's schedule.
		db.execSQL("DELETE FROM userScheduleItems WHERE serverID = ?", new String[] {serverId});
		
		startBackgroundSync();
		this.finish();
	}

	private boolean hasTimeChanged() {
		return cal.getTimeInMillis() != cal.getTimeInMillis();
	}

	private void updateButtons() {
		if (hasTimeChanged()) {
			btnAccept.setText(SyncEngine.localizeString(this, "Propose new time"));
		} else {
			btnAccept.setText(SyncEngine.localizeString(this, "Accept"));
		}
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.btnAcceptMeeting) {
			// A response is allowed only with a completed profile; otherwise the user is sent to
			// the profile prompt and nothing is written.
			if (MyProfile.profileFilledOut(this)) {
				acceptMeeting();
			} else {
				profilePrompt();
			}
		} else if(v.getId() == R.id.btnDeclineMeeting) {
			if (MyProfile.profileFilledOut(this)) {
				declineMeeting();
			} else {
				profilePrompt();
			}
		} else if(v.getId() == R.id.tvExhibitor) {
			Intent i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", exhibitorRowId);
			startActivity(i);
		} else if(v.getId() == R.id.btnProposeNew) {
			// Staff members edit the meeting directly; anyone else goes to the schedule of the
			// first staff attendee, and if the meeting has no staff attendee the tap does nothing.
			if (isStaffMember) {
				Intent i = new Intent(this, MeetingProposeChanges.class);
				i.putExtra("meetingid", meetingId);
				i.putExtra("isStaffMember", true);
				startActivity(i);
			} else {
				Cursor staff = UserDatabase.getDatabase(this).rawQuery("SELECT attendeeId FROM meetingAttendees WHERE staff = 1 AND meetingServerId = ?", new String[] {meetingId});
				if (staff.moveToFirst()) {
					Intent i = new Intent(this, MeetingSchedule.class);
					i.putExtra("exhibitorserverid", exhibitorServerId);
					i.putExtra("attendeeid", staff.getString(0));
					i.putExtra("meetingid", meetingId);
					startActivity(i);
				}
				staff.close();
			}
		} else if(v.getId() == R.id.btnEditNotes) {
			Intent i = new Intent(this, Notes.class);
			i.putExtra("linkedId", meetingId);
			i.putExtra("type", "meeting");
			i.putExtra("linkedName", topic);
			startActivity(i);
		}

	}
	
	private void profilePrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(SyncEngine.localizeString(this, "You must complete your profile before you can respond to a meeting request"))
               .setCancelable(false)
               .setTitle(SyncEngine.localizeString(this, "Your Profile"))
               .setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                   }
               })
               .setPositiveButton("My Profile", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
		               Intent myp = new Intent(getApplicationContext(), MyProfile.class);
		               startActivity(myp);
	               }
               });
        
        AlertDialog alert = builder.create();
        alert.show();
	}


	public void onItemPressed(final ActionBar actionBar, final int index) {
		if (index == 0) {
			if (MyProfile.profileFilledOut(this)) {
				Intent i = new Intent(this, MeetingNewComment.class);
				i.putExtra("to", SyncEngine.localizeString(this, "Meeting Attendees"));
				i.putExtra("subject", topic);
				i.putExtra("meetingid", meetingId);
				i.putExtra("attendeeid", FMID);
				startActivity(i);
			} else {
				profilePrompt();
			}
		}
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		if (!fullyDeclined) {
			SQLiteDatabase userdb = UserDatabase.getDatabase(ctx);
			// When the meeting is not fully declined, a sync starts only if comments for this
			// meeting are still unsent.
			Cursor unsyncedComments = userdb.rawQuery("SELECT rowId FROM meetingComments WHERE synced = 0 AND meetingServerId = ?", new String[] { meetingId});
			if (unsyncedComments.getCount() > 0) {
				startBackgroundSync();
			}
			unsyncedComments.close();
			finish();
		}
	}
	
	/**
	 * Sends user data on a plain background thread so the UI is not blocked; the thread keeps a
	 * reference to this activity and may outlive it.
	 */
	private void startBackgroundSync() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				SyncEngine.sendUserInformation(ctx);
			}
		});
		t.start();
	}
	
	/**
	 * Turns a length in minutes into text, e.g. 45 gives "45 minutes", 60 gives "1 hour", 120
	 * gives "2 hours", 90 gives "1 hour, 30 minutes" and 150 gives "2 hours, 30 minutes".
	 */
	private String generateLengthString(int length) {
		String tstr = "";
		// Every value below 60, including 0 and negative numbers, takes this branch, so 1 comes
		// out as "1 minutes".
		if (length < 60) {
			tstr = length + " minutes";
		} else if (length % 60 == 0) {
			if (length == 60)
				tstr = "1 hour";
			else
				tstr = (length / 60) + " hours";
		} else {
			int hour = (int)length / 60;
			int minute = length % 60;
		
			if (hour == 1)
				tstr = hour + " hour, " + minute + " minutes";
			else
				tstr = hour + " hours, " + minute + " minutes";
		}
		
		return tstr;
	}
	
}
