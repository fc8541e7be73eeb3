/*
 * Shows one place, looked up by the rowid passed in the "id" extra. The name is run through the
 * place translation for the saved language. The website, address and phone are stored in fields
 * that the click handlers use to open a browser, a map search or the dialer. When both coordinates
 * are present, an osmdroid map is centred on the place with a single marker. Tapping the marker
 * shows the name and description in a dialog.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetail extends Activity implements View.OnClickListener, TranslationInterface{

	/**
	 * These are static, so they hold whichever place this activity last loaded. loadWeb, loadMap
	 * and phoneAction read them after onCreate.
	 */
	static String website;
	static String address;
	static String phone;
	Context ctx = this;
	long id;
	String language;		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_place);
		ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(this);
		
		ActionBar ab = (ActionBar)findViewById(R.id.action_bar);
		ab.setText(SyncEngine.localizeString(this,"Local Place"));
				
		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		// The id must be set before getTranslation is called, since the translation lookup keys on
		// it.
		id = b.getLong("id");
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor cursor = db.query("localPlaces", new String[] {"name", "description", "website", "address", "latitude", "longitude", "rowid", "serverId", "phone" }, "rowid = ?", 
				new String[] { Long.toString(id) }, null, null, null);
		cursor.moveToNext();
		
		SharedPreferences sp = this.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// The language is read before the name is translated below, and is null if never saved.
		language = sp.getString("language", null);

		
		website = cursor.getString(2);
		address = cursor.getString(3);
		phone = cursor.getString(8);

		TextView details = (TextView)findViewById(R.id.title);
		String name = getTranslation("name", cursor.getString(0));
		details.setText(name);
				
		details = (TextView)findViewById(R.id.website);
		details.setText(website);
		
		details = (TextView)findViewById(R.id.location);
		details.setText(address);
		details.setOnClickListener(this);
		
		details = (TextView)findViewById(R.id.phone);
		details.setText(phone);
	
		details = (TextView)findViewById(R.id.description);
		// A null or empty description hides its header, and the description text view is left
		// unset.
		if(cursor.getString(1) == null || cursor.getString(1).length() <= 0){
			findViewById(R.id.description_header).setVisibility(View.GONE);
		}else{
			details.setText(cursor.getString(1));
		}
		
		final CustomMapView mapView = (CustomMapView) findViewById(R.id.mapview);
		// The map is hidden unless both latitude and longitude are non-null.
		if (cursor.isNull(4) || cursor.isNull(5)) {
			mapView.setVisibility(android.view.View.GONE);
		} else {
			mapView.setBuiltInZoomControls(true);
			mapView.getController().setZoom(15);

			mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
			ArrayList<OverlayItem> items=new ArrayList<OverlayItem>();
			Drawable marker=getResources().getDrawable(R.drawable.androidmarker);

			// GeoPoint takes integer microdegrees, so a latitude of 40.5 becomes 40500000.
			GeoPoint loc = new GeoPoint((int)(cursor.getFloat(4) * 1E6), (int)(cursor.getFloat(5) * 1E6));
			mapView.getController().setCenter(loc);
			// The item's title is the description and its snippet is the name. The tap dialog
			// therefore shows the name as its title and the description as its message.
			OverlayItem openmapItem = new OverlayItem(cursor.getString(1), name, loc );
			items.add(openmapItem); 
			
			ItemizedIconOverlay<OverlayItem> mIconOverlay = new ItemizedIconOverlay<OverlayItem>(
	        		items, marker,
	        		new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
	        			public boolean onItemSingleTapUp(final	int index, final OverlayItem item) {
	        				AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
	        				dialog.setTitle(item.getSnippet());
	        				dialog.setMessage(item.getTitle());
	        				dialog.show();
	        				return true; // We 'handled' this event.
	        			}

	        			public boolean onItemLongPress(final int index, final OverlayItem item) {
	        				return false;
	        			}
	        		}, mResourceProxy
	        		);
			mapView.getOverlays().add(mIconOverlay);
			mapView.invalidate();
		}
	}

	public void loadWeb(View view) {
		Uri weburi = Uri.parse("http://" + website);
		
		Intent ig = new Intent(Intent.ACTION_VIEW,weburi);
		startActivity(ig);
	}

	public void loadMap(View view) {
		// The address is encoded whole ("&" too; spaces become '+') so it forms a single query value.
		Uri mapuri = Uri.parse("http://maps.google.com/maps?q=" + URLEncoder.encode(address));

		Intent ig = new Intent(Intent.ACTION_VIEW,mapuri);
		startActivity(ig);
	}
	
	
	public void phoneAction(View view) {
		if (phone == null) {
			return;
		}
		// Whitespace around the stored number is trimmed. ACTION_DIAL only fills in the dialer and
		// does not place the call.
		Uri phoneUri = Uri.parse("tel:" + phone.trim());
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		phoneIntent.setData(phoneUri);
		startActivity(phoneIntent);
	}
		
	@Override
	public void onClick(View arg0) {
		// The only view registered for clicks in this activity is the address text, so any click
		// opens the map search.
		loadMap(arg0);
	}

	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		// This looks up the translated value of a field for this place's id in the saved language,
		// with defaultValue as the fallback.
		return Utils.getPlaceTranslation(this, fieldName, defaultValue, language, Long.toString(id));
	}
}
