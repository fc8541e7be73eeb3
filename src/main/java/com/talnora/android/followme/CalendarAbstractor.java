/*
 * Picks one calendar export implementation by API level and holds the user-database bookkeeping
 * its subclasses run after writing an event.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

public abstract class CalendarAbstractor {
	private static CalendarAbstractor mInstance;
	
	public static CalendarAbstractor getInstance() {
		if(mInstance == null) {
			
			String className;
			
			// API 13 and lower get CalendarOld; CalendarContract, which CalendarNew uses, exists
			// from API 14, and loading by name keeps it from being linked on older systems.
			if (Build.VERSION.SDK_INT <= 13) {
				className = "com.talnora.android.followme.CalendarOld";
			} else {
				className = "com.talnora.android.followme.CalendarNew";
			}
		
			try {
				
				Class<? extends CalendarAbstractor> mClass = Class.forName(className).asSubclass(CalendarAbstractor.class);
				mInstance = mClass.newInstance();
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// If reflection failed this is null, and the next call tries again.
		return mInstance;
	}
	
	public abstract void saveEvent(Context ctx, EventInfo eventInfo);
	public abstract void deleteEvent(Context ctx, String eventId);

	public void saveEventToUserDatabase(Context ctx, long scheduleRowid, String eventId) {
		System.out.println("Saving " + scheduleRowid + " to user database as an exported item");
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		// Setting exported = 1 with the provider's event id lets later saves update that event
		// instead of adding another.
		db.execSQL("UPDATE userScheduleItems SET exported = 1, calendarEventId = ? WHERE rowid = ?", new String[] { eventId, Long.toString(scheduleRowid)});
	}
	 
}
