/*
 * Shows a list of abstracts from the papers table, narrowed by optional type, category and
 * subcategory extras and by two toggles in the action bar: favourites and visited.
 * getAbstractsCursor builds the SQL from those inputs. setupAbstracts reruns it on every resume
 * and every toggle. The static helpers decide which abstracts screen to open from what the
 * database holds, ask a remote server to unlock the feature, and check or prompt for the unlock
 * state.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AbstractsList extends TimedListActivity implements
		AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Toggle flags read by getAbstractsCursor; both start false, so the first load shows every
	 * abstract.
	 */
	boolean filterVisited;
	boolean filterFavorites;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filterVisited = false;
		filterFavorites = false;
		
		setTimedAction("Abstracts");

		setContentView(R.layout.abstracts_list);
        
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Abstracts"));
		
		actionBar.setOnItemPressedListener(this);
		Bundle extras = getIntent().getExtras();
		Drawable d = getResources().getDrawable(R.drawable.favorite_ab);
		// Right button index 0 is the favourites toggle.
		actionBar.addRightButton(d);
		// Only the "poster" type gets a second right button, index 1, which drives the visited
		// filter in onItemPressed.
		if(extras != null && extras.getString("type") != null && extras.getString("type").equals("poster")) {
			d = getResources().getDrawable(R.drawable.uncheck_ab);
			actionBar.addRightButton(d);
		}
	        
		 TextView t = (TextView) findViewById(android.R.id.empty);
		 t.setText(SyncEngine.localizeString(this, "emptyAbstracts", "There are no abstracts"));

		getListView().setOnItemClickListener(this);
	}
	
    /**
     * Each missing extra stays null, and a null value adds no clause to the query.
     */
    private void setupAbstracts() {
        Cursor abs = null;
        String type = null, category = null, subcategory = null;
		Bundle extras = getIntent().getExtras();
		if(extras != null)
			type = extras.getString("type");
		if(extras != null)
			category = extras.getString("category");
		if(extras != null)
			subcategory = extras.getString("subcategory");
        
        abs = getAbstractsCursor(this, type, category, subcategory);

		setListAdapter(new AbstractAdapter(this, R.layout.abstract_list_row, abs,
				new String[] { "name" }, new int[] { R.id.title }));
    }

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, AbstractDetail.class);
		// The query aliases rowid as _id, and the list passes that value here as the row id, so
		// the detail screen receives the papers rowid.
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}
	
	protected void onResume() {
		// Rebuilt on every resume so that returning from the detail screen reloads the list with
		// the current filter state.
		setupAbstracts();
		super.onResume();
	}

	/**
	 * Each press flips the matching flag, swaps the button icon to show the new state, and
	 * requeries the list.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		if(index == 1) {
			filterVisited = !filterVisited; 
			Drawable d;
			if(filterVisited) {
				d = getResources().getDrawable(R.drawable.check_ab);
				actionBar.setRightButton(d, 1);				
			}
			else  {
				d = getResources().getDrawable(R.drawable.uncheck_ab);
				actionBar.setRightButton(d, 1);				
			}
	        setupAbstracts();
		} else if(index == 0) {
			filterFavorites = !filterFavorites; 
			Drawable d;
			if(filterFavorites) {
				d = getResources().getDrawable(R.drawable.favorite_selected_ab);
				actionBar.setRightButton(d, 0);				
			}
			else  {
				d = getResources().getDrawable(R.drawable.favorite_ab);
				actionBar.setRightButton(d, 0);				
			}
	        setupAbstracts();
		}
		
	}
	
    /**
     * Returns the Intent for the screen that should open. A "type" parameter takes priority. After
     * that, a launcher is used when both types and categories exist, then the types screen, then
     * the categories screen, and finally the plain list.
     */
    public static Intent handleAbstractsAction(Context ctx, HashMap<String, String> parameters) {
    	boolean hasTypes = false, hasCategories = false, doStandardLaunch = false;
        
        Cursor types = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers "
                + "WHERE paperType IS NOT NULL AND length(paperType) > 0", null);
        // More than one row is required, so a database with a single typed paper counts as having
        // no types.
        if(types.getCount() > 1)
        	hasTypes = true;
       
        Cursor cats = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers "
                + "WHERE category IS NOT NULL AND length(category) > 0", null);
        if(cats.getCount() > 1)
        	hasCategories = true;
        
    	// If both are true, the launcher (AbstractsLauncher) will handle it
        if(hasTypes && hasCategories)
        	doStandardLaunch = true;
        
    	// If we have parameters, take a closer look
    	if(parameters.containsKey("type")) {
           	// The categories screen is chosen only if at least one paper of the requested type has
           	// a non-empty category; otherwise the flat list is filtered by that type.
           	if(FMDatabase.queryHasResults(ctx,
           			"SELECT rowid FROM papers " + 
           			"WHERE category IS NOT NULL AND length(category) > 0 " + 
           				"AND paperType = ? LIMIT 1", new String[] {parameters.get("type")}))
           		return new Intent(ctx, AbstractCategories.class).putExtra("type", parameters.get("type"));
           	else
           		return new Intent(ctx, AbstractsList.class).putExtra("type", parameters.get("type"));
    	} else if(doStandardLaunch) {
    		return new Intent(ctx, AbstractsLauncher.class);
    	} else if(hasTypes) {
    		return new Intent(ctx, AbstractTypes.class);
    	} else if(hasCategories) {
    		return new Intent(ctx, AbstractCategories.class);
    	} else {
    		return new Intent(ctx, AbstractsList.class);
    	}
	}

	/**
	 * Sends the password, the device ANDROID_ID and the installation id in a GET URL. The result
	 * is true only when the JSON reply's "result" equals "OK".
	 */
	public static boolean unlockAbstracts(Context ctx, String password) {
		String urlString = "http://m.sync-server.example/" + SyncEngine.abbreviation(ctx)+ 
			"/unlock/" + password + "?android_id=" + 
			Secure.getString(ctx.getContentResolver(),
            		Secure.ANDROID_ID) + "&install_id=" + Installation.id(ctx);
		
		try {
		    HttpURLConnection c = (HttpURLConnection) new URL(urlString).openConnection();
		    // Waits up to 30 seconds to connect and 60 seconds for data.
		    c.setConnectTimeout(30 * 1000);
		    c.setReadTimeout(60 * 1000);
		    c.setRequestMethod("GET");
		    c.addRequestProperty("Content-Type", "application/json");
		    // make query
		    c.setDoInput(true);
		    c.connect();
		    // get result
		    StringBuilder b = new StringBuilder();
		    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
		    
		    String oneLine;
		    while ((oneLine = reader.readLine()) != null) {
		      b.append(oneLine).append('\n');
		    }
		    // The whole response body is parsed as one JSON object; a reply that is not valid JSON
		    // throws here.
		    JSONObject obj = new JSONObject(b.toString());
		    if(obj.getString("result").equals("OK")) {
		    	return true;
		    }
		    else {
		    	return false;
		    }

		  }
		  catch (Exception e) {
		    e.printStackTrace();
		  }
		  
		  return false;
	}

	public static boolean areAbstractsUnlocked(Context ctx) {
		// The third argument, false, is passed through unchanged to SyncEngine.
		return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
	}

	public static void showUnlockDialog(Context ctx) {
		SyncEngine.handleUnlock(ctx, "abstracts", null);
	}
	
	/**
	 * Builds the papers query in this order: a non-empty name, then the optional serverId set,
	 * then the optional type, category and subcategory equality tests. Parameters are added to
	 * args in the same order as their ? placeholders.
	 */
	private Cursor getAbstractsCursor(Context ctx, String type, String category, String subcategory) {
		StringBuilder query = new StringBuilder();
		StringBuilder bookmarks = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		
        query.append("SELECT rowid as _id, name, serverId FROM papers ");
        query.append("WHERE length(name) > 0 ");
		  // With both filters on, the inner join keeps only serverIds that are both tagged and
		  // visited.
		  if(filterVisited == true && filterFavorites == true) {
			  Cursor userBookmarks = UserDatabase.getDatabase(ctx).rawQuery("SELECT userAbstractTags.serverId FROM "
					  + "userAbstractTags INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = "
					  + "userAbstractTags.serverId", null);
			  // Builds an SQL list of quoted ids; for ids a1 and b2 the clause reads AND serverId
			  // IN('a1','b2'). SQLite accepts an empty list, so no bookmarks means no rows.
			  bookmarks.append("AND serverId IN(");
			  boolean first = true;
			
			  // The first flag puts commas only between ids, never before the first.
			  while(userBookmarks.moveToNext()) {
				  if(first == true) {
					  first = false;
				  }
				  else {
					  bookmarks.append(',');
				  }
				  bookmarks.append('\'');
				  bookmarks.append(userBookmarks.getString(0));
				  bookmarks.append('\'');		
			  }
			  bookmarks.append(")");
			  userBookmarks.close();
		  }
		// Just favorites
		else if(filterVisited == false && filterFavorites == true) {
			Cursor userBookmarks = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractTags", null);
			bookmarks.append("AND serverId IN(");
			boolean first = true;
			while(userBookmarks.moveToNext()) {
				if(first == true) {
					first = false;
				}
				else {
					bookmarks.append(',');
				}
				bookmarks.append('\'');
				bookmarks.append(userBookmarks.getString(0));
				bookmarks.append('\'');		
			}
			bookmarks.append(")");
			userBookmarks.close();
		}
		// Just visits
		else if(filterVisited == true && filterFavorites == false) {
			Cursor userBookmarks = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractVisits", null);
			bookmarks.append("AND serverId IN(");
			boolean first = true;
			while(userBookmarks.moveToNext()) {
				if(first == true) {
					first = false;
				}
				else {
					bookmarks.append(',');
				}
				bookmarks.append('\'');
				bookmarks.append(userBookmarks.getString(0));
				bookmarks.append('\'');		
			}
			bookmarks.append(")");	
			userBookmarks.close();
		}
		
		// The clause is empty when neither filter is on, leaving every named paper eligible.
		query.append(bookmarks.toString());
		if(type != null) {
            query.append("AND paperType = ? ");
            args.add(type);
		}
		if(category != null) {
            query.append("AND category = ? ");
            args.add(category);
		}
		if(subcategory != null) {
            query.append("AND subcategory = ? ");
            args.add(subcategory);
		}
        // Sorts case-insensitively by sortText, or by name where sortText is null.
        query.append("ORDER BY coalesce(upper(sortText), upper(name))");
        
        return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args.toArray(new String[args.size()]));
	}

}
