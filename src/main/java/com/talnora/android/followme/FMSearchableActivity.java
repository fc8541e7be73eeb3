/*
 * Runs a full-text search over the event database when the activity receives a search intent, and
 * shows one mixed list of exhibitors, sessions, speakers, local places, papers, people and
 * products. handleIntent builds a single UNION ALL query in which every branch fills exactly one
 * of seven per-type id columns, and it binds the same uppercased query string to every
 * placeholder. SearchResultsAdapter inspects those id columns for each row to pick an icon and a
 * ResultType, which it stores as a view tag. onItemClick reads that tag back to choose the detail
 * activity, passing the row's _id.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class FMSearchableActivity extends ListActivity implements
		OnItemClickListener {

	/**
	 * Kind of entity a result row refers to. It is derived per row in getView and stored on the
	 * row view so onItemClick can route the click.
	 */
	private enum ResultType {
		unknown, exhibitor, schedule, speaker, localPlace, paper, attendee, product
	};

	/**
	 * Cursor over the combined search results, replaced on every ACTION_SEARCH intent.
	 */
	Cursor c;
	/**
	 * Column positions in the SELECT lists of handleIntent: _id 0, the seven type id columns 1 to
	 * 7, name 8, description 9, date 10. Every UNION branch must keep this column order.
	 */
	final int COL_ROWID = 0;
	final int COL_EXHIBITOR = 1;
	final int COL_SCHEDULE = 2;
	final int COL_SPEAKER = 3;
	final int COL_LOCALPLACE = 4;
	final int COL_ABSTRACT = 5;
	final int COL_ATTENDEE = 6;
	final int COL_PRODUCT = 7;
	final int COL_DATE = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Search"));
		handleIntent(getIntent());
		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent keeps getIntent in step with the latest search when the
		// activity is reused.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Intents with any other action leave the current list and cursor unchanged.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY)
					.toUpperCase().trim();
			// Only included when abstracts are unlocked
			final String abstractsQuery = "SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, 0 as speakerId, 0 as localPlaceId, rowid as abstractId, 0 as peopleId, 0 as productId, name as name, substr(authors,0,30) || '...' as description, 0 as date FROM papers WHERE upper(name) LIKE '%' || ? || '%'"
					+ " OR upper(keywords) LIKE '%' || ? || '%'"
					+ " OR upper(authors) LIKE '%' || ? || '%'"
					+ " UNION ALL ";
			// Placeholder counts must equal the number of '?' in each fragment: 3 here, 9 in
			// queryPt1 (exhibitors 3, schedules 2, speakers 2, local places 2) and 4 in queryPt2.
			final int abstractsArgCount = 3;
			// Booth numbers are matched without upper(), while names and descriptions are compared
			// in upper case against the uppercased query.
			final String queryPt1 = "SELECT DISTINCT exhibitors.rowid as _id, exhibitors.rowid as exhibitorId, 0 as scheduleId, 0 as speakerId, 0 as localPlaceId, 0 as abstractId, 0 as peopleId, 0 as productId, name as name, substr(description,0,30) || '...' as description, 0 as date FROM exhibitors INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid WHERE upper(exhibitors.name) LIKE '%' || ? || '%'"
					+ " OR upper(exhibitors.description) LIKE '%' || ? || '%'"
					+ " OR booths.number LIKE '%' || ? || '%'"
					+ " UNION ALL SELECT DISTINCT schedules.rowid as _id, 0 as exhibitorId, schedules.rowid as scheduleId, 0 as speakerId, 0 as localPlaceId, 0 as abstractId, 0 as peopleId, 0 as productId, sessions.title as name, '' as description, schedules.date as date FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE upper(sessions.title) LIKE '%' || ? || '%'"
					+ " OR upper(sessions.description) LIKE '%' || ? || '%'"
					+ " UNION ALL SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, rowid as speakerId, 0 as localPlaceId, 0 as abstractId, 0 as peopleId, 0 as productId, name as name, substr(bio,0,30) || '...' as description, 0 as date FROM speakers WHERE upper(name) LIKE '%' || ? || '%'"
					+ " OR upper(bio) LIKE '%' || ? || '%'"
					+ " UNION ALL SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, 0 as speakerId, rowid as localPlaceId, 0 as abstractId, 0 as peopleId, 0 as productId, name as name, substr(description,0,30) || '...' as description, 0 as date FROM localPlaces WHERE upper(name) LIKE '%' || ? || '%'"
					+ " OR upper(description) LIKE '%' || ? || '%'"
					+ " UNION ALL ";
			final int queryPt1ArgCount = 9;
			final String queryPt2 = "SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, 0 as speakerId, 0 as localPlaceId, 0 as abstractId, rowid as peopleId, 0 as productId, name as name, substr(title,0,30) || '' as description, 0 as date FROM people WHERE upper(name) LIKE '%' || ? || '%'"
					+ " OR upper(company) LIKE '%' || ? || '%'"
					+ " UNION ALL SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, 0 as speakerId, 0 as localPlaceId, 0 as abstractId, 0 as peopleId, rowId as productId, name as name, substr(description,0,30) || '...' as description, 0 as date FROM products WHERE upper(name) LIKE '%' || ? || '%'"
					+ " OR upper(description) LIKE '%' || ? || '%'"
					+ "  ORDER BY name";
			final int queryPt2ArgCount = 4;
			// The papers fragment is spliced between the two parts, because each earlier fragment
			// ends in UNION ALL. With abstracts unlocked, 9 + 3 + 4 = 16 arguments are bound;
			// otherwise 13.
			if (AbstractsList.areAbstractsUnlocked(this)) {
				c = FMDatabase.getDatabase(this).rawQuery(queryPt1 + abstractsQuery + queryPt2,
						repeatArg(query, queryPt1ArgCount + abstractsArgCount + queryPt2ArgCount));
			} else {
				c = FMDatabase.getDatabase(this).rawQuery(queryPt1 + queryPt2,
						repeatArg(query, queryPt1ArgCount + queryPt2ArgCount));
			}
			setListAdapter(new SearchResultsAdapter(this,
					R.layout.search_result_item, c, new String[] { "name",
							"description" }, new int[] { android.R.id.text1,
							android.R.id.text2 }));
		}
	}

	/**
	 * Builds count copies of value so that one search term feeds every LIKE placeholder.
	 */
	private static String[] repeatArg(String value, int count) {
		String[] args = new String[count];
		Arrays.fill(args, value);
		return args;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		Intent i;

		// The tag was set by SearchResultsAdapter.getView under the R.id.description key. A row
		// tagged unknown matches no case and the click does nothing. The id is the row's _id,
		// which each branch sets to the rowid of its own table.
		switch ((ResultType) view.getTag(R.id.description)) {
		case exhibitor:
			i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", id);
			startActivity(i);
			break;
		case schedule:
			i = new Intent(this, EventDetail.class);
			i.putExtra("id", id);
			startActivity(i);
			break;
		case speaker:
			i = new Intent(this, SpeakerDetailHTML.class);
			i.putExtra("id", id);
			startActivity(i);
			break;
		case localPlace:
			i = new Intent(this, LocalPlaceDetail.class);
			i.putExtra("id", id);
			startActivity(i);
			break;
		case paper:
			i = new Intent(this, AbstractDetail.class);
			i.putExtra("id", id);
			startActivity(i);
			break;
		case attendee:
			i = new Intent(this, PersonDetail.class);
			i.putExtra("id", id);
			startActivity(i);
			break;
		case product:
			i = new Intent(this, ProductDetail.class);
			i.putExtra("id", id);
			startActivity(i);
			break;
		}

	}

	public class SearchResultsAdapter extends SimpleCursorAdapter {

		Context ctx;

		public SearchResultsAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// SimpleCursorAdapter moves the cursor to this position before binding name and
			// description, so the getCursor() reads below refer to this row.
			View view = super.getView(position, convertView, parent);
			ImageView iv = (ImageView) view.findViewById(R.id.image);
			ResultType type = ResultType.unknown;
			// Each row has a positive value in at most one id column, and the others are the
			// literal 0. The first positive column in this chain decides the type.
			if (getCursor().getInt(COL_EXHIBITOR) > 0) {
				type = ResultType.exhibitor;
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.exhibitor));
			} else if (getCursor().getInt(COL_SCHEDULE) > 0) {
				type = ResultType.schedule;
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.events));
				// Session rows have an empty description, so the second text line is overwritten
				// with the formatted session date and time.
				TextView tv = ((TextView) view.findViewById(android.R.id.text2));
				SimpleDateFormat formatter;
				// The format follows the device's 12/24-hour setting. A localized pattern is used
				// when present, with the quoted pattern as fallback.
				if (android.text.format.DateFormat
						.is24HourFormat(getApplicationContext()))
					formatter = new SimpleDateFormat(
							SyncEngine
									.localizeString(getApplicationContext(),
											"androidEventsDateTimeFormatString24",
											"MMMM d 'at' HH:mm"));
				else
					formatter = new SimpleDateFormat(
							SyncEngine
									.localizeString(getApplicationContext(),
											"androidEventsDateTimeFormatString",
											"MMMM d 'at' h:mm a"));
				formatter.setTimeZone(FMDatabase.getTimeZone(FMSearchableActivity.this));
				// The stored date is in seconds, while Date takes milliseconds. For example, a
				// stored 60 becomes 60000 ms.
				Date date = new Date(getCursor().getLong(COL_DATE) * 1000);
				tv.setText(formatter.format(date));
			} else if (getCursor().getInt(COL_SPEAKER) > 0) {
				type = ResultType.speaker;
				iv.setImageDrawable(getResources()
						.getDrawable(R.drawable.speakers));
			} else if (getCursor().getInt(COL_LOCALPLACE) > 0) {
				type = ResultType.localPlace;
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.highrise));
			} else if (getCursor().getInt(COL_ABSTRACT) > 0) {
				type = ResultType.paper;
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.document_border));
			} else if (getCursor().getInt(COL_ATTENDEE) > 0) {
				type = ResultType.attendee;
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.user_faded));
			} else if (getCursor().getInt(COL_PRODUCT) > 0) {
				type = ResultType.product;
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.products));
			}
			// The tag is set on every bind, because recycled views would otherwise keep a previous
			// row's type.
			view.setTag(R.id.description, type);
			return view;
		}
	}
}
