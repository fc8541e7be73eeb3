/*
 * Shows the settings screen as a list of actions, plus a calendar-export toggle and the app
 * version; which entries appear depends on feature flags and stored preferences. setupList builds
 * the localized captions. onItemClick matches the tapped caption against the same localized
 * strings to decide what to run: opening another screen, a badge-linking dialog that calls the
 * server, a language picker, or an email draft. Choices are kept in the "Prefs" and "FM_Profile"
 * shared preferences. The multi-device sync screen reports back through onActivityResult, which
 * can start a sync with this activity as its delegate.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talnora.android.followme.asceports13.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings extends ListActivity 
							implements AdapterView.OnItemClickListener, SyncEngine.Delegate {
	
	/**
	 * Request code for the multi-device sync screen, compared in onActivityResult.
	 */
	private int MULTI_DEVICE_SYNC = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.settings);
		setupList();
	}
	
	/**
	 * Captions are added in display order. Optional entries appear only when their feature flag is
	 * on, and false is the default when the flag is absent.
	 */
	public void setupList() {
		ArrayList<String> options = new ArrayList<String>();
		
		if (SyncEngine.isFeatureEnabled(this, "onlineProfile", false)) {
			options.add(SyncEngine.localizeString(this, "Online Profile Login"));
		}
		
		if (SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)) {	
			options.add(SyncEngine.localizeString(this, "Link My Badge"));
		}
		
		options.add(SyncEngine.localizeString(this, "MyProfile"));

		options.add(SyncEngine.localizeString(this, "Invite your Friends"));
		
		options.add(SyncEngine.localizeString(this, "Email all Notes"));
		
		if (SyncEngine.isFeatureEnabled(this, "linkExhibitorAccount", false)) {
			options.add(SyncEngine.localizeString(this, "Link Exhibitor Account"));
		}
		
		if (SyncEngine.isFeatureEnabled(this, "multidevicesync", false)) {
			options.add(SyncEngine.localizeString(this, "Multi Device Sync"));
		}
		
		SharedPreferences prefs = getSharedPreferences("Prefs", 0);
		// An empty linkedStaffId counts as not linked, so the availability entry needs a non-empty
		// id.
		if (prefs.contains("linkedStaffId") && prefs.getString("linkedStaffId", "").length() > 0) {
			options.add(SyncEngine.localizeString(this, "Set Availability"));
		}
		
        if (SyncEngine.isFeatureEnabled(this, "languageSelector", false)) {
        	options.add(SyncEngine.localizeString(this, "Select Language"));
        }
        
        options.add(SyncEngine.localizeString(this, "PrivacyPolicy"));
		
		TextView versionNumber = (TextView) findViewById(R.id.version);
	    PackageManager pm = getPackageManager();
	    PackageInfo pi = null;
	    try {
	        pi = pm.getPackageInfo(getPackageName(), 0);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    // If the package lookup failed, pi stays null and the version label keeps its layout text.
	    if (pi != null)
	    	versionNumber.setText("Follow Me v" + pi.versionName);

		TextView exportCalendarTextView = (TextView) findViewById(R.id.exportCalendarTextView);
		exportCalendarTextView.setText(SyncEngine.localizeString(this, "Export All Events to Calendar"));
		
		ToggleButton exportCalendarButton = (ToggleButton) findViewById(R.id.exportCalendarButton);
		exportCalendarButton.setTextOff(SyncEngine.localizeString(this, "Off"));
		exportCalendarButton.setTextOn(SyncEngine.localizeString(this, "On"));
		
		// The calendar toggle and its label are hidden below API level 14 or when the calendarsync
		// feature is off. The stored checked state is still applied below.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || !SyncEngine.isFeatureEnabled(this, "calendarsync", false)) {		
            exportCalendarButton.setVisibility(View.GONE);
            exportCalendarTextView.setVisibility(View.GONE);
		}
		
		if (getSharedPreferences("Prefs", 0).getBoolean("exportEventsToCalendar", false)) {
			exportCalendarButton.setChecked(true);
		}
		
		// The adapter holds the localized captions, which onItemClick reads back by position.
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				android.R.id.text1,
				options));
		getListView().setOnItemClickListener(this);
		
	}
	
	/**
	 * Stores the toggle state under the exportEventsToCalendar key that setupList reads; commit
	 * writes synchronously.
	 */
	public void exportCalendarToggled(View button) {
		SharedPreferences prefs = getSharedPreferences("Prefs", 0);
		prefs.edit().putBoolean("exportEventsToCalendar", ((ToggleButton)button).isChecked()).commit();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		// Dispatch goes by caption text rather than by position, because the list's length varies
		// with the feature flags. If two keys localize to the same text, the first matching branch
		// wins.
		String caption = (String) getListAdapter().getItem(position);
		
		if (caption.equals(SyncEngine.localizeString(this, "Online Profile Login"))) {
			Utils.onlineProfileLogin(this); 
			
		} else if (caption.equals(SyncEngine.localizeString(this, "MyProfile"))) {
			Intent i = new Intent(this, MyProfile.class);
			startActivity(i);
			
		} else if (caption.equals(SyncEngine.localizeString(this, "Invite your Friends"))) {
			inviteYourFriends();

		} else if (caption.equals(SyncEngine.localizeString(this, "Email all Notes"))) {
			emailNotes();
		} else if (caption.equals(SyncEngine.localizeString(this, "Link My Badge"))) {
        	
        	// The shared link-account layout is reused here. Its email field takes the badge
        	// number and its password field the last name, as the hints set below show.
        	LayoutInflater factory = LayoutInflater.from(this);
        	View textEntryView = factory.inflate(R.layout.link_account_dialog, null);
        	TextView helpField = (TextView)textEntryView.findViewById(R.id.online_profile_help); 
        	helpField.setText(SyncEngine.localizeString(this, "linkBadgeExplaination", "This allows you to link your show badge to this device."));        
        	EditText email = (EditText)textEntryView.findViewById(R.id.email_address); 
        	email.setHint(SyncEngine.localizeString(this, "Badge Number")); 
        	EditText password = (EditText)textEntryView.findViewById(R.id.password); 
        	password.setHint(SyncEngine.localizeString(this, "Last Name")); 
        	
        	
        	final EditText emailAddressField = (EditText)textEntryView.findViewById(R.id.email_address); 
        	final EditText passwordField = (EditText)textEntryView.findViewById(R.id.password); 
        	final Settings settings = this;
        	
        	AlertDialog dialog = new AlertDialog.Builder(this)
        	.setTitle(SyncEngine.localizeString(this, "Link Account"))
        	.setView(textEntryView)
        	.setPositiveButton(SyncEngine.localizeString(this, "Link"), 
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			
        			String emailAddress = emailAddressField.getText().toString();
        			String password = passwordField.getText().toString();
        			
        			// Both inputs are percent-encoded with Uri.encode and sent as query parameters
        			// of a GET request, along with the device and install ids.
        			String url = "https://m.followme.example/" + SyncEngine.abbreviation(Settings.this) + "/android/linkBadge?device_id="
							+ android.provider.Settings.System.getString(Settings.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
							+ "&install_id=" + Installation.id(settings) +  
							"&badge=" + Uri.encode(emailAddress) + "&lastname=" + Uri.encode(password);
        			
        			// error starts true and the JSON lookup also defaults to true, so only a
        			// response with an explicit false "error" value links the badge. A missing key
        			// counts as a mismatch.
        			boolean error = true;
        			String failure = null;
        			
        			try {
        				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        				c.setConnectTimeout(30000);
        				c.setReadTimeout(60000);
        				c.setRequestMethod("GET");
        				c.addRequestProperty("Content-Type", "application/json");
        				c.setDoInput(true);
        				c.connect();
        				StringBuilder b = new StringBuilder();
        				String oneLine;
        				BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        				while((oneLine = reader.readLine()) != null) {
        					b.append(oneLine);
        					b.append('\n');
        				}
        				JSONObject jResult = new JSONObject(b.toString());
        				error = jResult.optBoolean("error", true);
        				
        			}catch(Exception e) {
        				// Some failures set a generic message instead of the mismatch message: a
        				// failed connection, an HTTP error status that makes getInputStream throw,
        				// or a body that is not a JSON object.
        				failure = "An unknown error occured, try again later";
        			}

        			// On success the badge number is saved in FM_Profile and every userAssets row
        			// is deleted. LaunchScreen is then started with the force_sync and no_delay
        			// extras, and this screen closes.
        			if(!error) {
        				Intent i = new Intent(Settings.this, LaunchScreen.class);
        				i.putExtra("force_sync", true);
        				i.putExtra("no_delay", true);
        				
        				SharedPreferences myPrefs = Settings.this.getSharedPreferences("FM_Profile", 0);
        	    		SharedPreferences.Editor prefsEditor = myPrefs.edit();
        	    		prefsEditor.putString("BadgeId", emailAddress);
        	    		prefsEditor.commit();
        	    		
        	    		UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userAssets WHERE 1");
        	    		
        				startActivity(i);
        				Settings.this.finish();
        				
        			} else {
        				// If a failure message was set, it is localized and shown. Otherwise the
        				// server rejected the pair, and the invalidBadgeMessage text is shown.
        				AlertDialog errorDialog = new AlertDialog.Builder(Settings.this)
        				.setTitle(SyncEngine.localizeString(settings, "Error"))
        				.setMessage(failure != null ? SyncEngine.localizeString(settings, failure) : SyncEngine.localizeString(settings, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."))
        				.setNegativeButton(SyncEngine.localizeString(settings, "OK"), null)
        				.create();

        				errorDialog.show();
        			}
        		}
        	})
        	.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null)
        	.create();
        	dialog.show();

		} else if (caption.equals(SyncEngine.localizeString(this, "Link Exhibitor Account"))) {
			// The exhibitor login screen opens only when an active network is connected and
			// available; otherwise a short toast explains why.
			if (connectivityCheck()) {
				Intent i = new Intent(this, ExhibitorLogin.class);
				startActivity(i);
        	} else {
        		Toast.makeText(this, SyncEngine.localizeString(this, "An internet connection is required to link your device"), Toast.LENGTH_SHORT).show();
        	}
		} else if (caption.equals(SyncEngine.localizeString(this, "Multi Device Sync"))) {
			Intent i = new Intent(this, MultiDeviceSync.class);
			// Started for a result so that onActivityResult can act on the outcome.
			startActivityForResult(i, MULTI_DEVICE_SYNC);
			
		} else if (caption.equals(SyncEngine.localizeString(this, "Set Availability"))) {
			Intent i = new Intent(this, ExhibitorAvailability.class);
			startActivity(i);
			
		} else if (caption.equals(SyncEngine.localizeString(this, "Select Language"))) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Select Language"));
			
			try {
				
				// If the show record has no features object, this chained lookup throws and the
				// outer catch skips the dialog. The same happens if full_locales or locales is
				// missing, or if a locale lacks a code or name.
				JSONObject languageSelectorLanguages = SyncEngine.getShowRecord(this).optJSONObject("features").optJSONObject("languageSelectorLanguages");
				JSONArray fullLocales = SyncEngine.getShowRecord(this).optJSONArray("full_locales");
				JSONArray partialLocales = SyncEngine.getShowRecord(this).optJSONArray("locales");
				
				// languages and languageCodes are filled in step, so a dialog index maps to the
				// code at the same index.
				ArrayList<String> languages = new ArrayList<String>();
				final ArrayList<String> languageCodes = new ArrayList<String>();
				
                // Sources are merged in order: full_locales, then locales, then the feature map. A
                // code already listed is skipped, so the first name seen for a code wins. Example:
                // full_locales with code fr named Français and a map entry French mapped to fr
                // yield one entry, Français.
                for( int i = 0; i < fullLocales.length(); ++i )
                {
                	JSONObject oneLocale = fullLocales.getJSONObject( i ); 
                	if (!languageCodes.contains(oneLocale.getString("code"))) {
                		languages.add(oneLocale.getString("name"));
                		languageCodes.add(oneLocale.getString("code"));
                	}
                }
				
                for( int i = 0; i < partialLocales.length(); ++i )
                {
                	JSONObject oneLocale = partialLocales.getJSONObject( i ); 
                	if (!languageCodes.contains(oneLocale.getString("code"))) {
                		languages.add(oneLocale.getString("name"));
                		languageCodes.add(oneLocale.getString("code"));
                	}
                }
                
				try {
					// The feature map goes from display name to code. If it is absent, the inner
					// catch logs the error and the locale entries are still offered.
					Iterator<String> languageKeys = languageSelectorLanguages.keys();
					for ( int i = 0; languageKeys.hasNext(); ++i )
					{
						String key = languageKeys.next();
						String code = languageSelectorLanguages.optString(key);
						if (!languageCodes.contains(code)) {
							languages.add(key);
							languageCodes.add(code);
        	    		}
					}
				} catch( Exception ex ) {
					ex.printStackTrace();
				}

				String[] x = new String[languages.size()];
				languages.toArray(x);

				builder.setItems(x, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int id) {
						
						String languageCode = languageCodes.get(id);
						
						if (languageCode != null) {
							
							SharedPreferences.Editor editor = getSharedPreferences("Prefs", 0).edit();
    						editor.putString("language", languageCode);
    						// The full code, such as en-US, is kept under language, and the part
    						// before the first hyphen, en, is kept under language_code.
    						String[] separated = languageCode.split("-");
    						if (separated.length > 0)
    							editor.putString("language_code", separated[0]);
    						else
    							editor.putString("language_code", languageCode);
    						
    						editor.commit();
    						
    						// The dashboard is reopened with CLEAR_TOP, which clears any
    						// activities above an existing dashboard instance in the task, and
    						// then this screen finishes.
    						Intent i = new Intent(Settings.this, ScreenRenderer.class);
    						i.putExtra("name", "dashboard");
    						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    						startActivity(i);
    						finish();
						}
					}
				});
				builder.show();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (caption.equals(SyncEngine.localizeString(this, "PrivacyPolicy"))) {
			// The privacy policy is opened through a URI whose scheme comes from the fm_shortcode
			// string resource; the URI is handed to FMUriLauncher.
			Uri uri = Uri.parse(getString(R.string.fm_shortcode) + "://privacyPolicy");
        	FMUriLauncher.launchUri(this, uri);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MULTI_DEVICE_SYNC) {
			// RESULT_OK is -1 on the platform. On that code the profile is flagged as edited and a
			// sync starts with this activity as delegate. A result code of 1 instead shows a
			// non-cancelable failure dialog, and any other code does nothing.
			if (resultCode == RESULT_OK) {
				SharedPreferences myPrefs = this.getSharedPreferences("FM_Profile", 0);
	    		SharedPreferences.Editor prefsEditor = myPrefs.edit();
	    		prefsEditor.putBoolean("FM_Profile_Edited", true);
	    		prefsEditor.commit();
	    		
	    		SyncEngine.sync(this, this, true);
	    		
			} else if (resultCode == 1) {
				new AlertDialog.Builder(this)
			    .setMessage(SyncEngine.localizeString(this, "multiDeviceSyncFail", "Your account could not be linked."))
			    .setCancelable(false)
			    .setPositiveButton(SyncEngine.localizeString(this, "Ok"), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			             dialog.dismiss();
			        }
			    })
			    .show();
			}
		}
	}
	
	private boolean connectivityCheck() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return ( i != null && i.isConnected() && i.isAvailable());
    }
	
	private void inviteYourFriends() {
		// The tap is logged before the email check, so it is recorded even when no email app is
		// available.
		UserDatabase.logAction(this, "Tapped Invite Friends Button");
		
		
		if (FMApplication.isIntentAvailable(this, Intent.ACTION_VIEW)) {		

			// The localized body falls back to a default that names the show and links its mobile
			// page; Html.fromHtml turns it into styled text for the email.
			String body = SyncEngine.localizeString(this,
										"inviteFriendsEmailBody",
										"I'm using the mobile app for " + 
										SyncEngine.getShowRecord(this).optString("name") +
										" and think you'd like it too.  Here is a link: \nhttp://m.followme.example/" + SyncEngine.abbreviation(this));
			
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			i.putExtra(Intent.EXTRA_SUBJECT,
					SyncEngine.localizeString(
												this,
												"inviteFriendsEmailSubject",
												"Check out the app for " + 
												SyncEngine.getShowRecord(this).optString("name")));
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			startActivity(Intent.createChooser(i, "Email:"));
		} else {
			
			// Without a handler, a dialog explains that an email account is needed; its OK button
			// only closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Email Account Needed"));
			builder.setMessage(SyncEngine.localizeString(
													this,
													"inviteFriendsNoEmailMessage",
													"You need an email account configured on your device to invite your friends."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.setCancelable(true);
			builder.show();
		}

	}
	

	private void emailNotes() {
		UserDatabase.logAction(this, "Tapped Email Notes Button");
		
		
		if (FMApplication.isIntentAvailable(this, Intent.ACTION_VIEW)) {
			String body = "";
			
			// Every note row is read, and only rows with non-empty text are added to the body.
			Cursor cur = UserDatabase.getDatabase(this).rawQuery("SELECT linkedName, notes, noteType, linkedId FROM userNotes", null);
			
			while (cur.moveToNext()) {
				if (cur.getString(1) != null && cur.getString(1).length() > 0) {
					// A meeting note is included only if its meeting row exists and is not marked
					// hidden with 1, so a note whose meeting is gone is left out.
					if (cur.getString(2).equals("meeting")) {
						Cursor meeting = UserDatabase.getDatabase(this).rawQuery("SELECT hidden FROM meetings WHERE serverId = ?", new String[]{cur.getString(3)});
						if (meeting.moveToFirst()) {
							if (meeting.getInt(0) != 1)
								body += cur.getString(0) + " " + SyncEngine.localizeString(this, "Notes") + ": <br>" + cur.getString(1).replaceAll("\\n", "<br>") + "<br><br>";
						}
						meeting.close();
					} else {
						// Each included note becomes its linked name, the localized word for
						// Notes, and its text with newlines turned into br tags, followed by a
						// blank line.
						body += cur.getString(0) + " " + SyncEngine.localizeString(this, "Notes") + ": <br>" + cur.getString(1).replaceAll("\\n", "<br>") + "<br><br>";
					}
				}
			}
			cur.close();
							
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The HTML body is turned back into plain text by Html.fromHtml and URI-encoded into
			// the mailto body. With no notes, the body is empty.
			i.setData(Uri.parse("mailto:?subject=Notes from " + getString(R.string.fm_shortcode) + "&body=" + Uri.encode(Html.fromHtml(body).toString())));
			try {
				startActivity(i);
			} catch (Exception e) {
				// If no activity handles the mailto view, startActivity throws and a toast says no
				// email app was found.
				Toast.makeText(this, SyncEngine.localizeString(this, "NoEmailApp", "No email application found on this device"), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			
		} else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Email Account Needed"));
			builder.setMessage(SyncEngine.localizeString(this, "You need an email account configured on your device to email your notes."));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.setCancelable(true);
			builder.show();
		}

	}

	/**
	 * Nothing runs when the sync started from onActivityResult finishes.
	 */
	@Override
	public void syncDone() {
		
	}

}
