/*
 * Shows the details of one scheduled event by filling an HTML template and loading it into the
 * inherited WebView, then handles the custom-scheme links that the page sends back. onCreate reads
 * the schedule rowid from the "id" intent extra, loads the schedule and session server ids into
 * static fields and sets the bookmark icon. onStart queries the event again, renders every
 * optional template block, loads the result and registers for download updates, which onStop
 * removes. Static fields are shared with the static handleHandoutAction, so that method works on
 * whichever EventDetail last set them. After the page loads, and on every download change,
 * handleHandouts uses JavaScript to switch each handout's spinner and chevron.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jtpl.Template;

public class EventDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener, TranslationInterface {
	/**
	 * Preferences file for the "showbookmarktoast" flag: onCreate reads it with a default of true,
	 * and onItemPressed writes false after the first toast, so the bookmark hint shows only on the
	 * first favourite press.
	 */
	public static final String PREFS_NAME = "bookmarkToast";
	
	/**
	 * Static so the static handleHandoutAction and the handout refresh can read it; set in onStart
	 * from sessions.rowid and overwritten by any other EventDetail that starts.
	 */
	static long sessionId;
	static long scheduleId;
	/**
	 * Server id of the schedule row, set in onCreate; sent as the otherId or id of the rating
	 * screens and logged with map actions.
	 */
	static String scheduleServerId;
	/**
	 * Holds sessions.serverId from onCreate; it builds the "session::<id>::eventHandouts" lock
	 * name and is matched against userDownloads.owningServerId.
	 */
	static String owningId;
	private Context ctx;
	
	/**
	 * Set only by isCalendarValid when the calendar provider returns an id above 0;
	 * copyEventToCalendar copies it into the saved EventInfo.
	 */
	private int calendarId;
	/**
	 * Start time in milliseconds, made in onStart from schedules.date in seconds, e.g. 1000.5
	 * becomes 1000500.
	 */
	long eventStart;
	/**
	 * Length in milliseconds, made from schedules.duration in minutes: 90 becomes 90*60*1000 =
	 * 5400000.
	 */
	long eventDuration;
	String eventTitle;
	private String location;
	/**
	 * Filled from column 9 (sessions.exhibitorId) in onStart and handed to TileMap as
	 * selectedExhibitorId when a booth link is followed.
	 */
	static String exhibitorServerId = "";
	private String language;
	
	// Misc settings we need tracked
	boolean firstLoad;
	/**
	 * In-memory copy of the preference flag; cleared the first time the favourite button is
	 * pressed.
	 */
	boolean showBookmarkToast;
	/**
	 * Time-only formatter in the FMDatabase time zone, used by eventScheduleCheck for the overlap
	 * toast; onStart declares locals with the same name that hide it.
	 */
	private SimpleDateFormat timeFormatter;
	private String chevronUrl = "file:///android_asset/chevron.png";
	private String surveyId;


	// Variables for LimeSurvey interaction
	final String LIMESURVEY_BASEURL = "http://feedback.eventguide.example/index.php?sid=24333&newtest=Y&lang=en";
	/**
	 * One number per speaker position in the survey URL; its seven entries match the query's LIMIT
	 * 0,7, so index never passes 6.
	 */
	final int qids[] = new int[]{42, 43, 44, 45, 50, 51, 52};
	/**
	 * Attribute name in sessionAttributes whose presence sends the rating link to the external
	 * survey URL rather than the in-app screens.
	 */
	final String LIMESURVEY_KEY = "LimeSurvey";
	
	/**
	 * Id of the only options item; onPrepareOptionsMenu reaches it as menu item 0.
	 */
	final int MENU_BOOKMARK = Menu.FIRST;
	/**
	 * Created on the thread that builds the activity, so the runnables handleHandouts posts run
	 * there and may call the WebView.
	 */
	Handler handler = new Handler();
	
	/**
	 * Maps the "event" parameter, a schedule server id, to the local schedule rowid and returns an
	 * EventDetail intent carrying it as "id"; returns null when no schedule has that server id.
	 */
	public static Intent handleEventAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = null;
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] {parameters.get("event")});
		if (c.moveToFirst()) {
			i = new Intent(ctx, EventDetail.class);
			i.putExtra("id", c.getLong(0));
			c.close();
		}
		return i;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tells onResume to skip the scroll restore on the first resume, when the page has only
		// just been loaded.
		firstLoad = true;

		Bundle bundle = getIntent().getExtras();
		SQLiteDatabase db = FMDatabase.getDatabase(this);

		this.ctx = this;
		
		// getLong returns 0 when the extra is missing, which then matches no schedule rowid.
		scheduleId = bundle.getLong("id");
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	    // The flag defaults to true, so a fresh install shows the bookmark hint once.
	    showBookmarkToast = settings.getBoolean("showbookmarktoast", true);
	    
	    // Null when no language was chosen; it is passed on to every translation helper.
	    language = getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("language", null);
	    
	    // The localized pattern key follows the device's 12/24 hour setting, with a built-in
	    // pattern when no localization exists.
	    if (android.text.format.DateFormat.is24HourFormat(this)) {
	    	timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "timeFormatString24", "HH:mm"));
		} else {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "timeFormatString", "h:mm a"));
		}
	    // Times are shown in the zone FMDatabase supplies, not the device zone.
	    timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		// Fetch the schedule and session server ids
		Cursor event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, sessions.serverId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
		// Assumes the schedule row exists; only columns 7 and 8 are read here, the rest is read
		// again in onStart.
		event.moveToFirst();
		
		setTimedAction("Event Detail");
		scheduleServerId = event.getString(7);
		setTimedId(scheduleServerId);
		owningId = event.getString(8);
		event.close();
		
		// Show the bookmarked status
		if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab));
		} else {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		}

	}

	/**
	 * Later resumes scroll back to the inherited scrollPosition; the first resume only clears
	 * firstLoad.
	 */
	protected void onResume() {
		super.onResume();
		if (!firstLoad) {
			webView.scrollTo(0, scrollPosition);
		}
		firstLoad = false;
	}

	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Returns true for every scheme it handles itself, so the WebView does not load it, and passes
	 * any other URL to HTMLView.
	 */
	protected boolean shouldOverrideUrlLoading(WebView webView, String url) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);

		// Rating is allowed only once the event has started; before that a dialog explains why.
		if (url.startsWith("rateschedule://")) {
			Cursor evt = db.rawQuery("SELECT schedules.date, schedules.sessionId FROM schedules WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
			evt.moveToFirst();
			// schedules.date is in seconds and getTime in milliseconds, so the date is scaled: a
			// start of 1000 s is compared as 1000000 ms.
			if (new Date().getTime() > evt.getLong(0)*1000) {
				// evt column 1 is the sessionId; any sessionAttributes row named LIMESURVEY_KEY
				// sends the user to the external survey.
				Cursor lime = db.rawQuery("SELECT rowId FROM sessionAttributes WHERE name = ? AND sessionId = ?", new String[]{LIMESURVEY_KEY, Integer.toString(evt.getInt(1))});
				if (lime.moveToNext()) {
					// The survey URL gets the translated, URI-encoded session title, the start
					// date as yyyy-MM-dd and one entry per speaker in query order.
					String limeurl = LIMESURVEY_BASEURL;
					Cursor name = db.rawQuery("SELECT title FROM sessions WHERE rowid = ?",
							new String[]{Integer.toString(evt.getInt(1))});
					name.moveToNext();
					limeurl += "&24333X7X28="+Uri.encode(getTranslation("title",name.getString(0)));
					Date occuringDate = new Date(evt.getLong(0)*1000);
					SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
					limeurl += "&24333X7X29="+dateformatYYYYMMDD.format(occuringDate);
					// Speaker n (from 0) is sent under qids[n], so the first speaker uses 42 and
					// the seventh uses 52.
					int index = 0;
					Cursor speakers = db.rawQuery(
							"SELECT speakers.name FROM speakers INNER JOIN scheduleSpeakers ON speakerId = speakers.rowId WHERE scheduleId = ? LIMIT 0,7",
							new String[]{Long.toString(scheduleId)});
					while (speakers.moveToNext()) {
						limeurl += "&24333X14X" + Integer.toString(qids[index++]) + "=" + speakers.getString(0);
					}
					// ACTION_VIEW gives the survey URL to whatever app handles it, usually a
					// browser.
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(limeurl);
					i.setData(uri);
					startActivity(i);
				} else {
					// Order of choice: this event's surveyId, then the show-wide session_survey_id
					// if it is not empty, then the built-in EventRating screen.
					String globalSurveyId = SyncEngine.getShowRecord(this).optString("session_survey_id", null);
					if (surveyId != null) {
						ArrayList<String> surveys = new ArrayList<String>();
						surveys.add(surveyId);
						
						Intent i = new Intent(this, SurveyActivity.class);
						i.putExtra("surveys", surveys);
						i.putExtra("otherId", scheduleServerId);
						startActivity(i); 
					} else if (globalSurveyId != null && globalSurveyId.length() > 0) {
						ArrayList<String> surveys = new ArrayList<String>();
						surveys.add(globalSurveyId);
						
						Intent i = new Intent(this, SurveyActivity.class);
						i.putExtra("surveys", surveys);
						i.putExtra("otherId", scheduleServerId);
						startActivity(i); 
					} else {
						Intent i = new Intent(this, EventRating.class);
						i.putExtra("id", scheduleServerId);
						startActivity(i);
					}
				}
			} else {
				// Only this branch closes evt; the dialog has a single neutral button that
				// dismisses it.
				new AlertDialog.Builder(this)
				.setMessage(SyncEngine.localizeString(getApplicationContext(), "noRateMessage",getString(R.string.rate_session_not_yet)))
				.setNeutralButton(SyncEngine.localizeString(ctx, getString(android.R.string.cancel)), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}
				}).show();
				evt.close();
			}

		} else if (url.startsWith("schedule://")) {
			// The rest of the URL must be a numeric schedule rowid, or parseLong throws
			// NumberFormatException.
			String id = url.substring("schedule://".length());
			Intent i = new Intent(this, EventDetail.class);
			i.putExtra("id",Long.parseLong(id));
			this.startActivity(i);			
		} else if (url.startsWith("notes://")) {
			// The id stays a string and goes to Notes as linkedId, with type "event" and the
			// translated title as linkedName.
			String id = url.substring("notes://".length());
			Intent i = new Intent(this, Notes.class);
			i.putExtra("linkedId",id);
			i.putExtra("type","event");
			i.putExtra("linkedName", eventTitle);
			this.startActivity(i);						
		} else if (url.startsWith("booth://")) {
			System.out.println(url);
			String[] parts = url.substring("booth://".length()).split(":");
			long boothId = Long.parseLong(parts[0]);
			long placeId = Long.parseLong(parts[1]);
			Intent i = new Intent(this, TileMap.class);
			i.putExtra("id",placeId);
			i.putExtra("selectedExhibitorId",exhibitorServerId);
			i.putExtra("initialBoothId",boothId);
			this.startActivity(i);		
			// The map action is logged under this schedule's server id after the map opens.
			UserDatabase.logAction(this,"Locate Event on Map", scheduleServerId);
		} else if (url.startsWith("abstract://")) {
			// Locked abstracts bring up the unlock dialog and do not open the detail screen.
			if (AbstractsList.areAbstractsUnlocked(this)) {
				String id = url.substring("abstract://".length());

				Intent i = new Intent(this, AbstractDetail.class);
				i.putExtra("id",Long.parseLong(id));
				this.startActivity(i);			
			} else {
				AbstractsList.showUnlockDialog(this);
			}

		} else if (url.startsWith("copytocalendar://")) {
			copyEventToCalendar();

		} else if (url.startsWith("exhibitor://")) {
			String id = url.substring("exhibitor://".length());
			Intent i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id",Long.parseLong(id));
			this.startActivity(i);			
		} else {
			return super.shouldOverrideUrlLoading(webView, url);
		}
		return true;
	}

	/**
	 * Asks the calendar provider for its calendars and returns the _id of the first row; returns 0
	 * for a null cursor, no rows or any exception, and isCalendarValid treats 0 as no calendar.
	 */
	private int getCalendarId() {
		  
	    String[] projection = new String[] { 
	            "_id", 
	            "name", 
	    }; 
	    
	    Uri calendars = Uri.parse("content://com.android.calendar/calendars"); 
	    Cursor managedCursor = managedQuery(calendars, projection, null, null, null);
	    int calendarId = 0; 
	    
	    if (managedCursor != null) {
	    	try { 
	    		if (managedCursor.moveToFirst()) { 
	    			int idCol = managedCursor.getColumnIndex(projection[0]); 
	            
	    			calendarId = managedCursor.getInt(idCol); 
	    		} 
	    	} catch (Exception e) { 
	    		System.out.println("ERROR: "+e.toString()); 
	    	} 
	    }
	    
	    return calendarId;
		
	}

	/**
	 * Stores a usable calendar id in calendarId as a side effect, so onStart's call leaves the
	 * field ready before the copy link can appear.
	 */
	private boolean isCalendarValid() {
        if (isCalendarInstalled()) {
        	int calId  = getCalendarId();
        	if (calId > 0) {
        		calendarId = calId;
        		return true;
        	}
        }
        return false;
	}
	
	/**
	 * Bookmarks the event if needed, looks up the userScheduleItems row the bookmark created, and
	 * saves an EventInfo with millisecond times through CalendarAbstractor.
	 */
	private void copyEventToCalendar() {
		// If not already, add the event to the user schedule
		if (!UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			// The bookmark must exist first, because the calendar entry is keyed to the
			// userScheduleItems rowid found next.
			this.toggleBookmark();
		}
		
		EventInfo event = new EventInfo();
		
		// Fetch the rowid of the userScheduleItems row for this event
		Cursor getSavedRowid = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND isDeleted <> 1",
			new String[] {scheduleServerId});
		if (!getSavedRowid.moveToFirst()) {
			// A refused bookmark (a session added only through registration) is not copied.
			getSavedRowid.close();
			return;
		}
		// Rows with isDeleted = 1 are skipped, so a removed bookmark is never reused.
		event.rowid = getSavedRowid.getLong(0);
		getSavedRowid.close();
		
		CalendarAbstractor abstractor = CalendarAbstractor.getInstance();
		event.calendarId = this.calendarId;
		event.title = this.eventTitle;
		event.dtstart = this.eventStart;
		// The end is start plus duration, both in milliseconds: a 90 minute event ends 5400000 ms
		// after it starts.
		event.dtend = this.eventStart + this.eventDuration;
		event.location = this.location;
		
		CharSequence dialogMessage = this.eventTitle + " has been added to your calendar";
		// The confirmation dialog is built after saveEvent returns, whatever the save did.
		abstractor.saveEvent(this, event);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(dialogMessage).setNeutralButton(SyncEngine.localizeString(this, "OK", "OK"), new DialogInterface.OnClickListener() {
            
			public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Checks for the system calendar provider package: getPackageInfo throws NameNotFoundException
	 * when it is absent, which gives false.
	 */
	public boolean isCalendarInstalled() 
	{
	    boolean installed = false;
	    PackageManager pm = getPackageManager();
	    String package_name = "com.android.providers.calendar"; 
	    try {
	        pm.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	    }
	    return installed;
	}
	
	/**
	 * Rebuilds the whole page on every start, so returning to the screen shows fresh ratings,
	 * bookmarks and handouts.
	 */
	protected void onStart() {
		super.onStart();

		actionBar.setText(SyncEngine.localizeString(this, "Event"));
		actionBar.setOnItemPressedListener(this);

		Bundle bundle = getIntent().getExtras();
		// Read again because the static field may hold another EventDetail's id when this screen
		// comes back to the front.
		scheduleId = bundle.getLong("id");

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		Cursor event;
		// Look up the booth through boothSchedules when the schedule is linked to one
		if (FMDatabase.queryHasResults(this, "SELECT rowid FROM boothSchedules WHERE scheduleId = ? LIMIT 1", new String[] {Long.toString(scheduleId)})) {
			// Both queries return the same 16 columns in the same order, and the code below reads
			// them by index; only column 8 differs, booths.serverId here and
			// schedules.locationBoothId below.
			event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, booths.serverId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid INNER JOIN booths ON booths.rowid = boothSchedules.boothId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
		} else {
			event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, schedules.locationBoothId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId, schedules.sponsorImageUrl, sessions.sponsorImageUrl, schedules.sponsorLinkURL, sessions.sponsorLinkURL FROM schedules  INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[]{Long.toString(scheduleId)});
		}
		// Assumes the schedule row exists; an empty cursor makes the getters below throw.
		event.moveToFirst();
		sessionId = event.getLong(6);
		String boothID = event.getString(8);
		// A missing booth becomes "0" so the booth query has a non-null argument and finds a row
		// only if some booth has that server id.
		if (null == boothID) {
			boothID = "0";
		}
		System.out.println("Found boothId for this event: " + boothID);
		exhibitorServerId = event.getString(9);

		try {
			eventTitle = getTranslation("title", event.getString(0));
			eventStart = (long) (event.getDouble(1) * 1000);
			eventDuration = (long)(event.getDouble(2) * 60 * 1000);
			// The template text comes from a raw resource and is localized first; each assign
			// fills a variable, and each parse emits a named block, so optional sections appear
			// only when parsed.
			String html = SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.event_html));
			Template tpl = new Template(html);
			
			tpl.assign("NAME", eventTitle);
			tpl.assign("SCHEDULEID", event.getString(7));
			tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
			tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
			tpl.assign("CHEVRONURL", chevronUrl);
			
			// Column 10 is parentServerId; the parent link is shown only when that schedule is
			// found, with its title translated through its session rowid.
			if (null != event.getString(10) && event.getString(10).length() > 0) {
				Cursor parent = db.rawQuery("SELECT sessions.title, sessions.rowId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] {event.getString(10)});
				if (parent.moveToNext()) {
					tpl.assign("EVENTID", event.getString(10));
					tpl.assign("PARENTSESSION", Utils.getSessionTranslation(this, "title", parent.getString(0), language, parent.getString(1)));
					tpl.parse("main.parent");
				}
			}
			
			// timeFormatter prints date and time and timeFormatter2 prints time only; both hide
			// the field of the same name.
			SimpleDateFormat timeFormatter, timeFormatter2;

			if (android.text.format.DateFormat.is24HourFormat(this)) {
				timeFormatter  = new SimpleDateFormat(SyncEngine.localizeString(this, "dateTimeFormatString24", "MMMM d 'at' HH:mm"));
				timeFormatter2 = new SimpleDateFormat(SyncEngine.localizeString(this, "timeFormatString24", "HH:mm"));
			} else {
				timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "dateTimeFormatString", "MMMM d 'at' h:mm a"));
				timeFormatter2 = new SimpleDateFormat(SyncEngine.localizeString(this, "timeFormatString", "h:mm a"));
			}
			
			timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			
			// With the default 12 hour patterns, a 90 minute event starting at 9:00 reads "June 3
			// at 9:00 AM - 10:30 AM".
			Date date = new Date((long) (event.getDouble(1) * 1000));
			String dateDescription = timeFormatter.format(date);
			
			timeFormatter2.setTimeZone(FMDatabase.getTimeZone(this));
			
			dateDescription = dateDescription + " - ";
			dateDescription = dateDescription + timeFormatter2.format(new Date(eventStart + eventDuration));
			
			tpl.assign("DATE", dateDescription);
			
			// Get the id for any survey for this schedule. If not there, attempt to
			// get it from the session id.
			Cursor attribs = db.rawQuery("SELECT value FROM scheduleAttributes WHERE visible = 0 AND name = 'survey_id' AND scheduleId = ?", new String[] {Long.toString(scheduleId)});
			if (attribs.moveToFirst()) {
				surveyId = attribs.getString(0);
			} else {
				attribs = db.rawQuery("SELECT value FROM sessionAttributes WHERE visible = 0 AND name = 'survey_id' AND sessionId = ?", new String[] {Long.toString(sessionId)});
				if (attribs.moveToFirst()) {
					surveyId = attribs.getString(0);
				}
			}
			attribs.close();
			
			// The feature defaults to on; a "ratable" attribute equal to "false" in any case hides
			// the block, and a missing attribute shows it.
			if(SyncEngine.isFeatureEnabled(this, "sessionRating", true)) {
				Cursor ratingEnabled = db.rawQuery("SELECT value FROM scheduleAttributes WHERE lower(name) = 'ratable' AND scheduleId = ?", new String[]{Long.toString(scheduleId)});
				boolean parse = true;
				
				if (ratingEnabled.moveToFirst()) {
					if (ratingEnabled.getString(0).equalsIgnoreCase("false")) {
						parse = false;
					}
				}
				
				if (parse) {
					// A stored rating of 0 or less counts as unrated and renders the norating
					// block; otherwise the number fills RATING.
					if (UserDatabase.getSessionRating(this, scheduleId) <= 0) {
						tpl.parse("main.norating");
					} else {
						tpl.assign("RATING", Integer.toString(UserDatabase.getSessionRating(this, scheduleId)));
						tpl.parse("main.rating");
					}					
				}
				ratingEnabled.close();
			}
			
			// Schedule-level sponsor values win over session-level ones, and empty strings count
			// as absent; a logo is needed for any sponsor block, while the link is optional.
			String sponsorLogoUrl = null;
			String sponsorLinkUrl = null;
			
			if (null != event.getString(12) && event.getString(12).length() > 0) { 
				 sponsorLogoUrl = event.getString(12);
			} else if (null != event.getString(13) && event.getString(13).length() > 0){
				sponsorLogoUrl = event.getString(13);
			}
			
			if (null != event.getString(14) && event.getString(14).length() > 0) {
				sponsorLinkUrl = event.getString(14);
			} else if (null != event.getString(15) && event.getString(15).length() > 0) {
				sponsorLinkUrl = event.getString(15);
			}
			
			if (null != sponsorLogoUrl) {
				this.handleSponsorLogo(tpl, sponsorLogoUrl, sponsorLinkUrl);
			}
							
			// Make links and email addresses clickable
			if (null != event.getString(5) && event.getString(5).length() > 0) {
				// Newlines become <br> before Html.fromHtml, which would otherwise drop them;
				// Linkify adds web, email, phone and map links, then links for the app's own
				// scheme, and Html.toHtml turns the spans back into markup.
				String description = getTranslation("description", event.getString(5));
				
				//make any line breaks html line breaks
				description = description.replace("\n", "<br>");
				Spannable spDescription = null;
				
				spDescription = new SpannableString(Html.fromHtml(description));
				Linkify.addLinks(spDescription, Linkify.ALL);
				// The last character class leaves out . , ; : ! ?, so in "<shortcode>://x/1." the
				// trailing period stays outside the link.
				Linkify.addLinks(spDescription, Pattern.compile("(" + getString(R.string.fm_shortcode) + "://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);

				String fixedDescription = Html.toHtml(spDescription);
				
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, fixedDescription));
				tpl.parse("main.about");				
			}

			// Set up location
			location = getTranslation("location_description", event.getString(3));
			if (location == null || location.length() == 0) {
				location = Utils.getSessionTranslation(this, "location_description", event.getString(4), language, Long.toString(sessionId));
			}
			
			Cursor booth = db.rawQuery("SELECT name, number, booths.rowid, places.rowid FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.serverId = ?",
					new String[] {boothID});
			String shownLocation = location;
			if (booth.moveToNext()) {
				shownLocation = "<a href=\"booth://" + booth.getString(2) + ":" + booth.getString(3) + "\">" + booth.getString(0) + ": " + booth.getString(1) + "</a>";
			}
			booth.close();
			
			if (null != shownLocation && shownLocation.length() > 0) {
				tpl.assign("LOCATION", shownLocation);
				tpl.parse("main.location");
			}

			// Session Tracks
			StringBuilder tracksList = new StringBuilder();
			// Track titles sorted without regard to case and joined with ", "; the tracks block
			// appears only if there is at least one.
			Cursor tracks = db.rawQuery("SELECT tracks.title as name, tracks.rowid as _id FROM tracks INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid WHERE trackSessions.sessionId = ? ORDER BY upper(tracks.title)", new String[] {Long.toString(sessionId)});
			while (tracks.moveToNext()) {
				if (tracksList.length() > 0) {
					tracksList.append(", ");
				}
				tracksList.append(Utils.getTrackTranslationIfExists(this, "title", tracks.getString(0), language, tracks.getString(1)));
			}
			tracks.close();
			if (tracksList.length() > 0) {
				tpl.assign("TRACKS", tracksList.toString());
				tpl.parse("main.tracks");
			}

			// Set by any shown attribute from either table, so the wrapping attributes block is
			// parsed once, after all its rows.
			boolean hasAttribs = false;
			Cursor attributes = db.rawQuery("SELECT name, value FROM scheduleAttributes WHERE visible = 1 AND scheduleId = ?", new String[] {Long.toString(scheduleId)});
			while (attributes.moveToNext()) {
				// Schedule attributes with an empty name or value are skipped; the session
				// attributes loop below has no such check.
				if ((attributes.getString(0).length() > 0) && (attributes.getString(1).length() > 0)) {
					hasAttribs = true;
					tpl.assign("ATTRIBUTE_NAME", TextUtils.htmlEncode(attributes.getString(0)));
					String attribValue = attributes.getString(1); 
					// http and https values become links; for mailto values the link text drops
					// the 7 character "mailto:" prefix, so "mailto:x" shows "x"; anything else is
					// HTML-encoded text.
					if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
						tpl.assign("ATTRIBUTE_VALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">" + TextUtils.htmlEncode(attribValue) + "</a>");
					} else if (attribValue.toLowerCase().startsWith("mailto:")) {
						tpl.assign("ATTRIBUTE_VALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">" + TextUtils.htmlEncode(attribValue.substring(7)) + "</a>");
					} else {
						tpl.assign("ATTRIBUTE_VALUE", TextUtils.htmlEncode(attribValue));
					}
					tpl.parse("main.attributes.attribute");
				}	
			}
			attributes.close();
			
			attributes = db.rawQuery("SELECT name, value FROM sessionAttributes WHERE visible = 1 AND sessionId = ?", new String[] {Long.toString(sessionId)});
			while (attributes.moveToNext()) {
				hasAttribs = true;
				tpl.assign("ATTRIBUTE_NAME", TextUtils.htmlEncode(attributes.getString(0)));
				String attribValue = attributes.getString(1); 
				if (attribValue.toLowerCase().startsWith("http://") || attribValue.toLowerCase().startsWith("https://")) {
					tpl.assign("ATTRIBUTE_VALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">" + TextUtils.htmlEncode(attribValue) + "</a>");
				} else if (attribValue.toLowerCase().startsWith("mailto:")) {
					tpl.assign("ATTRIBUTE_VALUE", "<a href=\"" + TextUtils.htmlEncode(attribValue) + "\">" + TextUtils.htmlEncode(attribValue.substring(7)) + "</a>");
				} else {
					tpl.assign("ATTRIBUTE_VALUE", TextUtils.htmlEncode(attribValue));
				}
				tpl.parse("main.attributes.attribute");
			}
			attributes.close();
			
			if (hasAttribs) {
				tpl.parse("main.attributes");
			}
			
			// The notes block is always shown.
			tpl.parse("main.notes");

			// The copy link needs the calendar provider, a calendar with an id above 0 and the
			// copyToPhoneCalendar feature, which defaults to off.
			if (isCalendarValid()) {			
				if (SyncEngine.isFeatureEnabled(this, "copyToPhoneCalendar", false)) {
					tpl.assign("COPYTOCALENDAR", SyncEngine.localizeString(this, "Copy to Device Calendar"));
					tpl.parse("main.copytocalendar");
				}
			}
			
			// Column 11 is schedules.exhibitorServerId; when it is set, the exhibitor row is
			// assumed to exist and its translated name is linked by rowid.
			if (!event.isNull(11)) {
				Cursor exhibitor = db.rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[] {event.getString(11)});
				exhibitor.moveToFirst();
				tpl.assign("EXHIBITORID", exhibitor.getString(0));
				tpl.assign("EXHIBITORNAME", Utils.getExhibitorTranslation(this, "name", exhibitor.getString(1), language, exhibitor.getString(0)));
				tpl.parse("main.exhibitor");
				exhibitor.close();
			}

			boolean hasSpeakers = false;
			// Speakers are sorted by role, ignoring case; the first gets CSS class "first", an
			// empty role shows "Speaker", and the company sub-block is parsed only when a company
			// exists.
			Cursor speakers = db.rawQuery("SELECT DISTINCT speakers.name as name, scheduleSpeakers.role, speakers.serverId as _id, speakers.rowid as rowid, speakers.company FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role)", new String[] {Long.toString(scheduleId)});
			while (speakers.moveToNext()) {
				tpl.assign("CSSCLASS", hasSpeakers ? "" : "first");
				hasSpeakers = true;
				if (!speakers.isNull(1) && speakers.getString(1).length() > 0) {
					tpl.assign("SPEAKERROLE", TextUtils.htmlEncode(speakers.getString(1)));
				} else {
					tpl.assign("SPEAKERROLE", "Speaker");
				}
					
				tpl.assign("SPEAKERNAME", TextUtils.htmlEncode(speakers.getString(0)));
				tpl.assign("SPEAKERID", speakers.getString(2));
				if (!speakers.isNull(4) && speakers.getString(4).length() > 0) {
					tpl.assign("SPEAKERCOMPANY", TextUtils.htmlEncode(Utils.getSpeakerTranslation(this, "company", speakers.getString(4), language, speakers.getString(3))));
					tpl.parse("main.speakers.speaker.speakercompany");
				}
				tpl.parse("main.speakers.speaker");
			}
			if (hasSpeakers) {
				tpl.parse("main.speakers");
			}
			speakers.close();

			// Event Handouts
			Cursor eventHandouts = db.rawQuery("SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id, sessionHandouts.type FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name",
					new String[]{Long.toString(sessionId), Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000)});
			boolean hasHandouts = false;
			while (eventHandouts.moveToNext()) {
				tpl.assign("CSSCLASS", hasHandouts ? "" : "first");
				hasHandouts = true;
				String name = eventHandouts.getString(1);
				String link = eventHandouts.getString(0);
				String type = eventHandouts.getString(3);
				// This URL is also built in handleHandouts for the element ids, so both must stay
				// the same string for the spinner and chevron updates to find their elements.
				tpl.assign("HANDOUTURL", getString(R.string.fm_shortcode) + "://handout?type=event&url=" + Uri.encode(link));
				tpl.assign("HANDOUTNAME", name);

				// Only type "mp3" (any case) gets the music icon; every other type, including
				// null, shows the PDF icon.
				if (type != null && type.equalsIgnoreCase("mp3")) {
					tpl.assign("HANDOUTIMAGE", "file:///android_asset/music.png");					
				} else {
					tpl.assign("HANDOUTIMAGE", "file:///android_asset/pdf.png");
				}

				tpl.parse("main.handouts.handout");
			}
			if (hasHandouts) {
				tpl.parse("main.handouts");
			}
			eventHandouts.close();
			
			// Event Abstracts
			boolean hasSessionPapers = false;
			// Only papers with a non-empty name are listed; SQL order is by poster number, falling
			// back to sortText.
			Cursor sessionPapers = db.rawQuery("SELECT papers.rowid, papers.name, sessionPapers.posterNumber, papers.embargoDate, papers.serverId FROM papers INNER JOIN sessionPapers ON paperServerId = papers.serverId WHERE sessionId = ? AND length(name) > 0 ORDER BY coalesce(sessionPapers.posterNumber, papers.sortText)", new String[] {Long.toString(sessionId)});
			List<SessionAbstract> abstracts = new ArrayList<SessionAbstract>();
			while (sessionPapers.moveToNext()) {
				SessionAbstract abs = new SessionAbstract();
				abs.rowid = sessionPapers.getLong(0);
				
				// A poster number goes in front of the name, e.g. "12. Title"; without one only
				// the name is shown.
				if (!sessionPapers.isNull(2) && sessionPapers.getString(2).length() > 0) {
					abs.displayText = sessionPapers.getString(2) + ". " + sessionPapers.getString(1);
				} else {
					abs.displayText = sessionPapers.getString(1);
				}
				// Unlock abstracts whose embargo date has passed
				if (!sessionPapers.isNull(3) && (new Date().getTime()/1000 > sessionPapers.getLong(3))) {
					FMDatabase.unlockAbstract(this, sessionPapers.getString(4));
				}
				abstracts.add(abs);
			}
			
			if (abstracts.size() > 0) {
				hasSessionPapers = true;
			}
			sessionPapers.close();
			
			// With abstractsHumanSort on (the default), the list is sorted again by
			// SessionAbstract.compareTo on the display text, replacing the SQL order.
			if (SyncEngine.isFeatureEnabled(this, "abstractsHumanSort", true)) {
				Collections.sort(abstracts);
			}
			for (SessionAbstract abs : abstracts) {
				tpl.assign("CSSCLASS", "");
				tpl.assign("ABSTRACTNAME", abs.displayText);
				tpl.assign("ABSTRACTID", Long.toString(abs.rowid));
				tpl.parse("main.abstracts.abstract");
			}
			if (hasSessionPapers) {
				tpl.parse("main.abstracts");
			}

			// Event Children
			Cursor subsessions = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, sessions.rowId FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date, upper(title)", new String[] {event.getString(7)});
			boolean hasSubsessions = false;
			while (subsessions.moveToNext()) {
				tpl.assign("CSSCLASS", "");
				
				hasSubsessions = true;
				tpl.assign("SCHEDULENAME", Utils.getSessionTranslation(this, "title", subsessions.getString(1), language, subsessions.getString(3)));
				tpl.assign("SCHEDULEID", Long.toString(subsessions.getLong(0)));
				tpl.assign("CHILDSCHEDULEDATE", timeFormatter.format(new Date(subsessions.getLong(2) * 1000)));
				tpl.parse("main.children.child");
			}
			if (hasSubsessions) {
				tpl.parse("main.children");
			}
			subsessions.close();
			
			event.close();
			
			// main is parsed last, after all its sub-blocks, so it contains each block already
			// emitted.
			tpl.parse("main");
			
			// The base URL sits in the assets folder so relative asset references resolve; the
			// listener registered here is removed in onStop.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
			DownloadsManager.addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// sponsorUrl - URL of the sponsor logo
	// sponsorLink - URL the sponsor logo links to, or null if the logo is not clickable
	private void handleSponsorLogo(Template tpl, String sponsorUrl, String sponsorLink) {
		 // API levels above 12 read the width with getSize; older ones use getWidth.
		 Display display = this.getWindowManager().getDefaultDisplay();
		 int displayWidth;
		 if (android.os.Build.VERSION.SDK_INT > 12) {
			 Point windowSize = new Point();
			 display.getSize(windowSize);
			 displayWidth = windowSize.x;
		 } else {
			 displayWidth = display.getWidth();
		 }
		 
		 // The logo may take 57.5% of the display width: for 1080 px that is 1080 - 459 = 621.0.
		 tpl.assign("SPONSORIMGMAXWIDTH", Double.toString((double)(displayWidth - (displayWidth * 0.425))));
		 tpl.assign("SPONSORTEXT", SyncEngine.localizeString(this, "Sponsored By: "));
		 
		 // A null link is assigned as null, and the non-clickable sponsor block is used for it.
		 tpl.assign("SPONSORLINK", null == sponsorLink ? null : TextUtils.htmlEncode(sponsorLink));
		 tpl.assign("SPONSORURL", TextUtils.htmlEncode(sponsorUrl));
		 
		 if (null == sponsorLink) {
			 tpl.parse("main.sponsor");
		 } else {
			 tpl.parse("main.sponsorclickable");
		 }
	}
	
	/**
	 * Unregisters before the superclass stops, matching the addListener at the end of onStart.
	 */
	protected void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The title always starts as "add"; onPrepareOptionsMenu switches it to the current state
		// before display.
		menu.add(0, MENU_BOOKMARK, 0, R.string.add_to_schedule);
		return true;
	}
	
	/**
	 * Runs only while the event is not yet bookmarked; for each saved, non-deleted item with date
	 * > 0 whose interval overlaps this event, it shows a toast naming that item and its times.
	 */
	public void eventScheduleCheck() {
		if (!UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			
			Cursor savedEvent = UserDatabase.getDatabase(this).rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE (isDeleted IS NULL OR isDeleted <> 1) AND date >0", null);
			Cursor event = FMDatabase.getDatabase(this).rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?",
					new String[]{Long.toString(scheduleId)});
			
			long newEventStartTime, newEventEndTime, savedEventStartTime, savedEventEndTime;
		
			if(event.moveToFirst() && savedEvent.moveToFirst()){
											
				newEventStartTime = event.getLong(event.getColumnIndex("date"));
				// Durations are minutes, so times are in seconds: start 3600 with duration 30 ends
				// at 5400.
				newEventEndTime = event.getLong(event.getColumnIndex("duration"))*60+newEventStartTime;
				
				String eventOverLapMessage;
				int duration = Toast.LENGTH_SHORT;
				Context ctx = getApplicationContext();
				String name;
								
				while(!savedEvent.isAfterLast()){
				
					savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
					savedEventEndTime = savedEvent.getLong(savedEvent.getColumnIndex("duration"))*60+savedEventStartTime;
										
					// Overlap needs both ends to cross strictly: 3600–5400 against a saved
					// 5000–8600 overlaps, while a saved item starting at 5400 does not.
					if(newEventStartTime < savedEventEndTime&&savedEventStartTime<newEventEndTime){
						
						GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
						cal.setTime(new Date(1000* savedEventStartTime));						
						Date start = cal.getTime();
						
						cal.setTime(new Date(1000* savedEventEndTime));						
						Date end = cal.getTime();
					
						// Saved items with an empty name are shown as the localized "an event".
						if(savedEvent.getString(2).length() == 0){
							name = SyncEngine.localizeString(this, "an event");						
						}else{
							name = savedEvent.getString(2);
						}
										
						// Times are formatted with the field timeFormatter, so they follow the
						// device's 12/24 hour setting and the FMDatabase time zone.
						eventOverLapMessage = SyncEngine.localizeString(this, "Your Schedule already contains") + 
								" " + name +" " + SyncEngine.localizeString(this, "between") +" "+
								timeFormatter.format(start) + " " + SyncEngine.localizeString(this, "and") + " " +
								timeFormatter.format(end);
						
						Toast toast = Toast.makeText(ctx, eventOverLapMessage, duration);
						toast.show();
						
					}
				
					savedEvent.moveToNext();
				
				}
		
				event.close();
				savedEvent.close();

			}
		}
	}

	/**
	 * The overlap check comes before the toggle, so it runs only when the event is being added;
	 * the icon is then set from the stored state, not from a guess.
	 */
	private void toggleBookmark() {
		eventScheduleCheck();
		
		UserDatabase.toggleScheduleBookmark(this, scheduleId);
		
		if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		} else {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
		}
		
		// Any friend with shareSchedule = 1 makes the sync engine schedule an upload of the
		// changed schedule.
		if (UserDatabase.queryHasResults(this, "SELECT rowid FROM friends WHERE shareSchedule = 1",null)) {
			SyncEngine.setScheduleUpdateTimer(this);
		}
	}
	
	/**
	 * Returning false for unknown ids lets the platform handle them.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;

		switch (item.getItemId()) {
		case MENU_BOOKMARK:
			toggleBookmark();
			break;
		default:
			rv = false;
		}
		return rv;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		
		if (super.onPrepareOptionsMenu(menu)) {
			MenuItem bmark = menu.getItem(0);
			if (UserDatabase.isScheduleBookmarked(this, scheduleId)) {
				bmark.setTitle(R.string.remove_from_schedule);
			} else {
				bmark.setTitle(R.string.add_to_schedule);
			}
			handled = true;
		}
		return handled;
	}
	

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		if (index == 0) { // Favorite is on the far right
			toggleBookmark();
			
			if (showBookmarkToast) {
		        showBookmarkToast = false;
			    SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean("showbookmarktoast", showBookmarkToast);
		
		        // Commit the edits!
		        editor.commit();
				
				Context context = getApplicationContext();
				CharSequence text = getText(R.string.bookmark_toast);
				int duration = Toast.LENGTH_SHORT;
	
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();					
			}
		}
	}

	/**
	 * Checks locks in order (all handouts, this session, then each of the session's tracks) and
	 * starts an unlock flow for the first lock found, re-running itself once that feature unlocks;
	 * otherwise it shows an action dialog. It returns the Intent created at its start, which it
	 * never changes.
	 */
	public static Intent handleHandoutAction(final Context ctx, final String url) {
		Intent i = new Intent();
		
		String trackServerId = "";
		boolean isTrackLocked = false;
		// Uses the static owningId and sessionId, so it acts on the most recently shown event, not
		// necessarily the one the URL belongs to.
		boolean isSessionLocked = SyncEngine.isFeatureLocked(ctx, "session::" + owningId + "::eventHandouts", false);
		boolean areAllHandoutsLocked = SyncEngine.isFeatureLocked(ctx, "eventHandouts", false);
		
		Cursor track = FMDatabase.getDatabase(ctx).rawQuery("SELECT tracks.serverId FROM tracks INNER JOIN trackSessions ON tracks.rowid = trackSessions.trackId WHERE trackSessions.sessionId = ?", new String[] {Long.toString(sessionId)});
		// Stops at the first locked track, so trackServerId names that track when isTrackLocked is
		// true.
		while (track.moveToNext()) {
			trackServerId = track.getString(0);
			isTrackLocked = SyncEngine.isFeatureLocked(ctx, "track::" + trackServerId + "::eventHandouts", false);
			if (isTrackLocked) {
				break;
			}
		}
		track.close();
		
		if (areAllHandoutsLocked) {
			SyncEngine.handleUnlock(ctx, "eventHandouts", new SyncEngine.UnlockDelegate() {

				@Override
				public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
					// This retry checks only that "eventHandouts" appears in features; the session
					// and track branches also require unlocked.
					if (features != null) {
						for (String feature : features) {
							if ("eventHandouts".equals(feature)) {
								// If the list of things that are unlocked contains our feature, retry handling the press
								EventDetail.handleHandoutAction(ctx, url);
							}
						}
					}
				}
				
			});
		} else if (isSessionLocked) {
			final String feature = "session::" + owningId + "::eventHandouts";
			SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {

				@Override
				public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
					if (unlocked && (features != null)) {
						for (String unlockedFeature : features) {
							if (feature.equals(unlockedFeature)) {
								EventDetail.handleHandoutAction(ctx, url);
								break;
							}
						}
					}
				}
				
			});
		} else if (isTrackLocked) {
			final String feature = "track::" + trackServerId + "::eventHandouts";
			SyncEngine.handleUnlock(ctx, feature, new SyncEngine.UnlockDelegate() {

				@Override
				public void unlockFinished(Context ctx, Boolean unlocked, String[] features) {
					if (unlocked && (features != null)) {
						for (String unlockedFeature : features) {
							if (feature.equals(unlockedFeature)) {
								EventDetail.handleHandoutAction(ctx, url);
								break;
							}
						}
					}
				}
				
			});
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this handout?"));
			final String escapedUrl = url.replace(" ", "%20"); //some URLs need %20 to encode spaces.
			
			// Looked up by the raw permalink; when no handout matches, the method returns without
			// a dialog.
			Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessionHandouts.serverId, sessions.serverId, sessionHandouts.name, sessions.title, sessionHandouts.permalink, sessionHandouts.type FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId WHERE permalink = ?", new String[] { url } );
			if (!handout.moveToFirst()) {
				handout.close();
				return i;
			}
			
			final String handoutId = handout.getString(0);
			final String sessionServerId = handout.getString(1);
			final String handoutName = handout.getString(2);
			// Holds sessions.title; it names the download's owner and fills the "from" part of the
			// email subject.
			final String exhibitorName = handout.getString(3);
			final String permalink = handout.getString(4);
			final String handoutType = handout.getString(5);
			
			// Have a look inside and see if we have it
			String cachedFilename = url.substring(url.lastIndexOf("/")+1);
			final SQLiteDatabase udb = UserDatabase.getDatabase(ctx);
			Cursor dl = udb.rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[] {escapedUrl, cachedFilename});
			// A row with completed set offers Open; a row with completed null, such as one still
			// downloading, offers neither Open nor Download.
			if (dl.moveToFirst()) {
				if (!dl.isNull(0)) {
					final String path = dl.getString(2);
					
					// Offer to open the file
					builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							UserDatabase.logAction(ctx,"Opening Session Handout", sessionServerId, handoutId);
							// A null type is treated as PDF and opened through a chooser; any
							// exception there shows the missing-viewer dialog.
							if ((handoutType == null) || (handoutType.equalsIgnoreCase("pdf"))) {
								try {
									Intent i = new Intent(android.content.Intent.ACTION_VIEW);
									File pdfFile = new File(path);
									i.setDataAndType(Uri.fromFile(pdfFile),"application/pdf");
									ctx.startActivity(android.content.Intent.createChooser(i, "Open PDF:"));						    		        
								} catch (Exception e) {
									new AlertDialog.Builder(ctx) 
										.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
										.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
										.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
										.create()
										.show();
								}
							} else if (handoutType.equalsIgnoreCase("mp3")) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								File mp3File = new File(path);
								intent.setDataAndType(Uri.fromFile(mp3File), "audio/mp3");
								ctx.startActivity(intent);
							}
						}
					});					
				}				
			} else {
				// Offer to download the file
				builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
						Runnable copy = new Runnable() {
							
							@Override
							public void run() {
								UserDatabase.logAction(ctx,"Downloading Session Handout", sessionServerId, handoutId);
								DownloadsManager.addDownload(ctx,"sessionHandout",sessionServerId, exhibitorName, 
										handoutId, handoutName,escapedUrl);
							};
						};
						copy.run();
		            }
		        });
				
				if (handoutType != null && handoutType.equalsIgnoreCase("mp3")) {
					builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								UserDatabase.logAction(ctx,"Opening Session Handout", sessionServerId, handoutId);
								Intent i = new Intent();
								i.setAction(android.content.Intent.ACTION_VIEW);
								i.setDataAndType(Uri.parse(permalink), "audio/*");
								ctx.startActivity(i);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
				} else {
					builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
				}
			}
			
			dl.close();
			
		    // AlertDialog.Builder keeps only one negative button, so when emailing is enabled (the
		    // default) Email replaces the Cancel set above.
		    if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts", true)) {
			    builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserDatabase.logAction(ctx,"Emailing Session Handout", sessionServerId, handoutId);
					    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					    // Builds a mailto URI with no recipient, subject "<handout name> from
					    // <session title>" and the permalink as the body.
					    i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
					    ctx.startActivity(i);
					}
			    });
		    } 
		    
		    CaptureActivity.closeWith(ctx, builder.show());
			
		}
		
		
		return i;
	}

	// Handle when the Downloads Manager has stuff updated
	@Override
	public void downloadsChanged() {
		this.handleHandouts();
	}

	@Override
	protected void pageLoaded() {
		this.handleHandouts();
	}

	/**
	 * For each visible handout, looks up its sessionHandout download by owningId and handout id:
	 * completed = 1 shows the chevron and hides the spinner, any other completed value shows the
	 * spinner, and no row hides both.
	 */
	private void handleHandouts() {
		final EventDetail detail = this;
		// Grab handout info so we can check completed status
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Cursor eventHandouts = FMDatabase.getDatabase(detail).rawQuery("SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name",
						new String[]{Long.toString(sessionId), Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000)});
				while (eventHandouts.moveToNext()) {
					String id = eventHandouts.getString(2);
					SQLiteDatabase udb = UserDatabase.getDatabase(detail);
					Cursor downloads = udb.rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ? AND type = ?", new String[] {owningId, id, "sessionHandout"});
					
					String handoutUrl = EventDetail.this.getString(R.string.fm_shortcode) + "://handout?type=event&url=" + Uri.encode(eventHandouts.getString(0));
					if (downloads.moveToFirst()) {
						if (downloads.getInt(0) == 1) {
							EventDetail.this.webView.loadUrl("javascript:showStuff('chevron_" + handoutUrl + "')");
							EventDetail.this.webView.loadUrl("javascript:hideStuff('spinner_" + handoutUrl + "')");
						} else {
							EventDetail.this.webView.loadUrl("javascript:hideStuff('chevron_" + handoutUrl + "')");							
							EventDetail.this.webView.loadUrl("javascript:showStuff('spinner_" + handoutUrl + "')");							
						}
					} else {
						EventDetail.this.webView.loadUrl("javascript:hideStuff('chevron_" + handoutUrl + "')");
						EventDetail.this.webView.loadUrl("javascript:hideStuff('spinner_" + handoutUrl + "')");
					}
					downloads.close();
				}
				eventHandouts.close();
			}
		});
	}

	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		return Utils.getSessionTranslation(this.ctx, fieldName, defaultValue, language, Long.toString(sessionId));
	}
	
	/**
	 * Pairs an abstract's rowid with its display text; compareTo casts the other object and
	 * compares display texts with HumanComparer, and Collections.sort uses it when
	 * abstractsHumanSort is on.
	 */
	class SessionAbstract implements Comparable {
		
		long rowid;
		String displayText;

		@Override
		public int compareTo(Object o) {
			SessionAbstract other = (SessionAbstract)o;
			return HumanComparer.compareStringTo(this.displayText, other.displayText);
		}
		
	}

}
