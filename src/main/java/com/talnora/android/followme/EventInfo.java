package com.talnora.android.followme;

/** A schedule item to copy to the device calendar; times are epoch milliseconds. */
public class EventInfo {
	public long rowid;
	public int calendarId;
	public String title;
	/**
	 * dtstart and dtend are both epoch milliseconds, the unit the device calendar stores.
	 */
	public long dtstart;
	public long dtend;
	public String location;
	public long savedEventId;
}
