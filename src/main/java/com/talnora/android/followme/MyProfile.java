/*
 * Lets the user edit a profile of name, email, title, company, phone, Twitter, picture and publish
 * flag, stored in the "FM_Profile" shared preferences, and keeps the screen open until the
 * required fields are filled. onCreate loads the saved values into the fields and registers the
 * activity as a text watcher, so each edit to a watched field reruns requiredFieldCheck. That
 * check marks empty required fields and enables the publish toggle only when they all pass.
 * Pressing an action bar item saves the fields, then either shows an alert and stays open, or
 * sends the profile, uploads the picture and finishes. The picture and contact pickers report back
 * through onActivityResult by request code, and the badge link button fetches a profile over HTTP
 * and writes it into the same preferences.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talnora.android.followme.asceports13.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for the buttons, the action bar and the watched text fields,
 * so every callback reads and writes the same fields and preferences.
 */
public class MyProfile extends TimedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener, TextWatcher
{
	/**
	 * Set in onCreate for this screen's checks; the static profileFilledOut works both out itself.
	 */
	private static boolean leadsEnabled;
	/**
	 * Set to true in onCreate when the treasureHunts table has at least one row. Like
	 * leadsEnabled, it adds the email-or-phone rule to requiredFieldCheck and decides whether
	 * email and phone are watched.
	 */
	private static boolean huntEnabled;
	private EditText etFName;
	private EditText etLName;
	private EditText etEmail;
	private EditText etTitle;
	private EditText etCompany;
	private EditText etPhone;
	private EditText etTwitter;
	private ToggleButton publishToggle;
	/**
	 * Error text passed to setError for every failed required field. It is built once in onCreate
	 * from the localized "Required" plus trailing spaces, coloured black.
	 */
	private SpannableStringBuilder ssbuilder;
	/**
	 * Application context kept from onCreate. It is used for sending user information and for
	 * rotating a newly picked bitmap.
	 */
	private Context ctx;
	
	/**
	 * Largest size passed to Utils.scaleImage, both for the saved picture and for a newly picked
	 * one.
	 */
	private static final int PROFILE_PIC_MAX_SIZE = 300;

	/**
	 * Set from the saved picture in onCreate; a chosen picture stays in memory until it is saved or
	 * the Delete action sets it back to null.
	 */
	private static String profilePictureUri = null;

	/**
	 * Preference keys in the "FM_Profile" file. FNAME, LNAME, EMAIL and PHONE are static because
	 * the static profileFilledOut reads them.
	 */
	private static String FNAME = "FM_First_Name";
	private static String LNAME = "FM_Last_Name";
	private static String EMAIL = "FM_Email";
	private String JOBTITLE = "FM_Job_Title";
	private String COMPANY = "FM_Company";
	private static String PHONE = "FM_Phone";
	private String TWITTER = "FM_Twitter";
	/**
	 * Written only by the badge link flow, from the server's "version" value.
	 */
	private String VERSION = "FM_Profile_Version";
	
	private String PROFILE_PICTURE = "FM_Profile_Picture";
	private String PUBLISH_PROFILE = "FM_Publish_Profile";
	/**
	 * Set to true on every save from the action bar, whether or not any field changed.
	 */
	private String PROFILE_EDITED = "FM_Profile_Edited";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
	 * picked image from a picked contact.
	 */
	final int PICTURE = 1;
	final int PICK_CONTACT = 2;
	
	private final ContactAbstractor mContactAbstractor;

	public MyProfile() {
		// The same abstractor builds the contact pick intent and later loads the chosen contact
		// from the returned URI.
		mContactAbstractor = ContactAbstractor.getInstance();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the error markers and the toggle state from the current field text after a
		// configuration change.
		requiredFieldCheck();
	}

	/**
	 * Marks each required field that is blank after trimming, using ssbuilder, and clears the mark
	 * once it is filled. First and last name are always required. With leads or hunts enabled,
	 * email or phone must be non-blank, and both are marked or cleared together. Example: first
	 * "Ann", last "  ", leads on, email "", phone "555": the last name is marked, email and phone
	 * are cleared, and the toggle is disabled.
	 */
	private void requiredFieldCheck() {
		boolean complete = true;

		if (etFName.getText().toString().trim().length() <= 0)
		{
			etFName.setError(ssbuilder);
			complete = false;
		}
		else {
			etFName.setError(null);
		}

		if (etLName.getText().toString().trim().length() <= 0)
		{
			etLName.setError(ssbuilder);
			complete = false;
		}
		else {
			etLName.setError(null);
		}

		if (leadsEnabled || huntEnabled) {
			int emailLength = etEmail.getText().toString().trim().length();
			int phoneLength = etPhone.getText().toString().trim().length();
			if (emailLength <= 0 && phoneLength <= 0) {
				etEmail.setError(ssbuilder);
				etPhone.setError(ssbuilder);
				complete = false;
			}
			else {
				etEmail.setError(null);
				etPhone.setError(null);
			}
		}
		
		// Reads the EditTexts, so this must not run before onCreate has assigned them.
		publishToggle.setEnabled(complete);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setTimedAction("My Profile");
		setContentView(R.layout.my_profile);
		ctx = getApplicationContext();

		leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);
		// Counts the stored treasure hunts. Any row makes email or phone required on this screen.
		Cursor treasureHunts = FMDatabase.getDatabase(this).rawQuery("SELECT COUNT(rowId) FROM treasureHunts", null);
		if (treasureHunts.moveToFirst() && treasureHunts.getInt(0) > 0) {
			huntEnabled = true;
		}
		treasureHunts.close();

		final Button linkbtn = (Button)findViewById(R.id.link_btn);
		
		// The link button shows only when "leadsAllowBadgeLink" is enabled (off by default). The
		// import button stays unless "importContactToProfile" is disabled (on by default).
		boolean showLinkBadge = SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false);
		if(!showLinkBadge) {
			linkbtn.setVisibility(View.GONE);
		}
		
		final Button importBtn = (Button) findViewById(R.id.import_btn);
		boolean showImportFromContacts = SyncEngine.isFeatureEnabled(this, "importContactToProfile", true);
		if (!showImportFromContacts) importBtn.setVisibility(View.GONE);
		linkbtn.setOnClickListener(this);
		
		Button pictureSelect = (Button)findViewById(R.id.pictureSelectButton);
		pictureSelect.setOnClickListener(this);
		pictureSelect.setText(SyncEngine.localizeString(this, "Select Picture"));

		final ActionBar ab = (ActionBar)findViewById(R.id.action_bar);
		ab.setOnItemPressedListener(this);

		String estring = SyncEngine.localizeString(this, "Required") + "     ";
		int ecolor = 0xFF000000;

		ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
		ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);

		// Mode 0 is Context.MODE_PRIVATE. Every method here opens this same file by name.
		final SharedPreferences myPrefs = getSharedPreferences("FM_Profile", 0);
		profilePictureUri = myPrefs.getString(PROFILE_PICTURE, null);
		
		if (myPrefs.getString(PROFILE_PICTURE, null) != null) {
			try {
				ImageView profilePicture = (ImageView) findViewById(R.id.profilePictureView);

				BitmapFactory.Options options=new BitmapFactory.Options();
				// Decodes at one eighth of the width and height. This applies only to content
				// URIs; paths ending in ".jpg" or ".png" are decoded at full size from the file.
				options.inSampleSize = 8;
				
				Bitmap bmp;
				String path = myPrefs.getString(PROFILE_PICTURE, null);
				if (path.endsWith(".jpg") || path.endsWith(".png")) {
                    bmp = BitmapFactory.decodeFile(path);
				}
				else {
				    InputStream is = getContentResolver().openInputStream(Uri.parse(myPrefs.getString(PROFILE_PICTURE, null)));
				    bmp = BitmapFactory.decodeStream(is,null,options);
				}
				// The bitmap is scaled to PROFILE_PIC_MAX_SIZE, then rotated using the saved value
				// parsed as a URI.
				profilePicture.setImageBitmap(
						Utils.autoRotateBitmap(this, 
								Utils.scaleImage(bmp, PROFILE_PIC_MAX_SIZE), 
								Uri.parse(myPrefs.getString(PROFILE_PICTURE, null))));
				profilePicture.setVisibility(View.VISIBLE);
								
				profilePictureUri = myPrefs.getString(PROFILE_PICTURE, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		final TextView toggleText = (TextView)findViewById(R.id.publish);
		publishToggle = (ToggleButton)findViewById(R.id.togPublish);

		// The publish controls appear only when "friendsAllowPublish" is enabled. Otherwise both
		// are hidden, and the enabling step at the end of onCreate is skipped.
		if(SyncEngine.isFeatureEnabled(this, "friendsAllowPublish", false)) {
			toggleText.setText(SyncEngine.localizeString(this, "publishProfileToAttendeeList", "Publish My Profile to People list"));
			publishToggle.setTextOn(SyncEngine.localizeString(this, "Yes"));
			publishToggle.setTextOff(SyncEngine.localizeString(this, "No"));

			// set the toggle to the value in the preferences
			publishToggle.setChecked(myPrefs.getBoolean(PUBLISH_PROFILE, false));
		} else {
			toggleText.setVisibility(View.GONE);
			publishToggle.setVisibility(View.GONE);
		}

		TextView FName = (TextView)findViewById(R.id.FirstName);
		FName.setText(SyncEngine.localizeString(this, "First Name"));
		etFName = (EditText)findViewById(R.id.firstname);
		etFName.setText(myPrefs.getString(FNAME, null));
		etFName.setHint(SyncEngine.localizeString(this, "First Name"));
		TextView LName = (TextView)findViewById(R.id.LastName);
		LName.setText(SyncEngine.localizeString(this, "Last Name"));
		etLName = (EditText)findViewById(R.id.lastname);
		etLName.setText(myPrefs.getString(LNAME, null));
		etLName.setHint(SyncEngine.localizeString(this, "Last Name"));
		TextView Email = (TextView)findViewById(R.id.Email);
		Email.setText(SyncEngine.localizeString(this, "Email"));
		etEmail = (EditText)findViewById(R.id.email);
		etEmail.setText(myPrefs.getString(EMAIL, null));
		etEmail.setHint(SyncEngine.localizeString(this, "Email"));
		TextView Title = (TextView)findViewById(R.id.Title);
		Title.setText(SyncEngine.localizeString(this, "Title"));
		etTitle = (EditText)findViewById(R.id.jobtitle);
		etTitle.setText(myPrefs.getString(JOBTITLE, null));
		etTitle.setHint(SyncEngine.localizeString(this, "Title"));
		TextView Company = (TextView) findViewById(R.id.Company);
		Company.setText(SyncEngine.localizeString(this, "Company"));
		etCompany = (EditText)findViewById(R.id.company);
		etCompany.setText(myPrefs.getString(COMPANY, null));
		etCompany.setHint(SyncEngine.localizeString(this, "Company"));
		TextView Phone = (TextView)findViewById(R.id.Phone);
		Phone.setText(SyncEngine.localizeString(this, "Phone"));
		etPhone = (EditText)findViewById(R.id.phone);
		etPhone.setText(myPrefs.getString(PHONE, null));
		etPhone.setHint(SyncEngine.localizeString(this, "Phone"));
		TextView Twitter = (TextView)findViewById(R.id.Twitter);
		Twitter.setText(SyncEngine.localizeString(this, "Twitter"));
		etTwitter = (EditText)findViewById(R.id.twitter);
		etTwitter.setText(myPrefs.getString(TWITTER, null));
		etTwitter.setHint(SyncEngine.localizeString(this, "Twitter"));

		// Watchers are added after the fields are filled, so loading saved text does not run the
		// check. Email and phone are watched only when requiredFieldCheck actually tests them.
		etFName.addTextChangedListener(this);
		etLName.addTextChangedListener(this);

		if (leadsEnabled || huntEnabled) {
			etEmail.addTextChangedListener(this);
			etPhone.addTextChangedListener(this);
		}

		if(publishToggle.getVisibility() != View.GONE){
			// The first enabled state comes from the saved preferences through profileFilledOut.
			// Error markers appear only after the first edit or save attempt.
			publishToggle.setEnabled(profileFilledOut(this));
		}
	}

	@Override
	 public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		requiredFieldCheck();
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	/**
	 * Judges the saved preferences, not the screen. Returns true when the first and last names are
	 * non-blank after trimming, and, when leads are enabled or treasureHunts has rows, when email
	 * or phone is non-blank too. Example: "Ann", "Lee", EMAIL "", PHONE missing, leads on gives
	 * false. Any exception yields false.
	 */
	public static boolean profileFilledOut(Context context) {
		try
		{
			SharedPreferences myPrefs = context.getSharedPreferences("FM_Profile", 0);
			
			if(SyncEngine.isFeatureEnabled(context, "leads", false) || FMDatabase.queryHasResults(context, "SELECT rowid FROM treasureHunts", null)) {
				return (myPrefs.getString(FNAME, null) != null 
						&& myPrefs.getString(FNAME, null).trim().length() > 0 
						&& myPrefs.getString(LNAME, null) != null 
						&& myPrefs.getString(LNAME, null).trim().length() > 0 
						&& ((myPrefs.getString(EMAIL, null) != null 
						&& myPrefs.getString(EMAIL, null).trim().length() > 0)
						|| (myPrefs.getString(PHONE, null) != null 
						&& myPrefs.getString(PHONE, null).trim().length() > 0)));
			}
			else
			{
				return (myPrefs.getString(FNAME, null) != null 
						&& myPrefs.getString(FNAME, null).trim().length() > 0 
						&& myPrefs.getString(LNAME, null) != null 
						&& myPrefs.getString(LNAME, null).trim().length() > 0);
			}
		}
		catch (Exception c)
		{
			c.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Compares each field's text with its saved value, reading a missing key as "", so an empty
	 * field with nothing stored counts as unchanged. The picture counts only when non-null and
	 * different from the stored one; a null picture alone is never a change.
	 */
	private boolean hasProfileChanged(SharedPreferences prefs) {
		return ((etFName.getText().toString().compareTo(prefs.getString(FNAME, "")) != 0) 
					|| (etLName.getText().toString().compareTo(prefs.getString(LNAME, "")) != 0) 
					|| (etEmail.getText().toString().compareTo(prefs.getString(EMAIL, "")) != 0) 
					|| (etTitle.getText().toString().compareTo(prefs.getString(JOBTITLE, "")) != 0) 
					|| (etCompany.getText().toString().compareTo(prefs.getString(COMPANY, "")) != 0) 
					|| (etPhone.getText().toString().compareTo(prefs.getString(PHONE, "")) != 0)
					|| (etTwitter.getText().toString().compareTo(prefs.getString(TWITTER, "")) != 0)
					|| ((profilePictureUri != null) && (profilePictureUri.compareTo(prefs.getString(PROFILE_PICTURE, "")) != 0)));
	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		final SharedPreferences myPrefs = getSharedPreferences("FM_Profile", 0);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();

		if (hasProfileChanged(myPrefs)) {
			// A changed profile clears "acceptedProfileSharing" and rewrites every field.
			// Otherwise only the publish and edited flags are written.
			prefsEditor.putBoolean("acceptedProfileSharing", false);
			prefsEditor.putString(FNAME, etFName.getText().toString());
			prefsEditor.putString(LNAME, etLName.getText().toString());
			prefsEditor.putString(EMAIL, etEmail.getText().toString());
			prefsEditor.putString(JOBTITLE, etTitle.getText().toString());
			prefsEditor.putString(COMPANY, etCompany.getText().toString());
			prefsEditor.putString(PHONE, etPhone.getText().toString());
			prefsEditor.putString(TWITTER, etTwitter.getText().toString());
			prefsEditor.putString(PROFILE_PICTURE, profilePictureUri);
			prefsEditor.putBoolean(PUBLISH_PROFILE, publishToggle.isChecked());
			prefsEditor.putBoolean(PROFILE_EDITED, true);
			// commit writes synchronously, so profileFilledOut below sees the values just saved.
			prefsEditor.commit();
		}
		else {
			prefsEditor.putBoolean(PUBLISH_PROFILE, publishToggle.isChecked());
			prefsEditor.putBoolean(PROFILE_EDITED, true);
			prefsEditor.commit();
		}
		
		// The check uses what was just saved. Blank required fields keep the activity open with an
		// alert, and requiredFieldCheck then marks which fields are missing.
		if (!profileFilledOut(this)) {
			new AlertDialog.Builder(this)
				.setTitle(SyncEngine.localizeString(this, "Your Profile"))
				.setMessage(SyncEngine.localizeString(this, "closeProfileMessage", "You must complete filling out your profile before leaving this activity."))
				.setPositiveButton(SyncEngine.localizeString(this, "OK"), null)
				.create().show();
			requiredFieldCheck();
		} else {
			// Only a complete profile is sent, along with the picture if one is selected.
			SyncEngine.sendUserInformation(ctx);
			if (profilePictureUri != null) {
				SyncEngine.uploadProfilePicture(this, Uri.parse(profilePictureUri));
			}
			
			Bundle extras = getIntent().getExtras();
			// When started with a "treasureHunt" extra, returns result 1 with a "uri" extra.
			// Example: hunt "h1", code "42" gives the fm_shortcode string followed by
			// "://huntCode?hunt=h1&code=42". Without "hunt" it ends in "?code=42".
			if (extras != null && extras.containsKey("treasureHunt")) {
				String huntUri = getString(R.string.fm_shortcode) + "://huntCode?";
				if (extras.containsKey("hunt")) {
					huntUri = huntUri + "hunt=" + extras.getString("hunt") + "&";
				}
				huntUri = huntUri + "code=" + extras.getString("code");
				Intent i = new Intent();
				i.putExtra("uri", huntUri);
				setResult(1, i);
			}
			
			finish();
		}
	}
	
	/**
	 * Opens an image picker over the internal media store. The choice comes back under the PICTURE
	 * request code.
	 */
	public void pickPicture() {
		startActivityForResult(
				new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI), 
				PICTURE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A picked image is decoded at one eighth size, scaled, rotated and previewed in a dialog.
		// "Use" only sets profilePictureUri and the view; preferences change when the action bar
		// saves. "Change" reopens the picker. "Cancel" keeps the earlier picture.
		if (resultCode==RESULT_OK && requestCode==PICTURE) {
			try {
				final Uri selectedImage = data.getData();
		    	final ImageView profileImageView = ((ImageView) findViewById(R.id.profilePictureView));
		    	BitmapFactory.Options options=new BitmapFactory.Options();
		    	options.inSampleSize = 8;
		    	InputStream is = getContentResolver().openInputStream(selectedImage);
		    	final Bitmap profileBitmap = Utils.autoRotateBitmap(ctx, 
		    			Utils.scaleImage(BitmapFactory.decodeStream(is, null, options), PROFILE_PIC_MAX_SIZE), selectedImage);

		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));
	    		ImageView imageView = new ImageView(this);
	    		imageView.setImageBitmap(profileBitmap);
	    		builder.setView(imageView);
				builder.setPositiveButton(SyncEngine.localizeString(this, "Use"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						profilePictureUri = selectedImage.toString();
						profileImageView.setImageBitmap(profileBitmap);
						profileImageView.setVisibility(View.VISIBLE);
					}
					
				});
				builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						pickPicture();
					}
					
				});
				builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null);
				builder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (resultCode == RESULT_OK && requestCode == PICK_CONTACT) {
			// Clears the fields before loading, so values the contact lacks end up empty. Twitter
			// is not cleared.
			resetEditTexts();
			final ContactInfo contactInfo = mContactAbstractor.loadContact(getContentResolver(), data.getData());

			if (contactInfo.getDisplayName() != null) {
				// Splits the display name on whitespace. The first token becomes the first name
				// and the last the last name; any tokens between are dropped. Email and phone
				// are copied only when the contact has a display name.
				String[] contactName = contactInfo.getDisplayName().split("\\s+");

				// Example: "Mary Ann Smith" gives first "Mary" and last "Smith". A single name
				// such as "Cher" fills only the first name.
				if (contactName.length > 0) {
					if (contactName[0] != null) {
	  	  				etFName.setText(contactName[0]);
					}
				}

				if (contactName.length > 1) {
					if (contactName[contactName.length - 1] != null) {
  	  					etLName.setText(contactName[contactName.length - 1]);
					}
				}

				if (contactInfo.getEmailAddress() != null) {
  	  				etEmail.setText(contactInfo.getEmailAddress());
				}

				if (contactInfo.getPhoneNumber() != null) {
  	  				etPhone.setText(contactInfo.getPhoneNumber());
				}
			}
		}
	}

	/**
	 * Empties every field except Twitter. The name fields' watchers rerun the check on each
	 * setText.
	 */
	private void resetEditTexts() {
		etCompany.setText("");
		etEmail.setText("");
		etFName.setText("");
		etLName.setText("");
		etPhone.setText("");
		etTitle.setText("");
	}

	/**
	 * Required by AdapterView.OnItemSelectedListener; nothing here acts on the selection.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Takes a View so it can serve as a click handler. The result returns under PICK_CONTACT.
	 */
	public void importContact(View v) {
		startActivityForResult(mContactAbstractor.getPickContactIntent(), PICK_CONTACT);
	}

	@Override
	public void onClick(View v) {
		final SharedPreferences myPrefs = getSharedPreferences("FM_Profile", 0);
		final SharedPreferences.Editor prefsEditor = myPrefs.edit();
		
		switch (v.getId()) {
		case R.id.link_btn:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.link_badge_dialog, null);
			final TextView badgeField = (TextView)textEntryView.findViewById(R.id.badge);
			final TextView lastNameField = (TextView)textEntryView.findViewById(R.id.last_name);

			new AlertDialog.Builder(this)
			    .setTitle("Link Account")
			    .setView(textEntryView)
			    .setPositiveButton("Link", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
		            	String badge = badgeField.getText().toString();
		            	String lastName = lastNameField.getText().toString();
		            	// The request carries the app abbreviation, the device ANDROID_ID, and the
		            	// URL-encoded badge and last name.
		            	String url = "https://m.eventapp.example/" + SyncEngine.abbreviation(MyProfile.this) + "linkBadge?device_id=" + Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID) + "&badge=" + Uri.encode(badge) + "&lastName=" + Uri.encode(lastName);
		            	
		            	JSONObject obj = null;
						// error stays true unless the body parses as JSON with "error" false. Any
						// exception while connecting, reading or parsing leaves it true and leads
						// to showError.
						boolean error = true;
						try {
							HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
							c.setConnectTimeout(30000);
							c.setReadTimeout(60000);
							c.setRequestMethod("GET");
							c.addRequestProperty("Content-Type", "application/json");
							c.setDoInput(true);
							c.connect();
							
							StringBuilder b = new StringBuilder();
							BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
							// Reads the whole body line by line. Newlines are kept, which JSON
							// parsing ignores.
							for (String oneLine; (oneLine = reader.readLine()) != null;) {
								b.append(oneLine);
								b.append('\n');
							}

			            	obj = new JSONObject(b.toString());
			            	error = obj.optBoolean("error", true);
						} catch (Exception e) {}
		            	
		            	if(!error) {
		            		try {
		            			JSONObject profile = obj.getJSONObject("profile");
		            			// Writes the linked profile into preferences and shows it in the
		            			// fields; a missing JSON key is stored as "" (version as 1).
		            			prefsEditor.putString(FNAME, profile.optString("first_name", ""));
		            			prefsEditor.putString(LNAME, profile.optString("last_name", ""));
		            			prefsEditor.putString(EMAIL, profile.optString("email", ""));
		            			prefsEditor.putString(JOBTITLE, profile.optString("title", ""));
		            			prefsEditor.putString(COMPANY, profile.optString("company", ""));
		            			prefsEditor.putString(PHONE, profile.optString("phone", ""));
		            			prefsEditor.putString(TWITTER, profile.optString("twitter_profile", ""));
		            			prefsEditor.putInt(VERSION, profile.optInt("version", 1));
		            			prefsEditor.commit();
		            			// Refills the fields from the values just committed. This path
		            			// does not set PROFILE_EDITED, and it leaves the picture and
		            			// publish flag as they were.
		            			etFName.setText(myPrefs.getString(FNAME, ""));
		            			etLName.setText(myPrefs.getString(LNAME, ""));
		            			etEmail.setText(myPrefs.getString(EMAIL, ""));
		            			etTitle.setText(myPrefs.getString(JOBTITLE, ""));
		            			etCompany.setText(myPrefs.getString(COMPANY, ""));
		            			etPhone.setText(myPrefs.getString(PHONE, ""));
		            			etTwitter.setText(myPrefs.getString(TWITTER, ""));
		            		} catch (JSONException e) {
		            			e.printStackTrace();
		            			showError();
		            		}	
		            	}
						else {
							showError();
						}
			        }
			    })
			    .setNegativeButton("Cancel", null)
			    .create().show();
			break;
		// With a picture already chosen, offers change, delete or cancel. Otherwise it opens the
		// picker directly.
		case R.id.pictureSelectButton:
			if (profilePictureUri != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "Profile Picture"));
				builder.setMessage(SyncEngine.localizeString(this, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
				builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null);
				builder.setNeutralButton(SyncEngine.localizeString(this, "Change"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						pickPicture();
					}
					
				});
				builder.setPositiveButton(SyncEngine.localizeString(this, "Delete"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Delete takes effect at once: the server copy, the in-memory value and
						// the stored key are all removed, unlike "Use", which waits for the save.
						SyncEngine.deleteProfilePicture(MyProfile.this);
						profilePictureUri = null;
						getSharedPreferences("FM_Profile", 0).edit().remove(PROFILE_PICTURE).commit();
						findViewById(R.id.profilePictureView).setVisibility(View.GONE);
					}
					
				});
				builder.show();
			} else {
				pickPicture();
			}
			break;
		}
		
	}

    /**
     * Shown when the badge link request fails, returns an error, or lacks a "profile" object.
     */
    private void showError() {
        new AlertDialog.Builder(MyProfile.this)
                .setTitle("Error")
                .setMessage("Your badge could not be linked. Please re-check your settings and try again.")
                .setNegativeButton("OK", null)
                .create().show();
    }
}
