/*
 * Takes a comment typed into the body field and either returns it to the calling screen or stores
 * it for upload. onCreate reads the optional extras, fills the To and Subject labels and connects
 * the Send button to onItemPressed. When a meeting id was passed, onItemPressed inserts an
 * unsynced meetingComments row and marks that meeting's response unsynced, creating the response
 * row if none exists. Without an id, the trimmed text becomes the activity result. Either way, the
 * screen then closes.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a meeting comment. Without extras the text goes back to the caller (MeetingComments) as
 * the "comments" result; with a "meetingid" the comment is stored here for the next upload.
 */
public class MeetingNewComment extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Server id from the "meetingid" extra. It is null when there are no extras or the extra is
	 * absent, and that selects the return-to-caller path in onItemPressed.
	 */
	private String meetingId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_new_comment);
		setTimedAction("New Meeting Comment");

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Comment"));
		actionBar.addRightButton(SyncEngine.localizeString(this, "Send"));
		actionBar.setOnItemPressedListener(this);

		Bundle extras = getIntent().getExtras();
		String to = "";
		String subject = "";
		if (extras != null) {
			meetingId = extras.getString("meetingid");
			// Set before onStart runs, so the visit is timed under this meeting id.
			setTimedId(meetingId);
			to = extras.getString("to");
			subject = extras.getString("subject");
		}
		((TextView) findViewById(R.id.tvTo)).setText(SyncEngine.localizeString(this, "To") + ": " + to);
		((TextView) findViewById(R.id.tvSubject)).setText(SyncEngine.localizeString(this, "Subject") + ": " + subject);
	}

	/**
	 * Send is the only button added, so index is not checked. A blank comment for a meeting stores
	 * nothing but still closes the screen. In the return path, an empty string is still returned.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		String text = ((EditText) findViewById(R.id.etBody)).getText().toString().trim();
		if (meetingId == null) {
			setResult(RESULT_OK, new Intent().putExtra("comments", text));
		} else if (text.length() > 0) {
			ContentValues values = new ContentValues();
			values.put("attendeeId", getIntent().getExtras().getString("attendeeid"));
			values.put("text", text);
			values.put("meetingServerId", meetingId);
			// synced 0 marks the comment as not yet uploaded.
			values.put("synced", 0);
			// MeetingResponseDetail reads comment dates with new Date(String).
			values.put("date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).format(new Date()));
			SQLiteDatabase db = UserDatabase.getDatabase(this);
			db.insert("meetingComments", null, values);
			// Comments are uploaded inside an unsynced meeting response, so one is made if none exists.
			if (UserDatabase.queryHasResults(this, "SELECT rowid FROM meetingResponses WHERE meetingId = ?", new String[] { meetingId })) {
				// Clearing synced on an existing response makes it, and the new comment with it,
				// go out again.
				db.execSQL("UPDATE meetingResponses SET synced = 0 WHERE meetingId = ?", new String[] { meetingId });
			} else {
				ContentValues response = new ContentValues();
				response.put("meetingId", meetingId);
				response.put("synced", 0);
				db.insert("meetingResponses", null, response);
			}
		}
		finish();
	}
}
