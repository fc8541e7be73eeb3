/*
 * Shows a searchable list of exhibitors from the show database and lets the user mark favorites.
 * It can narrow the list by a category range or a place passed in as intent extras, by the
 * favorites and visited toggles in the action bar, and by text typed in the search box. Every one
 * of these paths ends in getExhibitorCursor, which picks one SQL query and binds its arguments
 * through queryArgs. The list is rebuilt from scratch in onResume and whenever a toggle changes.
 * Typed text instead runs through the adapter's filter, which calls the same cursor builder with
 * the text as its constraint. The static globalContext, set in onCreate, is what the row adapter
 * uses for inflating rows, loading drawables and reading bookmark state.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Exhibitors extends TimedListActivity
		implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
    
    /**
     * Set in onCreate and read by the static ExhibitorListAdapter, so rows can only be drawn after
     * an Exhibitors activity has been created.
     */
    static Context globalContext;
    ExhibitorListAdapter adapter;
	EditText etSearchText;
	/**
	 * First visible list position, saved in onPause and restored in onResume so returning to the
	 * screen keeps the scroll spot.
	 */
	int index = 0;
	
	/**
	 * A category rowid taken from the intent; stays -1 when absent, and any value not above zero
	 * means no category filter.
	 */
	private long categoryFilter = -1;
	/**
	 * A place rowid taken from the intent; it is only applied when no category filter is active,
	 * because the category branch is checked first.
	 */
	private long locationFilter = -1;
    
	//favorites/visited button presses
	boolean filterFavorites = false;
	boolean filterVisited = false;
	
	/**
	 * Installed on the adapter by filterList; the adapter hands it the typed text whenever the
	 * search text changes.
	 */
	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider() {

		@Override
		public Cursor runQuery(CharSequence constraint) {
			// Jumps back to the top so the new, shorter result set is not shown scrolled past its
			// end.
			getListView().scrollTo(0, 0);
			// Passing the constraint through here keeps the toggles and the category or place
			// filter in force while searching.
			return getExhibitorCursor(constraint);
		}

	};

	/**
	 * Maps a link's parameters to the screen that should open. A category or location serverId is
	 * turned into its local rowid. If no row matches, the extra is 0, and because onCreate's
	 * filters only apply above zero, the unfiltered list opens instead.
	 */
	public static Intent handleExhibitorsAction(Context ctx, HashMap<String, String> parameters) {
		if (parameters.containsKey("category")) {
			long rowid = 0;
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM categories WHERE serverId = ?", new String[] { parameters.get("category") });
			if (c.moveToFirst()) {
				rowid = c.getLong(0);
			}

			Intent intent = new Intent(ctx, Exhibitors.class);
			intent.putExtra("categoryId", rowid);
			// The cursor is closed only after the rowid has been copied out of it.
			c.close();
			return intent;
		}
		else if (parameters.containsKey("location")) {
			long rowid = 0;
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM places WHERE serverId = ?", new String[] { parameters.get("location") });
			if (c.moveToFirst()) {
				rowid = c.getLong(0);
			}

			Intent intent = new Intent(ctx, Exhibitors.class);
			intent.putExtra("locationId", rowid);
			c.close();
			return intent;
		}
		else {
			// LIMIT 2 is enough to tell whether exhibitors sit in more than one place; getCount()
			// > 1 means at least two distinct places.
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2", null);
			// Both categories and several places must exist before the launcher screen is chosen,
			// since it offers browsing by either one.
			if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null) && c.getCount() > 1) {
				c.close();
				return new Intent(ctx, ExhibitorLauncher.class);
			}
			else {
				c.close();
				// With categories but at most one place, the category list is opened directly.
				// With no categories at all, the plain list opens.
				if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)) {
					return new Intent(ctx, ExhibitorCategories.class);
				}
				else {
					return new Intent(ctx, Exhibitors.class);
				}
			}
		}

	}
	
	@Override
	public void onItemPressed(ActionBar actionbar, int position) {
		// The search box only exists after the first onResume, so a press before that skips
		// clearing it. Clearing it keeps the box in step with the rebuilt list, which carries no
		// text filter.
		if(etSearchText != null){
			etSearchText.setText("");
		}
		if(position == 0){
			filterFavorites = !filterFavorites;
			// favorite filter pressed
			if(filterFavorites){
				actionbar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab),0);
			}else{
				actionbar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab),0);
			}
            setupExhibitorsList();
		}
		if(position == 1){
			filterVisited = !filterVisited; // visited filter
			if(filterVisited){
				actionbar.setRightButton(getResources().getDrawable(R.drawable.check_ab),1);
			}else{
				actionbar.setRightButton(getResources().getDrawable(R.drawable.uncheck_ab),1);
			}
            setupExhibitorsList();
		}
	}

    /**
     * Builds the cursor behind the list, with columns _id, name, alpha and rowColor in that order.
     * The adapter reads them by index, using 0 for the id, 1 for the name, 2 for the alpha index
     * and 3 for the color. First, any active favorites or visited toggle fills inIds with
     * exhibitor serverIds from the user database and writes a matching "exhibitors.serverId
     * IN(?,?,...)" clause into args. Then one of twelve queries is chosen: a category range, a
     * place or neither, each with or without the toggles and with or without search text.
     */
    private Cursor getExhibitorCursor(CharSequence constraint) {
        SQLiteDatabase db = FMDatabase.getDatabase(this);

        List<String> inIds = new ArrayList<String>();
        // Stays empty when neither toggle is on; every query that appends args is reached only
        // when at least one toggle is set.
        String args = "";
        // With both toggles on, the inner join keeps only exhibitors that are both tagged and
        // visited.
        if(filterVisited && filterFavorites){
        	//both
        	Cursor visitedAndFavorites = UserDatabase.getDatabase(this).rawQuery("SELECT userExhibitorTags.exhibitorServerId FROM userExhibitorTags INNER JOIN userExhibitorVisits ON userExhibitorTags.exhibitorServerId = userExhibitorVisits.exhibitorServerId WHERE userExhibitorTags.isDeleted IS NOT NULL AND userExhibitorTags.isDeleted <> 1 AND userExhibitorVisits.isDeleted <> 1", null);
        	 
        	StringBuilder bookmarks = new StringBuilder();
            bookmarks.append("exhibitors.serverId IN(");
            boolean first = true;
            // Writes one placeholder per row and adds the value to inIds in the same order, so
            // three rows give "IN(?,?,?)". With no rows the clause is "IN()" with no placeholders.
            while (visitedAndFavorites.moveToNext()) {
                if (first) {
                    first = false;
                } else {
                    bookmarks.append(',');
                }
                bookmarks.append('?');
                inIds.add(visitedAndFavorites.getString(0));
            }
            bookmarks.append(")");
            visitedAndFavorites.close();
            
            args = bookmarks.toString();
        }else if(filterVisited && !filterFavorites){
        	//just visited
        	Cursor visited = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
        	 
        	StringBuilder bookmarks = new StringBuilder();
            bookmarks.append("exhibitors.serverId IN(");
            boolean first = true;
            while (visited.moveToNext()) {
                if (first) {
                    first = false;
                } else {
                    bookmarks.append(',');
                }
                bookmarks.append('?');
                inIds.add(visited.getString(0));
            }
            bookmarks.append(")");
            visited.close();
            
            args = bookmarks.toString();
        }else if(!filterVisited && filterFavorites){
        	//just favorites
        	Cursor favorites = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
        	 
        	StringBuilder bookmarks = new StringBuilder();
            bookmarks.append("exhibitors.serverId IN(");
            boolean first = true;
            while (favorites.moveToNext()) {
                if (first) {
                    first = false;
                } else {
                    bookmarks.append(',');
                }
                bookmarks.append('?');
                inIds.add(favorites.getString(0));
            }
            bookmarks.append(")");
            favorites.close();
            
            args = bookmarks.toString();
        }
        
        Cursor exhibitors;
        // A category filter overrides any place filter.
        if (categoryFilter > 0) {
        	Cursor cat = db.query("categories",
        			new String[] { "lowerHierarchyTest", "upperHierarchyTest" },
    				"rowId = ?",
    				new String[] { Long.toString(categoryFilter) },
					null, null, null);
        	// Reads the chosen category's two hierarchy bounds, which the queries below use to
        	// match that category and those nested inside it.
        	cat.moveToFirst();
        	String lower = Long.toString(cat.getLong(0));
        	String higher = Long.toString(cat.getLong(1));
        	cat.close();
        	
        	if(!filterVisited && !filterFavorites){
	        	// Matches categories whose bounds lie inside the chosen one. If the chosen
	        	// category spans 10 to 20, a category spanning 12 to 15 matches but one spanning 8
	        	// to 15 does not. GROUP BY name keeps an exhibitor listed under several matching
	        	// categories from showing twice.
	        	if (constraint == null) {                    
		        	exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
		        			"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor  FROM exhibitors " +
		        			"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
		        			"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
		        			"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? " +
		        			"GROUP BY exhibitors.name " +
		        			"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
		        			new String[] { lower, higher });
	        	} else {
		        	// queryArgs is given the empty inIds here, so the bound values are the two
		        	// bounds followed by the same "%text%" pattern twice, once for the name and
		        	// once for the booth numbers.
		        	exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
		        			"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor  FROM exhibitors " +
		        			"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
		        			"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
		        			"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? " +
		        			"AND (exhibitors.name LIKE ?" +
		        				" OR exhibitors.boothNumbers LIKE ?) " +
		        			"GROUP BY exhibitors.name " +
		        			"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
		        			queryArgs(new String[] { lower, higher }, inIds, constraint));
	        	}
        	}else{
        		// Placeholder order in the SQL is bounds, then the IN list, then the patterns.
        		// That is the order queryArgs builds, and both must stay in step.
        		if (constraint == null) {                    
		        	exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
		        			"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor  FROM exhibitors " +
		        			"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
		        			"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
		        			"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? " +
		        			"AND " + args + " " +
		        			"GROUP BY exhibitors.name " +
		        			"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
		        			queryArgs(new String[] { lower, higher }, inIds, constraint));
	        	} else {
		        	exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, " +
		        			"exhibitors.alpha as alpha, exhibitors.rowColor as rowColor  FROM exhibitors " +
		        			"INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
		        			"INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
		        			"WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? " +
		        			"AND " + args + " " +
		        			"AND (exhibitors.name LIKE ?" +
		        				" OR exhibitors.boothNumbers LIKE ?) " +
		        			"GROUP BY exhibitors.name " +
		        			"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
		        			queryArgs(new String[] { lower, higher }, inIds, constraint));
	        	}
        		
        	}
        } 
        else {
            if (locationFilter > 0) {
            	if(!filterVisited && !filterFavorites){
	                if (constraint == null) {
	                	// Joins through booths to their place. GROUP BY name keeps an exhibitor
	                	// with several booths in that place from repeating.
	                	exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor " +
	                			"FROM exhibitors " +
	                			"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
	                			"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
	                			"INNER JOIN places ON booths.placeId = places.rowid " +
	                			"WHERE places.rowid = ? " +
	                			"GROUP BY exhibitors.name " +
	                			"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
	                			new String[] { Long.toString(locationFilter) });
	                } else {
	                	exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor " +
	                			"FROM exhibitors " +
	                			
	                			"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
	                			"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
	                			"INNER JOIN places ON booths.placeId = places.rowid " +
	                			"WHERE places.rowid = ? " +
	                			"AND (exhibitors.name LIKE ?" +
		        				" OR exhibitors.boothNumbers LIKE ?) " +
	                			"GROUP BY exhibitors.name " +
	                			"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
	                			queryArgs(new String[] { Long.toString(locationFilter) }, inIds, constraint));
	                }
            	}else{
            		if (constraint == null) {
	                	exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor " +
	                			"FROM exhibitors " +
	                			
	                			"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
	                			"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
	                			"INNER JOIN places ON booths.placeId = places.rowid " +
	                			"WHERE places.rowid = ? " +
	                			"AND " + args + " " +
	                			"GROUP BY exhibitors.name " +
	                			"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
	                			queryArgs(new String[] { Long.toString(locationFilter) }, inIds, constraint));
	                } else {
	                	exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor " +
	                			"FROM exhibitors " +
	                			
	                			"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
	                			"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
	                			"INNER JOIN places ON booths.placeId = places.rowid " +
	                			"WHERE places.rowid = ? " +
	                			"AND " + args + " " +
	                			"AND (exhibitors.name LIKE ?" +
		        				" OR exhibitors.boothNumbers LIKE ?) " +
	                			"GROUP BY exhibitors.name " +
	                			"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
	                			queryArgs(new String[] { Long.toString(locationFilter) }, inIds, constraint));
	                }
            	}
            }
            else {
            	if(!filterVisited && !filterFavorites){
                    if (constraint == null) {                    
                        // The plain unfiltered list. It sorts by the optional sort_text, falling
                        // back to the upper-cased name so that ordering ignores case.
                        exhibitors = db.query(
                                "exhibitors",
                                new String[] { "rowid as _id", "name", "alpha", "rowColor" },
                                null,
                                null,
                                null,
                                null,
                                "coalesce(sort_text,upper(name))");
                    } else {
                        // queryArgs with no leading values and no ids gives just the two LIKE
                        // patterns.
                        exhibitors = db.rawQuery("SELECT rowid as _id, name, alpha, rowColor FROM exhibitors WHERE " +
                        		"(exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ?) " +
                        		"ORDER BY coalesce(sort_text,upper(name))",
                                queryArgs(new String[0], inIds, constraint));
                    }
            	}else{
            		 if (constraint == null) {                    
                         exhibitors = db.rawQuery("SELECT rowid as _id, name, alpha, rowColor FROM exhibitors " +
                         		"WHERE " + args + "" +
                         		"GROUP BY exhibitors.name " +
                         		"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
                                 queryArgs(new String[0], inIds, constraint));
                     } else {
                    	 
                         exhibitors = db.rawQuery("SELECT rowid as _id, name, alpha, rowColor FROM exhibitors WHERE " + args + " " +
                         		"AND (exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ?) " +
                         		"GROUP BY exhibitors.name " +
                         		"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
                                 queryArgs(new String[0], inIds, constraint));
                     }
            	}
            }
        }
        
        return exhibitors;
    }

    /**
     * Builds the bound values in the order the queries' placeholders appear: the leading values,
     * then the IN-list ids, then the search pattern twice when text is given. For example, leading
     * {"5"}, ids [a, b] and text "ab" give {"5", "a", "b", "%ab%", "%ab%"}. With null text, no
     * patterns are added.
     */
    private static String[] queryArgs(String[] leading, List<String> ids, CharSequence constraint) {
        List<String> all = new ArrayList<String>(Arrays.asList(leading));
        all.addAll(ids);
        if (constraint != null) {
            String pattern = "%" + constraint + "%";
            all.add(pattern);
            all.add(pattern);
        }
        return all.toArray(new String[all.size()]);
    }

    /**
     * Always builds a fresh adapter with no text constraint. Column 2 (alpha) is given as the
     * alpha index, and only the name column is mapped into the row caption.
     */
    private void setupExhibitorsList() {
    	Cursor exhibitors = getExhibitorCursor(null);
    	
    	// Create the adapter
        adapter = new ExhibitorListAdapter(this,
                R.layout.exhibitor_list_row, exhibitors, 2,
                new String[] {"name"}, new int[] {R.id.caption});
        
        // Attach the adapter
        setListAdapter(adapter);	
    }
    
    /**
     * Rebuilds the list on every resume so bookmark or visit changes made on other screens show
     * up. It then restores the scroll position saved in onPause.
     */
    public void onResume() {
		super.onResume();
		setupExhibitorsList();
		getListView().setOnItemClickListener(this);
		ListView listview = getListView();
		int selection=listview.getSelectedItemPosition();
		listview.invalidateViews();
		listview.setSelection(selection);
		listview.setSelectionFromTop(index, 0);
	    listview.setTextFilterEnabled(true);
	    etSearchText = (EditText) findViewById(R.id.searchText);
	    etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
	    etSearchText.addTextChangedListener(new TextWatcher() {
	    	@Override
	    	public void onTextChanged(CharSequence source, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}
			@Override
			public void afterTextChanged(Editable e) {
			// Each edit filters through the adapter rather than rebuilding it, so the toggles and
			// the category or place filter stay applied.
			filterList(e);
			}
	    });
		// retrieve any existing search text
		String existingText = etSearchText.getText().toString();
		// The new adapter from setupExhibitorsList carries no filter. Text left in the box is
		// applied again so the list matches what the box shows.
		if (existingText != null && existingText.length() > 0) {
			filterList(existingText);
		}
	}


    public void onPause(){
    	super.onPause();
    	index = getListView().getFirstVisiblePosition();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Exhibitors");
        setContentView(R.layout.exhibitors_list);
        
        ActionBar bar = (ActionBar)findViewById(R.id.action_bar);
        bar.setText(SyncEngine.localizeString(this, "Exhibitors"));
        // The visited toggle button is only shown when the hideVisitedButton feature is off, which
        // is the default.
        if(!SyncEngine.isFeatureEnabled(this, "hideVisitedButton", false)){
        	bar.addRightButton(getResources().getDrawable(R.drawable.uncheck_ab));
        }
        bar.setOnItemPressedListener(this);
        
        //empty view
        TextView nothing = (TextView)findViewById(android.R.id.empty);
	    // Uses a localized "emptyExhibitors" string, with the layout's own text passed along as
	    // the fallback.
	    nothing.setText(SyncEngine.localizeString(this, "emptyExhibitors",nothing.getText().toString()));
        
        // The extras come from handleExhibitorsAction or another caller; missing keys leave the
        // filters at -1.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("categoryId")) {
        	categoryFilter = extras.getLong("categoryId");
        }
        if (extras != null && extras.containsKey("locationId")) {
            locationFilter = extras.getLong("locationId");
        }
        globalContext = this;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Create an intent for Exhibitor details
        Intent i = new Intent(this, ExhibitorDetail.class);
        // id is the row's _id, which is exhibitors.rowid, so the detail screen receives a local
        // rowid and not a serverId.
        i.putExtra("id", id);
        startActivity(i);
        parent.clearFocus();
    }
    /**
     * Runs the adapter's filter for the given text and moves activity management from the old
     * cursor to the new one. When filtering completes, the old cursor is closed if it is still
     * open.
     */
    private void filterList(CharSequence constraint) {
    	// get list adapter
    	final ExhibitorListAdapter adapter = (ExhibitorListAdapter) getListAdapter();

    	// grab the old cursor as we'll need to close it later
    	final Cursor oldCursor = adapter.getCursor();

    	// set the query provider used for filtering
    	adapter.setFilterQueryProvider(filterQueryProvider);

    	// filter exhibitors by the constraint
    	adapter.getFilter().filter(constraint, new Filter.FilterListener() {

			@Override
			public void onFilterComplete(int count) {
				// filtering complete, swap the managed cursors
				stopManagingCursor(oldCursor);

				// By now the adapter holds the cursor returned by filterQueryProvider.
				Cursor newCursor = adapter.getCursor();
				startManagingCursor(newCursor);

				if (oldCursor != null && !oldCursor.isClosed()) {
					oldCursor.close();
				}
			}
    	});
    }
    /**
     * Row adapter for the exhibitor list. Each row gets the translated name, an optional
     * background color and a bookmark icon that toggles the exhibitor's favorite state in the user
     * database.
     */
    public static class ExhibitorListAdapter extends AlphaSimpleCursorAdapter {

    	String language;
    	
        public ExhibitorListAdapter (Context context, int layout, Cursor c, int alpha_index, String[] from, int[] to) { 
            super(context, layout, c, alpha_index, from, to);
            // Null when no language has been saved; it is passed through as given to the
            // translation lookup.
            language = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("language", null);
        }
        
        /**
         * Picks the filled or empty favorite icon from the user database's bookmark state for this
         * rowid. Resources are loaded through Exhibitors.globalContext rather than the context
         * parameter.
         */
        public void setupButtons(Context context, long id, final ImageView button){
        	boolean isBookmarked = UserDatabase.isExhibitorBookmarked(Exhibitors.globalContext, id);
        	if(isBookmarked){
        		Drawable d = Exhibitors.globalContext.getResources().getDrawable(R.drawable.favorite_selected);
		    	button.setImageDrawable(d);
        	}else{
        		Drawable d = Exhibitors.globalContext.getResources().getDrawable(R.drawable.favorite);
		    	button.setImageDrawable(d);
        	}
	        button.invalidate();
        }

        
        public View getView(final int position, View convertView, ViewGroup container) {
            View v;        
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(globalContext);
                v = (View)li.inflate(R.layout.exhibitor_list_row, null);
            } else {
                v = convertView;
            }
            // The cursor must be moved to this row before reading columns 0 (rowid), 1 (name) and
            // 3 (rowColor).
            Cursor c = getCursor();
            c.moveToPosition(position);
            
            int color = c.getInt(3);
            
            //bookmark button
            final ImageView bookmark = (ImageView)v.findViewById(R.id.bookmark);
            
            //enlarge touch area for icon
            View parentView = (View)bookmark.getParent();
            if (parentView != null) {
            	final View parent = parentView;

            	parent.post(new Runnable() {
            	    // Post in the parent's message queue to make sure the parent
            	    // lays out its children before we call getHitRect()
            	    public void run() {
            	        Rect r = new Rect();
            	        bookmark.getHitRect(r);
            	        // Widens the tap area by 7 pixels on each side horizontally. A hit rect
            	        // from 300 to 340 becomes 293 to 347, while its height stays the same.
            	        r.right += 7;
            	        r.left -= 7;
            	        parent.setTouchDelegate(new TouchDelegate(r, bookmark));
            	    }
            	});
            }
            
            final long exhibitorId = c.getLong(0);
            
            //setup button
            setupButtons(globalContext, exhibitorId, bookmark);
            bookmark.setOnClickListener(new View.OnClickListener(){

	        	public void onClick(View v) {
	            	// Bookmarks are stored by serverId, so the rowid captured for this row is
	            	// first turned into its serverId.
	            	Cursor exhibitorNames = FMDatabase.getDatabase(Exhibitors.globalContext).rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?", new String[] { Long.toString(exhibitorId) });
	            	exhibitorNames.moveToFirst();
	            	UserDatabase.toggleExhibitorBookmark(globalContext, exhibitorNames.getString(0));
	            	// Redraws the icon from the new stored state instead of guessing it from the
	            	// old one.
	            	setupButtons(globalContext, exhibitorId, bookmark);
	            	exhibitorNames.close();
	        	}
	        	
	        });
            
            TextView text = (TextView) v.findViewById(R.id.caption);
            // Looks up the name in the saved language, keyed by the row's rowid as a string, with
            // the stored name given as well.
            text.setText(Utils.getExhibitorTranslation(globalContext, "name", c.getString(1), language,c.getString(0)));
			// A rowColor of -1 skips the custom color. Otherwise OR-ing with 0xFF000000 makes the
			// color fully opaque, so a stored 0x336699 is drawn as 0xFF336699.
			if(color != -1){
				// use some bitwise manipulation to force the alpha
				v.setBackgroundColor(0xFF000000 | color);
			}else{
				// 0 is fully transparent. This is needed because recycled rows may still carry
				// another row's color.
				v.setBackgroundColor(0x000);
			}
			
            return v;
        }
        
    }
}
