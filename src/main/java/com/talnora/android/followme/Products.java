/*
 * Shows a searchable list of products from the local database, optionally narrowed to up to three
 * category levels passed in the "categories" extra. onCreate reads those categories, finds a
 * default icon in the dashboard screen JSON and wires the search box to filterList; onResume
 * builds the adapter or reapplies the current search text. ProductListAdapter binds each row's
 * name and image and asks ImageCaching for images not yet cached, recording the rows that wait.
 * imageCached then fills a waiting row, or posts to refreshList so every row waiting on the
 * default icon gets it; static fields carry this state across instances.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Products extends TimedListActivity implements AdapterView.OnItemClickListener, ImageCaching.Delegate
{
	ProductListAdapter adapter;
	/**
	 * Row views waiting for an image, keyed by image URL; only the last view bound for a URL is
	 * kept, and imageCached reads it back.
	 */
	HashMap<String, View> map = new HashMap<String, View>();
	/**
	 * First visible list position, saved in onPause and restored in onResume.
	 */
	int index=0; 
	static Context ctx;
	/**
	 * Category path, level 1 first, taken from the intent extra; null or empty means all products
	 * are listed.
	 */
	ArrayList<String> categories;
	
	/**
	 * Static so the static ProductListAdapter can pass it to the name translation lookup.
	 */
	private static String language;
	
	/**
	 * Callback handed to ImageCaching; static so the static adapter can reach it.
	 */
	static ImageCaching.Delegate icd;
	static String defaultIconUrl = null;
	/**
	 * defaultImageCached stops the adapter from requesting the default icon more than once;
	 * defaultImageDownloadCompleted makes imageCached post the refresh only once.
	 */
	static boolean defaultImageCached, defaultImageDownloadCompleted;
	/**
	 * Rows showing the placeholder until the default icon arrives; refreshList sets the icon on
	 * each of them.
	 */
	static ArrayList<View> defaultIconList = new ArrayList<View>();
    EditText etSearchText;

	
	/**
	 * Picks the screen for a product link: with category tokens, the category screen if the path
	 * has deeper levels, otherwise this list; without them, the category screen if any category
	 * row exists, else this list if any product exists, else null. category2 and category3 are
	 * each added only when present, so tokens category1=A and category3=C give the path [A, C].
	 */
	public static Intent handleProductAction(Context ctx, HashMap<String, String> urlTokens){
		Intent i=null;
		
		if (urlTokens.containsKey("category1")){
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(urlTokens.get("category1"));
			if (urlTokens.containsKey("category2")){
				categories.add(urlTokens.get("category2"));
			}
			if (urlTokens.containsKey("category3")){
				categories.add(urlTokens.get("category3"));
			}
			
			/* Now check if there are subcategories for
			 * this category
			 */ 
			Cursor c = ProductCategories.getCategoriesCursor(ctx, categories);
			// A first row whose first column is non-null means the path has subcategories.
			if (c.moveToFirst() && !c.isNull(0)){
				i = new Intent(ctx, ProductCategories.class);
			} else {
				//No more category levels, show products directly 
				i = new Intent(ctx, Products.class);
			}
			// Both target screens read the path from the "categories" extra.
			i.putExtra("categories", categories);
			
		} else {
		 // Should we display the category selector or a products list?
			
			if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM productCategories", null)){
				i = new Intent(ctx, ProductCategories.class);
			} else {
				//No categories, show products directly 
				String q = "SELECT rowid FROM products LIMIT 1";
				Cursor c = FMDatabase.getDatabase(ctx).rawQuery(q, null);
				if (c.moveToFirst()){
					i = new Intent(ctx, Products.class);
					c.close();
				}
			}
		}
		
		return i;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTimedAction("Products");
        language = getSharedPreferences("Prefs", 0).getString("language", null);

        setContentView(R.layout.exhibitors_list);
       	ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
       	actionBar.setText(SyncEngine.localizeString(this, "Products"));
       	actionBar.removeRightButtons();
       	        
        // Static so refreshList can load the default icon without an instance.
        ctx = this;
        
        //Check if this list should show a specific category
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("categories"))
        {
        	categories = extras.getStringArrayList("categories");
        }
        
        setupDefaultIcon();
        icd = this;
        
        TextView nothing = (TextView)findViewById(android.R.id.empty);
        nothing.setText(SyncEngine.localizeString(this, "emptyProducts", "There are no products available at this time."));
       
        etSearchText = (EditText) findViewById(R.id.searchText);
        etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
        etSearchText.addTextChangedListener(new TextWatcher()
	    {	
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			public void afterTextChanged(Editable e)
			{
				// Every edit reruns the query with the whole current text.
				filterList(e);
			}
	    });
    }
    // Constructs and returns the products query based on
    // search terms and/or categories 
    private Cursor getProductsCursor(CharSequence filter)
    {
    	// Every branch returns rows with _id, name and image_url in that order, which the adapter
    	// reads by index 0 to 2.
    	Cursor allProducts;
    	// With a category path, products are joined to productCategories and matched level by
    	// level; categories [A, B] with filter "tea" give AND level1 = ? AND level2 = ? and the
    	// arguments A, B, %tea%, %tea%, in placeholder order.
    	if(categories != null && !categories.isEmpty()){
    		//Filter by categories
    		String categoryFilter = "";
    		ArrayList<String> args = new ArrayList<String>();
    		if (categories.size() >= 1){
    			categoryFilter += "AND level1 = ?";
    			args.add(String.valueOf(categories.get(0)));
    		}
    		if (categories.size() >= 2){
    			categoryFilter += " AND level2 = ?";
    			args.add(String.valueOf(categories.get(1)));
    		}
    		// Levels beyond the third are ignored.
    		if (categories.size() >= 3){
    			categoryFilter += " AND level3 = ?";
    			args.add(String.valueOf(categories.get(2)));
    		}
    		
    		//Filter by search terms
    		String q = "";
    		// A null filter lists everything; any other value, even an empty one, adds the LIKE
    		// match on name and description.
    		if (filter == null){
    			q = "SELECT p.rowId as _id, p.name, p.image_url FROM products p, productCategories pc " +
    				"WHERE p.rowId = pc.productId "+categoryFilter+" order by upper(p.name)";
    		} else {
    			q = "SELECT p.rowId as _id, p.name, p.image_url FROM products p, productCategories pc " +
    				"WHERE p.rowId = pc.productId "+categoryFilter+ " " +
    				"AND (name LIKE ? OR description LIKE ?) order by upper(p.name)";
    			args.add("%" + filter + "%");
    			args.add("%" + filter + "%");
    		}
    		
    		allProducts = FMDatabase.getDatabase(this).rawQuery(q, args.toArray(new String[args.size()]));
    		
    	} else { 
    		//No categories filter
    		
    		//Filter by search terms
    		if(filter == null)
		        allProducts = FMDatabase.getDatabase(this).query("products", new String[]{"rowid as _id", "name", "image_url"}, null, null, null, null, "upper(name)");
		    else
		        allProducts = FMDatabase.getDatabase(this).query("products",  new String[]{"rowid as _id", "name", "image_url"}, "name LIKE ? OR description LIKE ?", new String[]{"%" + filter + "%", "%" + filter + "%"}, null, null, "upper(name)");
	    }
    	return allProducts;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        String existingText = etSearchText.getText().toString();
        // A non-empty search box is reapplied so the list matches it; otherwise a new adapter
        // lists all products.
        if(existingText != null && existingText.length() > 0)
        {
        	filterList(existingText);
        }
        else
        {
	        adapter = new ProductListAdapter(this, R.layout.product_list_row, getProductsCursor(null), new String[] {"name"}, new int[] {R.id.title}, (Activity) this, map);
	        setListAdapter(adapter);
	        getListView().setOnItemClickListener(this);
        }
        
        // Restores the scroll position saved in onPause.
        getListView().setSelectionFromTop(index, 0);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        index = getListView().getFirstVisiblePosition() ;       
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    	Intent i = new Intent(this, ProductDetail.class);
    	// id is the product rowid, selected as _id.
    	i.putExtra("id", id);
    	startActivity(i);

    	parent.clearFocus();
    }

    /**
     * Takes the image of the first button targeting products in a dashboard buttonGrid as the
     * default row icon and asks ImageCaching to fetch it. The break leaves only the inner loop, so
     * a later buttonGrid with such a button replaces the URL. Any failure, such as a missing
     * dashboard row or invalid JSON, is printed and leaves defaultIconUrl as it was.
     */
    private void setupDefaultIcon(){
        JSONObject dashboard = null;
        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", new String[] {"dashboard"});
        if(c.moveToFirst())
        {
            try {
				dashboard = new JSONObject(c.getString(0));
			} catch (JSONException e) { }
        }
        c.close();

        try {
	        JSONArray blocks = dashboard.optJSONArray("content");
	        for(int i = 0; i < blocks.length(); i++)
	        {
	            JSONObject block = blocks.optJSONObject(i);
	            if(block.optString("type").equals("buttonGrid"))
	            {
	                JSONArray grid = block.optJSONArray("content");
	                for(int j = 0; j < grid.length(); j++)
	                {
	                	 JSONObject gridBlock = grid.getJSONObject(j);
	                     if(gridBlock.optString("target").equals("products"))
	                     {
	                    	 defaultIconUrl = gridBlock.getString("image");	                    	 
	                    	 ImageCaching.cacheURL(this, defaultIconUrl, icd);
	                    	 break;
	                     }
	                }
	            	
	            }
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
	/**
	 * Runs when ImageCaching reports url as cached: the default icon triggers one refresh of all
	 * rows waiting for it, and any other URL updates the row stored for it in map.
	 */
	public void imageCached(String url)
	{
		getListView().refreshDrawableState();
		if (defaultIconUrl != null && defaultIconUrl.equals(url)){
			//Default icon downloaded
			//Loop through all the views that need to get the default icon set
			
			if (!defaultImageDownloadCompleted){
				defaultImageDownloadCompleted = true;
				refreshList.sendEmptyMessage(0);
			}
			
		} else {
			View myView = map.get(url);
			ImageView icon = (ImageView) myView.findViewById(R.id.product_image);
			Bitmap img = ImageCaching.imageForURL(Products.this, url, false);
	
	        // Images wider than 100 px are scaled to exactly 100 by 100, so a 240 by 180 image
	        // becomes 100 by 100 without keeping its aspect.
	        if(img.getWidth() > 100)
	        {
	            img = Bitmap.createScaledBitmap(img, 100, 100, false);
	        }
	        
	        icon.setImageBitmap(img);
		}
	}
	
	/**
	 * Sets the default icon on every view in defaultIconList, using only static state, so ctx and
	 * defaultIconUrl from the latest onCreate apply.
	 */
	static Handler refreshList = new Handler() {
		public void handleMessage(Message msg){
			for (int i = 0; i < defaultIconList.size(); i++){
				ImageView icon = (ImageView) defaultIconList.get(i).findViewById(R.id.product_image);
				Bitmap img = ImageCaching.imageForURL(ctx, defaultIconUrl, false);
				
				icon.setImageBitmap(img);
			}
		}
	};
	
    private FilterQueryProvider filterQueryProvider = new FilterQueryProvider()
    {
        // Used by the adapter's filter to build the cursor for a constraint; it scrolls the list
        // back to the top first.
        public Cursor runQuery(CharSequence constraint)
        {
        	getListView().scrollTo(0,0);
        	return getProductsCursor(constraint);
        }
    };

    private void filterList(CharSequence filter)
    {
        final SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
        
        final Cursor oldCursor = adapter.getCursor();        
        adapter.setFilterQueryProvider(filterQueryProvider);
        
        // Filtering is asynchronous; once done the adapter holds the new cursor, so the activity
        // stops managing the old one, manages the new one and closes the old one unless it is
        // already closed.
        adapter.getFilter().filter(filter, new Filter.FilterListener()
        {
            public void onFilterComplete(int count)
            {
                stopManagingCursor(oldCursor);
                Cursor newCursor = adapter.getCursor();
                startManagingCursor(newCursor);
                
                if(oldCursor != null && !oldCursor.isClosed())
                {
                	oldCursor.close();
                }
            }
        });
    }
    
    /**
     * Binds each product name through a translation lookup and picks each row's image, recording
     * rows whose image is not cached so imageCached or refreshList can fill them later.
     */
    private static class ProductListAdapter extends SimpleCursorAdapter
    {
        private HashMap<String, View> map;
        private Context ctx;
    	
		public ProductListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Activity activity, HashMap<String, View> map)
		{
            super(context, layout, c, from, to);
            this.ctx = context;
            this.map = map;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			
			Cursor cursor = getCursor();
			ImageView icon = (ImageView) view.findViewById(R.id.product_image);
			TextView title = (TextView) view.findViewById(R.id.title);
			
		    // Columns are read by index: 0 is the rowid, 1 the name and 2 the image URL.
		    title.setText(Utils.getProductTranslation(ctx, "name", cursor.getString(1), Products.language, cursor.getString(0)));
		    
		    String imageUrl;
		    // Without a row image or a default icon the row gets the bundled placeholder;
		    // otherwise the row's own URL wins over the default.
		    if (cursor.getString(2) == null && defaultIconUrl == null){
		        icon.setImageResource(R.drawable.sbasket_gray);
		        icon.setAdjustViewBounds(false);
		        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		    } else {
		    	if (cursor.getString(2) != null){
			    	imageUrl = cursor.getString(2);
		    	} else {
		    		imageUrl = defaultIconUrl;
		    	}

		    	// If loading the bitmap throws, the row shows the placeholder and is recorded to
		    	// receive the image later.
		    	try {
		            Bitmap img = ImageCaching.imageForURL((Context) ctx, imageUrl, false);
		            icon.setAdjustViewBounds(true);
		            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		            icon.setImageBitmap(img);
					
				} catch (Exception e) {
	                icon.setAdjustViewBounds(false);
	                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			        icon.setImageResource(R.drawable.sbasket_gray);
	                
			        if (defaultIconUrl != null && defaultIconUrl.equals(imageUrl)){
			        	//Row uses the default icon; keep the view so it gets updated once the icon is cached
			        	defaultIconList.add(view);
			        	// Only the first row needing the default icon requests it; later rows just
			        	// join defaultIconList.
			        	if (!defaultImageCached){
			        		ImageCaching.cacheURL(ctx, imageUrl, icd);
			        		defaultImageCached = true;
			        	}
			        } else {
			        	// Any other URL is requested each time a row binds it uncached, and map
			        	// keeps only the latest view for it.
			        	map.put(imageUrl, view);
	                    ImageCaching.cacheURL(ctx, imageUrl, icd);	                    	
			        }
		        }
		    }	    
		    return view;
		}
    }
}
