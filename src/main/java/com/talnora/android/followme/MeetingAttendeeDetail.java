/*
 * Shows one meeting attendee's details as an HTML page and lets the user save them as a phone
 * contact. onCreate reads the attendee row, fills a template, loads the result into the web view,
 * and keeps the name, email and phone in fields. A link whose URL contains addToContacts is
 * intercepted here and turned into a contact built from those fields.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.io.InputStreamReader;

import net.sf.jtpl.Template;

public class MeetingAttendeeDetail extends HTMLView {

	/**
	 * attendeeId is static, so it is shared across instances and keeps the value from an earlier
	 * attendee.
	 */
	static String attendeeId;
	/**
	 * Set from the row in onCreate and read when the add-to-contacts link is followed; email and
	 * phone stay null when the row lacks them.
	 */
	String name;
	String email;
	String phoneNumber;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	// Without extras, the id left over from an earlier attendee is used.
        	attendeeId = extras.getString("attendeeId");
        }
        
        actionBar.setText(SyncEngine.localizeString(this, "Attendee"));
        
        try {
        	Template tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.attendee_html)));
        	Cursor attendee = UserDatabase.getDatabase(this).rawQuery("SELECT name, title, company, phone, email, pictureUrl FROM meetingAttendees WHERE attendeeId = ?", new String [] {attendeeId});
            // If no row matches, nothing is loaded and the web view stays empty.
            if(attendee.moveToFirst()) {  
                // Every value is HTML-encoded before it goes into the template.
                tpl.assign("NAME", attendee.getString(0) != null ? TextUtils.htmlEncode(attendee.getString(0)) : null);
                name = attendee.getString(0);
                tpl.assign("URLSCHEME", this.getString(R.string.fm_shortcode));
                if(attendee.getString(1) != null && attendee.getString(1).length() > 0) {
                	tpl.assign("TITLE", TextUtils.htmlEncode(attendee.getString(1)));
                	// Each optional block is parsed only when its field has content, and main is
                	// parsed last so its output takes in those blocks.
                	tpl.parse("main.title");
                }
                // A picture URL that contains the text null anywhere is skipped, while the phone
                // check below rejects only the exact string null.
                if(attendee.getString(5) != null && attendee.getString(5).length() > 0 && !attendee.getString(5).contains("null")) {
                	tpl.assign("PHOTO", "<img src=\""+TextUtils.htmlEncode(attendee.getString(5))+"\">");
                	tpl.parse("main.photo");
                }
                if(attendee.getString(2) != null && attendee.getString(2).length() > 0) {
                	tpl.assign("COMPANY", TextUtils.htmlEncode(attendee.getString(2)));
                	tpl.parse("main.company");
                }
                if(attendee.getString(3) != null && attendee.getString(3).length() > 0 && !"null".equals(attendee.getString(3))) {
                	tpl.assign("PHONE", TextUtils.htmlEncode(attendee.getString(3)));
                	tpl.parse("main.phone");
                	phoneNumber = attendee.getString(3);
                }
                if(attendee.getString(4) != null && attendee.getString(4).length() > 0) {
                	tpl.assign("EMAIL", TextUtils.htmlEncode(attendee.getString(4)));
                	tpl.parse("main.email");
                	email = attendee.getString(4);
                }
                tpl.assign("ADDCONTACT", SyncEngine.localizeString(this, "Add to Contacts"));
                tpl.parse("main");
                // The asset base URL lets the page refer to files under the app's assets folder.
                webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
            }
        	
        } catch (Exception e) {
            // Any failure, whether from the template or the database, is only printed, and the
            // page stays blank.
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// Substring match, so any URL containing addToContacts is handled here and never loaded.
    	if(url.contains("addToContacts")) {
    		ContactInfo c = new ContactInfo();
    		c.setDisplayName(name);
    		c.setEmailAddress(email);
    		c.setPhoneNumber(phoneNumber);
    		addToContacts(c);
    		return true;
    	} else {
    		return super.shouldOverrideUrlLoading(view, url);
    	}
    }
    
    public void addToContacts(ContactInfo c) {
    	ContactAbstractor contacts = ContactAbstractor.getInstance();
    	contacts.saveContact(this, c);
    	// Duration 0 is Toast.LENGTH_SHORT.
    	Toast.makeText(this, SyncEngine.localizeString(this, "Saved to contacts!"), 0).show();
	}
}
