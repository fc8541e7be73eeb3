/*
 * Starts crash reporting when the app starts and tags each report with the show abbreviation and
 * the saved FMID. It also clears the saved selected booth so no selection carries over from an
 * earlier run. It keeps a process-wide context and the current map route in static fields. It
 * offers checks for whether any installed activity can open a PDF or handle a given action.
 */
package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.asceports13.R;

import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are sent to formUri and announced to the user with a toast showing R.string.crash.
 */
@ReportsCrashes(formKey = "",
		formUri = "http://crashreports.example/api/acrareport",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash)
public class FMApplication extends Application {
	public final static String MIME_TYPE_PDF = "application/pdf";
	
	static Context ctx;
	static MapRoute route;
	@Override
	public void onCreate() {
	    // The following line triggers the initialization of ACRA
	    ACRA.init(this);
	    
	    super.onCreate();
	    
	    ACRA.getErrorReporter().putCustomData("show_abbreviation", SyncEngine.abbreviation(this));
	    SharedPreferences prefs = getSharedPreferences("Prefs",MODE_PRIVATE);
	    // Reports carry an empty FMID when none has been saved yet.
	    ACRA.getErrorReporter().putCustomData("fmid", prefs.getString("FMID",""));
	    ACRA.getConfig().setResToastText(R.string.crash);
	    
	    //remove selected booth from global prefs
	    prefs.edit().remove("selectedBooth").commit();
	    
	    ctx = this;
	}
	
	public static boolean canDisplayPdf(Context context) {
	    PackageManager packageManager = context.getPackageManager();
	    Intent testIntent = new Intent(Intent.ACTION_VIEW);
	    testIntent.setType(MIME_TYPE_PDF);
	    // MATCH_DEFAULT_ONLY counts only activities that take the default category, which is what
	    // an implicit startActivity needs.
	    return packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
		PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Held only in a static field, so the route is gone once the process ends.
	 */
	public static void saveRoute(MapRoute r){
		route = r;
	}
	public static MapRoute getRoute(){
		return route;
	}

	public static Context getContext(){
		return ctx;
	}
}
