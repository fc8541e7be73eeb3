/*
 * Shows one conference alert as an HTML page in the inherited web view and marks it read. The
 * static helper maps a server id to an Intent carrying the local rowid. onCreate reads that rowid
 * back as the "id" extra, loads the alert, and fills a template's title, date, text and optional
 * sender link. The alert's server id then keys its read state in the user database.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.util.Linkify;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import net.sf.jtpl.Template;

public class AlertDetail extends HTMLView implements TranslationInterface {
	
	private String language;
	private String alertId;
	
	/**
	 * Returns null when no local alert has this server id; otherwise the "id" extra is the local
	 * rowid that onCreate expects.
	 */
	public static Intent handleAlertAction(Context ctx, HashMap<String, String> parameters) {
		Cursor alert = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM conferenceAlerts WHERE serverId = ?",
															new String[] { parameters.get("alert") });
		Intent i;
		if (!alert.moveToFirst()) {
			// no alert matching that serverId
			i = null;
		}
		else {
			i = new Intent(ctx, AlertDetail.class);
			i.putExtra("id", alert.getLong(0));
			alert.close();
		}
		
		return i;
	}
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set up language stuff
		language = getSharedPreferences("Prefs", 0).getString("language", null);
		
		// load the template
		String src = SyncEngine.localizeString(this, "alertDetailHtml", Utils.readRawTextFile(this, R.raw.alert_detail));
		Template tpl = new Template(src);
		
		Bundle extras = getIntent().getExtras();
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Set before the first getTranslation call below, which passes this field on.
		alertId = Long.toString(extras.getLong("id"));
		Cursor alert = db.query("conferenceAlerts", new String[] { "status", "description", "date", "serverId", "fromExhibitorId"}, "rowid=?", new String[] { alertId }, null, null, null);
		alert.moveToFirst();
		
		setTimedAction("Alert Detail");
		setTimedId(alert.getString(3));
		
		tpl.assign("TITLE", htmlEncode(getTranslation("title", alert.getString(0))));
		final SimpleDateFormat format;
		if(DateFormat.is24HourFormat(this)) {
			format = new SimpleDateFormat(SyncEngine.localizeString(this, "androidAlertDateTimeFormatString24", "'Sent at' EEEE MMM d '<br>' 'at' HH:mm"));
		} else {
			format = new SimpleDateFormat(SyncEngine.localizeString(this, "androidAlertDateTimeFormatString", "'Sent at' EEEE MMM d '<br>' 'at' h:mm a"));
		}
		format.setTimeZone(FMDatabase.getTimeZone(this));
		// Dates are stored in seconds, so 3600 becomes 3,600,000 ms, one hour after the epoch,
		// shown in the conference time zone.
		tpl.assign("DATE", format.format(new Date(alert.getLong(2)*1000)));

        // The HTML description gains links for web addresses, emails, phone numbers and map
        // addresses, plus links in the app's own shortcode scheme, then is turned back into HTML.
        Spannable spDescription = new SpannableString(Html.fromHtml(getTranslation("description", alert.getString(1))));
        Linkify.addLinks(spDescription, Linkify.ALL);
        Linkify.addLinks(spDescription, Pattern.compile("("+ getString(R.string.fm_shortcode) +"://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);

        String fixedDescription = Html.toHtml(spDescription);

        tpl.assign("TEXT", fixedDescription);
		
		// Only an alert naming an exhibitor gets the sender block, linking through the shortcode
		// scheme with the URL-encoded exhibitor server id; the nested block is parsed before main
		// so it is included.
		if (alert.getString(4) != null) {
			Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name, rowid FROM exhibitors WHERE serverId = ?", new String [] { alert.getString(4) });
			exhibitor.moveToFirst();
			
			tpl.assign("EXHIBITOR", SyncEngine.localizeString(this, "From")  + ": <a href='"+ getString(R.string.fm_shortcode) +"://exhibitor?exhibitor="
					+ htmlEncode(Uri.encode(alert.getString(4))) + "'>"
					+ htmlEncode(Utils.getExhibitorTranslation(this, "name", exhibitor.getString(0), language, exhibitor.getString(1))) + "</a>");
			tpl.parse("main.exhibitor");
		}
		
		tpl.parse("main");
		String html = tpl.out();
		
		webView.getSettings().setJavaScriptEnabled(true);
		// The asset base URL lets relative references in the template resolve against the bundled
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
		
		// A missing row is inserted as read and a row with read 0 is updated; only these two cases
		// raise the shared updated flag.
		Cursor read = UserDatabase.getDatabase(this).rawQuery("SELECT read FROM userReadAlerts WHERE alertServerId = ?", new String[] { alert.getString(3) });
		if (!read.moveToNext()) {
			UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES(?, 1)", new String [] { alert.getString(3) });
			Alerts.markAlertsReadCountUpdated(this);
		}
		else if (read.getInt(0) == 0) {
			UserDatabase.getDatabase(this).execSQL("UPDATE userReadAlerts SET read = 1 WHERE alertServerId = ?", new String [] { alert.getString(3) });
			Alerts.markAlertsReadCountUpdated(this);
		}
		
		read.close();
		alert.close();
	}


	@Override
	public String getTranslation(String fieldName,
			String defaultValue) {
		return Utils.getAlertTranslation(this, fieldName, defaultValue, this.language, this.alertId);
	}

	/**
	 * Null becomes an empty string, so a missing column still renders.
	 */
	private static String htmlEncode(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text);
	}
	
}
