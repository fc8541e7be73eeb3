/*
 * Exports schedule items to the system calendar through CalendarContract. saveEvent checks the
 * user database: an item never exported is inserted as a new event, while an exported one has its
 * stored event id loaded into savedEventId and is updated, falling back to an insert when the
 * calendar no longer holds that event. Each insert records the new id through
 * saveEventToUserDatabase, and deleteEvent clears that link so the next save inserts again.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarNew extends CalendarAbstractor{

	public void saveEvent(Context ctx, EventInfo eventInfo) {
		GregorianCalendar c = new GregorianCalendar();
	    c.setTimeZone(TimeZone.getDefault());
	    c.setTime(new Date(eventInfo.dtstart));
	    eventInfo.dtstart = c.getTimeInMillis();
	    c.setTime(new Date(eventInfo.dtend));
	    eventInfo.dtend = c.getTimeInMillis();
	    
		// exported is NULL only before the first export or after deleteEvent, so a match here
		// means no calendar event is linked yet.
		if ( UserDatabase.queryHasResults(ctx, "SELECT exported FROM userScheduleItems WHERE exported IS NULL AND rowid = ?", new String[] { Long.toString(eventInfo.rowid) })) {
			saveAsNewEvent(ctx, eventInfo);
		} else {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			Cursor eventId = db.rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(eventInfo.rowid) });
			eventId.moveToFirst();
			eventInfo.savedEventId = eventId.getLong(0);
			updateExistingEvent(ctx, eventInfo);
			eventId.close();
		}
	}
	
	public void deleteEvent(Context ctx, String eventId) {	
		ContentResolver cr = ctx.getContentResolver();
		// eventId must be numeric, since Long.valueOf throws NumberFormatException otherwise.
		cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, Long.valueOf(eventId)), null, null);	
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		// Every row linked to this event id is reset, so its next saveEvent takes the insert path.
		db.execSQL("UPDATE userScheduleItems SET exported = NULL, calendarEventId = NULL WHERE calendarEventId = ?", new String[] { eventId });
	}

	public void saveAsNewEvent(Context ctx, EventInfo eventInfo) {
	    System.out.println(getCalendarId(ctx));
	    ContentResolver cr = ctx.getContentResolver();
	    ContentValues cv = new ContentValues();
	    cv.put(Events.DTSTART, eventInfo.dtstart);
	    cv.put(Events.DTEND, eventInfo.dtend);
	    cv.put(Events.TITLE, eventInfo.title);
	    cv.put(Events.CALENDAR_ID, getCalendarId(ctx));
	    // The events provider requires a time zone on insert, so the device default is sent with
	    // the start and end times.
	    cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
	    cv.put(Events.EVENT_LOCATION, eventInfo.location);
	    Uri newEvent = cr.insert(Events.CONTENT_URI, cv);
	    // The returned URI ends in the new row's id, e.g. a URI ending in /events/57 gives "57",
	    // which is stored as the item's calendarEventId.
	    String eventId = newEvent.getLastPathSegment();
	    saveEventToUserDatabase(ctx, eventInfo.rowid, eventId);
	}
	
	public void updateExistingEvent(Context ctx, EventInfo eventInfo) {
        try {
        	String[] projection = new String[] { "_id", "title"};
        	String[] whereArgs = new String[] {Long.toString(eventInfo.savedEventId)};
        	
        	// Looks the saved id up first so an update is only sent to an event that still exists.
        	Cursor c = ctx.getContentResolver().query(Events.CONTENT_URI, projection, "_id = ?", whereArgs, null);

			if (c.moveToFirst()){
				String _id = c.getString(0);	
			
				ContentValues cv = new ContentValues();
				cv.put(Events.DTSTART, eventInfo.dtstart);
				cv.put(Events.DTEND, eventInfo.dtend);
				cv.put(Events.TITLE, eventInfo.title);
				cv.put(Events.CALENDAR_ID, getCalendarId(ctx));
				cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
				cv.put(Events.EVENT_LOCATION, eventInfo.location);

				Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI, Integer.parseInt(_id));
				
				ctx.getContentResolver().update(uri, cv, null, null);
				c.close();
		
			} else {
				//Calendar event no longer exists, save new one
				saveAsNewEvent(ctx, eventInfo);
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public long getCalendarId(Context ctx) {

		Uri calendarUri = Calendars.CONTENT_URI;
		String[] calendarsProjection = new String[] {
		    Calendars._ID,
		    Calendars.ACCOUNT_NAME,
		    Calendars.CALENDAR_DISPLAY_NAME,
		    Calendars.NAME,
		    Calendars.CALENDAR_COLOR
		};
		// ctx must be an Activity for this cast; managedQuery ties the cursor's lifetime to that
		// activity.
		Cursor calendarCursor = ((Activity) ctx).managedQuery(calendarUri, calendarsProjection, null, null, null);

		// No selection or sort order is given, so the result is whichever calendar the provider
		// lists first.
		calendarCursor.moveToFirst();

		//Returns 0 if the first calendar has no id
		return !calendarCursor.isNull(0) ? calendarCursor.getLong(0) : 0;
	}	

}
