/*
 * Shows one exhibitor's detail page. onCreate reads the exhibitor row and its sessions, handouts,
 * booths, videos, attributes, products and categories from the local database, fills an HTML
 * template with them, and loads the result into the inherited web view. Links tapped in the page
 * come back through shouldOverrideUrlLoading, which maps custom URL schemes to map, event, notes,
 * schedule, survey, routing and meeting-request screens, or to bookmark and visited toggles that
 * update both the user database and the page through injected JavaScript. handleHandouts draws
 * handout and video download state onto the loaded page, and the static handleHandoutAction builds
 * the dialog for one handout link.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import net.sf.jtpl.Template;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the action bar listener for the bookmark button, as a downloads listener between onStart
 * and onStop, and as the translation source for exhibitor fields.
 */
public class ExhibitorDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener, TranslationInterface{
	/**
	 * Local rowid of the exhibitor as a decimal string, taken from the long "id" extra. The
	 * handout, booth, video, attribute and product queries bind it as their exhibitor key.
	 */
	String exhibitorId;
	String exhibitorName = "";
	/**
	 * Server id read from column 6 of the exhibitor row. Bookmarks, visits, schedules, staff
	 * lookups, meeting requests and logged actions all key on this value rather than on the rowid.
	 */
	String exhibitorServerId;
	String language;
	/**
	 * Set only when the mapRouting feature is on and the exhibitor has at least one booth;
	 * otherwise it stays null when the routing link passes it on.
	 */
	String largestBoothServerId;
	boolean bookmarked;
	boolean visited;
	
	/**
	 * Staff server ids appended by hasValidMeetingAvailability and read by
	 * isDeviceLinkedToExhibitor, so the availability check has to run first for the link check to
	 * see any staff.
	 */
	private ArrayList<String> staffAttendeeIds = new ArrayList<String>();
	/**
	 * Used both as the template's chevron image and as the image that replaces a spinner once its
	 * download has completed.
	 */
	private String chevronUrl = "file:///android_asset/chevron.png";
	
	/**
	 * Resolves the "exhibitor" parameter, a server id, to a local rowid and returns an intent
	 * carrying it as the long "id" extra that onCreate reads. Returns null when no exhibitor has
	 * that server id.
	 */
	public static Intent handleExhibitorAction(Context ctx, HashMap<String, String> parameters) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] {parameters.get("exhibitor")});
		Intent i = null;
		if (c.moveToFirst()) {
			i = new Intent(ctx, ExhibitorDetail.class);
			i.putExtra("id",c.getLong(0));
			c.close();
		}
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    actionBar.setText(SyncEngine.localizeString(this, "Exhibitor"));
	    actionBar.setOnItemPressedListener(this);
        Bundle extras = getIntent().getExtras();
        // getLong returns 0 when the extra is absent, which matches no exhibitor rowid.
        exhibitorId = Long.toString(extras.getLong("id"));
        SharedPreferences prefs = getSharedPreferences("Prefs", 0);
        language = prefs.getString("language", null);

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        
        Cursor exhibitor = db.query("exhibitors", new String[] {"name", "description","website","phone","logoURL","email", "serverId",
        		"contactName", "contactTitle", "fax", "rowId", "meetingsApproved", "hideNameIfLogo"}, "rowid=?", new String[] { exhibitorId }, null, null, null);
        // The getString calls that follow need a current row, so the page can only be built for an
        // id that exists in the exhibitors table.
        exhibitor.moveToFirst();
        
        exhibitorServerId = exhibitor.getString(6);
        // This right button is index 0, which onItemPressed treats as the bookmark toggle; its
        // icon reflects the stored bookmark state.
        if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
        	actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab));
        }
        else
        {
        	actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
        }
        
        System.out.println("Found Exhibitor with serverId " + exhibitor.getString(6));
        Cursor events = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, sessions.rowId FROM sessions INNER JOIN " +
        		"schedules ON schedules.sessionId = sessions.rowId WHERE schedules.exhibitorServerId = ?", 
        		new String[] {exhibitor.getString(6)});
        
        // Both time bounds are compared with the current Unix time in seconds. A handout whose
        // holdUntil is still in the future, or whose removeAfter has already passed, is left out,
        // and null bounds place no limit.
        Cursor exhibitorHandouts = db.rawQuery("SELECT exhibitorHandouts.permalink as permalink, exhibitorHandouts.name as name, exhibitors.serverId as exId, exhibitorHandouts.serverId as id, exhibitorHandouts.type FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid WHERE exhibitorHandouts.exhibitorId = ?" +
        		" AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY exhibitorHandouts.name", new String[] { exhibitorId, Long.toString((new Date()).getTime() / 1000), Long.toString((new Date()).getTime() / 1000) });
                
        Cursor exhibitorBooths = db.rawQuery("SELECT booths.number, places.name, places.rowid, booths.rowid FROM boothExhibitors INNER JOIN booths " + 
        		"ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON places.rowid = booths.placeId WHERE boothExhibitors.exhibitorId=? " +
        		"ORDER BY places.name, booths.number", new String[] { exhibitorId });	
        
        // Only mp4 videos are listed. handleHandouts repeats the same filter so that its spinner
        // ids match the rendered rows.
        Cursor exhibitorVideos = db.rawQuery("SELECT permalink, name, duration, thumbnail, serverId FROM exhibitorVideos WHERE format = 'mp4' AND exhibitorId = ? ORDER BY name", new String[] { exhibitorId } );	
        // Rows with a null name or value are excluded, so the loop below can call string methods
        // on the value. In SQL LIKE the underscore matches any single character, so the pattern
        // excludes any name containing "translation" followed by one more character.
        Cursor attribs = db.rawQuery("SELECT name, value FROM exhibitorAttributes WHERE exhibitorId = ? AND visible = 1 AND value IS NOT NULL AND name IS NOT NULL AND name NOT LIKE '%translation_%'", new String[] { exhibitorId });
        
        Cursor products = db.rawQuery("SELECT serverId, name, description, image_url, rowId FROM products WHERE exhibitorId = ?", new String[] { exhibitorId });
        
        bookmarked =  false;
        visited = false;
        exhibitorServerId = exhibitor.getString(6);
        
        // Column 10 is the exhibitor's rowId, the same key as exhibitorId.
        Cursor categories = db.rawQuery("SELECT c.name, c.rowId FROM exhibitorCategories ec, categories c WHERE ec.exhibitorId = ? AND ec.categoryId = c.rowId",
        		new String[] { exhibitor.getString(10) });
        
		setTimedAction("Exhibitor Detail");
		setTimedId(exhibitorServerId);
        
        try {
        	
        	// The page template comes from a localized string, and its stylesheet reference is
        	// pointed at the bundled exhibitor.css asset.
        	String src = SyncEngine.localizeString(this, "Localized Exhibitor HTML").replaceAll("style.css", "file:///android_asset/exhibitor.css");
            
            // Collects jQuery statements that hide page sections according to feature flags. They
            // run from a script placed just before the closing body tag.
            StringBuilder removals = new StringBuilder();
            
            if (!SyncEngine.isFeatureEnabled(this, "locateExhibitorOnMap", false)) {
            	removals.append("$('#map').hide();");
            }
            
            if (SyncEngine.isFeatureEnabled(this, "hideAddToSchedule", false)) {
            	removals.append("$('#addToSchedule').hide();");
            }
            
            if (!SyncEngine.isFeatureEnabled(this, "exhibitorNotes", true)) {
            	removals.append("$('#notes').hide();");
            }
            
            if (SyncEngine.isFeatureEnabled(this, "hideVisitedButton", false)) {
            	removals.append("$('#visited').hide();");
            }

            // The check-in section is hidden only when routing is off and the routePoints table
            // has no rows at all.
            if (!SyncEngine.isFeatureEnabled(this, "mapRouting", false)) {
            	if (!FMDatabase.queryHasResults(this, "SELECT rowid FROM routePoints LIMIT 1", null)) { 
            		removals.append("$('#checkin').hide();");
            	}
            }

            if (removals.toString().length() > 0) {
            	// Placing the script just before the closing body tag means the elements it hides
            	// already exist when it runs.
            	src = src.replace("</body>", "<script type=\"text/javascript\">" + removals.toString() + "</script></body>"); 
            }
            
            if ( SyncEngine.getShowRecord(this).has("exhibitor_survey_id") ) {
            	src = src.replaceFirst("</ul>", "<li><a href=\"" + "rateExhibitor" + "://exhibitor=" + exhibitorServerId +"\" id=\"rateExhibitor\"><div class=\"starSmall\"></div>" + SyncEngine.localizeString(this, "Rate Exhibitor") + "</a></li></ul>");
            }
            
            // In the jtpl template, assign sets variables and parse renders a named block with the
            // current values. Nested blocks such as main.events.event are parsed once per row,
            // then their parent once, and main last of all before out() produces the HTML.
            Template tpl = new Template(src);
            tpl.assign("SERVERID",exhibitorServerId);
            tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
            tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
            tpl.assign("CHEVRONURL", chevronUrl);
            tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
			// The VISITED variable marks the visited button when the user database already records
			// a visit and the button isn't hidden.
			if (SyncEngine.isFeatureEnabled(this, "hideVisitedButton", false)) 
            {
            	removals.append("$('#visited').hide();");
            }
            else if (UserDatabase.isExhibitorVisited(this, exhibitorServerId)) {
            	removals.append("$('#visited').addClass('visited');");
            	tpl.assign("VISITED", "visited");
            }
             
            
            
            // Uses the locally cached copy of the logo when there is one; otherwise the page shows
            // the remote URL and caching starts so that a later visit can use a local copy.
            if(!exhibitor.isNull(4)) {
            	Uri localPath = ImageCaching.localURLForURL(this, exhibitor.getString(4), false);
            	if (localPath != null) {
            		tpl.assign("LOGOSRC", localPath.toString());
            	}
            	else {
            		tpl.assign("LOGOSRC", exhibitor.getString(4));
            		ImageCaching.cacheURL(this, exhibitor.getString(4), null);
            	}
          
            	tpl.parse("main.logo");
            }
            
            
 
            if (exhibitor.getString(0) != null) {
            	exhibitorName = exhibitor.getString(0);
            }
            
            exhibitorName = getTranslation("name", exhibitorName);
            
            // The name is blank only when a logo exists and hideNameIfLogo (column 12) is nonzero.
            // For example, a logo with hideNameIfLogo 1 shows no name, while an exhibitor without
            // a logo always shows its name.
            if(exhibitor.isNull(4) || exhibitor.getInt(12) == 0) {
            	if (exhibitorName != null)
            	{
            		tpl.assign("NAME", TextUtils.htmlEncode(exhibitorName));
            	}
            	else
            	{
            		tpl.assign("NAME", "");
            	}
            } else {
            	tpl.assign("NAME", "");
            }
            
            if(exhibitor.getString(1) != null && exhibitor.getString(1).length() > 0) {
            	// The translated description is converted from plain text to HTML before it goes
            	// into the about block.
            	tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, getTranslation("description", exhibitor.getString(1))));
            	tpl.parse("main.about");
            }
            // request meeting button
            if (exhibitor.getInt(11) == 1 && hasValidMeetingAvailability() && !isDeviceLinkedToExhibitor()) {
           		tpl.parse("main.requestmeeting");           		
            }
            
            if(exhibitor.getString(2) != null && exhibitor.getString(2).length() > 0) {
            	String website = getTranslation("website", exhibitor.getString(2));
            	if (!website.startsWith("http"))
            		website = "http://" + website;
            	tpl.assign("WEBSITEURL", TextUtils.htmlEncode(website));
            	tpl.assign("WEBSITE", TextUtils.htmlEncode(website.replaceAll("http://","")));
            	tpl.parse("main.website");
            }
            
            if(exhibitor.getString(3) != null && exhibitor.getString(3).length() > 0) {
            	// Spaces are removed from the phone number, so "555 0100" becomes "555 0100"
            	// without its space, "5550100", which suits the dialer link.
            	tpl.assign("PHONE", TextUtils.htmlEncode(getTranslation("phone", exhibitor.getString(3)).replaceAll(" ", "")));
            	tpl.parse("main.phone");
            }
            
            if(exhibitor.getString(5) != null && exhibitor.getString(5).length() > 0) {
            	tpl.assign("EMAIL", TextUtils.htmlEncode(getTranslation("email", exhibitor.getString(5))));
            	tpl.parse("main.email");
            }
            
            if(!exhibitor.isNull(7) && exhibitor.getString(7).length() > 0) {
            	tpl.assign("CONTACTNAME", TextUtils.htmlEncode(getTranslation("person_name", exhibitor.getString(7))));
            	tpl.parse("main.contact");
            }
            
            if(!exhibitor.isNull(8) && exhibitor.getString(8).length() > 0) {
            	tpl.assign("CONTACTTITLE", TextUtils.htmlEncode(getTranslation("person_title", exhibitor.getString(8))));
            	tpl.parse("main.title");
            }
            
            
            if(!exhibitor.isNull(9) && exhibitor.getString(9).length() > 0) {
            	tpl.assign("FAX", TextUtils.htmlEncode(getTranslation("fax", exhibitor.getString(9))));
            	tpl.parse("main.fax");
            }
            
            if (UserDatabase.isExhibitorBookmarked(this, this.exhibitorServerId)) {
            	tpl.assign("BOOKMARKED", "bookmarked");
            }
            else {
            	tpl.assign("BOOKMARKED", "");
            }
            
            boolean hasAttribs = false;
            while(attribs.moveToNext()) {
            	hasAttribs = true;
            	tpl.assign("ATTRIBUTE_NAME", TextUtils.htmlEncode(attribs.getString(0)));
            	String attribValue = attribs.getString(1);
            	if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
            		tpl.assign("ATTRIBUTE_VALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">" + TextUtils.htmlEncode(attribValue) + "</a>");
            	}
            	else if (attribValue.toLowerCase().startsWith("mailto:")) {
            		tpl.assign("ATTRIBUTE_VALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">" + TextUtils.htmlEncode(attribValue.substring(7)) + "</a>");
            	}
            	else
            	{
            		tpl.assign("ATTRIBUTE_VALUE", TextUtils.htmlEncode(attribValue));
            	}
            	tpl.parse("main.attributes.attribute");
            }
            // A section's outer block is parsed only after at least one row, so empty sections
            // aren't rendered at all.
            if (hasAttribs)
            	tpl.parse("main.attributes");
            
            boolean hasEvents = false;
            while(events.moveToNext()) {
            	hasEvents = true;
            	tpl.assign("EVENTID", events.getString(0));
   
            	// Schedule dates are stored in Unix seconds and converted to milliseconds. The
            	// pattern gives the weekday name, abbreviated month, day, and 12-hour time with an
            	// AM/PM marker, in the device's time zone.
            	Date tempDate = new Date(events.getLong(2) * 1000);
            	GregorianCalendar tempCal = new GregorianCalendar();
            	tempCal.setTime(tempDate);
            	CharSequence date = DateFormat.format("EEEE, MMM dd h:mmaa", tempCal.getTime());
            	
        		// The session title goes through the session translation lookup for the saved
        		// language before " @ " and the formatted time are appended.
        		tpl.assign("EVENTNAME", TextUtils.htmlEncode(Utils.getSessionTranslation(this, "name", events.getString(1), language, events.getString(3)) + " @ " + date));
            
        		tpl.parse("main.events.event");
            	
            }
            
            if (hasEvents)
            	tpl.parse("main.events");
            
            // A row count is used here instead of a flag; the effect is the same, since the
            // categories block is parsed only when rows exist.
            if (categories.getCount() > 0) {
            	while(categories.moveToNext()) {
            		tpl.assign("CATEGORYNAME", TextUtils.htmlEncode(Utils.getCategoryTranslationIfExists(this,"name",categories.getString(0),language,categories.getString(1))));
            		tpl.parse("main.categories.category");
            	}
            	tpl.parse("main.categories");
            }
            
            
            
            boolean hasVideos = false;
            while(exhibitorVideos.moveToNext()) {
            	hasVideos = true;
            	tpl.assign("VIDEOURL", exhibitorVideos.getString(0));
            	tpl.assign("VIDEOTHUMB", exhibitorVideos.getString(3));
            	tpl.assign("VIDEOOVERLAY", "file:///android_asset/play_overlay.png");
            	tpl.assign("VIDEONAME", TextUtils.htmlEncode(exhibitorVideos.getString(1)));
            	String durationString = "";
            	int duration = exhibitorVideos.getInt(2);
            	// The strict comparison means exactly 60 seconds shows as "60s". A value of 125
            	// gives 2 minutes and remainder 5, so "2m 5s", and 45 gives "45s".
            	if (duration > 60) {
            		int minutes = duration / 60;
            		duration = duration % 60;
            		durationString += Integer.toString(minutes) + "m ";
            	}

            	durationString += Integer.toString(duration) + "s";
            	tpl.assign("VIDEODURATION", durationString);
            	tpl.assign("VIDEOID", exhibitorVideos.getString(4));
            	tpl.parse("main.videos.video");
            }
            if (hasVideos)
            	tpl.parse("main.videos");
            
            boolean hasBooths = false;
            while(exhibitorBooths.moveToNext()) {
            	hasBooths = true;
            	tpl.assign("BOOTH", exhibitorBooths.getString(0));
            	tpl.assign("PLACEID", exhibitorBooths.getString(2));
            	tpl.assign("BOOTHID", exhibitorBooths.getString(3));
            	tpl.parse("main.booths.booth");
            }
            if (hasBooths)
            	tpl.parse("main.booths");
            
            boolean hasHandouts = false;
            while(exhibitorHandouts.moveToNext()) {
            	hasHandouts = true;
            	String name = exhibitorHandouts.getString(1);
            	String link = exhibitorHandouts.getString(0);
            	exhibitorHandouts.getString(2);
            	String id = exhibitorHandouts.getString(3);
            	tpl.assign("HANDOUTURL", link);
            	tpl.assign("HANDOUTNAME", TextUtils.htmlEncode(name));
            	tpl.assign("HANDOUTID", id);
            	// An mp3 type gets the music icon; any other type, including null, gets the PDF
            	// icon.
            	if (exhibitorHandouts.getString(4) != null && exhibitorHandouts.getString(4).equalsIgnoreCase("mp3"))
            		tpl.assign("HANDOUTIMAGE", "file:///android_asset/music.png");
            	else
            		tpl.assign("HANDOUTIMAGE", "file:///android_asset/pdf.png");
            	tpl.parse("main.handouts.handout");
            }
            if (hasHandouts)
            	tpl.parse("main.handouts");
            
            boolean hasProducts = false;
            while(products.moveToNext()) {
            	hasProducts = true;
            	tpl.assign("PRODUCTID", products.getString(0));
            	tpl.assign("PRODUCTNAME", TextUtils.htmlEncode(Utils.getProductTranslation(this, "name", products.getString(1), language, products.getString(4))));
            	
            	//There is a url for the product image
            	if(products.getString(3) != null && products.getString(3).length() > 0) {
            		
            		tpl.assign("PRODUCTIMAGECLASS", "");
            		
            		//The image is cached. Use its local path
            		if(ImageCaching.localPathForURL(this, products.getString(3), false) != null) {
            			tpl.assign("PRODUCTIMAGE", ImageCaching.localPathForURL(this, products.getString(3), false));
            		}
            		
            		else {
            			ImageCaching.cacheURL(this, products.getString(3), null);
            			tpl.assign("PRODUCTIMAGE", products.getString(3));
            		}
                	
            	}else{
            		tpl.assign("PRODUCTIMAGE", "");
            		tpl.assign("PRODUCTIMAGECLASS", "hidden");
            	}
            	tpl.parse("main.products.product");
            }
            if (hasProducts) {
            	tpl.parse("main.products");
            }
            
            if (SyncEngine.isFeatureEnabled(this, "mapRouting", false)) {
            	// The largest booth is chosen by width plus height, so a 10×20 booth (30) beats a
            	// 25×3 one (28). With equal sums, SQL does not fix which row comes first.
            	Cursor booth = FMDatabase.getDatabase(this).rawQuery("SELECT booths.serverId" 
            			+ " FROM booths"
        				+ " INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId"
        				+ " WHERE boothExhibitors.exhibitorId = ?"	
        				+ " ORDER BY (boundsWidth + boundsHeight) DESC LIMIT 1", 
        				new String[] {exhibitorId});
            	
            	if (booth.moveToFirst()) {
               		largestBoothServerId = booth.getString(0);	
                	tpl.assign("BOOTHID", largestBoothServerId);
                	tpl.parse("main.routing");
                }
            	
            }
            
            
            // main is parsed only after all of its nested blocks have been filled in.
            tpl.parse("main");
        	
            String html = tpl.out();
            
            
			// JavaScript has to be on for the injected hiding script, the page's jQuery, and the
			// javascript: URLs that handleHandouts and the toggles load later.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
            
            events.close();
            
            exhibitor.close();
            
            exhibitorHandouts.close();
            exhibitorBooths.close();
            exhibitorVideos.close();
            attribs.close();
            products.close();
            
        } catch(Exception e) { 
        	e.printStackTrace();
        }
	}
	
	/*
	 * Collects the staff ids and reports whether any staff member has meeting slots
	 */
	private boolean hasValidMeetingAvailability() {
        // Staff rows are matched by the exhibitor's server id. Every staff id is collected, and
        // the result turns true once any staff member's meetingSlots JSON array is non-empty.
        boolean result = false;
        try {
            Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT meetingSlots, serverId FROM exhibitorStaff WHERE exhibitorId = ?", new String[] { exhibitorServerId });
            while (c.moveToNext()) {
                // A null or non-array meetingSlots value throws JSONException, which ends the
                // scan; the result keeps whatever earlier rows already set.
                JSONArray meetingJSON = new JSONArray(c.getString(0));
                staffAttendeeIds.add(c.getString(1));
                if (meetingJSON.length() > 0) {
                    result = true;
                }
            }
            c.close();
        }
        catch (Exception e) {
           e.printStackTrace();
        }
        return result;
    }
	/**
	 * Created together with the activity, so posted work runs on that thread's message queue,
	 * which is also where the web view is used.
	 */
	Handler handler = new Handler();
	
	private void handleHandouts()
	{
		// Posting defers the update to the handler's queue instead of running it inside the
		// caller, whether that caller is a lifecycle method or a download notification.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Cursor exhibitorHandouts = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT exhibitorHandouts.serverId as id FROM exhibitorHandouts INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid WHERE exhibitorHandouts.exhibitorId = ? " +
				        		" ORDER BY exhibitorHandouts.name", new String[] { exhibitorId });
				
				while (exhibitorHandouts.moveToNext())
				{
                	// A handout counts as tracked when a userDownloads row matches the owning
                	// exhibitor, the handout id and the "exhibitorHandout" type. A tracked handout
                	// shows its spinner, a completed one (value 1) swaps the spinner for the
                	// chevron, and an untracked one is hidden through the page's hideStuff
                	// function.
                	Cursor c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ? AND type = ?", new String[] {exhibitorServerId, exhibitorHandouts.getString(0), "exhibitorHandout"});
                	if (c.moveToFirst()) {
                		webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').show();");
                		if (c.getInt(0) == 1) {
                			webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').attr('src','" + chevronUrl + "');");
                		}
                	}
                	else
                	{
                		webView.loadUrl("javascript:hideStuff('spinner_" + exhibitorHandouts.getString(0) + "');");
                	}
                	c.close();
				}
				exhibitorHandouts.close();
				
				Cursor exhibitorVideos = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT exhibitorVideos.serverId as id, permalink FROM exhibitorVideos WHERE format = 'mp4' AND exhibitorId = ? ORDER BY name", new String[] { exhibitorId } );	
				while (exhibitorVideos.moveToNext()) {
					// Videos are matched against downloads by URL only, and then follow the same
					// show, chevron or hide rules as handouts, using the videospinner_ element
					// ids.
					Cursor c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[] { exhibitorVideos.getString(1) });
                	if (c.moveToFirst()) {
                		webView.loadUrl("javascript:$('#videospinner_" + exhibitorVideos.getString(0) + "').show();");
                		if (c.getInt(0) == 1) {
                			webView.loadUrl("javascript:$('#videospinner_" + exhibitorVideos.getString(0) + "').attr('src','" + chevronUrl + "')");
                		}
                	}
                	else
                	{
                		webView.loadUrl("javascript:hideStuff('videospinner_" + exhibitorVideos.getString(0) + "')");
                	} 
                	c.close();
				}
				exhibitorVideos.close();
			}
		});		
	}
	
	/**
	 * Returns true only when staff ids were collected, a linkedStaffId preference is set, and
	 * either that id or the FMID preference is among the staff. An empty linkedStaffId gives false
	 * even if FMID matches.
	 */
	private boolean isDeviceLinkedToExhibitor() {
        SharedPreferences prefs = getSharedPreferences("Prefs", 0);
        
        if(!staffAttendeeIds.isEmpty()) {
            String linkedStaffId = prefs.getString("linkedStaffId", "");
            if(linkedStaffId.length() < 1) {
                return false;
            }
            String FMID = prefs.getString("FMID", "");
            if(staffAttendeeIds.contains(FMID) || staffAttendeeIds.contains(linkedStaffId)) {
                return true;                
            }
        }
        return false;
    }

	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			
		if (url.startsWith("booth://")) {
			String[] parts = url.substring("booth://".length()).split(":");
			long boothId = Long.parseLong(parts[1]);
			long placeId = Long.parseLong(parts[0]);
			
			Intent i = new Intent(this, TileMap.class);
			i.putExtra("id", placeId);
			i.putExtra("selectedExhibitorId", exhibitorServerId);
			i.putExtra("initialBoothId", boothId);
			startActivity(i);
			UserDatabase.logAction(this, "Locate Exhibitor on Map", exhibitorServerId);
			return true;
		}
		else if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleBookmark")) {
			this.toggleBookmark();
			return true;
		}
		else if (url.startsWith("event://")) {
			// The id is a schedules rowid, as written into EVENTID, and EventDetail receives it as
			// a long.
			String[] parts = url.substring("event://".length()).split(":");
			System.out.println("Passing eventId of " + parts[0]);
			long eventId = Long.parseLong(parts[0]);
            
			Intent i = new Intent(this, EventDetail.class);
			i.putExtra("id", eventId);
			startActivity(i);
			return true;
		}
		else if (url.startsWith("rateExhibitor://")){
			url.substring("rateExhibitor://".length()).split(":");
			StringBuilder newurl = new StringBuilder();
			newurl.append(getString(R.string.fm_shortcode));
			try {
				// Rewrites the rating link as
				// "<shortcode>://survey?survey=<id>&otherId=<serverId>" and hands it to the base
				// class handler. When the show record has no survey id, the tap is consumed and
				// nothing else happens.
				newurl.append("://survey?survey=" + SyncEngine.getShowRecord(this).getString("exhibitor_survey_id"));
			} catch (JSONException e) {
				e.printStackTrace();
				return true;
			}
			newurl.append("&otherId=" + exhibitorServerId);
			return super.shouldOverrideUrlLoading(view, newurl.toString());
			
		}
		else if (url.startsWith(getString(R.string.fm_shortcode) + "://addExhibitorToSchedule")) {
			// EditEvent opens for this exhibitor's rowid with editing allowed; it is started for a
			// result with request code 0.
			Intent i = new Intent(this, EditEvent.class);
			i.putExtra("exhibitor", Long.parseLong(exhibitorId));
			i.putExtra("editable", true);
			startActivityForResult(i, 0);
			return true;
		}
		else if (url.startsWith("ift11://"))
		{
			toggleVisited();
			return true;
		}
		else if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleVisit"))
		{
			toggleVisited();
			return true;
		}
		else if (url.startsWith(getString(R.string.fm_shortcode) + "://notes"))
		{
			Intent i = new Intent(this, Notes.class);
			i.putExtra("linkedId", exhibitorServerId);
			i.putExtra("exhibitorId", Long.parseLong(exhibitorId));
			i.putExtra("type", "exhibitor");
            i.putExtra("linkedName", exhibitorName);
			startActivity(i);
			return true;
		}
		else if (url.startsWith(getString(R.string.fm_shortcode) + "://requestMeeting")) {
			// The request goes through three gates in order: network access, a completed profile,
			// and earlier consent to profile sharing. Only when all three pass does the schedule
			// download start; otherwise the matching dialog explains what is missing.
			if(connectivityCheck()) {
	            if(MyProfile.profileFilledOut(this)) {
	                SharedPreferences profile = getSharedPreferences("FM_Profile", 0);
	                if(profile.getBoolean("acceptedProfileSharing", false)) {
	                    new OpenExhibitorSchedule().execute();
	                }
	                else {
	                    displayProfileSharingDialog();
	                }
	            }
	            else {
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setMessage("You must complete your profile before you can request a meeting")
	                        .setCancelable(false)
	                        .setTitle(SyncEngine.localizeString(this, "Your Profile"))
	                        .setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                            }
	                        })
	                        .setPositiveButton("My Profile", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                                Intent myp = new Intent(getApplicationContext(), MyProfile.class);
	                                startActivity(myp);
	                            }
	                        });
	                AlertDialog alert = builder.create();
	                alert.show();
	            }
	        }
	        else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setMessage("Internet access is necessary to request a meeting")
	                        .setCancelable(false)
	                        .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
	                            public void onClick(DialogInterface dialog, int id) {
	                                dialog.cancel();
	                            }
	                        });
	                AlertDialog alert = builder.create();
	                alert.show();
	        }
			// After any of these outcomes, the original URL is also passed to the base class, and
			// its return value becomes this method's result.
			return super.shouldOverrideUrlLoading(view, url);
	    }
		else if (url.startsWith(getString(R.string.fm_shortcode) + "://notes"))
		{
			Intent i = new Intent(this, Notes.class);
			i.putExtra("linkedId", exhibitorServerId);
			i.putExtra("exhibitorId", exhibitorId);
			i.putExtra("type", "exhibitor");
			startActivity(i);
			return true;
		}
		else if (url.startsWith(getString(R.string.fm_shortcode) + "://mapRouting"))
		{
			// Opens the exhibitor search list in routing mode with the largest booth as the
			// destination.
			Intent i = new Intent(this, ExhibitorSearchList.class);
			i.putExtra("routing", true);
			i.putExtra("routingFromExhibitorDetail", true);
			i.putExtra("destinationBooth", largestBoothServerId);
			startActivity(i);
			return true;
		} else
		{
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
	
	/**
	 * The only item this activity adds, which is why onPrepareOptionsMenu can address it as item
	 * 0.
	 */
	final int MENU_BOOKMARK = Menu.FIRST;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		menu.add(0, MENU_BOOKMARK, 0, SyncEngine.localizeString(this, "Bookmark", "Bookmark"));
		return true;
	}
	
	private boolean connectivityCheck() {
    	// getActiveNetworkInfo returns null when there is no active network; the device only
    	// counts as online if the network is also connected and available.
    	ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = conMgr.getActiveNetworkInfo();
        if (i == null)
          return false;
        if (!i.isConnected())
          return false;
        if (!i.isAvailable())
          return false;
        return true;
    }
	
	@Override
	protected void onStart() {
		// Registered only while visible. Download changes that happen while stopped are not
		// received, so the spinners are refreshed here, each time the page starts again. The
		// first time, the page onCreate requested is still loading; pageLoaded sets them then.
		DownloadsManager.addListener(this);
		if (fullyLoaded) {
			handleHandouts();
		}
		super.onStart();
	}

	@Override
	protected void pageLoaded() {
		// Base class hook; the page's spinner and video elements have to exist before they can be
		// shown, hidden or swapped.
		handleHandouts();
	}
	
	@Override
	protected void onStop() {
		// Pairs with the addListener call in onStart, so downloadsChanged only reaches this
		// activity while it is started.
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	@Override
	public void downloadsChanged() {
		handleHandouts();
	}
	
	private void toggleBookmark() {
		// After toggling, the stored state is read back instead of assuming a flip, so the action
		// bar icon and the page's bookmark class match the database.
		UserDatabase.toggleExhibitorBookmark(this, exhibitorServerId);
    	if (UserDatabase.isExhibitorBookmarked(this, this.exhibitorServerId)) {
    		actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
    		webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
    	}
    	else
    	{
    		actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
    		webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
    	}
	}
	
	private void toggleVisited() {
		// As with bookmarks, the button class, the logged action and the visited field all follow
		// the state read back after the toggle.
		UserDatabase.toggleExhibitorVisited(this, exhibitorServerId);
    	if (UserDatabase.isExhibitorVisited(this, exhibitorServerId)) {
    		webView.loadUrl("javascript:$('#visited').addClass('visited');");
    		UserDatabase.logAction(this, "Visited Exhibitor", exhibitorServerId);
    		visited = true;
    	}
    	else
    	{
    		webView.loadUrl("javascript:$('#visited').removeClass('visited');");
    		UserDatabase.logAction(this, "Unvisit Exhibitor", exhibitorServerId);
    		visited = false;
    	}		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BOOKMARK: {
			this.toggleBookmark();
			return true;
		}
		}
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		  // Handle menu-item's state here
		if (super.onPrepareOptionsMenu(menu)) {
			MenuItem bmark = menu.getItem(0);
	    	if (UserDatabase.isExhibitorBookmarked(this, this.exhibitorServerId)) {
	    		bmark.setTitle(SyncEngine.localizeString(this, "Remove Exhibitor Bookmark", "Remove Exhibitor Bookmark"));
	    	}
	    	else
	    	{
	    		bmark.setTitle(SyncEngine.localizeString(this, "Bookmark", "Bookmark"));
	    	}
			
			return true;
		}
		else
		{
			return false;
		}
	  }

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 is the single right button added in onCreate.
		if (index == 0) {
			this.toggleBookmark();
		}
	}
	
	/**
	 * Looks up the handout by its permalink and shows an action dialog for it. The returned intent
	 * is always empty, and an unknown URL returns before any dialog is built.
	 */
	public static Intent handleHandoutAction(final Context ctx, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this handout?"));
		
		final Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT exhibitorHandouts.serverId, exhibitors.serverId, " +
				"exhibitorHandouts.name, exhibitors.name, exhibitorHandouts.permalink, exhibitorHandouts.type" +
				" FROM exhibitorHandouts" +
				" INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId" +
				" WHERE permalink = ?", new String[] { url });
		
		if (!handout.moveToFirst()) {
			handout.close();
			return new Intent();
		}
		
		final String handoutId = handout.getString(0);
		final String exhibitorId = handout.getString(1);
		final String handoutName = handout.getString(2);
		final String exhibitorName = handout.getString(3);
		final String permalink = handout.getString(4);
		final String handoutType = handout.getString(5);
		
		// The last path segment serves as a second download key, so ".../files/guide.pdf" also
		// matches a download named "guide.pdf".
		String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
		
		final Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[] { url, cachedFilename });
		if (dl.moveToFirst()) {
			// Open is offered when a matching download row has a non-null completed value; the
			// file path comes from its localPath column. A row whose completed value is null gets
			// neither Open nor Download.
			if (!dl.isNull(0)) {
				dl.getString(1);
				final String filePath = dl.getString(2); 
				builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
						// A null type is treated as PDF. An mp3 goes straight to an audio viewer,
						// and any other type does nothing when Open is tapped.
						if (handoutType == null || handoutType.equalsIgnoreCase("pdf"))
						{
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(filePath);

								i.setDataAndType(Uri.fromFile(file), "application/pdf");
								
								ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							} catch (Exception e) {
								new AlertDialog.Builder(ctx)
										.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
										.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
										.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
										.create().show();
							}
						} else if (handoutType.equalsIgnoreCase("mp3"))
						{
							Intent i = new Intent(Intent.ACTION_VIEW);
							File file = new File(filePath);

							i.setDataAndType(Uri.fromFile(file), "audio/mp3");
							ctx.startActivity(i);
						}
					}
				});
			}
		} else {
			 builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
	 					
	 					@Override
	 					public void onClick(DialogInterface dialog, int which) {
	 	 					final Runnable downloader = new Runnable() {
	 	 						@Override
	 	 						public void run() {
	 	 			 					UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
	 	 		 						DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
	 	
	 	 						}
	 	 					};

	 		                // When the handout feature is locked, the download runs only if the
	 		                // unlock flow reports "exhibitorHandouts" among the newly unlocked
	 		                // features. Otherwise the download is logged and queued immediately.
	 		                if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
	 	                    	SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
	 								
	 								@Override
	 								public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
	 									if (newFeatures != null) {
		 	 									for (String feature : newFeatures)  {
		 	 										if ("exhibitorHandouts".equals(feature)) {
		 	 											downloader.run();
		 	 										}
		 	 									}
	 	 								}
	 								}
	 							});
	 		                } else {
	 		                 	downloader.run();
	 		                }
 						}
	 			 });
			
			// An mp3 that isn't downloaded yet can be streamed from its permalink. Because that
			// fills the positive slot, the message tells the user to press back to cancel.
			if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
				builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							
							UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);
							Intent i = new Intent();
							i.setAction(android.content.Intent.ACTION_VIEW);
							i.setDataAndType(Uri.parse(permalink), "audio/*");
							ctx.startActivity(i);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
			}
			else
			{
				builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
			}
		}
		
		dl.close();
		
		// The dialog builder keeps one negative button, so when emailing is enabled this Email
		// button takes the place of the Cancel button set above.
		if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
			builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorId, handoutId);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The subject is "<handout> from <exhibitor>" and the body is the permalink,
					// each part percent-encoded for the mailto URI.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
					ctx.startActivity(i);
				}
			});
		}
		
		CaptureActivity.closeWith(ctx, builder.show());

		return new Intent();
    }
	
	

	private void displayProfileSharingDialog() {
        // Lists the profile fields the exhibitor would see. Confirming stores the consent flag, so
        // later requests go straight to the schedule download.
        final List<String> listItems = getListItems();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(SyncEngine.localizeString(this, "profilePromptESMTitle", "Information Shared"));
        
        StringBuilder alertMessage = new StringBuilder(SyncEngine.localizeString(this, "profilePromptESMMessage", "By requesting a meeting with this exhibitor, your profile details are going to be accessible by the exhibitor. The details that they will be able to see are:\n\n"));
        
        for (String listItem : listItems) {
            alertMessage.append(listItem + "\n");
        }
        
        dialogBuilder.setMessage(alertMessage);
        dialogBuilder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences profilePrefs = getSharedPreferences("FM_Profile", 0);
                SharedPreferences.Editor editor = profilePrefs.edit();
                editor.putBoolean("acceptedProfileSharing", true);
                // commit writes the flag synchronously, before the background task starts.
                editor.commit();
                new OpenExhibitorSchedule().execute();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show(); 
    }
		
	private List<String> getListItems() {
        SharedPreferences profilePrefs = getSharedPreferences("FM_Profile", 0);
        List<String> items = new ArrayList<String>();
        
        // The picture appears only as a label. Name and email are always listed, while title,
        // company, phone and Twitter appear only when non-empty.
        if(profilePrefs.getString("FM_Profile_Picture", null) != null) {
            items.add(SyncEngine.localizeString(this, "Profile Picture"));
        }
        
        items.add(profilePrefs.getString("FM_First_Name", null) + " " + profilePrefs.getString("FM_Last_Name", null));
        items.add(profilePrefs.getString("FM_Email", null));
        
        String title = profilePrefs.getString("FM_Job_Title", "");
        if(title.length() > 0) {
            items.add(title);
        }
        String company = profilePrefs.getString("FM_Company", "");
        if(company.length() > 0) {
            items.add(company);
        }
        String phone = profilePrefs.getString("FM_Phone", "");
        if(phone.length() > 0) {
            items.add(phone);
        }
        String twitter = profilePrefs.getString("FM_Twitter", "");
        if(twitter.length() > 0) {
            items.add(twitter);
        }
        
        return items;
    }

	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		// Looks up the exhibitor's translated field for the saved language, keyed by its rowid;
		// onCreate passes the raw column value as the fallback.
		return Utils.getExhibitorTranslation(this, fieldName, defaultValue, language, exhibitorId);
	}
	
	/**
	 * Shows a progress dialog, downloads the exhibitor's meeting JSON in the background, and opens
	 * the staff list only if some entry has meeting slots.
	 */
	class OpenExhibitorSchedule extends AsyncTask<URL , Integer, Boolean> {
        private ProgressDialog pd;
        
        public OpenExhibitorSchedule() {
        }
        @Override
        public void onPreExecute() {
            pd = ProgressDialog.show(ExhibitorDetail.this, "In progress", "Loading");
        }

        @Override
        protected Boolean doInBackground(URL...args) {
            Boolean result = false;
            SyncEngine.downloadMeetingJSON(ExhibitorDetail.this, exhibitorServerId);

            JSONArray values = SyncEngine.getMeetingJSON(ExhibitorDetail.this, exhibitorServerId);
            // The loop stops at the first entry with a non-empty meeting_slots array. An entry
            // that isn't an object or lacks that key is logged and skipped, and a null array gives
            // false.
            for(int i = 0; values != null && i < values.length(); i++) {
                try {
                    JSONArray meetingSlots = values.getJSONObject(i).getJSONArray("meeting_slots");
                    if(meetingSlots.length()> 0) {
                        result = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer...progress) {
        }   

        @Override
        protected void onPostExecute(Boolean result) {
            pd.hide();
            pd = null;
            if(result) {
                Intent i = new Intent(ExhibitorDetail.this, MeetingEmployeeList.class);
                // FLAG_ACTIVITY_CLEAR_TOP means an existing staff list activity in the task is
                // reused, and the activities above it are cleared.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("exhibitorserverid", exhibitorServerId);
                startActivity(i);
            }
            else {
                Toast.makeText(ExhibitorDetail.this, 
                		SyncEngine.localizeString(ExhibitorDetail.this, "noStaffAvailableToast", "No staff is currently available for a meeting request."), 
                		Toast.LENGTH_LONG).show();
            }
        }
    }
	
}
