/*
 * Shows a searchable list of speakers from the conference database, either all of them or only
 * those of one speaker type. The type comes straight from the launching intent, or is looked up
 * from a speakerTypes row id. onCreate resolves speakerType, sets the title and binds the list to
 * an unfiltered cursor from getSpeakersCursor. Each edit of the search box calls filterList, which
 * reruns getSpeakersCursor with the typed text through a FilterQueryProvider and swaps the managed
 * cursor. Tapping a row opens SpeakerDetailHTML for that speaker.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.asceports13.R;

import java.util.HashMap;

public class Speakers extends TimedListActivity implements AdapterView.OnItemClickListener {

	/**
	 * When null, every speaker is listed. It is set only in onCreate and is read by every query in
	 * getSpeakersCursor.
	 */
	String speakerType = null;

	Bundle extras;
	SQLiteDatabase db;
	EditText etSearchText;

	/**
	 * Chooses which screen an action opens. For example, {type=author} opens this list narrowed to
	 * authors. With no type parameter, SpeakerCategories opens if any speakerTypes row exists;
	 * otherwise this list opens unfiltered.
	 */
	public static Intent handleSpeakersAction(Context ctx, HashMap<String,String> parameters) {
		
		Intent intent;
		
		if (parameters.containsKey("type")) {
			intent = new Intent(ctx, Speakers.class);
			intent.putExtra("speakerType", parameters.get("type"));
		} else if (FMDatabase.queryHasResults(ctx,
				"SELECT rowid as _id FROM speakerTypes", null)) {
			intent = new Intent(ctx, SpeakerCategories.class);
		} else {
			intent = new Intent(ctx, Speakers.class);
		}

		return intent;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Speakers");
		setContentView(R.layout.speakers_list);
		
		db = FMDatabase.getDatabase(this);

		extras = getIntent().getExtras();
		// A direct speakerType extra takes precedence over speakerTypeId when both are present.
		if (extras != null && extras.containsKey("speakerType")) {
			// if we're linked directly
			speakerType = extras.getString("speakerType");
		} else if (extras != null && extras.containsKey("speakerTypeId")) {
			// we're linked indirectly through a speaker type row id

			Cursor c = db
					.rawQuery(
							"SELECT type FROM speakerTypes WHERE rowId = ? LIMIT 1",
							new String[] { Long.toString(extras
									.getLong("speakerTypeId")) });

			// If no speakerTypes row matches the id, speakerType stays null and the full list is
			// shown.
			if (c.moveToNext()) {
				speakerType = c.getString(0);
			}

		}

		ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
		
		// The match on "author" is exact and case-sensitive; any other type, or none, gets the
		// "Speakers" title.
		if (speakerType != null && speakerType.equals("author")) {
			ab.setText(SyncEngine.localizeString(this, "Authors"));
		} else {
			ab.setText(SyncEngine.localizeString(this, "Speakers"));
		}
		
		// The cursor must expose _id for SimpleCursorAdapter; that same value arrives as the id in
		// onItemClick.
		setListAdapter(new SimpleCursorAdapter(this, R.layout.speaker_list_row,
				getSpeakersCursor(null), new String[] { "name" },
				new int[] { R.id.caption2 }));

		getListView().setOnItemClickListener(this);
		getListView().setTextFilterEnabled(true);

		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this,"Search"));
		etSearchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			// Refilters on every edit, including clearing the box; an empty constraint becomes the
			// pattern "%%".
			public void afterTextChanged(Editable e) {
				filterList(e);
			}
		});
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When the screen returns with text already in the search box, the list is filtered to
		// match it again.
		String existingText = etSearchText.getText().toString();
		if (existingText != null && existingText.length() > 0) {
			filterList(existingText);
		}
	}

	/**
	 * id is the speakers rowid aliased as _id in every query of getSpeakersCursor.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent i = new Intent(this, SpeakerDetailHTML.class);
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}

	/**
	 * The adapter's filter calls this to get the replacement cursor for a constraint, after
	 * scrolling the list back to the top.
	 */
	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
		public Cursor runQuery(CharSequence constraint) {
			getListView().scrollTo(0,0);
			return getSpeakersCursor(constraint);
		}
	};

	/**
	 * The old cursor is captured before filtering because the adapter replaces it when the filter
	 * completes. The callback then moves activity management to the new cursor and closes the old
	 * one, so each run leaves exactly one managed cursor.
	 */
	private void filterList(CharSequence constraint) {
		
		final SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		final Cursor oldCursor = adapter.getCursor();
		
		adapter.setFilterQueryProvider(filterQueryProvider);
		adapter.getFilter().filter(constraint, new Filter.FilterListener() {
		    
			public void onFilterComplete(int count) {
		    	
				stopManagingCursor(oldCursor);
				Cursor newCursor = adapter.getCursor();
				startManagingCursor(newCursor);
				if (oldCursor != null && !oldCursor.isClosed()) {
					oldCursor.close();
				}
		    }
		});

	}

	private Cursor getSpeakersCursor(CharSequence constraint) {

		Cursor speakers;

		// Chooses one of four queries, with or without a type and with or without a constraint.
		// For example, typing "smi" binds "%smi%" to name, title, company and bio. Rows are
		// ordered by sort_text, or by the upper-cased name when sort_text is null.
		if (speakerType == null) {

			if (constraint == null) {
				speakers = db
						.rawQuery(
								"SELECT rowid as _id,  name as name, speakers.sort_text as sort_text FROM speakers ORDER BY coalesce(speakers.sort_text,upper(speakers.name))",
								null);
			} else {
				String pattern = "%" + constraint + "%";
				speakers = db
						.rawQuery(
								"SELECT rowid as _id,  name as name, speakers.sort_text as sort_text FROM speakers WHERE name LIKE ?"
										+ " OR title LIKE ?"
										+ " OR company LIKE ?"
										+ "  OR bio LIKE ?"
										+ "  ORDER BY coalesce(speakers.sort_text,upper(speakers.name))",
								new String[] { pattern, pattern, pattern, pattern });
			}
		} else {
			// The inner join keeps only speakers that have a speakerTypes row of this type. GROUP
			// BY name returns one row per name when several join rows match.
			if (constraint == null) {
				speakers = db
						.rawQuery(
								"SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid WHERE speakerTypes.type = ? GROUP BY name ORDER BY coalesce(speakers.sort_text,upper(speakers.name))",
								new String[] { speakerType });
			} else {
				String pattern = "%" + constraint + "%";
				speakers = db
						.rawQuery(
								"SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid WHERE speakerTypes.type = ? AND (name LIKE ?"
										+ " OR title LIKE ?"
										+ " OR company LIKE ?"
										+ "  OR bio LIKE ?"
										+ ")  GROUP BY name ORDER BY coalesce(speakers.sort_text,upper(speakers.name))",
								new String[] { speakerType, pattern, pattern, pattern, pattern });
			}
		}
		
		return speakers;
	}
}
