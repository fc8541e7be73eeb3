/*
 * Exports schedule items through the older calendar provider, using raw URIs and column names
 * instead of CalendarContract. saveEvent builds the event values, resolves a calendar when the
 * item names none, then updates the linked event or inserts a new one; deleteEvent removes the
 * event and clears its link.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CalendarOld extends CalendarAbstractor{

	@Override
	public void saveEvent(Context ctx, EventInfo eventInfo) {
		ContentValues event = new ContentValues();

		// Zero means no calendar was chosen; if the calendars query returns nothing, zero is sent
		// as is.
		int calendarId = eventInfo.calendarId;
		if (calendarId == 0) {
			// A sync's items name no calendar: the first one is used, as EventDetail.getCalendarId reads it.
			Cursor calendars = ctx.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), new String[] { "_id" }, null, null, null);
			if (calendars != null) {
				if (calendars.moveToFirst()) {
					calendarId = calendars.getInt(0);
				}
				calendars.close();
			}
		}
        String eventTitle = eventInfo.title;
        long dtstart = eventInfo.dtstart;
        long dtend = eventInfo.dtend;
                 
        event.put("calendar_id", calendarId);
        event.put("title", eventTitle);
        event.put("dtstart", dtstart);
        event.put("dtend", dtend);
        event.put("eventStatus", 1);
        event.put("visibility", 0);
        event.put("hasAlarm", 0);
        Uri eventsUri = Uri.parse("content://com.android.calendar/events");
        // A linked event still in the calendar is updated; otherwise a new one is inserted and
        // its id kept in the user database, as CalendarNew does.
        Cursor linked = UserDatabase.getDatabase(ctx).rawQuery("SELECT calendarEventId FROM userScheduleItems WHERE exported = 1 AND rowid = ?", new String[] { Long.toString(eventInfo.rowid) });
        // update returns the number of rows changed, so a link to an event already deleted from
        // the calendar gives 0 and falls through to the insert; the && skips the update when there
        // is no link at all.
        boolean updated = linked.moveToFirst() && ctx.getContentResolver().update(Uri.withAppendedPath(eventsUri, linked.getString(0)), event, null, null) > 0;
        linked.close();
        if (!updated) {
            Uri newEvent = ctx.getContentResolver().insert(eventsUri, event);
            saveEventToUserDatabase(ctx, eventInfo.rowid, newEvent.getLastPathSegment());
        }
	}

	@Override
	public void deleteEvent(Context ctx, String eventId) {
		ctx.getContentResolver().delete(Uri.withAppendedPath(Uri.parse("content://com.android.calendar/events"), eventId), null, null);
		// Clearing exported makes the linked query in saveEvent find nothing, so the next save
		// inserts.
		UserDatabase.getDatabase(ctx).execSQL("UPDATE userScheduleItems SET exported = NULL, calendarEventId = NULL WHERE calendarEventId = ?", new String[] { eventId });
	}

}
