package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Shows one stored message, marks it read, and offers reply and a tap-through to the sender's
 * friend entry.
 */
public class MessageDetail extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener, View.OnClickListener{

    private String fromAttendee;
    private long rowid;
    private String friendRowId;
    String serverId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.message_detail);
	ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
	actionBar.setText(SyncEngine.localizeString(this,"Message"));
	actionBar.setOnItemPressedListener(this);
	actionBar.addRightButton(getResources().getDrawable(R.drawable.messages));

	Bundle extras = this.getIntent().getExtras();

	// A missing "id" extra leaves rowid at 0, so the message is then found by serverId alone.
	rowid = 0l;
	rowid = extras.getLong("id");
	// serverId defaults to empty so the query binds a non-null argument when the extra is absent.
	serverId="";
	if (extras.getString("serverId")!=null) {
	    serverId = extras.getString("serverId");
	}
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
	super.onResume();

	// The row is matched by local rowid or server id, since callers may pass either one.
	UserDatabase.getDatabase(this).execSQL("UPDATE userMessages SET read = 1 WHERE rowId = ? OR serverId = ?", 
		new String[]{Long.toString(rowid), serverId});
	
	// Selects message from database
	Cursor message = UserDatabase.getDatabase(this).rawQuery("SELECT fromAttendeeId, date, fromExhibitorId, message, subject, rowid FROM userMessages WHERE rowid = ? OR serverId = ?", new String[] {Long.toString(rowid), serverId});
	message.moveToFirst();
	
	// Stores the attendee id of the message author
	fromAttendee = message.getString(0);
	
	// Uses the rowid of the found message from here on
	rowid = message.getLong(5);

	// A sender no longer among the friends is shown with no name.
	Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[] { "firstName", "lastName", "rowId" }, "serverId = ?", new String[] {message.getString(0) }, null, null, null);
	boolean isFriend = friend.moveToFirst();

	friendRowId = isFriend ? friend.getString(2) : null;


	// Stores who the message is from in sender TextView
	TextView tvFrom = (TextView) findViewById(R.id.tvFrom);
	tvFrom.setText("From: "+(isFriend ? friend.getString(0)+ " " +friend.getString(1) : ""));

	// Stores the subject of the message in subject TextView
	TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
	tvSubject.setText("Subject: "+ message.getString(4));

	SimpleDateFormat format;
	if(DateFormat.is24HourFormat(this)){
		format = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm"));
	}else{
		format = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
	}
	format.setTimeZone(FMDatabase.getTimeZone(this));
	TextView tvDate = (TextView) findViewById(R.id.tvDate);
	// The date column holds seconds, while java.sql.Date takes milliseconds, hence the factor
	// 1000.
	tvDate.setText(format.format(new Date(message.getLong(1)*1000)));

	// Stores the message body in message TextView
	TextView tvBody = (TextView) findViewById(R.id.tvBody);
	tvBody.setText(message.getString(3));
	tvBody.setMovementMethod(LinkMovementMethod.getInstance());
	
	RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout);
	layout.setOnClickListener(this);
    }

    @Override
    public void onItemPressed(ActionBar actionBar, int index) {
	if (index == 0) {
	    messageReply(rowid);
	}
    }
    /**
     * Takes in a message rowId and sends the necessary information to
     * Send Message so the recipient is auto-filled
     * @param rowId
     */
    public void messageReply(long rowId) {

	// Selects message from database
	Cursor friend = UserDatabase.getDatabase(this).rawQuery(
		"SELECT fromAttendeeId, subject, message, date FROM userMessages WHERE rowId = ?", 
		new String[] {String.valueOf(rowId)}
	);

	friend.moveToFirst();

	// Grabs the ID of the sender from the message
	String friendId = friend.getString(friend.getColumnIndex("fromAttendeeId"));
	String friendMessageSubject = friend.getString(friend.getColumnIndex("subject"));
	Intent i = new Intent(this, SendMessage.class);
	i.putExtra("id", friendId);
	// Puts a Re: in front of the subject automatically
	String subject = "";
	// Adds the localized "Re: " prefix only once, so replying to a reply does not stack prefixes.
	if(!friendMessageSubject.startsWith(SyncEngine.localizeString(this, "Re")+": ")){
		subject = SyncEngine.localizeString(this, "Re")+": ";
	}

	subject = subject + friendMessageSubject;
	i.putExtra("subject", subject);
	startActivityForResult(i, 0);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Check the result code returned by SendMessage
	if (resultCode == RESULT_FIRST_USER) {
	    message("Message sent successfully");
	} else if (resultCode == RESULT_OK) {
	    message("There was an error sending your message");
	}
    }

    private void message(String message) {
	Toast.makeText(this, SyncEngine.localizeString(this, message), 0).show();
	// Friends are re-synced after any send result, whether it succeeded or not.
	SyncEngine.updateFriends(this);
    }

    @Override
    public void onClick(View v) {
	// friendRowId comes from the friends row found in onResume; without one (a sender no longer
	// among the friends) there is no friend to open.
	if (friendRowId == null) {
	    return;
	}
	Intent i = new Intent(MessageDetail.this, FriendDetail.class);
	i.putExtra("id", Long.parseLong(friendRowId));
	startActivity(i);
    }
}
