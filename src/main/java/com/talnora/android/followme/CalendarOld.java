package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * Calendar path for older platforms, writing raw columns to the legacy events URI.
 */
public class CalendarOld extends CalendarAbstractor{

	@Override
	public void saveEvent(Context ctx, EventInfo eventInfo) {
		ContentValues event = new ContentValues();

		int calendarId = eventInfo.calendarId;
        String eventTitle = eventInfo.title;
        long dtstart = eventInfo.dtstart;
        long dtend = eventInfo.dtend;
                 
        event.put("calendar_id", calendarId);
        event.put("title", eventTitle);
        event.put("dtstart", dtstart);
        event.put("dtend", dtend);
        // Status, visibility and alarm are fixed numeric provider column values for every inserted
        // event.
        event.put("eventStatus", 1);
        event.put("visibility", 0);
        event.put("hasAlarm", 0);
        Uri eventsUri = Uri.parse("content://com.android.calendar/events");
        // The inserted event's id is discarded, so these events are never linked for update or
        // delete.
        ctx.getContentResolver().insert(eventsUri, event);
	}

	@Override
	//Not implemented
	public void deleteEvent(Context ctx, String eventId) {
	}

}
