/*
 * Lists each distinct peopleGroups name and opens the People list filtered to the chosen group, or
 * unfiltered from the All Attendees button.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class PeopleGroups extends TimedListActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list's _id is the rowId of one row per group, so looking that row up yields the name
		// to pass as the groupName extra.
		Cursor group = FMDatabase.getDatabase(this).rawQuery("SELECT groupName FROM peopleGroups WHERE rowId = ?", new String[] {Long.toString(id)});
		group.moveToFirst();
		
		Intent i = new Intent(this, People.class);
		i.putExtra("groupName", group.getString(0));
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setTimedAction("People Groups");
		
		setContentView(R.layout.people_groups);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "People"));
		
		Button btnAllPeople = (Button) findViewById(R.id.btnAllPeople);
		btnAllPeople.setText(SyncEngine.localizeString(this, "All Attendees"));
		btnAllPeople.setOnClickListener(this);
		
		TextView browse = (TextView) findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
		
		getListView().setOnItemClickListener(this);
		
		// GROUP BY collapses repeated group names into one list entry each, keeping one rowId as
		// _id.
		Cursor items= FMDatabase.getDatabase(this).rawQuery("SELECT rowId as _id, groupName FROM peopleGroups GROUP BY groupName", null); 
		
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, items, new String[] {"groupName"}, new int[] {android.R.id.text1}));
	}

	@Override
	public void onClick(View v) {
		// Without a groupName extra, People shows every visible person.
		if(v.getId() == R.id.btnAllPeople){
			Intent i = new Intent(this, People.class);
			startActivity(i);
		}
	}

}
