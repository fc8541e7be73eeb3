/*
 * Shows one captured lead in a WebView by filling a jtpl HTML template from the raw lead resource
 * with the lead's row from the user database. Optional blocks (survey, delete, title, company,
 * email, phone) are parsed only when their data applies, and the main block is parsed last to
 * produce the page. Links in the page use custom schemes that open notes, open the lead survey, or
 * confirm and delete the lead, all keyed by the badge id read in onStart.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;

import com.talnora.android.followme.asceports13.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sf.jtpl.Template;

public class LeadDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	private long leadId;
	private String badgeId;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is the leads rowid passed by the list screen; a missing extras bundle would throw
		// here.
		leadId = getIntent().getExtras().getLong("id");
		this.setTimedAction("Lead Detail");
	}
	@Override public void onItemPressed(ActionBar actionBar, int position){}
	
	protected void onStart() {
		super.onStart();

		// Formats as, for example, "Monday Jan 5 at 3:07 PM" in the show's time zone rather than
		// the device's.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE MMM d 'at' h:mm a");
		dateFormat.setTimeZone(FMDatabase.getTimeZone(this));

		actionBar.setText(SyncEngine.localizeString(this, "Lead"));
		actionBar.setOnItemPressedListener(this);

        SQLiteDatabase db = UserDatabase.getDatabase(this);
        // Column order matters below: 0 badgeId, 1 firstName, 2 lastName, 3 title, 4 company, 5
        // phone, 6 date, 7 email, 8 badgeId again.
        Cursor cursor = db.rawQuery("SELECT badgeId, firstName, " +
                                      "lastName, title, company, phone, date, email, badgeId " +
                                       "FROM leads WHERE rowId = ?", 
                                      new String []{Long.toString(leadId)});
        // Assumes the row exists; an empty cursor would make the getString calls below throw.
        cursor.moveToFirst();


        // Kept in a field because shouldOverrideUrlLoading uses it after onStart returns.
        badgeId = cursor.getString(0);

        
        String leadText = Utils.readRawTextFile(this, R.raw.lead);
        leadText = SyncEngine.localizeString(this, leadText);
    	Template main = new Template(leadText);
    	
    	
        // A lead whose firstName is "Pending" has no name yet, so it is shown as "Pending: "
        // followed by its badge id.
        if (cursor.getString(1).equals("Pending")){
        	main.assign("NAME", cursor.getString(1) + ": " + cursor.getString(8));
        } else {
        	main.assign("NAME", cursor.getString(1) + " " + cursor.getString(2));
        }
        main.assign("URLSCHEME", getString(R.string.fm_shortcode));
	    main.assign("BADGEID", cursor.getString(0));
	    
        // The survey block appears only when the show record names a lead survey.
        if (SyncEngine.getShowRecord(this).has("lead_survey_id")){
	    	main.assign("SURVEYID", SyncEngine.getShowRecord(this).optString("lead_survey_id"));
	    	main.parse("main.survey");
        }
	    // Only pending leads offer deletion in the page.
	    if (cursor.getString(1).equals("Pending")) {
        	main.parse("main.delete");
        }
        
	    // The stored date is in seconds, so it is scaled to the milliseconds Date expects, e.g.
	    // 1000 becomes 1000000.
	    main.assign("CAPTUREDATE", dateFormat.format(new Date(cursor.getLong(6) * 1000)));
		main.parse("main.date");

        if (cursor.getString(3) != null) {
        	main.assign("CONTACTTITLE", cursor.getString(3));
        	main.parse("main.title");
        }
        if (cursor.getString(4) != null) {
        	main.assign("COMPANY", cursor.getString(4));
        	main.parse("main.company");
        }
        if (cursor.getString(7) != null) {
        	main.assign("EMAIL", cursor.getString(7));
        	main.parse("main.email");
        
        }
        if (cursor.getString(5) != null) {
        	main.assign("PHONE", cursor.getString(5));
        	main.parse("main.phone");
        }
        // Inner blocks must be parsed before "main" so their output is included in the final page.
        main.parse("main");
        // The asset base URL lets the generated HTML refer to files bundled under assets.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", main.out(), "text/html", "UTF-8", null);
        
	
	}
	
	/**
	 * Returns true for the notes, survey and delete schemes it handles; any other URL returns
	 * false so it is not treated as handled here.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = true;
		if (url.startsWith("notes://")) {
			Intent i = new Intent(this, Notes.class);
			i.putExtra("type", "lead");
			i.putExtra("linkedId", badgeId);
			startActivity(i);
		} else if (url.startsWith("survey://")) {
			ArrayList<String> surveys = new ArrayList<String>(1);
			surveys.add(SyncEngine.getShowRecord(this).optString("lead_survey_id"));
			Intent i = new Intent(this, SurveyActivity.class);
			i.putExtra("surveys", surveys);
			i.putExtra("otherId", badgeId);
			startActivity(i);
		} else if (url.startsWith("delete://")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Delete %%Lead%%"));
			builder.setMessage(SyncEngine.localizeString(this, "Would you like to delete this %%lead%%?"));
			builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes every lead row with this badge id, then closes the screen.
                            UserDatabase.getDatabase(LeadDetail.this).delete("leads", "badgeId = ?", new String[]{badgeId});
                            finish();
                        }
                    });
			builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
			builder.show();
        } else {
            handled = false;
        }
        
        return handled;
	}
}
