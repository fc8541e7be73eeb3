/*
 * Lists news items from the newsItems table. If a feedName extra is given, or at most one feed
 * exists, it shows a single cursor-backed list. Otherwise it builds a sectioned list with up to
 * three newest items per feed plus a "Read more from" row that opens a new NewsList for that feed.
 * Tapping an item opens its permalink with ACTION_VIEW.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewsList extends TimedListActivity{
	String[] allFeedNames;
	/**
	 * Maps sectioned list positions, which count header rows, to newsItems rowids; it is filled
	 * while building sections and read on click.
	 */
	public HashMap<Integer, Long> rowidMap = new HashMap<Integer, Long>();
	
	public static Intent handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, NewsList.class);
		if(parameters.containsKey("feedName")){
			i.putExtra("feedName", parameters.get("feedName"));
		}
		return i;
	}
	
	public static final String ITEM_TITLE = "title";  
	
	/**
	 * Single-entry map, so SimpleAdapter can bind ITEM_TITLE to text1.
	 */
	public Map<String,?> createItem(String title) {  
		Map<String,Object> item = new HashMap<String,Object>();  
		item.put(ITEM_TITLE, title);  
		return item;  
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.news_list);
		
		// determine if we want a consolidated (sectioned) news  list or only a single feed
		Bundle b = getIntent().getExtras();
		// The count of distinct feeds only decides the layout; zero feeds also falls through to
		// the single, then empty, list.
		String query = "SELECT DISTINCT feedName FROM newsItems GROUP BY feedName";
		Cursor newsItems = FMDatabase.getDatabase(this).rawQuery(query, null);
		int resultCount = newsItems.getCount();
		
		if (b != null && b.containsKey("feedName")) {
			setupSingleNewsList();
		} else {
			if (resultCount <= 1) {
				setupSingleNewsList(); // if only one, show one list
			} else {
				setupMultipleNewsList();
			}
		}
		setTimedAction("News");

	}
	
	public void setupSingleNewsList() {
		Cursor newsItems = null;
		Bundle b = getIntent().getExtras();
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		if (b != null && b.containsKey("feedName")) {
			// Newest first, with equal dates ordered by title regardless of case.
			newsItems = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title)", new String[] {b.getString("feedName")});
			actionBar.setText(b.getString("feedName"));
			setTimedId(b.getString("feedName"));
		} else {
			newsItems = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems ORDER BY date DESC, upper(title)", null);
			actionBar.setText(SyncEngine.localizeString(this, "News"));
		}
		
		ListAdapter newsItemsAdapter =  new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				newsItems, new String[] {"title"}, new int[] {android.R.id.text1});
		this.setListAdapter(newsItemsAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// SimpleCursorAdapter passes the _id column as the row id, which is the newsItems
			// rowid queried here.
			public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
				Cursor c = FMDatabase.getDatabase(NewsList.this).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[] {Long.toString(rowid)});
				c.moveToFirst();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(c.getString(0)));
				startActivity(i);
				c.close();
			}
		});
	}
	
	public void setupMultipleNewsList() {
		SimpleDateFormat dateDisplayFormatter = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "News"));
        
    	List<String> sectionNames = new LinkedList<String>();
    	
    	SeparatedListAdapter sectionedAdapter = new SeparatedListAdapter(this);
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
		// Sized by feed count and filled by cursor position, so feeds with no items still appear
		// here even though they get no section.
		this.allFeedNames = new String[c.getCount()];
		while (c.moveToNext()) {
        	List<Map<String, ?>> tempList = new LinkedList<Map<String,?>>();
 
        	allFeedNames[c.getPosition()] = c.getString(0);
        	// LIMIT 3 caps each section at the three newest items.
        	final Cursor newsItems = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title) LIMIT 3", new String[] {c.getString(0)});
        	if (newsItems.moveToFirst()) {
        		tempList.add(createItem(newsItems.getString(1)));
        		// Keys are list positions; this section's header sits at the count of rows so far.
        		rowidMap.put(sectionedAdapter.getCount() + 1, newsItems.getLong(0));
        		// Example: the first section has its header at 0 and items at 1, 2 and 3, with
        		// read-more at 4. The next section then starts at count 5, with items at 6 to 8.
        		int position = sectionedAdapter.getCount() + 2;
        		while(newsItems.moveToNext()) {
        			tempList.add(createItem(newsItems.getString(1)));
        			rowidMap.put(position, newsItems.getLong(0));
        			position += 1;
        		}
        		// The read-more row gets no rowidMap entry; the click handler recognises it by its
        		// title instead.
        		tempList.add(createItem(SyncEngine.localizeString(this, "Read more from ")+c.getString(0)));
        		SimpleAdapter adapter = new SimpleAdapter(this, tempList, android.R.layout.simple_list_item_1, new String[] {ITEM_TITLE}, new int[] {android.R.id.text1});
        		sectionedAdapter.addSection(c.getString(0), adapter);
        	}
        }

		this.setListAdapter(sectionedAdapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
				
				String itemTitle = (String)((Map<?,?>)NewsList.this.getListView().getItemAtPosition(position)).get(ITEM_TITLE);
				
				// Positions without a rowid, or whose rowid finds no permalink, fall through to
				// title matching.
				if (rowidMap.get(position) != null) {
					Cursor c = FMDatabase.getDatabase(NewsList.this).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[] {Long.toString(rowidMap.get(position))});
					if (c.moveToFirst()) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(c.getString(0)));
						startActivity(i);
						c.close();
						return;
					}
				}
				for (String feedName : NewsList.this.allFeedNames) {
					// The prefix is localized the same way as when the row was built, so the two
					// strings compare equal.
					if (itemTitle.equals(SyncEngine.localizeString(NewsList.this, "Read more from ")+feedName)) {
						Intent i = new Intent(NewsList.this, NewsList.class);
						i.putExtra("feedName", feedName);
						// The first matching feed opens its single-feed list, and no further feeds
						// are checked.
						startActivity(i);
						break;
					}
				}
			}
		});
	}
}
