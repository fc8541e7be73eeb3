/*
 * Lists the titles of sessions scheduled at one booth and opens EventDetail for a tapped entry.
 * The booth comes from the int extra "id", with 0 used when it is absent, and the query joins
 * schedules, boothSchedules and sessions.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.asceports13.R;

public class RoomSessionsList extends TimedListActivity implements
		AdapterView.OnItemClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Room Sessions");
		setContentView(R.layout.room_schedule_list);

		long boothId = 0;

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("id")) {
			boothId = extras.getInt("id");
		}
		getListView().setOnItemClickListener(this);

		SQLiteDatabase db = FMDatabase.getDatabase(this);

		// The schedule rowid is selected as _id, so onItemClick passes the schedule id, not the
		// session id, to EventDetail.
		Cursor schedules = db
				.rawQuery("SELECT schedules.rowid as _id, sessions.title as title FROM schedules " +
                        "INNER JOIN boothSchedules ON schedules.rowid = boothSchedules.scheduleid " +
                        "INNER JOIN sessions ON sessions.rowid = schedules.sessionid " +
                        "WHERE boothschedules.boothid = ?",
                        new String[] { Long.toString(boothId) });

		setListAdapter(new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, schedules,
				new String[] { "title" }, new int[] { android.R.id.text1 }));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent sc = new Intent(this, EventDetail.class);
		sc.putExtra("id", id);
		startActivity(sc);
	}

}
