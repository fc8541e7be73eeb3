/*
 * Shows one survey as a form of generated widgets and stores the user's answers.
 * handleSurveyAction builds the launching Intent. onCreate reads the survey and its questions from
 * FMDatabase and adds one widget per question, prefilling rating and single-select answers from
 * UserDatabase. Each widget's view id is its question's rowid, which save and onCreateDialog use
 * to find it again, while stored answers are keyed by questionIndex. Every answer write goes
 * through saveResponseAnswer, which first calls setSurveyUnsynced so that a response row exists
 * and is marked unsynced before the answer row is updated or inserted.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.Date;
import java.util.HashMap;

public class SurveyEntity extends TimedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Server id of the survey, taken from the launching Intent; it matches surveys.serverId and
	 * survey_responses.surveyServerId.
	 */
	String surveyServerId;
	/**
	 * Optional extra key for the response; when null or empty, responses are looked up by survey
	 * alone.
	 */
	String otherId;
	/**
	 * Local rowid of the survey in the surveys table, used to select its questions.
	 */
	Long surveyId;
	
	/**
	 * Returns an Intent that opens the survey named by the "survey" parameter, or null when no
	 * survey row has that server id. The "surveyId" extra carries the server id, not the rowid,
	 * because that is what onCreate reads.
	 */
	public static Intent handleSurveyAction(Context ctx, HashMap<String, String> parameters) {
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT rowid FROM surveys WHERE serverId = ?", new String[] {parameters.get("survey")});
		Intent i = null;
		if (c.moveToFirst()) {
			i = new Intent(ctx, SurveyEntity.class);
			i.putExtra("surveyId", parameters.get("survey"));
			if (parameters.containsKey("otherId")) {
				i.putExtra("otherId", parameters.get("otherId"));
			}
			c.close();	
		}
		return i;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        SQLiteDatabase db = FMDatabase.getDatabase(this);

        surveyServerId = extras.getString("surveyId");
        if (extras.containsKey("otherId")) {
        	otherId = extras.getString("otherId");
        } else {
        	otherId = null;
        }
        // The column order name, intro, rowId is relied on by the index-based getters below; the
        // survey row is assumed to exist, since the result of moveToFirst is not checked.
        Cursor c = db.query("surveys", new String[] {"name", "intro", "rowId"}, "serverId = ?", new String[] {surveyServerId}, null, null, null);
        c.moveToFirst();
        surveyId = c.getLong(2);
          
		setTimedAction("Survey");
        
        setContentView(R.layout.survey_layout);
        
        ActionBar aBar = (ActionBar) findViewById(R.id.action_bar);
        aBar.setText(c.getString(0));
        aBar.addRightButton(SyncEngine.localizeString(this, "Save"));
        aBar.setOnItemPressedListener(this);

        if (c.getString(1) != null) {
            TextView tv = (TextView) findViewById(R.id.description);
            // CRLF pairs become plain newlines, so the intro shows no stray carriage returns.
            tv.setText(c.getString(1).replaceAll("\r\n", "\n"));
        }
        
        c.close();

        // Questions come in questionIndex order, so widgets appear in that order and save visits
        // them in the same order.
        Cursor c2 = db.query("surveyQuestions", new String[] {"question", "answerType", "rowid", "questionIndex"}, "surveyId = ?", new String[] {Long.toString(surveyId)}, null, null, "questionIndex ASC");
        LinearLayout questionArea = (LinearLayout) findViewById(R.id.questions_list);
        
        while (c2.moveToNext()) {

        	TextView newTitle = new TextView(this);

        	newTitle.setText(c2.getString(0));
        	newTitle.setTextSize(24);
        	questionArea.addView(newTitle);

        	Cursor c3;
        	// The stored answer is matched on questionIndex, the key that saveResponseAnswer
        	// writes under; when an otherId is set, the response must also match it.
        	if (otherId != null && otherId.length() > 0) {
        		c3 = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[] {surveyServerId, otherId, Integer.toString(c2.getInt(3))});
        	} else {
        		c3 = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers INNER JOIN survey_responses ON survey_responses.rowid = surveyId WHERE surveyServerId = ? AND questionId = ?", new String[] {surveyServerId, Integer.toString(c2.getInt(3))});
        	}

        	if (c2.getString(1).equals("rating")) {
        		RatingBar rate = new RatingBar(this); 
        		rate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        		// The view id is the question rowid, which save later passes to findViewById.
        		rate.setId(c2.getInt(2));
        		rate.setNumStars(5);
        		rate.setStepSize(1);

        		if (c3.moveToNext()) {
            		rate.setRating(c3.getFloat(0));
        		}

        		questionArea.addView(rate);

        	} else if (c2.getString(1).equals("singleselect")) {


        		Spinner select = new Spinner(this);
        		// choiceIndex is aliased to _id, so the Spinner's item id, which save and
        		// onItemSelected store, is the choice's choiceIndex.
        		SimpleCursorAdapter theAdapter = new SimpleCursorAdapter(
        				this, 
        				android.R.layout.simple_spinner_dropdown_item, 
        				db.query("surveyQuestionChoices", new String[] {"choiceIndex as _id","choice"}, "surveyQuestionId = ?", new String[]{Long.toString(c2.getLong(2))}, null, null, "choiceIndex ASC"),
        				new String[] {"choice"},
        				new int[] {android.R.id.text1}
        				);
        		select.setAdapter(theAdapter);
        		select.setId(c2.getInt(2));
        		// The tag holds questionIndex, which onItemSelected reads back as the answer key.
        		select.setTag(c2.getInt(3));

        		// The stored choice, else the first, is selected before the listener is set.
        		SurveyActivity.selectStoredChoice(select, c3);
        		select.setOnItemSelectedListener(this);
        		questionArea.addView(select);
        	} else if (c2.getString(1).equals("multiselect")) {
        		// No stored answer is shown here; a tap reaches onClick, which opens the choice
        		// dialog for this rowid through showDialog.
        		Button selections = new Button(this);
        		selections.setId(c2.getInt(2));
        		selections.setOnClickListener(this);
        		selections.setText(SyncEngine.localizeString(this, "Tap here to make selections"));
        		questionArea.addView(selections);
        	} else if (c2.getString(1).equals("text")) {
        		// Text answers are not prefilled from the stored value.
        		EditText entryField = new EditText(this);
        		entryField.setId(c2.getInt(2));
        		questionArea.addView(entryField);  
        		entryField.clearFocus();
        		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(entryField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        	}
        	c3.close();
        }
        c2.close();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
    public void onClick(View v) {
    	// View.NO_ID (-1) triggers save; any other id is taken as a multiselect question rowid,
    	// and that question's choice dialog is shown.
    	if (v.getId() == -1) {
    		save();
    	} else {
    		showDialog(v.getId());
    	}
    }
    /**
     * Rating, text and single-select answers are checked and written here; a single select stores
     * the choice it shows, which onItemSelected also stores as soon as it changes. Multi selects
     * are stored when their dialog is confirmed.
     */
    public void save() {
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
    	Cursor c2 = db.query("surveyQuestions", new String[] {"question", "answerType", "rowid", "questionIndex"}, "surveyId = ?", new String[] {Long.toString(surveyId)}, null, null, "questionIndex ASC");

        while (c2.moveToNext()) {
        	// onCreate gave each widget the question rowid as its id.
        	int id = c2.getInt(2);
        	// get response value based on type
        	String value;
        	if (c2.getString(1).equals("rating")) {
            	RatingBar rating = (RatingBar) findViewById(id);
            	// A rating is written as a float string, so three stars give "3.0" and none gives
            	// "0.0"; a rating therefore never fails the empty check below.
            	value = Float.toString(rating.getRating());
        	} else if (c2.getString(1).equals("text")) {
        		EditText entryField = (EditText) findViewById(id);
        		value = entryField.getText().toString();
        	} else if (c2.getString(1).equals("singleselect")) {
        		// The item id is the choiceIndex from the aliased _id column.
        		value = Long.toString(((Spinner) findViewById(id)).getSelectedItemId());
        	} else {
        		continue;
        	}
        	// Of the three handled types, only a text field can yield an empty string here.
        	// Answers to questions earlier in the order are already stored when this returns, and
        	// the activity stays open.
        	if (value == null || value.equals("")) {
        		// Report the error
        		 new AlertDialog.Builder(this)
        		 .setTitle(SyncEngine.localizeString(this, "Error"))
        		 .setMessage(SyncEngine.localizeString(this, "You  have not filled out all of the required questions"))
        		 .setPositiveButton("OK", null)
        		 .show();
        		 return;
        	}
        	// Answers are keyed by questionIndex, not the question rowid.
        	saveResponseAnswer(this, c2.getInt(3), value);
        }
        // The activity closes only after every checked question has passed and been stored.
        finish();
    }
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	// The tag set in onCreate is the questionIndex and the id is the choiceIndex, so picking a
    	// choice whose choiceIndex is 2 stores "2".
    	saveResponseAnswer(this, (Integer) parent.getTag(), Long.toString(id));
    }
    private void saveResponseAnswer(Context ctx, long questionId, String value) {
    	// Insert the new response object and keep the id
    	SQLiteDatabase db = UserDatabase.getDatabase(this);
    	// This must run first: it inserts the response row when none exists, so the query below
    	// finds one, and it marks the response unsynced with a fresh timestamp.
    	setSurveyUnsynced(ctx);
        // get the survey Response from the database
    	Cursor c;
		if (otherId != null && otherId.length() > 0) {
    		c = db.query("survey_responses", new String[] {"rowid"}, "surveyServerId = ? AND otherId = ?", new String[] {surveyServerId, otherId}, null, null, null);			
		} else {
			c = db.query("survey_responses", new String[] {"rowid"}, "surveyServerId = ?", new String[] {surveyServerId}, null, null, null);
		}
		c.moveToFirst();
		long responseId =  c.getLong(0);

    	// survey_response_answers.surveyId holds the response rowid, not the survey's; an existing
    	// answer for this question is overwritten rather than duplicated.
    	Cursor c3 = db.query("survey_response_answers", new String[] {"rowid"}, "questionId = ? AND surveyId = ?", new String[] {Long.toString(questionId), Long.toString(responseId)}, null, null, null);
        if (c3.moveToNext()) {
          db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[] {value, Long.toString(c3.getLong(0))});
          c3.close();
        } else {
        	c3.close();
          db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)", new String[] {Long.toString(responseId), Long.toString(questionId), value});
        }

    }
	/**
	 * questionId is the question rowid passed through showDialog. Activity caches the dialog per
	 * id, so this runs once per question and the selections array keeps its checked state when the
	 * dialog reopens; it starts all unchecked, not from a stored answer.
	 */
	protected Dialog onCreateDialog(final int questionId) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor c = db.query("surveyQuestions", new String[] {"question", "questionIndex"}, "rowid = ?", new String[] {Integer.toString(questionId)}, null, null, null);
		c.moveToFirst();
		String alertTitle = c.getString(0);
		final int questionIndex = c.getInt(1);
		 
		c = db.query("surveyQuestionChoices", new String[] {"rowid as _id","choice"}, "surveyQuestionId = ?", new String[]{Integer.toString(questionId)}, null, null, "choiceIndex ASC");
		final String[] choices = new String[c.getCount()];
		int i = 0;
		// checked state of each choice, updated by the dialog
		final boolean[] selections = new boolean[c.getCount()];
		while (c.moveToNext()) {
			choices[i] = c.getString(1);
			selections[i] = false;
			i++;
		}
		c.close();
		 Dialog d = new AlertDialog.Builder(this)
		 	.setTitle(alertTitle)
		 	.setMultiChoiceItems(choices, selections, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				}
		 	})
		 	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StringBuilder message = new StringBuilder();
					for (int j = 0; j < selections.length; j++) {
						if (selections[j]) {
							SQLiteDatabase db = FMDatabase.getDatabase(getApplicationContext());
							// Each checked choice is looked up by its text and question to get its
							// choiceIndex.
							Cursor c = db.query("surveyQuestionChoices", new String[] {"choiceIndex"}, "choice = ? AND surveyQuestionId = ?", new String[]{choices[j], Integer.toString(questionId)}, null, null, null);
							c.moveToFirst();
							message.append(c.getLong(0) + ",");
							c.close();
						}
					}
					// Drops the trailing comma, so choices with choiceIndex 0 and 2 give "0,2";
					// with nothing checked, an empty string is saved.
					if (message.toString().length() > 0) {
						message.deleteCharAt(message.toString().length() - 1);
					}
					// Stored under questionIndex, the same key onCreate reads answers back by.
					saveResponseAnswer(getApplicationContext(), questionIndex, message.toString());
				}
		 	})
		 	.create();	
		 return d;
	}
	/**
	 * Nothing is stored when the selection is cleared.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	/**
	 * Finds the response for this survey, narrowed by otherId when one is set, and resets synced
	 * to 0 and date to the current time in whole seconds, so 12,345,678 ms becomes 12345. When no
	 * response exists, it inserts one unsynced row.
	 */
	public void setSurveyUnsynced(Context ctx) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		if (otherId != null && otherId.length() > 0) {
    	Cursor c = db.query("survey_responses", new String[] {"rowid"}, "surveyServerId = ? AND otherId = ?", new String[] {surveyServerId, otherId}, null, null, null);
		if (c.moveToNext()) {
			db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[] {Long.toString(new Date().getTime()/1000), Long.toString(c.getLong(0))});
			c.close();
		} else {
			c.close();
			db.execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)", new String[] {surveyServerId, otherId, Long.toString(new Date().getTime()/1000)});
		}
	} else {
		Cursor c = db.query("survey_responses", new String[] {"rowid"}, "surveyServerId = ?", new String[] {surveyServerId}, null, null, null);
		if (c.moveToNext()) {
			db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[] {Long.toString(new Date().getTime()/1000), Long.toString(c.getLong(0))});
			c.close();
		} else {
			c.close();
			db.execSQL("INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)", new String[] {surveyServerId,Long.toString(new Date().getTime()/1000)});
		}
	}
}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is left entirely to TimedActivity.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// The Save button added in onCreate arrives here; index is not checked, so any item press
		// saves.
		save();
	}
}
