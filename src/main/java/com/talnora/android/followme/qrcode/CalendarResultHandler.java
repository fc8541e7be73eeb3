package com.talnora.android.followme.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.talnora.android.followme.asceports13.R;

/** A calendar event: opens the calendar to add it. */
public final class CalendarResultHandler extends ResultHandler {

	public CalendarResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.result_calendar, R.string.button_add_calendar);
	}

	@Override
	void handleButtonPress() {
		CalendarParsedResult event = (CalendarParsedResult) result;
		Intent i = new Intent(Intent.ACTION_EDIT);
		i.setType("vnd.android.cursor.item/event");
		i.putExtra("beginTime", event.getStartTimestamp());
		i.putExtra("endTime", event.getEndTimestamp());
		i.putExtra("title", event.getSummary());
		i.putExtra("eventLocation", event.getLocation());
		i.putExtra("description", event.getDescription());
		activity.startActivity(i);
	}
}
