/*
 * Shows a place's background image in a zoomable WebView and, when the place has an equatorial
 * correction, turns a compass image using the device's orientation sensor. onCreate reads the
 * place row for the id extra and uses the locally cached image if there is one. Otherwise it loads
 * the remote URL and starts caching it, then sets the title from the translated place name. The
 * compass is turned by the inner mSensorEventListener, which onResume registers and onPause
 * unregisters, both only when isSensorRunning is set; the activity's own sensor callbacks do
 * nothing.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talnora.android.followme.asceports13.R;

import java.util.List;

public class GraphicMap extends TimedActivity implements SensorEventListener{
	private WebSettings settings;
	/**
	 * equatorialCorrection is in degrees, with -1 meaning the place has none.
	 */
	float equatorialCorrection,azimuth;
	int orientation;
	// Sensor related things
	SensorManager mSensorManager;
	/**
	 * Stays false when the compass is hidden; in that case mSensorManager is never set and
	 * onResume and onPause skip it.
	 */
	boolean isSensorRunning;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.static_map);
        ActionBar bar = (ActionBar) findViewById(R.id.action_bar);
        
        bar.setText("Map");
        Bundle extras = getIntent().getExtras();
        // Columns are 0 background image URL, 1 name, 2 server id, 3 equatorial correction. The id
        // extra must match an existing row, since the cursor is read right after moveToFirst.
        Cursor placeCursor = 
        	FMDatabase.getDatabase(this).rawQuery("SELECT backgroundImage, name, serverId, equatorialCorrection FROM places WHERE rowid = ?", new String[]{Long.toString(extras.getLong("id"))});
        placeCursor.moveToFirst();
        // init timer
        setTimedAction("Graphic Map");
        setTimedId(placeCursor.getString(2));
    	String url = placeCursor.getString(0);
    	Uri uri = ImageCaching.localURLForURL(this, url, false);
    	// A null local URI means there is no cached copy yet, so the remote URL is loaded directly
    	// and caching of it is started.
    	if (uri == null){
    		uri = Uri.parse(url);
    		ImageCaching.cacheURL(this, url, null);
    	}
    	if (!placeCursor.isNull(3)){
    		equatorialCorrection = placeCursor.getFloat(3);
    	} else {
    		// -1 marks a missing value, so a stored correction of exactly -1 also hides the
    		// compass.
    		equatorialCorrection = -1;
    	}
        WebView wv = (WebView)findViewById(R.id.static_map);
        settings = wv.getSettings();
		// Zoom, a wide viewport and overview mode let a large image open fitted to the screen and
		// then be zoomed; file access lets a cached file URI load.
		settings.setBuiltInZoomControls(true);
		settings.setAllowFileAccess(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		wv.loadUrl(uri.toString());
        if (!placeCursor.isNull(1)){
        	bar.setText(Utils.getPlaceTranslation(this, "name",placeCursor.getString(1), this.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("language", null),Long.toString(extras.getLong("id"))));
        }
        placeCursor.close();
        if (equatorialCorrection == -1){
        	ImageView compass = (ImageView)findViewById(R.id.compass_indicator);
        	compass.setVisibility(View.GONE);
        } else {
		       mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		       List<Sensor> Sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		       // The first orientation sensor is used if one exists. The flag records whether
		       // onResume has a listener to register and onPause one to unregister.
		       if (Sensors.size()>0){
			       isSensorRunning = true;
		       } else {
		    	   isSensorRunning = false;
		       }
        }
    }
    
	private SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
        public void onSensorChanged(SensorEvent event) {
        
        	ImageView compass = (ImageView)findViewById(R.id.compass_indicator);
        	
        	int width = compass.getWidth();
        	int height = compass.getHeight();
        	
        	// values[0] of an orientation event is the azimuth in degrees. It is added below to
        	// the correction, also in degrees, and kept within -180..180.
        	float angle = event.values[0];
        	
        	// Example: azimuth 350 with correction 20 gives 370, wrapped to 10; azimuth 10 with
        	// correction -200 gives -190, wrapped to 170.
        	Float rotation = new Float(angle + equatorialCorrection);
        	if (rotation > 180){
        		rotation = (float) (rotation - 360);
        	}
        	if (rotation < -180){
        		rotation = (float) (rotation + 360);
        	}
        	Float oldAngle = new Float(rotation);

            // Start and end angles are equal, so the compass jumps straight to the new rotation
            // about its centre, and setFillAfter keeps it there after the animation ends.
            RotateAnimation animation = new RotateAnimation(oldAngle, rotation, width/2, height/2);
            animation.setFillAfter(true);
            
            compass.startAnimation(animation); 
        }
	};
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (isSensorRunning){
			mSensorManager.registerListener(mSensorEventListener, 
					mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isSensorRunning){
			mSensorManager.unregisterListener(mSensorEventListener);
		}
	}

	/**
	 * The activity itself is never registered as a listener; the sensor work is done by
	 * mSensorEventListener.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}


}
