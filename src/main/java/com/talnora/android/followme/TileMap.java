/*
 * Shows one venue map (a place) from the local database, with booth selection, routes between
 * booths, Wi-Fi positioning and a compass. onCreate reads the place row and the intent extras that
 * pick the start, selected and destination booths, configures the map view, and decides whether
 * the compass and routing apply. onStart loads the bookmark, visit and category filter sets and
 * may start a route computation. onResume may start Wi-Fi location updates and the orientation
 * listener, and onPause stops them and saves the route and start booth for the next opening. The
 * action bar's right button opens category filters when there is only one map, or exhibitor search
 * on a map with routing when there are several.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.asceports13.R;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class TileMap extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener, SensorEventListener, WifiLocationProvider.WifiLocationProviderDelegate {
  TileMapView mapView;
  ActionBar actionBar;

  /**
   * True only when the place has an equatorial correction and the device lists an orientation
   * sensor; it gates both registering in onResume and unregistering in onPause.
   */
  boolean sensorRunning;
  SensorManager mSensorManager;

  WifiLocationProvider wifiLocationProvider;

  Place place;
  /**
   * Taken from the extras; it marks the destination in onCreate, is the route end in onStart, and
   * is passed on when going back to another place's map.
   */
  String destinationBoothServerId;

  int numOfMaps;
  /**
   * Rowid of the start booth; it stays 0 when no extra and no saved selectedBooth preference
   * supplies one.
   */
  long initialBoothId = 0;
  /**
   * Set by either the DrawRoute or the drawSavedRoute extra; it makes onCreate reuse the
   * application's saved route and onStart compute a fresh one.
   */
  boolean routing = false;
  boolean skipPopup = false;
  /**
   * True only when some route connection starts or ends at this place and the mapRouting feature
   * is enabled.
   */
  boolean mapHasRouting;
  /**
   * Exhibitor server ids handed to the map view in onStart; filters is empty when no category
   * filter is set.
   */
  HashSet<String> filters;
  HashSet<String> visits;
  HashSet<String> bookmarks;

  /**
   * Called by the Wi-Fi provider. A fix for the shown place moves the map's location marker and
   * hides the place banner. A fix for another place sets the map's certainty to 0 and shows that
   * place's name only when the fix's certainty exceeds the minLocationCertainty setting (30 when
   * unset): with the default, a certainty of 45 shows the banner and 20 hides it.
   */
  @Override
  public void wifiLocationUpdated(int placeId, float mapX, float mapY, float certainty){
    TextView placeIndicator = (TextView)findViewById(R.id.place_indicator);
    if(placeId == place.id){
      mapView.currentLocationX = mapX;
      mapView.currentLocationY = mapY;
      mapView.currentLocationCertainty = certainty;
      mapView.invalidate();
      placeIndicator.setVisibility(View.GONE);
    } else {
      mapView.currentLocationCertainty = 0;
      mapView.invalidate();
      if(certainty > SyncEngine.positiveFloatNamed(this, "minLocationCertainty", 30)){
        placeIndicator.setVisibility(View.VISIBLE);
        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM places WHERE rowid=?", new String[]{Long.toString(placeId)});
        c.moveToFirst();
        placeIndicator.setText("You are currently in "+c.getString(0));
        c.close();
      } else {
        placeIndicator.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Everything here depends on the launching intent's extras; without extras the place keeps its
   * defaults and no booth is preselected.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    place = new Place();
    setTimedAction("Interactive Map");

    String title = "Maps";
    String selectedExhibitor = null;
    boolean clickThroughAllowed = false;

    if(extras != null){

      // Loads the place's image, offsets, size, server id, name, equatorial correction and scale
      // by rowid; the title is the name translated into the language stored in Prefs.
      if(extras.containsKey("id")) {
        place.id = extras.getLong("id");
        Cursor placeCursor = FMDatabase.getDatabase(this).rawQuery("SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale FROM places WHERE rowid = ?", new String[] { Long.toString(place.id) });
        placeCursor.moveToFirst();
        place.backgroundImageURL = placeCursor.getString(0);
        place.backgroundImageScale = placeCursor.getFloat(1);
        // A zero or negative image scale would break drawing, so it falls back to 1.
        if(place.backgroundImageScale <= 0.0f) {
          place.backgroundImageScale = 1.0f;
        }
        place.offsetX = placeCursor.getFloat(2);
        place.offsetY = placeCursor.getFloat(3);
        place.width = placeCursor.getFloat(4);
        place.height = placeCursor.getFloat(5);
        place.serverId = placeCursor.getString(6);
        setTimedId(placeCursor.getString(6));
        title = Utils.getPlaceTranslation(this, "name", placeCursor.getString(7), getSharedPreferences("Prefs", MODE_PRIVATE).getString("language", null), Long.toString(place.id));
        // A null correction becomes -1, the value that later hides the compass and keeps the
        // sensor off.
        if(!placeCursor.isNull(8)){
          place.equatorialCorrection = placeCursor.getFloat(8);
        } else {
          place.equatorialCorrection = -1;
        }
        place.scale = placeCursor.getFloat(9);
        placeCursor.close();
      }

      if(extras.containsKey("selectedExhibitorId")) {
        selectedExhibitor = extras.getString("selectedExhibitorId");
      }

      // The start booth comes from the first of: an explicit rowid, a lookup by server id (left at
      // 0 if no booth matches), or the booth last saved by saveInitialBooth.
      if(extras.containsKey("initialBoothId")) {
        initialBoothId = extras.getLong("initialBoothId");
      } else if(extras.containsKey("initialBoothServerId") && extras.getString("initialBoothServerId") != null) {
        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[] {extras.getString("initialBoothServerId")});
        if(c.moveToFirst()) {
          initialBoothId = c.getLong(0);
        }
        c.close();
      }else if(getSharedPreferences("Prefs", MODE_PRIVATE).contains("selectedBooth")) {
        initialBoothId = getSharedPreferences("Prefs", MODE_PRIVATE).getLong("selectedBooth", 0);
      }

      if(extras.containsKey("clickThroughAllowed")) {
        clickThroughAllowed = extras.getBoolean("clickThroughAllowed");
      }

      if(extras.containsKey("destinationBoothServerId")) {
        destinationBoothServerId = extras.getString("destinationBoothServerId");
      }

      // Only the presence of these keys counts; their values are not read.
      if(extras.containsKey("DrawRoute")) {
        this.routing = true;
      }
      
      if(extras.containsKey("drawSavedRoute")) {
    	  this.routing = true;
      }
      
      if(extras.containsKey("skipPopup")){
    	  this.skipPopup = true;
      }
    }

    setContentView(R.layout.tile_map);

    mapView = (TileMapView)findViewById(R.id.mapview);
    // Presence of the key alone turns on single booth selection; the start tip appears only if
    // defaultEntrance is also true.
    mapView.singleBoothSelectionMode = (extras != null && extras.containsKey("singleBoothSelectionMode"));
    if(mapView.singleBoothSelectionMode && extras != null && extras.getBoolean("defaultEntrance", false)){
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(SyncEngine.localizeString(this, "hitLitSelectStartTipTitle", "Select Start"));
      builder.setMessage(SyncEngine.localizeString(this, "hitListSelectStartTipMessage", "Tap on any booth or entrance to select it as the starting point for your Hit List."));
      builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), null);
      builder.show();
    }

    // Reuses the route that onPause saved in the application, so a drawn route survives leaving
    // and reopening the map.
    if(routing && FMApplication.getRoute() != null)
      mapView.route = FMApplication.getRoute();

    mapView.setInitialBooth(initialBoothId);
    mapView.setSelectedExhibitor(selectedExhibitor);
    if(destinationBoothServerId != null) {
      mapView.setDestinationBooth(Booth.getBoothMatching(this, " WHERE serverId = ?", new String[]{destinationBoothServerId}).rowid);
    }
    // A serialized booth pair overrides the start and destination set above; it must hold both
    // startBooth and endBooth.
    if(extras != null && extras.containsKey("booths")) {
      @SuppressWarnings("unchecked")
      HashMap<String, Booth> booths = (HashMap<String, Booth>) extras.getSerializable("booths");
      mapView.setInitialBooth(booths.get("startBooth").rowid);
      mapView.setDestinationBooth(booths.get("endBooth").rowid);
    }
    mapView.loadPlace(place);
    mapView.clickThroughAllowed = clickThroughAllowed;

    // Without a correction the compass image is hidden, since its heading could not be aligned to
    // the map.
    if(place.equatorialCorrection == -1){
      ((ImageView)findViewById(R.id.compass_indicator)).setVisibility(View.GONE);
      sensorRunning = false;
    } else {
      mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      List<Sensor> Sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
      // If there is no orientation sensor, sensorRunning stays false, so onResume registers no
      // listener and onPause never unregisters one.
      if(Sensors.size() > 0){
        sensorRunning = true;
      }
    }

    actionBar = (ActionBar)findViewById(R.id.action_bar);
    actionBar.setOnItemPressedListener(this);
    actionBar.setText(title);

    // Counts all places; the count selects which action bar button is offered.
    Cursor mapsCount = FMDatabase.getDatabase(this).rawQuery("SELECT COUNT(rowid) FROM places LIMIT 0,1", null);
    mapsCount.moveToFirst();
    numOfMaps = mapsCount.getInt(0);
    mapsCount.close();

    mapHasRouting = FMDatabase.queryHasResults(this, "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", new String[]{place.serverId, place.serverId}) && SyncEngine.isFeatureEnabled(this, "mapRouting", false);
    mapView.setIsRoutingEnabled(mapHasRouting);

    // The routing tip is shown once and then remembered under routingTipped; skipPopup suppresses
    // it without recording it, so it can still appear later.
    if (mapHasRouting && !getSharedPreferences("Prefs", MODE_PRIVATE).getBoolean("routingTipped", false) && !skipPopup) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(SyncEngine.localizeString(this, "routingTipTitle", "Map Routing"));
      builder.setMessage(SyncEngine.localizeString(this, "routingTip", "To set your current location or set a destination in order to find a route, tap and hold on a booth."));
      builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), null);
      builder.show();

      getSharedPreferences("Prefs", MODE_PRIVATE).edit().putBoolean("routingTipped", true).commit();
    }

    setupActionBar();
  }

  /**
   * Adds at most one right button, under the same conditions onItemPressed checks, which is why
   * the pressed index is never read there.
   */
  private void setupActionBar() {
    if (numOfMaps == 1) {
      // There is only one map.
      if (SyncEngine.isFeatureEnabled(this, "mapFilters", true) && FMDatabase.queryHasResults(this, "SELECT rowid FROM categories LIMIT 0,1", null)) {
        // And there are categories to filter by
        if (getSharedPreferences("FM_Filters", MODE_PRIVATE).getInt("FMPrimaryCategory", 0) > 0) {
          // User has an active filter
          actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small_active));
        } else {
          // No active filter
          actionBar.addRightButton(getResources().getDrawable(R.drawable.funnel_small));
        }
      }
    } else if (mapHasRouting) {
      if (SyncEngine.isFeatureEnabled(this, "exhibitorSearch", false)) {
        // There are many maps. This one supports routing. Thus, exhibitor search is available.
        actionBar.addRightButton(getResources().getDrawable(R.drawable.search_ab));
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A new provider is created on every start, before onResume may start it.
    wifiLocationProvider = new WifiLocationProvider(this, this);

    // Bookmarks are tagged exhibitors whose tag is not deleted.
    Cursor c = UserDatabase.getDatabase(this).query("userExhibitorTags", new String[] { "exhibitorServerId", "isDeleted", "hasVisited" }, null, null, null, null, null );
    bookmarks = new HashSet<String>();
    visits = new HashSet<String>();
    while(c.moveToNext())
    {
      if( c.getInt(1) == 0 )
        bookmarks.add( c.getString(0) );

      if( c.getInt(2) == 1 )
        visits.add( c.getString(0) );
    }
    c.close();

    SharedPreferences myPrefs = getSharedPreferences("FM_Filters", MODE_PRIVATE);
    // The secondary category wins over the primary one; -1 for both means no filter and an empty
    // filters set.
    int catId = myPrefs.getInt("FMSecondaryCategory", -1);
    if(catId == -1)
      catId = myPrefs.getInt("FMPrimaryCategory", -1);

    filters = new HashSet<String>();

    if(catId != -1) {
      Cursor category = FMDatabase.getDatabase(this).query("categories", new String[] { "lowerHierarchyTest", "upperHierarchyTest" }, "rowid = ?", new String[] {Integer.toString(catId)}, null, null, null);
      category.moveToFirst();

      // Selects exhibitors in any category whose hierarchy range lies inside the chosen one: with
      // the chosen range 10 to 20, a category spanning 12 to 15 matches and one spanning 8 to 25
      // does not.
      Cursor filter = FMDatabase.getDatabase(this)
        .rawQuery("SELECT exhibitors.serverId FROM exhibitors " +
          "INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid " +
          "INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId " +
          "WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ?",
          new String[]{Integer.toString(category.getInt(0)), Integer.toString(category.getInt(1))});

      while(filter.moveToNext()) {
        filters.add(filter.getString(0));
      }
      filter.close();
      category.close();
    }


    // Visits are rebuilt from visit records not marked deleted, and this set is the one passed to
    // the map.
    visits = new HashSet<String>();
    c = UserDatabase.getDatabase(this).query(
      "userExhibitorVisits",
      new String[]{"exhibitorServerId"},
      "isDeleted <> 1",
      null, null, null, null);
    while (c.moveToNext()) {
      visits.add(c.getString(0));
    }
    c.close();

    mapView.setFilterededBooths(filters);
    mapView.setBookmarkedBooths(bookmarks);
    mapView.setVisitedBooths(visits);


    Bundle extras = getIntent().getExtras();
    // Routes are reloaded, then the path between the start booth (by rowid) and the destination
    // (by server id), limited to booth and room types, is computed by GetRouteTask for the map
    // view.
    if(routing) {
      MapRouter.reloadRoutes();
      Booth initialBooth = Booth.getBoothMatching(this, " WHERE (type is null or type = 'booth' or type = 'room') AND rowid = ?", new String[]{Long.toString(initialBoothId)});
      Booth destinationBooth = Booth.getBoothMatching(this, " WHERE (type is null or type = 'booth' or type = 'room') AND serverId = ?", new String[]{destinationBoothServerId});
      new FMDatabaseConveniences.GetRouteTask(mapView).execute(initialBooth, destinationBooth);
    } else {
      // Without routing, a serialized pair under startBooth and endBooth can supply both ends of
      // the route. onCreate has the map mark them as start and destination.
      if(extras != null && extras.containsKey("booths")) {
        MapRouter.reloadRoutes();
        @SuppressWarnings("unchecked")
        HashMap<String, Booth> booths = (HashMap<String, Booth>) extras.getSerializable("booths");
        new FMDatabaseConveniences.GetRouteTask(mapView).execute(booths.get("startBooth"), booths.get("endBooth"));
      }
    }

    // The cache is cleared so the booth sets and filters just loaded are drawn.
    mapView.clearCache();
    mapView.invalidate();
  }

  /**
   * Wi-Fi positioning starts only when this place has at least one stored Wi-Fi signal and the
   * current time lies strictly between the show's start and end dates.
   */
  @Override
  protected void onResume() {
    super.onResume();

    Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT * FROM placeWifiSignals WHERE placeId = ? LIMIT 1", new String[] { Long.toString(place.id) });
    if( c.moveToFirst() && FMDatabase.getShowStartDate(this).compareTo(new Date()) < 0 && FMDatabase.getShowEndDate(this).compareTo(new Date()) > 0)
      wifiLocationProvider.start();
    c.close();

    // Uses the first orientation sensor, the same one whose existence onCreate checked.
    if(sensorRunning)
      mSensorManager.registerListener(mSensorEventListener, mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0), SensorManager.SENSOR_DELAY_NORMAL);

    // Cleared on each resume; onItemPressed reads it to decide whether to pass a start booth to
    // the search.
    mapView.anyBoothSelected = false;
  }

  /**
   * The press opens filters with a single map, or exhibitor search on a map with routing among
   * several; in every other case nothing happens.
   */
  @Override
  public void onItemPressed(ActionBar actionBar, int index) {
    if (numOfMaps == 1) {
      // There is only one map.
      if (SyncEngine.isFeatureEnabled(this, "mapFilters", true) && FMDatabase.queryHasResults(this, "SELECT rowid FROM categories LIMIT 0,1", null)) {
        // And there are categories to filter by
        Intent i = new Intent(this, FilterSelection.class);
        startActivity(i);
      }
    } else if (mapHasRouting) {
      if (SyncEngine.isFeatureEnabled(this, "exhibitorSearch", false)) {
        Intent i = new Intent(this, ExhibitorSearchList.class);
        // With a booth selected, it is saved as the start and the search is told to route from it.
        if(mapView.anyBoothSelected) {
          saveInitialBooth(mapView.getInitialBooth());
          i.putExtra("routing", true);
        }
        System.gc();
        // The place id lets the opened screen come back to this map, and this activity finishes so
        // the map is recreated with fresh extras.
        i.putExtra("comingFromPlace", place.id);
        startActivity(i);
        finish();
      }
    }
  }

  /**
   * Stores the booth's rowid under selectedBooth, which onCreate uses when no start booth extra is
   * given.
   */
  public void saveInitialBooth(Booth initialBooth) {
    SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
    prefs.edit().putLong("selectedBooth", initialBooth.rowid).commit();
  }

  /**
   * Stops Wi-Fi updates and the compass, then keeps the route and start booth so the next opening
   * can restore them.
   */
  @Override
  public void onPause() {
    super.onPause();
    wifiLocationProvider.stop();

    if(sensorRunning)
      mSensorManager.unregisterListener(mSensorEventListener);

    if(mapView.route != null)
      FMApplication.saveRoute(mapView.route);

    if(mapView.getInitialBooth() != null)
      saveInitialBooth(mapView.getInitialBooth());
  }

  /**
   * The activity's own sensor callbacks do nothing; orientation events go to mSensorEventListener.
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
  }

  /**
   * Rotates the compass image to the device heading corrected for the place.
   */
  private SensorEventListener mSensorEventListener = new SensorEventListener() {
    @Override
    public void onSensorChanged(SensorEvent event) {
      ImageView compass = (ImageView)findViewById(R.id.compass_indicator);
      int width = compass.getWidth();
      int height = compass.getHeight();
      // For an orientation sensor this is the azimuth in degrees.
      float angle = event.values[0];
      // Adds the place's correction and wraps once into the range -180 to 180: a correction of 100
      // with an azimuth of 300 gives 400, which becomes 40.
      float rotation = new Float(place.equatorialCorrection + angle);
      // Keep the rotation within [-180, 180].
      if(rotation > 180)
        rotation -= 360;
      if(rotation < -180)
        rotation += 360;
      float oldAngle = new Float(rotation);
      // The rotation pivots on the image's centre, and fillAfter keeps the image at its last angle
      // once the animation ends.
      RotateAnimation rotationAnimation = new RotateAnimation(oldAngle, rotation, width/2, height/2);
      rotationAnimation.setFillAfter(true);
      compass.startAnimation(rotationAnimation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
  };

  /**
   * When this map was opened from another place's map, back reopens that map, carrying the saved
   * route flag and destination, and closes this one; otherwise the default back behaviour applies.
   */
  @Override
  public void onBackPressed() {
    Bundle extras = getIntent().getExtras();
    if (extras!=null && extras.containsKey("comingFromPlace")) {
      Intent i = new Intent(this, TileMap.class);
      i.putExtra("id", extras.getLong("comingFromPlace"));

      if (extras.containsKey("drawSavedRoute"))
        i.putExtra("drawSavedRoute", true);
      i.putExtra("destinationBoothServerId", destinationBoothServerId);

      startActivity(i);
      finish();
    } else {
      super.onBackPressed();
    }
  }
}
