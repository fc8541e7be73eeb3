/*
 * Shows a splash image while show data syncs, then sends the user into the app. onStart checks
 * connectivity, free storage and whether a show abbreviation is set, then initializeApp either
 * asks for an unlock login or calls handleSync. handleSync starts the sync and the minimum-display
 * timers, and the sync engine later calls back syncDone. syncDone caches images, may offer an
 * update and calls launchMainActivity. The fields syncFinished, launchNewActivity and
 * artificialDelayTimer are read and written on the UI thread by both syncDone and the delay
 * timer's posted runnable, so the main screen opens only after both the sync and the delay are
 * done, whichever ends last.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.talnora.android.followme.asceports13.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Acts as the sync engine's delegate; syncDone is the callback it receives when a sync attempt
 * ends.
 */
public class LaunchScreen extends Activity implements SyncEngine.Delegate {

    /**
     * Set in onCreate to the newest instance and used by getContext and by several dialogs; it
     * stays null until the first onCreate runs.
     */
    static Context ctx;
    /**
     * Non-null while the minimum splash delay is still pending; the timer's UI runnable sets it
     * back to null. It is never created when the intent carries "no_delay", so syncDone then
     * treats the delay as already over.
     */
    private Timer artificialDelayTimer;
    /**
     * Fires after one delay interval and swaps the bundled splash for the cached sponsor image.
     */
    private Timer sponsorLaunchTimer;
    /**
     * Cleared at the start of handleSync and set true by syncDone on both success and failure; the
     * delay timer reads it to decide whether it should launch.
     */
    private boolean syncFinished;
    private Handler handler;
    /**
     * True only while the sync has finished and nothing else has taken over the launch. An update
     * dialog clears it, a sync failure clears it, and the syncDone launch path clears it.
     */
    private boolean launchNewActivity;
    /**
     * Splash bitmap decoded at the target size; onCreate resets it, the sponsor timer replaces it
     * and onStop drops it.
     */
    static Bitmap scaledImage;

    /**
     * Returns whichever instance ran onCreate last, or null before any has.
     */
    public static android.content.Context getContext() {
        return ctx;
    }

    /**
     * If an update is offered, a dialog takes over and launchNewActivity is cleared, so neither
     * the tail of this method nor the delay timer opens the main screen. The required-update
     * dialog has only a Download button and cannot be cancelled, so the user cannot get past it
     * into the app. The optional dialog's "Not Now" button launches directly. After that, usable
     * data leads to caching and a launch, and missing data leads to an error dialog.
     */
    public void syncDone() {
        launchNewActivity=true;
        syncFinished = true;
        MapRouter.reloadRoutes();
        if(SyncEngine.isUpdateAvailable()) {
            if(SyncEngine.isUpdateRequired()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchScreen.this);
                builder.setTitle(SyncEngine.localizeString(LaunchScreen.this,"updateRequiredTitle","An update is required"));
                builder.setMessage(SyncEngine.localizeString(LaunchScreen.this,"updateRequiredMessage","An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
                builder.setPositiveButton(SyncEngine.localizeString(LaunchScreen.this,"Download"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With store access, the download button searches the store by this
                        // package name; otherwise it opens a web page whose path is built from the
                        // show abbreviation.
                        if(SyncEngine.checkIfMarketAccess(ctx)) {
                    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + getPackageName()));
                    		startActivity(i);
                    	} else {
                    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.appvendor.example/" + SyncEngine.abbreviation(LaunchScreen.this) + "/android"));
                    		startActivity(i);
                    	}
                    }
                });
                builder.setCancelable(false);
                AlertDialog dlg = builder.create();
                dlg.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchScreen.this);
                builder.setTitle(SyncEngine.localizeString(LaunchScreen.this,"updatedAvailableTitle","An update is available"));
                builder.setMessage(SyncEngine.localizeString(LaunchScreen.this,"updateAvailableMessage","An update to this application is available in the Market. Click Download to view the update inside of the Market"));
                builder.setPositiveButton(SyncEngine.localizeString(LaunchScreen.this,"Download"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(SyncEngine.checkIfMarketAccess(ctx)) {
                    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + getPackageName()));
                    		startActivity(i);
                    	} else {
                    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.appvendor.example/" + SyncEngine.abbreviation(LaunchScreen.this) + "/android"));
                    		startActivity(i);
                    	}
                    }
                });
                builder.setNegativeButton(SyncEngine.localizeString(LaunchScreen.this,"Not Now"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Launches before dismissing, because the dialog is the only thing still
                    	// holding the launch once launchNewActivity has been cleared below.
                    	launchMainActivity();
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);
                AlertDialog dlg = builder.create();
                dlg.show();
            }
    
            // Runs after either dialog is shown, so the later launch check in this method and the
            // delay timer both skip launching.
            launchNewActivity = false;
        }
        
        // A valid database together with a show record counts as usable data; anything less shows
        // the first-launch failure dialog.
        if(FMDatabase.isValidDatabase(LaunchScreen.this) && SyncEngine.getShowRecord(LaunchScreen.this)!=null) {
        	// Clears cached track and session-type results so later lookups read the freshly
        	// synced database.
        	FMDatabaseConveniences.resetTrackCache();
        	FMDatabaseConveniences.resetCachedSessionType();
        	
        	SQLiteDatabase db = FMDatabase.getDatabase(this);
        	
			// Only after new data arrived, the newest alert already in the past becomes the stored
			// baseline. Dates are compared in seconds: a clock of 1,234,567 ms becomes 1234, so
			// only alerts dated before second 1234 qualify, and the latest of those wins.
			if(SyncEngine.downloadedUpdates()){
        	    // look at the largest date that is in the past, use its ID
            	Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[] { Long.toString((new Date().getTime())/1000) });
            	if(c.moveToFirst()) {
            		// Saved as a string under "LatestAlertId" in the "Prefs" file; if no alert is
            		// in the past, the old value is kept.
            		SharedPreferences prefs = LaunchScreen.this.getSharedPreferences("Prefs", 0);
            		SharedPreferences.Editor pedit = prefs.edit();
            		pedit.putString("LatestAlertId", c.getString(0));
            		pedit.commit();        		
            	} 
        	    c.close();
        	}
    	    // Pre-caches every place's background image, skipping rows where the column is NULL.
    	    Cursor c = db.rawQuery("SELECT backgroundImage FROM places", null);
    	    while(c.moveToNext()) {
    	    	if(!c.isNull(0)) {
    	    		ImageCaching.cacheURL(LaunchScreen.this, c.getString(0), null);
    	    	}
    	    }
    	    c.close();
        	// The sponsor images are cached here so that a later handleSync or forced-sync
        	// onCreate can find them in the cache.
        	JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this);
        	if(show.has("sponsor_launch_url")) {
        		ImageCaching.cacheURL(LaunchScreen.this, show.optString("sponsor_launch_url"), null);
        	}
        	if(show.has("sponsor_logo_url")) {
        		ImageCaching.cacheURL(LaunchScreen.this, show.optString("sponsor_logo_url"), null);
        	}
        	// Launches here only if no update dialog cleared the flag and the delay timer has
        	// already fired or was never created. If the timer is still pending, its runnable sees
        	// syncFinished true and launches instead.
        	if(launchNewActivity && artificialDelayTimer==null) {
        		launchNewActivity = false;
        		launchMainActivity();
        	} else {
        		// Also reached when an update dialog cleared launchNewActivity, even though no
        		// timer is running.
        		System.out.println("Sync finished, but timer appears to be alive");
        	}
        } else {
        	// Non-cancellable failure dialog: OK closes the activity, and Email opens a mail draft
        	// and then closes it.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SyncEngine.localizeString(this, "internetRequiredTitle", "Internet is required to initialize this app"));
            builder.setMessage(SyncEngine.localizeString(this, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
            builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		finish();
            	}
            });

            builder.setNegativeButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		Intent i = new Intent(Intent.ACTION_VIEW);
            		// The subject and body are URI-encoded separately. The body ends with the sync
            		// engine's log, so the message carries the error details.
            		i.setData(Uri.parse("mailto:support%2Bandroid@appvendor.example?subject="+
            				Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "Error Downloading Updates on Android for ") + (getString(R.string.app_name)))+
            				"&body="+ Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "If you have any information that may help us, please add a message before the error log") + ":\n\n\n\n" + SyncEngine.localizeString(LaunchScreen.this, "Error Log") + ":\n" + SyncEngine.getSyncLog())));
                    startActivity(i);
                    finish();
            	}
            });

            builder.setCancelable(false);
            AlertDialog dlg = builder.create();
            dlg.show();
            // Marks the sync as finished but not launchable, so a delay timer that fires later
            // only logs.
            syncFinished = true;
            launchNewActivity = false;
        }
    }
    /**
     * Installs the alert alarm once, starts the downloads service if needed, then routes. A
     * "launch_uri" extra opens that URI. Otherwise the dashboard is shown through ScreenRenderer
     * when the "screens" feature is on (default true), or Main is shown. Each branch finishes this
     * activity so the splash leaves the back stack.
     */
    private void launchMainActivity() {
    	if(!AlertBootReceiver.installed) {
    		AlertBootReceiver.installAlarm(this);
    	}
    	DownloadsManager.startServiceIfNeeded(this);
    	Bundle extras = getIntent().getExtras();
    	if(extras!=null && extras.containsKey("launch_uri")) {
    		Uri uri = Uri.parse(extras.getString("launch_uri"));
    		FMUriLauncher.launchUri(ctx, uri);
    		finish();
    	} else {
    		if(SyncEngine.isFeatureEnabled(LaunchScreen.this, "screens", true)) {
    			Intent sr = new Intent(LaunchScreen.this, ScreenRenderer.class);
    			sr.putExtra("name", "dashboard");
    			sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(sr);
    		} else {
    			Intent main = new Intent(LaunchScreen.this, Main.class);
    			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(main);
    		}
            finish();
    	}
    }


    /**
     * Chooses and decodes the splash image at a size derived from the screen; syncing starts later
     * from onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false,false);
        handler = new Handler();
        
        // Stored before any dialog or static caller can use it.
        LaunchScreen.ctx = this;
        scaledImage = null;

        setContentView(R.layout.launch_screen);
        
        ImageView image = (ImageView) findViewById(R.id.image);

        float bitmapHeight;
        float bitmapWidth;
        // Target decode size follows the screen's aspect ratio. For a 720x1280 screen the shorter
        // side is below 1152, so the width is 1152 and the height is 720/1280*1152 = 648. For
        // 1600x2560 the height is 2048 and the width is 1600/2560*2048 = 1280.
        float screenWidth = LaunchScreen.this.getResources().getDisplayMetrics().widthPixels;
        float screenHeight = LaunchScreen.this.getResources().getDisplayMetrics().heightPixels;
        //using/scaling a 1152/2048 image depending on resolution.
        if (Math.min(screenWidth, screenHeight)<1152) {
            bitmapWidth = 1152;
            bitmapHeight = (screenWidth/screenHeight)*bitmapWidth;   
        } else {
            bitmapHeight = 2048;
            bitmapWidth = (screenWidth/screenHeight)*bitmapHeight;   
        }
        // The sponsor image is shown at once only on a forced sync and only if it is already
        // cached; otherwise the bundled launch_screen drawable is used.
        if(extras!=null && extras.containsKey("force_sync") && show!=null && ImageCaching.imageForURL(LaunchScreen.this, show.optString("sponsor_launch_url"), false)!=null) {
        	scaledImage = Utils.decodeSampledBitmapFromURL(ImageCaching.localPathForURL(LaunchScreen.this, show.optString("sponsor_launch_url"), true), (int)bitmapWidth, (int)bitmapHeight);
        	int[] dimensions = Utils.getDimensionsOfBitmapFromURL(ImageCaching.localPathForURL(LaunchScreen.this, show.optString("sponsor_launch_url"), true));
        	// A source of exactly 2048x2048 is centred without scaling; any other size is shrunk
        	// to fit inside the view.
        	if(dimensions[0]==2048 && dimensions[1]==2048) {
        		image.setScaleType(ScaleType.CENTER);
        	} else {
        		image.setScaleType(ScaleType.CENTER_INSIDE);
        	}
        	if(scaledImage!=null) 
        		image.setImageBitmap(scaledImage);
        	// Records that the sponsor page was shown, together with its URL.
        	UserDatabase.logAction(getApplicationContext(),"Showing Sponsor Page", show.optString("sponsor_launch_url"));
        } else {
        	int[] dimensions = Utils.getDimensionsOfBitmapFromResource(getResources(), R.drawable.launch_screen);
	        scaledImage = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.launch_screen, (int)bitmapWidth, (int)bitmapHeight);
	        if(dimensions[0]==2048 && dimensions[1]==2048) {
        		image.setScaleType(ScaleType.CENTER);
        	} else {
        		image.setScaleType(ScaleType.CENTER_INSIDE);
        	}
            image.setImageBitmap(scaledImage);

        }
    }
    
    /**
     * Releases the static reference to the splash bitmap whenever the activity stops.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	if(scaledImage != null)
			scaledImage = null;
    }
    
    /**
     * Starts the sync. Unless the intent has "no_delay", it also starts a minimum-display timer of
     * sponsor_resume_duration seconds (fallback 1.5), doubled when a sponsor image is cached: 1.5
     * gives 1500 ms, or 3000 ms with a sponsor. In the sponsor case, a second timer at the single
     * duration swaps in the sponsor image, so each image shows for about half the time.
     */
    public void handleSync() {
        Bundle extras = getIntent().getExtras();
        syncFinished = false;
        JSONObject show = SyncEngine.getShowRecord(this, false,false);
        boolean displayedSponsorLaunch = false;
        // Counts as displayable only if the image is already cached; the false argument asks the
        // cache for its current copy only.
        if(show!=null && show.has("sponsor_launch_url")) {
    		Bitmap img = ImageCaching.imageForURL(this, show.optString("sponsor_launch_url"), false);
    		if(img!=null) {
    			displayedSponsorLaunch = true;
    		}
    	}
        boolean hadNoDelay = true;
        if(extras==null || !extras.containsKey("no_delay")) {
        	hadNoDelay = false;
        	artificialDelayTimer = new Timer();
        	artificialDelayTimer.schedule(new TimerTask() {

        		@Override
        		public void run() {
        			// TimerTask runs on a timer thread, so the work is posted to the handler
        			// created in onCreate and the views and flags are touched only on the UI
        			// thread.
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
        			// Clearing the field first tells syncDone that the delay is over. This is
        			// posted to the UI thread, where syncDone also runs.
        			artificialDelayTimer = null;
        			// If the sync has not finished yet, nothing launches here; syncDone will
        			// launch later because it finds the timer field already null.
        			if(syncFinished) {
        				if(launchNewActivity) {
        					launchMainActivity();
        					System.out.println("Launching main activity from timer");
        				} else {
        					System.out.println("Sync finished, but launchNewActivity is false");
        				}
        			} else {
        				System.out.println("Displaying progress bar...");
        			}
        				}
        			});
        		}
        	} , (long) (displayedSponsorLaunch?SyncEngine.positiveFloatNamed(LaunchScreen.this, "sponsor_resume_duration", 1.5f)*2*1000:SyncEngine.positiveFloatNamed(LaunchScreen.this, "sponsor_resume_duration", 1.5f)*1000));
        	// Created only when the sponsor image was found in the cache above.
        	if(displayedSponsorLaunch) {
        		sponsorLaunchTimer = new Timer();
        		sponsorLaunchTimer.schedule(new TimerTask() {
        			@Override
        			public void run() {
        				handler.post(new Runnable() {
							@Override
							public void run() {
								// Re-reads the show record when the timer fires rather than using
								// the one captured at scheduling time.
								JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false,false);
						        if(show!=null && show.has("sponsor_launch_url")) {
						        	ImageView image = (ImageView) findViewById(R.id.image);
						            float bitmapHeight;
						            float bitmapWidth;
						            float screenWidth = LaunchScreen.this.getResources().getDisplayMetrics().widthPixels;
						            float screenHeight = LaunchScreen.this.getResources().getDisplayMetrics().heightPixels;
						            //using/scaling a 1152/2048 image depending on resolution.
						            if (Math.min(screenWidth, screenHeight)<1152) {
						                bitmapWidth = 1152;
						                bitmapHeight = (screenWidth/screenHeight)*bitmapWidth;   
						            } else {
						                bitmapHeight = 2048;
						                bitmapWidth = (screenWidth/screenHeight)*bitmapHeight;   
						            }
						        	// Decodes with the same screen-based sizing as onCreate.
						        	int[] dimensions = Utils.getDimensionsOfBitmapFromURL(ImageCaching.localPathForURL(LaunchScreen.this, show.optString("sponsor_launch_url"), true));
						        	LaunchScreen.scaledImage = Utils.decodeSampledBitmapFromURL(ImageCaching.localPathForURL(LaunchScreen.this, show.optString("sponsor_launch_url"), true), (int)bitmapWidth, (int)bitmapHeight);
						            // The bundled splash stays up if the sponsor image fails to
						            // decode.
						            if(scaledImage!=null) {
						            	if(dimensions[0]==2048 && dimensions[1]==2048) {
							        		image.setScaleType(ScaleType.CENTER);
							        	} else {
							        		image.setScaleType(ScaleType.CENTER_INSIDE);
							        	}
							        	image.setImageBitmap(scaledImage);
							            UserDatabase.logAction(getApplicationContext(),"Showing Sponsor Page", show.optString("sponsor_launch_url"));
						            }
						        }					
							}
        				});
        			}
        		}, (long) (SyncEngine.positiveFloatNamed(LaunchScreen.this, "sponsor_resume_duration", 1.5f)*1000));
        	}
        } 
        SharedPreferences gcmPrefs = getSharedPreferences("GCM", 0);
        // && binds tighter than ||, so either a "force_sync" extra or the GCM "forceSync"
        // preference forces a full sync; otherwise autosync decides.
        if(extras!=null && extras.containsKey("force_sync") || gcmPrefs.getBoolean("forceSync", false)) {
        	SyncEngine.sync(this, this, hadNoDelay);
        } else {
        	// The expression passes hadNoDelay unchanged.
        	SyncEngine.autosync(this, this, hadNoDelay?true:false);
        }
    }
    
    /**
     * Shows a non-cancellable login dialog with username and password fields. Pressing Done, or
     * the Enter key in either field, calls checkUnlock; Cancel closes the activity.
     */
    private void handleUnlock() {
    	final View textEntryView = LayoutInflater.from(this).inflate(R.layout.unlock_dialog, null);
    	TextView username = (TextView)textEntryView.findViewById(R.id.username);
    	username.setHint(SyncEngine.localizeString(this, "Username"));
    	TextView passcodeField = ((TextView)textEntryView.findViewById(R.id.unlock_code));
    	passcodeField.setHint(SyncEngine.localizeString(this, "Password"));
    	OnEditorActionListener exampleListener = new OnEditorActionListener() {

    		@Override
    		public boolean onEditorAction(TextView view, int actionId,
    				KeyEvent event) {
    			// IME_NULL is the action id reported for the Enter key. Returning false lets the
    			// field keep its default handling.
    			if(actionId==EditorInfo.IME_NULL) {
    				TextView codeField = ((TextView)textEntryView.findViewById(R.id.unlock_code));
    				String code = codeField.getText().toString();
    				TextView usernameField = ((TextView)textEntryView.findViewById(R.id.username));
    				String username = usernameField.getText().toString();
    				checkUnlock(code, username);
    			}
    			return false;
    		}
    	};
    	username.setOnEditorActionListener(exampleListener);
    	passcodeField.setOnEditorActionListener(exampleListener);
    	
        new AlertDialog.Builder(LaunchScreen.this)
        .setTitle(SyncEngine.localizeString(this, "Login"))
        .setView(textEntryView)
        .setPositiveButton(SyncEngine.localizeString(this, "Done"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	TextView codeField = ((TextView)textEntryView.findViewById(R.id.unlock_code));
				String code = codeField.getText().toString();
				TextView usernameField = ((TextView)textEntryView.findViewById(R.id.username));
				String username = usernameField.getText().toString();
				checkUnlock(code, username);
            }
        })
        .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	finish();                
            }
        })
        .setCancelable(false)
        .create().show();
    }
    
    /**
     * Sends a GET request with the code URI-encoded into the path and the username URI-encoded as
     * a query parameter, then parses the body as JSON. A result of "OK" starts the sync and stores
     * "unlocked". Any other result, and any exception, reopens the login dialog.
     */
    public void checkUnlock(String code, String username) {
    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	try {
    		HttpGet method = new HttpGet(new URI("https://m.appvendor.example/" + SyncEngine.abbreviation(this) + "/unlock/" + Uri.encode(code) + "?username=" + Uri.encode(username)));
        	HttpResponse response = httpClient.execute(method);
        	InputStream in = response.getEntity().getContent();
            StringBuilder sb = new StringBuilder();

            byte[] buffer = new byte[1024];
            int len;
            // Appends one char per byte until read returns 0 or -1.
            do {
                len = in.read(buffer);
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        sb.append((char) buffer[i]);
                    }

                }
            } while (len > 0);
            String value = sb.toString();
            JSONObject unlockResult = new JSONObject(value);
            if(unlockResult.optString("result").equals("OK")) {
            	// The sync starts before the flag is saved; the early return skips reopening the
            	// dialog.
            	handleSync();
            	// These are the activity's own preferences, the same file initializeApp checks
            	// with contains("unlocked").
            	SharedPreferences prefs = getPreferences(0);
            	SharedPreferences.Editor editPrefs = prefs.edit();
            	editPrefs.putBoolean("unlocked", true);
            	editPrefs.commit();
            	return;
            }
    	} catch (Exception e) {
    		
		}
    	// Reached on any result other than "OK" and after any caught exception.
    	handleUnlock();
    }
    /**
     * When the "locked" string resource is "true", the login is required until the "unlocked" key
     * exists; only the key's presence is checked, not its value.
     */
    private void initializeApp() {
    	if(getResources().getString(R.string.locked).equals("true")) {
        	if(!getPreferences(0).contains("unlocked")) {
        		handleUnlock();
        	} else {
        		handleSync();
        	}
        } else {
        	handleSync();
        }
    }
    
    /**
     * Runs each time the activity becomes visible. With no connectivity, and either no usable data
     * or a forced sync, it shows an offline dialog. Otherwise it shows the low-storage warning,
     * asks for the abbreviation, or goes straight to initializeApp.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	Bundle extras;
    	if(getIntent().getExtras()!=null) {
    		extras= getIntent().getExtras();
    	} else {
    		// An empty Bundle lets the containsKey checks below run without a null test.
    		extras = new Bundle();
    	}
    	if(!Utils.connectivityCheck(this) && (!FMDatabase.isValidDatabase(this) || SyncEngine.getShowRecord(this)==null || extras.containsKey("force_sync"))) {
    		// True when data already exists, so only a refresh failed rather than the first
    		// download.
    		boolean isUpdateDownload = (FMDatabase.isValidDatabase(this) && SyncEngine.getShowRecord(this)!=null)?true:false; 
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if(isUpdateDownload) {
            	builder.setTitle(SyncEngine.localizeString(this, "internetRequiredUpdateTitle", "Internet is required to update this app"));
            	builder.setMessage(SyncEngine.localizeString(this, "internetRequiredUpdateMessage", "An error has occurred downloading data for this app. This app requires internet connectivity to download new data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));	
            } else {
	            builder.setTitle(SyncEngine.localizeString(this, "internetRequiredTitle", "Internet is required to initialize this app"));
	            builder.setMessage(SyncEngine.localizeString(this, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));
            }
            final boolean _isUpdateDownload = isUpdateDownload;
            builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		// With existing data, OK still opens the dashboard offline; on a first launch
            		// it just closes the activity.
            		if(_isUpdateDownload) {
            			Intent i = new Intent(LaunchScreen.this, ScreenRenderer.class);
        				i.putExtra("name", "dashboard");
        				startActivity(i);
                        finish();
            		} else {
            			finish();
            		}
            	}
            });

            builder.setNegativeButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		Intent i = new Intent(Intent.ACTION_VIEW);
            		i.setData(Uri.parse("mailto:support%2Bandroid@appvendor.example?subject="+
            				android.net.Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "Error Downloading Updates on Android for ") + (getString(R.string.app_name)))+
            				"&body="+ android.net.Uri.encode(SyncEngine.localizeString(LaunchScreen.this, "If you have any information that may help us, please add a message before the error log") + ":\n\n\n\n" + SyncEngine.localizeString(LaunchScreen.this, "Error Log") + ":\n" + SyncEngine.getSyncLog())));
                    	startActivity(i);
                    	finish();
            	}
            });

            builder.setCancelable(false);
            builder.create().show();
    	} else {
    		final SharedPreferences prefs = getSharedPreferences("Profile",0);
        	// Warns when getStorageSpace reports under 20, matching the 20 MB in the message. The
        	// "storageNagSeen" flag in "Profile" prefs makes the warning appear only until the
        	// user chooses Continue once.
        	if(SyncEngine.getStorageSpace() < 20 && !prefs.getBoolean("storageNagSeen", false)) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        		builder.setTitle("More storage space necessary");
        		builder.setMessage("Your phone is very low on storage space. For best performance, please have a minimum of 20 MB free on your device.");
        		builder.setCancelable(false);
        		builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
        		           public void onClick(DialogInterface dialog, int id) {
        		        	   finish();
        		           }
        		       });
        		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
         		           public void onClick(DialogInterface dialog, int id) {
         		        	 prefs.edit().putBoolean("storageNagSeen", true).commit();
         		        	   initializeApp();
         		           }
         		       });
        		
        		builder.show();
        	} else {
        	    // Ask for a show abbreviation if none is configured yet.
				if(SyncEngine.abbreviation(this)==null) {
					// Once the dialog accepts an abbreviation, it calls initializeApp itself.
					showAbbreviationDialog();
				} else {
					initializeApp();
				}
        	}
    	}

    }
    /**
     * Reuses the unlock layout: it hides the username field and clears the password masking on the
     * code field so the abbreviation is visible. A non-empty entry is checked against the server,
     * and the dialog waits for the result with get(). A valid entry is saved and startup
     * continues. An invalid one shows a toast and reopens the dialog. An empty entry falls back to
     * "test-show". If get() throws, the stack trace is printed and nothing further happens.
     */
    public void showAbbreviationDialog() {
    	final View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
        ((TextView)textEntryView.findViewById(android.R.id.text1)).setText("Please enter which show abbreviation to use");
        ((EditText)textEntryView.findViewById(R.id.username)).setVisibility(View.GONE);
        final EditText tv = ((EditText)textEntryView.findViewById(R.id.unlock_code));
        tv.setHint("Show Abbreviation");
        tv.setTransformationMethod(null);
        new AlertDialog.Builder(ctx)
        .setTitle("Which Show")
        .setView(textEntryView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferences prefs = getSharedPreferences("Prefs", 0);
                final SharedPreferences.Editor editor = prefs.edit();
                
                if(tv.getText().toString().length() > 0) {
                    CheckAbbrevationTask cat = new CheckAbbrevationTask(tv.getText().toString());
                    cat.execute();
                    try {
                    	if(cat.get().booleanValue()) {
                    		// The server check used the raw text, but underscores are stored as
                    		// hyphens: "my_show" is saved as "my-show" under "fm_abbreviation".
                    		editor.putString("fm_abbreviation", tv.getText().toString().replace("_", "-"));
                            editor.commit();
                            initializeApp();
                    	} else {
                    		Toast.makeText(ctx, "Invalid abbreviation", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            showAbbreviationDialog();                        	
                    	}
                }catch (Exception e) {
                	e.printStackTrace();
                }
                } else {
                	editor.putString("fm_abbreviation", "test-show");
                    editor.commit();
                    initializeApp();
                }
            }
        }).create().show();
    }
    
    /**
     * Checks on a background thread whether an abbreviation exists by requesting its
     * currentVersion data path. The abbreviation is inserted into the URL unencoded.
     */
    private class CheckAbbrevationTask extends AsyncTask<Void, Void, Boolean> {
    	String abbreviation;
    	public CheckAbbrevationTask(String abbreviation) {
    		this.abbreviation = abbreviation;
    	}
		@Override
		public Boolean doInBackground(Void... params) {
			Boolean b;
			try {
				URL url = new URL("http://api.appvendor.example/" + abbreviation + "/data/currentVersion");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection(); 
				connection.setRequestMethod("GET");
				connection.connect();
				// Only HTTP 200 counts as valid; any other status, or any exception while
				// connecting, yields false.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) { 
					b = true;
				} else {
					b = false;
				}
			} catch (Exception e) {
			    b = false;
			}
			return b;
		}
    
    }
}
