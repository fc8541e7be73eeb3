/*
 * Shows a rating form for one scheduled session and saves the answers to the user database.
 * onCreate reads the schedule id from the launching intent and loads any earlier rating row for
 * it. It labels and shows up to five extra questions taken from the show record, and fills in
 * earlier answers. onResume scrolls the form to the top and moves focus away from the comments
 * field. An action-bar press with item 0 collects every bar and the comment and stores them
 * through UserDatabase.rateSession; any press then closes the screen.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventRating extends Activity implements
		ActionBar.ActionBarOnItemPressedListener {
	
	/**
	 * Schedule id from the intent's "id" extra, used both as the lookup key for an earlier rating
	 * and as the key passed to rateSession when saving.
	 */
	String scheduleServerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_rating);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);
		
		Bundle extras = getIntent().getExtras();
		scheduleServerId = extras.getString("id");
		
		// Column order matters: index 0 is the overall rating, 1 to 5 are questions q1 to q5, and
		// 6 is the comment text, matching the getInt/getString indexes used below.
		Cursor cursor = UserDatabase.getDatabase(this).rawQuery("SELECT rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE scheduleId = ?", new String[] {scheduleServerId});
		boolean previouslyRated = false;
		// Only the first matching row is used; with no row every bar and the comment keep their
		// layout defaults.
		if(cursor.moveToFirst()) {
			previouslyRated = true;
		}
		
		JSONObject settings = SyncEngine.getShowRecord(this);
		// Stays null when there is no show record or it lacks "session_rating_questions", and then
		// all five question rows are hidden.
		JSONArray questions = null;
		if(settings != null) {
			questions = settings.optJSONArray("session_rating_questions");
		}
		
		TextView description = (TextView) findViewById(R.id.overall_text);
		RatingBar ratebar = (RatingBar) findViewById(R.id.overall_rating);
		if(previouslyRated) {
			ratebar.setRating(cursor.getInt(0));
		}
		description.setText(SyncEngine.localizeString(EventRating.this, "Overall Rating"));
		
		
		TextView description2 = (TextView) findViewById(R.id.q1_text);
		RatingBar ratebar2 = (RatingBar) findViewById(R.id.q1_rating);
		// Question n is shown only when the array holds at least n entries, so a three-entry array
		// shows q1 to q3 and hides q4 and q5 with their bars.
		if( questions == null || questions.length() < 1) {
			description2.setVisibility(View.GONE);
			ratebar2.setVisibility(View.GONE);
		} else {
			description2.setText(SyncEngine.localizeString(EventRating.this, questions.optString(0)));
			if(previouslyRated) {
				ratebar2.setRating(cursor.getInt(1));
			}
		}
		
		
		description2 = (TextView) findViewById(R.id.q2_text);
		ratebar2 = (RatingBar) findViewById(R.id.q2_rating);
		if( questions == null || questions.length() < 2) {
			description2.setVisibility(View.GONE);
			ratebar2.setVisibility(View.GONE);
		} else {
			description2.setText(SyncEngine.localizeString(EventRating.this, questions.optString(1)));
			if(previouslyRated) {
				ratebar2.setRating(cursor.getInt(2));
			}
		}
		
		description2 = (TextView) findViewById(R.id.q3_text);
		ratebar2 = (RatingBar) findViewById(R.id.q3_rating);
		if( questions == null || questions.length() < 3) {
			description2.setVisibility(View.GONE);
			ratebar2.setVisibility(View.GONE);
		} else {
			description2.setText(SyncEngine.localizeString(EventRating.this, questions.optString(2)));
			if(previouslyRated) {
				ratebar2.setRating(cursor.getInt(3));
			}
		}
		
		description2 = (TextView) findViewById(R.id.q4_text);
		ratebar2 = (RatingBar) findViewById(R.id.q4_rating);
		if( questions == null || questions.length() < 4) {
			description2.setVisibility(View.GONE);
			ratebar2.setVisibility(View.GONE);
		} else {
			description2.setText(SyncEngine.localizeString(EventRating.this, questions.optString(3)));
			if(previouslyRated) {
				ratebar2.setRating(cursor.getInt(4));
			}
		}
		
		
		description2 = (TextView) findViewById(R.id.q5_text);
		ratebar2 = (RatingBar) findViewById(R.id.q5_rating);
		if( questions == null || questions.length() < 5) {
			description2.setVisibility(View.GONE);
			ratebar2.setVisibility(View.GONE);
		} else {
			description2.setText(SyncEngine.localizeString(EventRating.this, questions.optString(4)));
			if(previouslyRated) {
				ratebar2.setRating(cursor.getInt(5));
			}
		}
		
		EditText comments = (EditText) findViewById(R.id.comments);
		// The hint text comes from the layout and is run through the same localisation as the
		// question labels.
		comments.setHint(SyncEngine.localizeString(EventRating.this, comments.getHint().toString()));
		if(previouslyRated) {
			comments.setText(cursor.getString(6));
		}
		// Closed only after the last column read, so it must stay below every cursor access above.
		cursor.close();
		
	}
	
	/**
	 * Runs on every return to the screen, not just the first, so the form always reopens at the
	 * top.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
		scrollView.scrollTo(0, 0);
		EditText comments = (EditText) findViewById(R.id.comments);
		comments.clearFocus();
		View dummy = (View) findViewById(R.id.dummy);
		// Focus goes to a placeholder view so the comments box is not the focused field when the
		// form appears.
		dummy.requestFocus();
	}

	/**
	 * Item 0 saves and every other item just closes; because finish runs in both cases, a save is
	 * always followed by leaving the screen.
	 */
	public void onItemPressed(ActionBar action_bar, int item) {
		if(item == 0) {
			int[] ratingArray = new int[6];
			RatingBar rating = (RatingBar) findViewById(R.id.overall_rating);
			// Ratings are truncated to whole numbers, so a bar showing 3.5 is stored as 3.
			ratingArray[0] = (int) rating.getRating();
			
			// Bars hidden for missing questions are still read and saved with whatever value they
			// hold.
			rating = (RatingBar) findViewById(R.id.q1_rating);
			ratingArray[1] = (int) rating.getRating();
			
			rating = (RatingBar) findViewById(R.id.q2_rating);
			ratingArray[2] = (int) rating.getRating();
			
			rating = (RatingBar) findViewById(R.id.q3_rating);
			ratingArray[3] = (int) rating.getRating();
			
			rating = (RatingBar) findViewById(R.id.q4_rating);
			ratingArray[4] = (int) rating.getRating();
			
			rating = (RatingBar) findViewById(R.id.q5_rating);
			ratingArray[5] = (int) rating.getRating();
			
			EditText comments = (EditText) findViewById(R.id.comments);
			
			UserDatabase.rateSession(EventRating.this, scheduleServerId, ratingArray[0], ratingArray[1], ratingArray[2], ratingArray[3], ratingArray[4], ratingArray[5], comments.getText().toString());
		}
		finish();
	}
}
