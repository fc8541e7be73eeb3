/*
 * Shows one or more surveys in turn and records the answers in the user database. The launching
 * intent supplies the survey server ids. For the survey at currentSurvey, setupSurvey builds one
 * widget per surveyQuestions row and fills it from earlier answers; for speaker questions it adds
 * one RatingBar per speaker of the schedule named by otherId. Each widget is tagged with its
 * questionIndex plus a suffix, and save() uses that tag to find it again. save() writes the
 * answers, then either moves to the next survey and rebuilds the screen or finishes. Answers
 * written through saveResponseAnswer first mark the survey_responses row as unsynced, and create
 * it if it is absent.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.Date;

/**
 * Listens for taps on multiselect buttons, selection changes on single-select spinners and the
 * action bar's Save button.
 */
public class SurveyActivity extends TimedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Local rowId of the current survey in the surveys table, used to query its questions.
	 */
	Long surveyId;
	/**
	 * Server id of the current survey; survey_responses rows are keyed by it.
	 */
	String surveyServerId;
	View alertview;
	/**
	 * Optional intent extra. When non-empty, responses are keyed by surveyServerId and otherId
	 * together, and speaker questions use it as the schedule's serverId.
	 */
	String otherId;
	/**
	 * Index into surveys; save() advances it until the last entry.
	 */
	int currentSurvey;
	/**
	 * Speaker cursor left open by setupSurvey, so that save() can walk it again with the same
	 * positions used in the rating tags.
	 */
	Cursor speakers;
	/**
	 * Survey server ids from the intent, shown in list order.
	 */
	ArrayList<String> surveys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentSurvey = 0;
		setupSurvey();
	}
	
	/**
	 * Replaces the whole content view with the survey at surveys[currentSurvey], so calling it
	 * again from save() swaps the screen instead of adding to it.
	 */
	public void setupSurvey() {
		LayoutInflater factory = LayoutInflater.from(this);
		
		alertview = factory.inflate(R.layout.survey_layout, null);
		alertview.setBackgroundColor(Color.BLACK);
		setContentView(alertview);
		
		Bundle b = getIntent().getExtras();
		
		// The extras must supply at least one id, because surveys.get(currentSurvey) below reads
		// an entry.
		surveys = b != null ? b.getStringArrayList("surveys") : new ArrayList<String>();
		
		Button done = (Button) findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				save();
			}
		});
		// With currentSurvey 1 and three surveys this reads "Save (2 of 3)". The button is hidden,
		// and the action bar's Save button is used instead.
		done.setText(SyncEngine.localizeString(this, "Save") + " (" + (currentSurvey + 1) + " " + SyncEngine.localizeString(this, "of") + " " + surveys.size() + ")");
		done.setVisibility(View.GONE);
		// draw survey information
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		surveyServerId = surveys.get(currentSurvey);
		if (b != null && b.containsKey("otherId")) otherId = b.getString("otherId");
		else otherId = null;
		 
		// Only the first matching row is read; column 0 is the name, 1 the intro and 2 the rowId.
		Cursor survey = db.query("surveys", new String[]{"name", "intro", "rowId"}, 
				"serverId = ?", new String[]{surveyServerId}, null, null, null);
		survey.moveToFirst();
		String alertTitle = survey.getString(0);
		
		ActionBar actionBar = (ActionBar) alertview.findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Survey") + " (" + (currentSurvey + 1) + " " + SyncEngine.localizeString(this, "of") + " " + surveys.size() + ")");
		actionBar.addRightButton(SyncEngine.localizeString(this, "Save"));
		actionBar.setOnItemPressedListener(this);
		
		surveyId = survey.getLong(2);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setTextColor(Color.WHITE);
		title.setTextSize(24);
		title.setText(alertTitle);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// A null intro leaves the description view unchanged.
		if (survey.getString(1) != null) {
			TextView tv = (TextView) findViewById(R.id.description);
			// Turns CRLF line breaks into plain newlines before display.
			tv.setText(survey.getString(1).replaceAll("\r\n", "\n"));
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		
		survey.close();
		
		// Sorted by questionIndex, which becomes each widget's id and tag prefix. save() runs the
		// same query, so its loop visits the questions in the same order.
		Cursor questions = db.query("surveyQuestions", new String[]{"question", "answerType", "rowid", "questionIndex"}, 
				"surveyId = ?", new String[]{Long.toString(surveyId)}, null, null, "questionIndex ASC");
		
		LinearLayout questionArea = (LinearLayout) findViewById(R.id.questions_list); 
		questionArea.setGravity(Gravity.CENTER_HORIZONTAL);
		while (questions.moveToNext()) {
			TextView newTitle = new TextView(SurveyActivity.this);
			newTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			newTitle.setText(questions.getString(0));
			newTitle.setTextColor(Color.WHITE);
			newTitle.setTextSize(24);
			questionArea.addView(newTitle);
			// answerType picks the widget. Any other type gets only its title text.
			if (questions.getString(1).equals("rating")) {
				RatingBar rate = new RatingBar(SurveyActivity.this);
				rate.setId(questions.getInt(3));
				// For questionIndex 3 the tag is "3rating", the string save() searches for.
				rate.setTag("" + questions.getString(3) + "rating");
				
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					    ViewGroup.LayoutParams.WRAP_CONTENT,
					    ViewGroup.LayoutParams.WRAP_CONTENT);
				rate.setLayoutParams(lp);
				// Five stars with whole-star steps, so saved ratings are values such as "4.0".
				rate.setNumStars(5);
				rate.setStepSize(1);
				Cursor prev;
				// With a non-empty otherId the earlier answer must belong to that otherId.
				// Otherwise any response to this survey matches, and only the first row is used.
				if (otherId != null && otherId.length() > 0) {
					prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers " +
							"INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
							"WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(questions.getInt(3))});	
				}
				else {
					prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers " +
							"INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
							"WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(questions.getInt(3))});	
				}
				if (prev.moveToNext()) {
					rate.setRating(prev.getFloat(0));	
				}
				prev.close();
				questionArea.addView(rate);
			}
			else if (questions.getString(1).equals("singleselect")) {
				Spinner select = new Spinner(this);
				// choiceIndex is aliased to _id because SimpleCursorAdapter needs an _id column.
				// Each spinner item's id is therefore its choiceIndex, and the adapter keeps qcc
				// open.
				Cursor qcc = db.query("surveyQuestionChoices", new String[] {"choiceIndex as _id", "choice"}, "surveyQuestionId = ?",
		new String[] { Long.toString(questions.getLong(2)) }, null, null, "choiceIndex ASC");
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_dropdown_item, qcc, new String[]{"choice"}, new int[]{android.R.id.text1});
				select.setAdapter(adapter);
				select.setId(questions.getInt(3));
				select.setTag(questions.getString(3) + "singleselect");
				Cursor prev;
				if (otherId != null && otherId.length() > 0) {
					prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers " +
							"INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
							"WHERE surveyServerId = ? AND otherId = ? AND questionId = ?", new String[]{surveyServerId, otherId, Integer.toString(questions.getInt(3))});	
				}
				else {
					prev = UserDatabase.getDatabase(this).rawQuery("SELECT value FROM survey_response_answers " +
							"INNER JOIN survey_responses ON survey_responses.rowid = surveyId " +
							"WHERE surveyServerId = ? AND questionId = ?", new String[]{surveyServerId, Integer.toString(questions.getInt(3))});	
				}
				// Preselects the stored choice before the listener below is attached.
				selectStoredChoice(select, prev);
				select.setOnItemSelectedListener(this);
				questionArea.addView(select);
			}
			else if (questions.getString(1).equals("multiselect")) {
				// Multiselect answers are not prefilled here. The button's id carries the
				// questionIndex, which onClick uses to load the choices.
				Button selections = new Button(this);
				selections.setId(questions.getInt(3));
				selections.setTag(questions.getInt(3) + "multiselect");
				selections.setOnClickListener(this);
				selections.setText(SyncEngine.localizeString(this, "Tap here to make selections"));
				questionArea.addView(selections);
			}
			else if (questions.getString(1).equals("text")) {
				EditText entryField = new EditText(this);
				entryField.setId(questions.getInt(3));
				entryField.setTag(questions.getString(3) + "text");
				questionArea.addView(entryField);
				// Clearing focus and hiding the keyboard keeps the new text fields from opening
				// the soft input.
				entryField.clearFocus();
				
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(entryField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				Cursor prev;
				if (otherId != null && otherId.length() > 0) {
					// Same lookup as for ratings, with column names qualified by table.
					prev = UserDatabase.getDatabase(this).rawQuery("SELECT survey_response_answers.value FROM survey_response_answers " +
							"INNER JOIN survey_responses ON survey_responses.rowid = survey_response_answers.surveyId " +
							"WHERE survey_responses.surveyServerId = ? AND survey_responses.otherId = ? AND survey_response_answers.questionId = ?", 
							new String[]{surveyServerId, otherId, Integer.toString(questions.getInt(3))});							
				}
				else {
					prev = UserDatabase.getDatabase(this).rawQuery("SELECT survey_response_answers.value FROM survey_response_answers " +
							"INNER JOIN survey_responses ON survey_responses.rowid = survey_response_answers.surveyId " +
							"WHERE survey_responses.surveyServerId = ? AND survey_response_answers.questionId = ?",
							new String[]{surveyServerId,Integer.toString(questions.getInt(3))});		
				}
				if (prev.moveToNext()) {
					entryField.setText(prev.getString(0));	
				}
				prev.close();
			}
			else if (questions.getString(1).equals("speakers")) {
				// pull speakers of the schedule whose serverId is otherId
				Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowId FROM schedules WHERE serverId = ?", new String[]{otherId});
				// If no schedule has that serverId, no speaker rows are shown for this question.
				if (c.moveToFirst()) {
					// DISTINCT removes speakers listed more than once, and the rows are ordered by
					// role, ignoring case.
					speakers = FMDatabase.getDatabase(this).rawQuery("select DISTINCT s.name, s.serverId " +
							"FROM speakers s, scheduleSpeakers ss " +
							"WHERE ss.scheduleId = ? AND ss.speakerId = s.rowId ORDER BY upper(ss.role)", new String[]{c.getString(0)});
					while (speakers.moveToNext()) {
						TextView tv = new TextView(this);
						tv.setText(speakers.getString(0));
						tv.setTextColor(Color.WHITE);
						tv.setTextSize(20);
						tv.setPadding(0, 25, 0, 0);
						questionArea.addView(tv);
						// Each speaker's earlier rating is matched by speakerId as well as by
						// question.
						Cursor speakerRating = UserDatabase.getDatabase(this).rawQuery("SELECT survey_response_answers.value FROM survey_response_answers " +
								"INNER JOIN survey_responses ON survey_responses.rowid = survey_response_answers.surveyId " +
								"WHERE survey_responses.surveyServerId = ? AND survey_responses.otherId = ? AND survey_response_answers.questionId = ? AND survey_response_answers.speakerId = ?",
								new String[] {surveyServerId, otherId, questions.getString(3), speakers.getString(1)});
						RatingBar rb = new RatingBar(this);
						rb.setLayoutParams(new ViewGroup.LayoutParams(
							    ViewGroup.LayoutParams.WRAP_CONTENT,
							    ViewGroup.LayoutParams.WRAP_CONTENT));
						rb.setNumStars(5);
						rb.setStepSize(1);
						
						// The tag is the questionIndex text followed by the cursor position:
						// question 4, second speaker gives "41". The id is the numeric sum 4 + 1 =
						// 5.
						rb.setTag(questions.getString(3) + speakers.getPosition());
						rb.setId(questions.getInt(3) + speakers.getPosition());
						
						if (speakerRating.moveToFirst()) {
							rb.setRating(speakerRating.getFloat(0));
						}
						
						speakerRating.close();
						
						questionArea.addView(rb);						
					}					
				}
				// Only the schedule cursor is closed; speakers stays open for save().
				c.close();
			}
		}
		questions.close();
	}
	
	/**
	 * Reads each answer back from its widget by tag, in the same questionIndex order used to build
	 * them, then shows the next survey or closes the activity.
	 */
	public void save() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		LinearLayout questionArea = (LinearLayout) findViewById(R.id.questions_list);
		
		Cursor questions = db.query("surveyQuestions", new String[]{"question", "answerType", "rowid", "questionIndex"}, 
				"surveyId = ?", new String[]{Long.toString(surveyId)}, null, null, "questionIndex ASC");
		while (questions.moveToNext()) {
			String value = "";
			int id = questions.getInt(3);
			if (questions.getString(1).equals("rating")) {
				// rating
				RatingBar rating = (RatingBar) questionArea.findViewWithTag(questions.getString(3) + "rating");
				value = Float.toString(rating.getRating());
			}
			else if (questions.getString(1).equals("text")) {
				// text
				EditText entryField = (EditText) questionArea.findViewWithTag(questions.getString(3) + "text");
				value = entryField.getText().toString();
			}
			else if (questions.getString(1).equals("singleselect")) {
				// singleselect spinner
				Spinner spinner = (Spinner) questionArea.findViewWithTag(questions.getString(3) + "singleselect");
				// The selected item id is the choiceIndex because of the _id alias; choosing
				// choiceIndex 2 stores "2".
				value = Long.toString(spinner.getSelectedItemId());
			}
			else if (questions.getString(1).equals("speakers")) {
				RatingBar rating;
				// Rewinds to before the first row, so that moveToNext visits positions 0, 1, … as
				// in the tags built by setupSurvey.
				speakers.moveToPosition(-1);
				value = "speaker";
				while (speakers.moveToNext()) {
					rating = (RatingBar) questionArea.findViewWithTag(questions.getString(3) + speakers.getPosition());
					
					// Looked up per speaker. The first speaker creates the response row in the
					// else branch, and later speakers find it.
					Cursor prev = UserDatabase.getDatabase(this).query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);

					if (prev.moveToFirst()) {
						Cursor existingRating= UserDatabase.getDatabase(this).rawQuery("SELECT surveyId FROM survey_response_answers " +
								"WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[] {prev.getString(0), Integer.toString(id), speakers.getString(1)});
						if (existingRating.moveToFirst()){
							//rating exists in db, update it
							UserDatabase.getDatabase(this).execSQL("UPDATE survey_response_answers SET value = ?" +
							" WHERE surveyId = ? AND questionId = ? AND speakerId = ?", new String[] {Integer.toString((int)rating.getRating()), prev.getString(0), Integer.toString(id), speakers.getString(1)});
							existingRating.close();
						}else{
							//rating not in db, add it
							ContentValues values = new ContentValues();
							values.put("surveyId", prev.getString(0));
							values.put("questionId", id);
							values.put("value", (int)rating.getRating());
							values.put("speakerId", speakers.getString(1));
							UserDatabase.getDatabase(this).insert("survey_response_answers", null, values);							
						}
						
					}
					else {
						// The date is stored in whole seconds since the epoch.
						UserDatabase.getDatabase(this).execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)" +
								"", new String[]{surveyServerId, otherId, Long.toString(new Date().getTime() / 1000)});
						prev = UserDatabase.getDatabase(this).query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
						prev.moveToFirst();
						ContentValues values = new ContentValues();
						values.put("surveyId", prev.getString(0));
						values.put("questionId", id);
						values.put("value", (int)rating.getRating());
						values.put("speakerId", speakers.getString(1));
						UserDatabase.getDatabase(this).insert("survey_response_answers", null, values);						
					}
					
					prev.close();
				}
				// Marks the response unsynced only when some speaker rating was written.
				if(speakers.getCount()>0){
					setSurveyUnsynced(SurveyActivity.this);
				}
			}
			if (value == null) value = "";
			// Speaker answers are written in the loop above, one row per speaker. A single
			// questionId row would not carry a speakerId. Multiselect answers are kept as their
			// choice dialog stored them.
			if(!questions.getString(1).equals("speakers") && !questions.getString(1).equals("multiselect"))saveResponseAnswer(SurveyActivity.this, questions.getInt(3), value);
			
			
		}
		
		// With three surveys, currentSurvey 1 becomes 2 and the screen is rebuilt; at 2 the
		// activity finishes.
		if (surveys.size() > 1 && currentSurvey < surveys.size() - 1) {
			currentSurvey++;
			setupSurvey();
		}
		else {
			finish();
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// A single-select answer is saved as soon as it changes. parent.getId() is the
		// questionIndex and id is the choiceIndex.
		saveResponseAnswer(SurveyActivity.this, parent.getId(), Long.toString(id));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	
	/**
	 * Handles taps on multiselect buttons. v.getId() is the questionIndex, used with surveyId to
	 * find the question's rowId and load its choices.
	 */
	@Override
	public void onClick(final View v) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		final Cursor title = db.query("surveyQuestions", new String[]{"question", "rowId"}, 
			"questionIndex = ? AND surveyId = ?", new String[]{Integer.toString(v.getId()), Long.toString(surveyId)}, null, null, null);
		title.moveToFirst();
		String alertTitle = title.getString(0);
		
		Cursor c = db.query("surveyQuestionChoices", new String[] {"rowid as _id", "choice"}, "surveyQuestionId = ?",
		new String[] { Integer.toString(title.getInt(1)) }, null, null, "choiceIndex ASC");
		
		// All entries start unchecked, so an earlier multiselect answer is not shown. The dialog
		// writes each toggle into this array, which is why the item listener below is empty.
		final String[] choices = new String[c.getCount()];
		
		int i = 0;
		final boolean[] selections = new boolean[c.getCount()];
		while (c.moveToNext()) {
			choices[i] = c.getString(1);
			selections[i] = false;
			i++;
		}
		c.close();
		
		
		new AlertDialog.Builder(this).setTitle(alertTitle).setMultiChoiceItems(choices, selections, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				
			}
			
		}).setPositiveButton("OK", new DialogInterface.OnClickListener() {

			// On OK, each checked choice's text is mapped back to its choiceIndex and the indexes
			// are joined with commas. Checking indexes 0 and 2 gives "0,2"; checking nothing saves
			// an empty string.
			public void onClick(DialogInterface dialog, int which) {
				StringBuilder message = new StringBuilder();
				for (int i = 0; i < selections.length; i++) {
					if (selections[i]) {
						SQLiteDatabase db = FMDatabase.getDatabase(SurveyActivity.this);
						// The choice is found by its text, and the first matching row's
						// choiceIndex is used.
						Cursor result = db.query("surveyQuestionChoices", new String[]{"choiceIndex"}, "choice = ? AND surveyQuestionId = ?",
								new String[]{choices[i], Integer.toString(title.getInt(1))}, null, null, null);
						result.moveToFirst();
						message.append(result.getLong(0) + ",");
						result.close();
					}
				}
				// Removes the trailing comma left by the loop.
				if (message.toString().length() > 0) message.deleteCharAt(message.toString().length() - 1);
				saveResponseAnswer(SurveyActivity.this, v.getId(), message.toString());
			}
			
		}).create().show();
		
	}
	
	/**
	 * Makes sure a survey_responses row exists for this survey, also keyed by otherId when that is
	 * non-empty. It sets synced to 0 and the date to the current time in seconds, updating the
	 * first matching row or inserting one.
	 */
	public void setSurveyUnsynced(Context ctx){
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		
		if (otherId != null && otherId.length() > 0) {
			Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0))});
				prev.close();
			}
			else {
				prev.close();
				db.execSQL("INSERT INTO survey_responses(surveyServerId, otherId, date, synced) VALUES (?, ?, ?,0)" +
						"", new String[]{surveyServerId, otherId, Long.toString(new Date().getTime() / 1000)});
			}
		}
		else {
			Cursor prev = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
			if (prev.moveToNext()) {
				db.execSQL("UPDATE survey_responses SET synced = 0, date = ? WHERE rowid = ?", new String[]{Long.toString(new Date().getTime() / 1000), Long.toString(prev.getLong(0))});
				prev.close();
			}
			else {
				prev.close();
				// Without otherId, the new row's otherId column is left unset.
				db.execSQL("INSERT INTO survey_responses(surveyServerId, date, synced) VALUES (?, ?,0)" +
						"", new String[]{surveyServerId, Long.toString(new Date().getTime() / 1000)});
			}
		}
	
	}
	
	/**
	 * Calls setSurveyUnsynced first, so that the response-row lookup below always finds a row. It
	 * then updates the answer row matching questionId and response rowid, or inserts one.
	 */
	private void saveResponseAnswer(Context ctx, long questionId, String value) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		setSurveyUnsynced(ctx);
		Cursor response;
		if (otherId != null && otherId.length() > 0) {
			response = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ? AND otherId = ?", new String[]{surveyServerId, otherId}, null, null, null);
		}
		else response = db.query("survey_responses", new String[]{"rowid"}, "surveyServerId = ?", new String[]{surveyServerId}, null, null, null);
		
		// Reads the first matching response row, the same row that setSurveyUnsynced just updated
		// or inserted.
		response.moveToFirst();
		long responseId = response.getLong(0);
		
		Cursor prev = db.query("survey_response_answers", new String[]{"rowid"}, "questionId = ? AND surveyId = ?", new String[]{Long.toString(questionId), Long.toString(responseId)}, null, null, null);
		
		if (prev.moveToNext()) {
			db.execSQL("UPDATE survey_response_answers SET value = ? WHERE rowid = ?", new String[]{value, Long.toString(prev.getLong(0))});
			prev.close();
		}
		else 
		{
			prev.close();
			db.execSQL("INSERT INTO survey_response_answers (surveyId, questionId, value) VALUES (?, ?, ?)", new String[]{Long.toString(responseId), Long.toString(questionId), value});
		}
	}

	/**
	 * Index 0 is the only right button added, the Save button.
	 */
	@Override
	public void onItemPressed(ActionBar ab, int index) {
		switch (index) {
			case 0:
				save();
				break;
		}
	}

	/**
	 * Stored values are choice indexes, the items' ids: the position whose id is the stored one is
	 * selected, else the first. Callers select before setting their listener, which keeps the
	 * Spinner from reporting it after layout.
	 */
	static void selectStoredChoice(Spinner select, Cursor stored) {
		// Scans downward from the last position for the item whose id equals the stored value,
		// which is read as a float and truncated to a long. With ids 0, 1, 2 and a stored "1", the
		// scan starts at 2, moves to 1 and stops there. With no stored row it starts at 0.
		int position = stored.moveToFirst() ? select.getCount() - 1 : 0;
		while (position > 0 && select.getItemIdAtPosition(position) != (long) stored.getFloat(0)) {
			position--;
		}
		// For an empty spinner, getCount() - 1 is -1, and Math.max turns that into position 0.
		// Passing false selects the item without animation.
		select.setSelection(Math.max(position, 0), false);
	}
}
