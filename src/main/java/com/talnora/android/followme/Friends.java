/*
 * Lists the user's pending friend requests and their friends from the user database, each row
 * showing name and company. onCreate sets the labels, the friends list's empty view and its click
 * handling; onResume re-queries both lists each time the screen comes back, so changes made
 * elsewhere, such as in FriendDetail, show up. A tap on a friend passes its rowid to FriendDetail,
 * and the export menu item saves each friend as a contact.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

/**
 * Lists the pending friend requests and the friends that the friends sync keeps. A friend opens
 * FriendDetail; the menu copies every friend into the contacts.
 */
public class Friends extends TimedActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Friends");
		setContentView(R.layout.friends_list);

		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Friends"));
		((TextView) findViewById(R.id.requestsText)).setText(SyncEngine.localizeString(this, "Friend Requests"));
		((TextView) findViewById(R.id.friendsText)).setText(SyncEngine.localizeString(this, "Friends"));
		((TextView) findViewById(R.id.emptyfriends)).setText(SyncEngine.localizeString(this, getString(R.string.empty_friends)));

		ListView friends = (ListView) findViewById(R.id.friendslist);
		// The empty view serves only the friends list; an empty requests list is hidden in
		// onResume instead.
		friends.setEmptyView(findViewById(R.id.emptyfriends));
		// Only the friends list gets the listener, so onItemClick's id is always a friends rowid.
		friends.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requests marked ignored are left out.
		Cursor requests = UserDatabase.getDatabase(this).rawQuery("SELECT rowiid AS _id, firstName || ' ' || lastName AS name, company FROM friendRequests WHERE ignored <> 1 ORDER BY lastName, firstName", null);
		// With no pending requests the heading and list are both GONE, taking no space.
		int requestsShown = requests.getCount() > 0 ? View.VISIBLE : View.GONE;
		findViewById(R.id.requestsText).setVisibility(requestsShown);
		findViewById(R.id.requestslist).setVisibility(requestsShown);
		fillList(R.id.requestslist, requests);
		// The _id alias is needed by SimpleCursorAdapter, and it is the id handed to onItemClick.
		fillList(R.id.friendslist, UserDatabase.getDatabase(this).rawQuery("SELECT rowid AS _id, firstName || ' ' || lastName AS name, company FROM friends ORDER BY lastName, firstName", null));
	}

	private void fillList(int listId, Cursor c) {
		// The activity closes its managed cursors when it is destroyed, so none are closed here.
		startManagingCursor(c);
		((ListView) findViewById(listId)).setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, c,
				new String[] { "name", "company" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, FriendDetail.class);
		// FriendDetail looks the friend up by this rowid.
		i.putExtra("id", id);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.export_friends, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.export_friends) {
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName, phone, email FROM friends", null);
			while (c.moveToNext()) {
				ContactInfo contact = new ContactInfo();
				contact.setDisplayName(c.getString(0) + " " + c.getString(1));
				contact.setPhoneNumber(c.getString(2));
				contact.setEmailAddress(c.getString(3));
				ContactAbstractor.getInstance().saveContact(this, contact);
			}
			c.close();
			// The toast shows once after the loop, even when there are no friends.
			Toast.makeText(this, SyncEngine.localizeString(this, "Saved to contacts!"), Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
