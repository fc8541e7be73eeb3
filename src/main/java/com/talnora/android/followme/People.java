/*
 * Shows a searchable, alphabetized list of visible people from FMDatabase. It can be limited to
 * one group passed as the groupName extra, and to people whose names are tagged in UserDatabase.
 * setupPeopleList resolves the group and favorites state and installs a fresh adapter over
 * getPeopleCursor. Typing in the search box runs filterList, which re-queries through
 * filterQueryProvider and swaps the managed cursor. The favorites button toggles filterFavorites
 * and rebuilds the list, and tapping a row opens that person's detail.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class People extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener{

	
	boolean filterFavorites = false;
	EditText etSearchText;
	StringBuilder bookmarks;
	String groupName = null;
	
	/**
	 * Opens the group browser when peopleGroups has any row and the flat list otherwise; any
	 * exception from the check also falls back to the flat list.
	 */
	public static Intent handlePeopleAction(Context ctx){
		Intent i;
		
		try {
			
			if(FMDatabase.queryHasResults(ctx, "SELECT rowId FROM peopleGroups", null)){
				i = new Intent(ctx, PeopleGroups.class);
			} else {
				i = new Intent(ctx, People.class);
			}
		} catch (Exception e) {
			i = new Intent(ctx, People.class);
		}
		
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setTimedAction("People");
		setContentView(R.layout.people_list);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.addRightButton(this.getResources().getDrawable(R.drawable.favorite_ab));
		actionBar.setText(SyncEngine.localizeString(People.this, "People"));
		actionBar.setOnItemPressedListener(this);
		
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyPeople", "There are currently no %%people%% available"));
		
		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search"));

		etSearchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable e) {
				filterList(e);
			}
		});
		
		setupPeopleList();
	}
	
	public void setupPeopleList(){
		Bundle extras = getIntent().getExtras();
		// Extras can be absent, so the null check comes first; a group name also becomes the timed
		// id.
		if((extras != null) && extras.containsKey("groupName")){
			groupName = extras.getString("groupName");
			setTimedId(groupName);
		} else {
			groupName = null;
		}
			
		// Tag names are read from UserDatabase and embedded as quoted literals in the FMDatabase
		// query, with inner quotes doubled: tags O'Neil and Ann give people.name
		// IN('O''Neil','Ann').
		if(filterFavorites){
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT name FROM userPersonTags", null);
		
			bookmarks = new StringBuilder("");
			bookmarks.append("people.name IN(");
			boolean first = true;
			while(c.moveToNext()){
				if(first) first = false;
				else
				bookmarks.append(',');
				bookmarks.append('\'');	
				//quotes inside a name are doubled so the SQL literal stays intact
				String name = c.getString(0);
				bookmarks.append(name == null ? null : name.replace("'", "''"));
				bookmarks.append('\'');	
			}
			bookmarks.append(")");
			
			c.close();
		} else bookmarks = null;
		
		// Each rebuild starts with a null constraint; the alpha column the adapter receives is the
		// first character of sortText.
		setListAdapter(new AlphaSimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				getPeopleCursor(null), 2, new String[] {"name"}, new int[] {android.R.id.text1}));
		
		getListView().setOnItemClickListener(this);
		getListView().setTextFilterEnabled(true);
	}

	/**
	 * Picks one of four queries from filterFavorites and groupName. Each excludes hidden people,
	 * aliases rowId as _id for the cursor adapter and sorts by sortText. A non-null constraint
	 * adds a LIKE match on name, title, company or bio.
	 */
	private Cursor getPeopleCursor(CharSequence constraint) {
		String searchFilterText = "" ;
		String pattern = null;
		
		if (constraint != null) {
			searchFilterText = "AND (people.name LIKE ? OR people.title LIKE ? OR people.company LIKE ? OR people.bio LIKE ?)";
			// The % wrapping gives a substring match: "ann" becomes "%ann%", which matches both
			// "Annette" and "Joanne" because SQLite LIKE ignores ASCII case.
			pattern = "%" + constraint + "%";
		} 
		
		//the group placeholder comes before the search placeholders in the grouped queries
		String[] searchArgs = pattern == null ? null : new String[] {pattern, pattern, pattern, pattern};
		// For grouped queries, "ann" yields {groupName, "%ann%", "%ann%", "%ann%", "%ann%"};
		// without a constraint, only the group is bound.
		String[] groupArgs = pattern == null ? new String[] {groupName} : new String[] {groupName, pattern, pattern, pattern, pattern};
		
		// The favorites branch also requires bookmarks to be built, so the IN clause is never read
		// as null.
		return (filterFavorites && (bookmarks != null) ?
				(groupName == null ? FMDatabase.getDatabase(People.this).rawQuery("SELECT rowId as _id, name, SUBSTR(sortText,1,1) as alpha FROM people WHERE " + bookmarks.toString() + " AND hide = 0 " + searchFilterText + " ORDER BY sortText", searchArgs) :
					FMDatabase.getDatabase(this).rawQuery("SELECT people.rowId as _id, people.name, SUBSTR(sortText,1,1) as alpha FROM people,peopleGroups WHERE " + bookmarks.toString() + "AND people.hide = 0 AND people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? " + searchFilterText + " ORDER BY sortText", groupArgs)) :
				(groupName == null ? FMDatabase.getDatabase(People.this).rawQuery("SELECT rowId as _id, name, SUBSTR(sortText,1,1) as alpha FROM people WHERE hide = 0 " + searchFilterText + " ORDER BY sortText", searchArgs) :
					FMDatabase.getDatabase(People.this).rawQuery("SELECT people.rowId as _id, people.name, SUBSTR(sortText,1,1) as alpha FROM people, peopleGroups WHERE people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? AND hide = 0 " + searchFilterText + " ORDER BY people.sortText", groupArgs))
				);
			
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, PersonDetail.class);
		// id is the row's _id, which every query sets to people.rowId.
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ListView lv = (ListView) findViewById(android.R.id.list);
		// Reapplying the first visible position keeps the scroll place on return. Search text left
		// in the box is run again so the list matches it.
		int selection = lv.getFirstVisiblePosition();
		lv.setSelectionFromTop(selection, 0);
		
		String existingText = etSearchText.getText().toString();
		if (existingText != null && existingText.length() > 0) {
			filterList(existingText);
		}

	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		if(index == 0){
			// Toggling swaps the star icon and rebuilds the adapter, so the favorites clause is
			// added or dropped.
			filterFavorites = !filterFavorites;
			if(filterFavorites)
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
			else 
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
			setupPeopleList();
		}
	}
	
	/**
	 * Called by the adapter's filter: it scrolls to the top and returns a fresh cursor for the
	 * typed text.
	 */
	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {
		
		@Override
		public Cursor runQuery(CharSequence constraint) {
			People.this.getListView().scrollTo(0, 0);
			return getPeopleCursor(constraint);
		}
	};
	
	private void filterList(CharSequence constraint){
		//I know we're casting here since we set this up in onCreate
		final AlphaSimpleCursorAdapter adapter = (AlphaSimpleCursorAdapter) getListAdapter();
		final Cursor oldCursor = adapter.getCursor();
		adapter.setFilterQueryProvider(filterQueryProvider);
		adapter.getFilter().filter(constraint, new Filter.FilterListener() {
			
			@Override
			public void onFilterComplete(int count) {

				// The old cursor was captured before filtering. Once the adapter holds the new
				// cursor, activity management moves to it, and the old one is closed unless the
				// adapter already closed it.
				People.this.stopManagingCursor(oldCursor);
				
				Cursor newCursor = adapter.getCursor();
				People.this.startManagingCursor(newCursor);
				
				if (oldCursor != null && !oldCursor.isClosed()) {
					oldCursor.close();
				}
			}
		});
	}
	
	
}
