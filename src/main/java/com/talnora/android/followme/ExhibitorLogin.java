/*
 * Shows a screen where an exhibitor enters an email and password to link the device to their
 * account. Pressing the action bar item closes the screen, links at once, or first warns when a
 * different account is already linked. linkAccount posts the credentials to the server and, on
 * success, removes orphaned schedule items. postSync then stores the email, clears local meeting
 * data and opens LaunchScreen with sync extras. The schedule-blocks checkbox writes its state to
 * the same "Prefs" preferences that onCreate reads.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ExhibitorLogin extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener, View.OnClickListener {

	EditText etUsername;
	EditText etPassword;
	CheckBox chkScheduleBlock;
	
	/**
	 * Email of the account already linked. It is loaded in onCreate only when a non-empty
	 * linkedStaffId is stored and stays null otherwise, which onItemPressed reads as no account
	 * linked yet.
	 */
	String linkedEmail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTimedAction("Exhibitor Login");
		setContentView(R.layout.exhibitor_login);
		
		ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
		ab.setText(SyncEngine.localizeString(this, "Link Exhibitor"));
		ab.setOnItemPressedListener(this);
		
		TextView infoText = (TextView) findViewById(R.id.infotext);
		infoText.setText(SyncEngine.localizeString(this, "Enter your email address and password to link your Exhibitor account with your device"));
		
		etUsername = (EditText) findViewById(R.id.username);
		etUsername.setHint(SyncEngine.localizeString(this, "Email"));
		
		etPassword = (EditText) findViewById(R.id.password);
		etPassword.setHint(SyncEngine.localizeString(this, "Password"));

		SharedPreferences settings = getSharedPreferences("Prefs", 0);
		
		chkScheduleBlock = (CheckBox) findViewById(R.id.scheduleBlock);
		
		// The checkbox only applies when a staff id is stored; otherwise it is hidden and gets no
		// click listener, so onClick cannot fire.
		if (settings.getString("linkedStaffId", null) != null &&
				settings.getString("linkedStaffId", null).length() > 0) {
			this.linkedEmail = settings.getString("linkedStaffEmail", null);
			this.etUsername.setText(this.linkedEmail);
			
			chkScheduleBlock.setText(SyncEngine.localizeString(ExhibitorLogin.this, "%%My Schedule%% blocks availability"));
			chkScheduleBlock.setChecked(settings.getBoolean("schedule_blocks_availability", false));
			chkScheduleBlock.setOnClickListener(this);

		} else {
			chkScheduleBlock.setVisibility(View.GONE);
		}

	}
	
	
	/**
	 * itemPosition is ignored, so any action bar item runs this. An empty email, or the same email
	 * as the linked one, just closes the screen without a network call.
	 */
	public void onItemPressed(ActionBar actionBar, int itemPosition) {
		
		final String userName = etUsername.getText().toString();
		final String password = etPassword.getText().toString();
		
		if (userName != null && userName.length() > 0) {
			
			// With no linked account, linking needs no confirmation; postSync runs only when
			// linkAccount returns true.
			if (this.linkedEmail == null) {
				if (linkAccount(userName, password)) {
					this.postSync(userName);
				}
			} else if (!userName.equals(this.linkedEmail)) {
				// Switching to a different account needs confirmation. The dialog has only an OK
				// button, and closing it any other way skips linking entirely.
				new AlertDialog.Builder(this)
					.setMessage(SyncEngine.localizeString(this, "Warning! This device is already linked to an exhibitor account! Linking to a new account will remove meeting requests and delete any unrelayed data."))
					.setTitle(SyncEngine.localizeString(this, "Warning"))
					.setNeutralButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (linkAccount(userName, password)) {
								postSync(userName);
							}
						}
					})
					.show();
			} else {
				this.finish();
			}
		} else {
			this.finish();
		}
	}
	
	private boolean linkAccount(String email, String password) {

		boolean linkedSuccessfully = false;

		// The device is identified in the query string by its Android ID and the installation id,
		// while the email and password travel in the form-encoded POST body.
		String urlString = "https://m.eventhost.example/" + SyncEngine.abbreviation(this) + "/staff/linkAccount?device_id=" +
			android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) +
			"&install_id=" + Installation.id(this);
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlString);
		
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            // Any status other than 200 shows a generic toast and returns false. Exceptions thrown
            // while sending or parsing are printed and also leave the result false.
            if (response.getStatusLine().getStatusCode() == 200) {
            	BufferedReader stream = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
				StringBuilder b = new StringBuilder();
				String oneLine;
				while ((oneLine = stream.readLine()) != null) {
					b.append(oneLine).append('\n');
				}
				
				String s = b.toString();
				
				JSONObject jsonResponse = new JSONObject(s);
				System.out.println(jsonResponse.toString(3));
				
				// A 200 reply can still report failure through an "error" flag. When the flag is
				// missing, optBoolean returns false, so the reply counts as success.
				if (jsonResponse.optBoolean("error")) {
					new AlertDialog.Builder(this)
					.setMessage(SyncEngine.localizeString(this, "Invalid email address or password"))
					.setTitle(SyncEngine.localizeString(this, "Error"))
					.setNeutralButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.show();
				} else {
					linkedSuccessfully = true;
					Toast.makeText(this, "Your account has been linked successfully", Toast.LENGTH_LONG).show();

					// Deletes schedule items whose server id has no matching meeting row. For
					// example, an item with serverId "42" is removed when no meeting has serverId
					// "42".
					Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userScheduleItems WHERE serverId IS NOT NULL", null);
					while (c.moveToNext()) {
						Cursor meetings = UserDatabase.getDatabase(this).rawQuery("SELECT * FROM meetings WHERE serverId = ?", new String[] {c.getString(0)});
						if (meetings.getCount() == 0) {
							UserDatabase.getDatabase(this).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] {c.getString(0)});
						}
						meetings.close();
					}
					c.close();
				}
            } else {
            	Toast.makeText(ExhibitorLogin.this, SyncEngine.localizeString(ExhibitorLogin.this, "An unknown error occured, try again later"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		return linkedSuccessfully;
	}

	/**
	 * Runs only after a successful link. Schedule entries for accepted meetings are deleted before
	 * the meetings table is emptied, because that lookup reads meetings. Every row of the meeting
	 * tables is then deleted, along with any message tied to a meeting.
	 */
	private void postSync(String email) {
		
		SharedPreferences settings = getSharedPreferences("Prefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("linkedStaffEmail", email);
		// commit writes synchronously, so the email is stored before LaunchScreen starts.
		editor.commit();

		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM meetings WHERE status = 'accepted'", null);
		while (c.moveToNext()) {
			UserDatabase.getDatabase(this).execSQL("DELETE FROM userScheduleItems WHERE serverId = ?", new String[] {c.getString(0)});
		}

		UserDatabase.getDatabase(this).execSQL("DELETE FROM meetings WHERE 1");
		UserDatabase.getDatabase(this).execSQL("DELETE FROM meetingResponses WHERE 1");
		UserDatabase.getDatabase(this).execSQL("DELETE FROM meetingComments WHERE 1");
		UserDatabase.getDatabase(this).execSQL("DELETE FROM meetingAttendees WHERE 1");
		UserDatabase.getDatabase(this).execSQL("DELETE FROM userMessages WHERE meetingId IS NOT NULL");

		Intent i = new Intent(this, LaunchScreen.class);
		// Both extras are set to true on the LaunchScreen intent; this screen is not finished
		// here.
		i.putExtra("force_sync", true);
		i.putExtra("no_delay", true);
		startActivity(i);
	}

	/**
	 * Only the checkbox registers this listener, so the view argument is not checked. Each click
	 * saves the current checked state at once.
	 */
	public void onClick(View arg0) {
		SharedPreferences prefs = getSharedPreferences("Prefs", 0);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("schedule_blocks_availability", this.chkScheduleBlock.isChecked());
		editor.commit();

	}
	

}
