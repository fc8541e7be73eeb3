/*
 * Edits one free-text note tied to a linked item, keyed by a type string and a linked id, and
 * stores it in the userNotes table. onCreate reads type, linkedId and an optional linkedName from
 * the intent and preloads any stored note into the text field. Saving from the options menu, the
 * action bar or the back-key prompt all goes through saveNote. It updates the existing row only
 * when the text changed, or inserts a new one, and marks it unsynced. The email button saves first
 * and then hands the text to a mail app.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Notes extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {

	/**
	 * SAVE_MENU is Menu.FIRST (1) and EMAIL_MENU is 0; onItemPressed compares action-bar indexes
	 * against both values, and the options menu uses SAVE_MENU as its item id.
	 */
	final int SAVE_MENU = Menu.FIRST;
	final int EMAIL_MENU = 0;
	
	private String linkedId;
	private String type;
	private String linkedName;
	
	private Long exhibitorId;

	
	/**
	 * An "exhibitor" key wins over "event": its value becomes linkedId and the key name becomes
	 * type. With neither key the method returns null, so callers must check. No exhibitorId extra
	 * is set here, so onCreate reads 0 for it.
	 */
	public static Intent handleNotesActivity(Context ctx, HashMap<String, String> parameters){
		Intent i = null;
	
		if(parameters.containsKey("exhibitor")){
			i = new Intent(ctx, Notes.class);
			i.putExtra("linkedId", parameters.get("exhibitor"));
			i.putExtra("type", "exhibitor");
		} else if (parameters.containsKey("event")){
			i = new Intent(ctx, Notes.class);
			i.putExtra("linkedId", parameters.get("event"));
			i.putExtra("type", "event");
		}
		return i;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("My Profile");
		
		setContentView(R.layout.notes);
		
		//get extras
		Bundle extras = getIntent().getExtras();
		// type and linkedId together key every userNotes query in this class; a missing
		// exhibitorId extra reads as 0.
		type = extras.getString("type");
		linkedId = extras.getString("linkedId");
		exhibitorId = extras.getLong("exhibitorId");
		
		//if we have a name, we pull it in as well
		if(extras.containsKey("linkedName"))
			linkedName = extras.getString("linkedName");
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);

		actionBar.setRightButton(this.getResources().getDrawable(R.drawable.messages), EMAIL_MENU);
		actionBar.addRightButton(SyncEngine.localizeString(this, "Save"));
		actionBar.setOnItemPressedListener(this);
		
		// Preloads the stored note, if any, so editing continues from the saved text; only the
		// first matching row is used.
		Cursor previous = UserDatabase.getDatabase(this).rawQuery("SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?", new String[] {linkedId, type });
		if(previous.moveToNext()){
			EditText noteField = (EditText) findViewById(R.id.noteEditText);
			noteField.setText(previous.getString(0));
		}
		previous.close();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		
		menu.add(0, SAVE_MENU, 0, R.string.save);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean itemSelected = false;
		
		switch(item.getItemId()){
		
		//Save the Notes
		case SAVE_MENU:
			
			EditText noteField = (EditText) findViewById(R.id.noteEditText);
			saveNote(type, linkedId, noteField.getText().toString());
			itemSelected = true;
			// Saving from the menu also closes the screen.
			finish();
			break;
		}
		
		return itemSelected;
	}
	
	/**
	 * Upserts the note keyed by type and linkedId. An existing row is rewritten only if the text
	 * differs, and then gets synced = 0 and a fresh date; otherwise a new row is inserted. Lead
	 * notes also mark the matching lead unsynced on every call, even when nothing changed.
	 */
	private void saveNote(String type, String linkedId, String note){
		Calendar cal = Calendar.getInstance();
		// Subtracting the default zone's offset makes the default-zone formatter print UTC
		// wall-clock time: at 14:30 local in a zone two hours ahead of UTC, the yyMMddHHmm string
		// ends in 1230.
		Date timeStamp = new Date(cal.getTimeInMillis() - TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");
		//check if a note already exists for this type and id
		Cursor previous = UserDatabase.getDatabase(this).rawQuery("SELECT rowId, notes from userNotes WHERE linkedId = ? AND noteType = ?", new String[] {linkedId, type});
		//if it does, grab the rowId and update it instead of inserting
		if(previous.moveToNext()){
			//check if there was any change
			
			if(note.compareTo(previous.getString(1)) != 0){
				// Targeting the rowid read above updates exactly that row; synced = 0 flags the
				// edit for the next sync.
				UserDatabase.getDatabase(this).execSQL("UPDATE userNotes SET notes = ?, synced = 0, date = ? WHERE " +
						"rowid = ?", new String[] {note, dateFormat.format(timeStamp), Long.toString(previous.getLong(0))});
			}
		} else {
			
			// linkedName is resolved only when inserting. Exhibitors look it up in FMDatabase by
			// exhibitorId, and event, friend and meeting notes take the intent extra. Other types
			// keep whatever onCreate stored, which may be null.
			if(type.equals("exhibitor")){
		    	//need to grab the exhibitors name here before we start messing around with things...
		    	Cursor exhibitorName = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE rowid = ?", new String[] {Long.toString(exhibitorId)});
		    	if(exhibitorName.moveToFirst())
		    		linkedName = exhibitorName.getString(0);
			} else if(type.equals("event") || type.equals("friend") || type.equals("meeting"))
				linkedName = getIntent().getExtras().getString("linkedName");
			
			// synced is bound as the string "0" because every bind argument here is a string.
			UserDatabase.getDatabase(this).execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName, synced, date) " +
					  "VALUES(?,?,?,?,?,?)", new String[] {linkedId, type, note, linkedName, "0", dateFormat.format(timeStamp)});
		}
		
		if(type.equals("lead")){ //need to update the lead to be unsynced to push the new notes!
			UserDatabase.getDatabase(this).execSQL("UPDATE leads SET synced = 0 WHERE badgeId = ?", new String[] {linkedId});
		}
		
		previous.close();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// Back compares the field with the stored note. A difference asks whether to save, equal
		// text just closes, and with no stored note the text is saved without asking, so even an
		// empty field creates a row.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	
			final EditText noteField = (EditText) findViewById(R.id.noteEditText);
			
			Cursor previousNote = UserDatabase.getDatabase(this).rawQuery("SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?", new String[] {linkedId, type });
			
			//there is a previous note in the database
			if(previousNote.moveToFirst()){
				if(!noteField.getText().toString().equals(previousNote.getString(0))){
					// The dialog returns at once, so finishing happens inside its buttons; Yes
					// saves the current field text before closing.
					AlertDialog d = new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(Notes.this, "Save Changes"))
					.setMessage(SyncEngine.localizeString(Notes.this, "Do you want to save your changes?"))
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Notes.this.finish();
						}
					})
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveNote(type, linkedId, noteField.getText().toString());
							dialog.dismiss();
							Notes.this.finish();
						}
					}).create();
					d.show();
					
				} else finish();
				
			} else { //no previous note exists
				//save it;
				saveNote(type, linkedId, noteField.getText().toString());
				finish();
			}
			
			// The cursor is closed as soon as the dialog is shown; the buttons read only the
			// field, not this cursor.
			previousNote.close();
		}
		
		// true is returned for every key code, so each key press is reported as handled.
		return true;
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		switch(index){
		// The mail button keeps the screen open; only Save finishes it.
		case EMAIL_MENU:
			UserDatabase.logAction(this, "Tapped Email Notes Button");
			
			EditText noteField = (EditText) findViewById(R.id.noteEditText);
			//save the note, even if it hasn't changed
			saveNote(type, linkedId, noteField.getText().toString());			
			
			//now generate the email 
			String body = noteField.getText().toString();
			// The note is saved first so the email matches the stored text; the body is
			// URL-encoded so line breaks and special characters survive into the mailto body.
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Only "&" is escaped in the subject, since a raw ampersand would start a new mailto
			// parameter and cut the subject short; a linked name like "A & B" keeps its tail.
			i.setData(Uri.parse("mailto:?subject=" + ("Notes from " + getString(R.string.fm_shortcode) + " - "+ linkedName).replace("&", "%26") + "&body=" + Uri.encode(body)));
			
			// If no app handles mailto, the exception is caught and a localized toast is shown
			// instead.
			try {startActivity(i);} catch(Exception e){
				Toast.makeText(this, SyncEngine.localizeString(Notes.this, "NoEmailApp", "No email application found on this device"), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			break;
			
		// Same path as the options-menu Save: store the field text, then close.
		case SAVE_MENU:
			EditText nF = (EditText) findViewById(R.id.noteEditText);
			saveNote(type, linkedId, nF.getText().toString());
			finish();
			break;
		}
	}
}
