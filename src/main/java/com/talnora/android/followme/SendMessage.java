/*
 * Lets the user write a message to one friend and posts it to the server. onCreate reads the
 * recipient's server id and an optional subject from the launching intent, fills the "To" header
 * from the friends table, and adds a Send button to the action bar. Pressing it runs sendMessage,
 * which posts the form, sets a result code, writes the outcome to the action log and closes the
 * screen.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendMessage extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Server id of the recipient, taken from the "id" extra; it keys the friends lookup, the timed
	 * id and the "to" form field.
	 */
	private String friendServerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_message);
		
		Bundle extras = getIntent().getExtras();
		friendServerId = extras.getString("id");
		// A prefilled subject is optional; when one is given, the cursor is moved to its end so
		// typing continues after it.
		if (extras.getString("subject") != null) {
			EditText etSubject = (EditText) findViewById(R.id.etSubject);
			etSubject.setText(extras.getString("subject"));
			etSubject.setSelection(etSubject.getText().length());
		}
		
		setTimedAction("Compose Message");
		setTimedId(friendServerId);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Compose"));
		actionBar.addRightButton(SyncEngine.localizeString(this, "Send"));
		actionBar.setOnItemPressedListener(this);

		Cursor name = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String[] {friendServerId});
		// A recipient no longer among the friends is shown with no name, as MessageDetail shows a sender.
		boolean isFriend = name.moveToFirst();
		TextView tvTo = (TextView) findViewById(R.id.tvTo);
		tvTo.setText(SyncEngine.localizeString(this, "To") + ": " + (isFriend ? name.getString(0) + " " + name.getString(1) : ""));
		name.close();
		
		TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
		tvSubject.setText(SyncEngine.localizeString(this, "Subject") + ": ");
		
	}

	public void onItemPressed(ActionBar actionBar, int itemID) {
		// Only item id 0 sends; any other id is ignored.
		if (itemID == 0)
			sendMessage();
	}

	private void sendMessage() {
		EditText etSubject = (EditText) findViewById(R.id.etSubject);
		EditText etBody = (EditText) findViewById(R.id.etBody);
		
		// Both fields are trimmed, so a body of only spaces is sent as an empty string.
		String subject = etSubject.getText().toString().trim();
		String body = etBody.getText().toString().trim();
		
		String uid = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);  
		String url = "https://m.followme.example/" + SyncEngine.abbreviation(this) + "/android/sendMessage";
		
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        
		try {
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    nameValuePairs.add(new BasicNameValuePair("device_id", uid));
		    nameValuePairs.add(new BasicNameValuePair("install_id", Installation.id(this)));
		    nameValuePairs.add(new BasicNameValuePair("to", friendServerId));
		    nameValuePairs.add(new BasicNameValuePair("message", body));
		    nameValuePairs.add(new BasicNameValuePair("subject", subject));
		    // The five fields are form-URL-encoded into the POST body.
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost);
		    
		    // Status 200 gives result code 1. Any other status, or any exception while building or
		    // running the request, gives -1. Only the non-200 status case writes an error entry to
		    // the action log.
		    if (response.getStatusLine().getStatusCode() == 200) {
		    	setResult(1);
		    	UserDatabase.logAction(this, "Sent message", friendServerId);
		    } else {
		    	setResult(-1);
		    	UserDatabase.logAction(this, "Error occured sending message", friendServerId);
		    }
		    
		} catch (Exception e) {
			setResult(-1);
		}
		
    	// finish runs on every path, so the screen closes whether or not the send succeeded, and
    	// the caller receives the code set above.
    	finish();
	}
}
