/*
 * Lists a place's bookmarked exhibitors' booths as a walking order, with visited booths at the end
 * and a progress bar of how many are visited. orderBooths loads the place's bookmarked booths and
 * moves visited ones into visitedBooths. It then puts a made-up start row first and keeps adding
 * the unvisited booth nearest to the last one added. The start point is kept in preferences per
 * place. It is set either by a booth picked on the map (onActivityResult) or by ticking a booth.
 * The adapter and click listeners index orderedBooths and then visitedBooths as one list.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HitListToVisit extends TimedListActivity {
	List<Booth> orderedBooths;
	List<Booth> visitedBooths;
	Place place;
	String placeServerId;
	RoutePoint startRoutePoint;
	ProgressBar progressBar;
	TextView	  visitedTextView;
	ArrayList<String>	exitsArray = new ArrayList<String>();
	
	/**
	 * Collects each distinct server id from tags that are not deleted and wraps it in single
	 * quotes. The brackets of Set.toString are then stripped, so ids a and b become "'a', 'b'",
	 * ready to go inside a SQL IN (...) list.
	 */
	public String bookmarkedExhibitorServerIds()
	{
		Set<String> exhibitorList = new HashSet<String>();
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
		while (c.moveToNext())
			exhibitorList.add("'"+c.getString(0)+"'");
		return exhibitorList.toString().replaceAll("\\[", "").replaceAll("]", "");
	}
	
	/**
	 * Finds route connections with exactly one end in this place. For each, it keeps the endpoint
	 * lying in this place, maps it to the other place's id, and appends it to exitsArray in query
	 * order.
	 */
	public HashMap<String, String> findPlaceExits()
	{
		HashMap<String, String> placeExitRoutePointServerIds = new HashMap<String, String>();
		RouteConnection[] connectionExits = RouteConnection.getRouteConnectionsMatching(this, "WHERE ((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))", new String[] {placeServerId, placeServerId, placeServerId, placeServerId});
		for (RouteConnection c : connectionExits) {
			if (c.startPlaceServerId.equals(placeServerId)) { 
				exitsArray.add(c.startPointServerId);
				placeExitRoutePointServerIds.put(c.startPointServerId, c.endPlaceServerId);
			} else {
				exitsArray.add(c.endPointServerId);
				placeExitRoutePointServerIds.put(c.endPointServerId, c.startPlaceServerId);
			}
		}
		return placeExitRoutePointServerIds;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hit_list_to_visit);
		setTimedAction("Hit List To Visit");
		Bundle b = getIntent().getExtras();
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		if (b != null) {
			place = Place.getPlaceMatching(this, "WHERE serverId = ?", new String[] {b.getString("placeId")});
			actionBar.setText(place.name);
			placeServerId = place.serverId;
		}
		// Must run after placeServerId is set, because the preference keys include it.
		getStartRoutePoint();
		setTimedId(placeServerId);
		
		
		actionBar.addRightButton(getResources().getDrawable(R.drawable.question_small_white));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
		actionBar.setOnItemPressedListener(new ActionBar.ActionBarOnItemPressedListener() {
			@Override
			public void onItemPressed(ActionBar actionBar, int index) {
				// Indexes follow the order of the addRightButton calls: 0 is the help icon and 1
				// is the sync icon, which rebuilds the list and progress.
				switch (index) {
				case 0:
					openTipSheet();
					break;
				case 1:
					orderBooths();
					updateProgressBar();
					break;
				}
			}
		});
		
		findViewById(R.id.progressbarRl).setBackgroundColor(Color.LTGRAY);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		visitedTextView	  = (TextView)findViewById(R.id.visitedTv);
		progressBar.setProgress(0);
		visitedTextView.setText("0% "+SyncEngine.localizeString(this, "Visited"));
		// Shows the tip sheet only on the first visit; the flag in FM_Prefs stops it from opening
		// again.
		if (!getSharedPreferences("FM_Prefs", MODE_PRIVATE).contains("hitListTipped")) {
			openTipSheet();
			getSharedPreferences("FM_Prefs", MODE_PRIVATE).edit().putBoolean("hitListTipped", true).commit();  
		}
	}
	
	/**
	 * Stores the start point under keys suffixed by placeServerId, so each place keeps its own
	 * start point.
	 */
	void saveStartRoutePoint()
	{
		SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
		editor.putFloat("startRoutePointX"+placeServerId, (float) startRoutePoint.coordinateX);
		editor.putFloat("startRoutePointY"+placeServerId, (float) startRoutePoint.coordinateY);
		editor.commit();
	}
	
	/**
	 * The local variable shadows the field. The field is only replaced when both saved coordinates
	 * are above 0, so a missing entry (default 0) leaves it as it was.
	 */
	void getStartRoutePoint()
	{
		SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		RoutePoint startRoutePoint = new RoutePoint();
		startRoutePoint.coordinateX = prefs.getFloat("startRoutePointX"+placeServerId, 0);
		startRoutePoint.coordinateY = prefs.getFloat("startRoutePointY"+placeServerId, 0);
		if (startRoutePoint.coordinateX > 0 && startRoutePoint.coordinateY > 0) {
			this.startRoutePoint = startRoutePoint;
		}
	}
	
    void openTipSheet() {
		Intent i = new Intent(this, HTMLView.class);
		i.putExtra("html", SyncEngine.localizeString(this, "hitListMainHelp", "<p>Tap <b>Default Entrance</b> to select a new starting point on the map.\n\n<p>Tap <b>Route</b> to view the path from the previous location to this exhibitor.\n\n<p>To mark an exhibitor as Visited, tap the checkbox next to their name.\n\n<p>Tap Refresh to remove visited exhibitors and reload the list.\n\n<p>You can view the Exhibitor detail page at any time by tapping on their name."));
		i.putExtra("title", SyncEngine.localizeString(this, "Hit List"));
		i.putExtra("showCloseButton", true);
		startActivity(i);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up visits changed on other screens.
		orderBooths();
		updateProgressBar();
	}
	
	public void orderBooths() {
		// Only placeServerId is bound; the exhibitor id list is joined straight into the IN
		// clause.
		String query =  "INNER JOIN places ON places.rowid = booths.placeId INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE places.serverId = ? AND exhibitors.serverId IN ("+bookmarkedExhibitorServerIds()+")";
		ArrayList<Booth> boothsInPlace = new ArrayList<Booth>(Arrays.asList(Booth.getBoothsMatching(this, query, new String[] {placeServerId})));
		orderedBooths = new ArrayList<Booth>();
		visitedBooths = new ArrayList<Booth>();
		//We want to remove any visited booths here
		for (int i = 0; i < boothsInPlace.size(); i++) {
			Booth booth = boothsInPlace.get(i);
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(booth.rowid)});
			c.moveToFirst();
			if (UserDatabase.queryHasResults(this, "SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted <> 1", new String[] {c.getString(0)})) {
				visitedBooths.add(boothsInPlace.get(i));
				boothsInPlace.remove(i);
				i --;
			}
			c.close();
		}
		
		// Index 0 of orderedBooths is a made-up booth that only holds a start position and a
		// label. getView spots it by its null serverId, and updateProgressBar skips it by rowid 0.
		if (startRoutePoint != null) {
			Booth booth = new Booth();
			booth.boundsX = (float) startRoutePoint.coordinateX;
			booth.boundsY = (float) startRoutePoint.coordinateY;
			booth.number = SyncEngine.localizeString(this, "hitListStartPointSelected", "Start Point Selected");
			booth.placeServerId = place.serverId;
			orderedBooths.add(booth);	
		} else {
			//Check to see if this Place has an Entrance
			HashMap<String, String>	exits	= findPlaceExits();
			if (exits != null && exits.size() > 0) {
				// Uses the first entry of exitsArray rather than the map, because HashMap
				// iteration order is not defined.
				String exitRoutePointId = exitsArray.get(0);
				RoutePoint exitPoint = RoutePoint.getRoutePointMatching(this, "WHERE serverId = ?", new String[] {exitRoutePointId});
				//Build a spoofed booth
				Booth booth = new Booth();
				booth.boundsX = (float) exitPoint.coordinateX;
				booth.boundsY = (float) exitPoint.coordinateY;
				booth.number = SyncEngine.localizeString(this, "hitListDefaultEntrance", "Default Entrance");
				booth.placeServerId = place.serverId;
				orderedBooths.add(booth);
			} else {
				Booth booth = new Booth();
				// With no start point and no exit, the placeholder sits at (-1,-1), and the
				// nearest-booth search still measures from there.
				booth.boundsX = -1;
				booth.boundsY = -1;
				booth.number = SyncEngine.localizeString(this, "hitListPleaseSelectEntrance", "Please Select Start Point");
				orderedBooths.add(booth);
			}
		}
			
		// Greedy nearest neighbour, always measured from the last booth added, using squared
		// distances between bounds origins. Example: from (0,0), B(1,1) scores 2 and A(3,4) scores
		// 25, so B comes first; from B, A scores 4+9=13. On a tie, strict < keeps the earlier
		// index.
		while (boothsInPlace.size() > 0) {
			//Find the shortest link
			float lowestDistanceSq = Float.MAX_VALUE;
			int lowestBoothIndex = -1;
			Booth currentBooth = orderedBooths.get(orderedBooths.size()-1);
			for (int i = 0; i < boothsInPlace.size(); i++) {
				Booth testBooth = boothsInPlace.get(i);
				float distanceSq = (testBooth.boundsX - currentBooth.boundsX)*(testBooth.boundsX - currentBooth.boundsX) + (testBooth.boundsY - currentBooth.boundsY) * (testBooth.boundsY - currentBooth.boundsY);
				if (distanceSq < lowestDistanceSq) {
					lowestBoothIndex = i;
					lowestDistanceSq = distanceSq;
				}
			}
			orderedBooths.add(boothsInPlace.get(lowestBoothIndex));
			boothsInPlace.remove(lowestBoothIndex);
		}
		
		// A new adapter on each rebuild also resets its defaultEntrance flag.
		setListAdapter(new HitListToVisitAdapter());
		
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos,
					long l) {
				// Row 0 is the start row. The map opens in single-booth selection mode, and its
				// result comes back through onActivityResult.
				if (pos == 0) {
					//Push the map view
					Intent map = new Intent(HitListToVisit.this, TileMap.class);
					map.putExtra("id", place.id);
					map.putExtra("singleBoothSelectionMode", true);
					map.putExtra("skipPopup", true);
					map.putExtra("defaultEntrance", ((HitListToVisitAdapter)getListAdapter()).defaultEntrance);
					startActivityForResult(map, 1);
				} else {
					Booth booth;
					// Positions past the ordered list map into visitedBooths, the same layout the
					// adapter uses.
					if (pos < orderedBooths.size()) {
						booth = orderedBooths.get(pos);
					} else {
						booth = visitedBooths.get(pos - orderedBooths.size());
					} 
					Intent i = new Intent(HitListToVisit.this, ExhibitorDetail.class);
					Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.rowid, exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(booth.rowid)});
					c.moveToFirst();
					i.putExtra("id", c.getLong(0));
					startActivity(i);
					UserDatabase.logAction(HitListToVisit.this, "Hit List Route to Booth", c.getString(1));
				}
			}
		});
	}
	
	/**
	 * Only an OK result changes anything. The returned point is saved for this place and the list
	 * is reordered from it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			startRoutePoint = (RoutePoint)b.getSerializable("routePoint");
			saveStartRoutePoint();
			this.orderBooths();
		}
	}
	
	/**
	 * Counts the booths still in the ordered list whose exhibitor has been ticked since the last
	 * ordering, plus all of visitedBooths. The total leaves out the start row. Example: start row
	 * plus 4 booths, 1 ticked, 2 visited gives 3/6 = 50%. With no booths, 0f/0f is NaN, which the
	 * int cast turns into 0.
	 */
	void updateProgressBar()
	{
		int visitedBoothCount = 0;
		for (Booth b : orderedBooths) {
			if (b.rowid != 0) {
				Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
				c.moveToFirst();
				if (UserDatabase.isExhibitorVisited(this, c.getString(0)))
					visitedBoothCount += 1;
				c.close();
			}
		}
		visitedBoothCount += visitedBooths.size();
		int totalBooths = orderedBooths.size()-1;
		totalBooths += visitedBooths.size();
		int percentage = (int)((((float)visitedBoothCount) / (float)totalBooths)*100);
		progressBar.setProgress(percentage);
		visitedTextView.setText(percentage+"% "+SyncEngine.localizeString(this, "Visited"));
	}
	
	/**
	 * Positions below orderedBooths.size() are the ordered route, start row included; the rest
	 * index visitedBooths. defaultEntrance records whether the start row shows the
	 * default-entrance label, and it is passed to the map.
	 */
	private class HitListToVisitAdapter extends BaseAdapter {
		boolean defaultEntrance = false;
		@Override
		public int getCount() {
			return orderedBooths.size() + visitedBooths.size();
		}

		@Override
		public Object getItem(int i) {
			// i > size-1 is the same as i >= size, the first visited position.
			if (i > orderedBooths.size()-1) {
				return visitedBooths.get(i - orderedBooths.size());
			} else {
				return orderedBooths.get(i);
			}
		}

		@Override
		public long getItemId(int i) {
			if (i > orderedBooths.size()-1) {
				return visitedBooths.get(i - orderedBooths.size()).rowid;
			} else {
				return orderedBooths.get(i).rowid;
			}
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// Rows are recycled, so each branch sets the visibility of the arrow, checkbox and
			// route button again.
			View v = view;
			if (v == null) {
				v = LayoutInflater.from(HitListToVisit.this).inflate(R.layout.hit_list_list_row, null);
			}
			//Cache the booth
			final int pos = i;
			final Booth b;
			TextView caption = (TextView) v.findViewById(R.id.caption);
			TextView secondaryCaption = (TextView) v.findViewById(R.id.secondCaption);
			final ImageView iv = (ImageView) v.findViewById(R.id.bookmark);
			final ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
			final Button routeButton = (Button) v.findViewById(R.id.route);
			// Visited rows are greyed, have no arrow or route button, and show a ticked box.
			if (pos > orderedBooths.size()-1) {
				b = visitedBooths.get(i - orderedBooths.size());
				Cursor exhibitorName = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
				exhibitorName.moveToFirst();
				String boothName = exhibitorName.getString(0);
				exhibitorName.close();
				arrow.setVisibility(View.GONE);
				routeButton.setVisibility(View.GONE);
				caption.setText(boothName);
				caption.setTextColor(Color.LTGRAY);
				secondaryCaption.setTextColor(Color.LTGRAY);
				secondaryCaption.setText(b.number);
				iv.setVisibility(View.VISIBLE);
				iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// This cursor stays open while the dialog is up, because the OK handler
						// still reads it and closes it there.
						final Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
						c.moveToFirst();
						AlertDialog.Builder builder = new AlertDialog.Builder(HitListToVisit.this);
						builder.setTitle(SyncEngine.localizeString(HitListToVisit.this, "Warning"));
						builder.setMessage(SyncEngine.localizeString(HitListToVisit.this, "hitListConfirmRefreshMessage", "To revisit a booth, you must refresh the current list in order to find a new shortest route."));
						builder.setPositiveButton(SyncEngine.localizeString(HitListToVisit.this, "OK"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								UserDatabase.toggleExhibitorVisited(HitListToVisit.this, c.getString(0));
								iv.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
								orderBooths();
								updateProgressBar();
								c.close();
							}
							
						});
						builder.setNegativeButton(SyncEngine.localizeString(HitListToVisit.this, "Cancel"), null);
						// Un-ticking a visited booth needs confirmation. On OK it rebuilds the
						// list so the booth rejoins the route and is placed again.
						if (UserDatabase.isExhibitorVisited(HitListToVisit.this, c.getString(0))) {
							builder.show();
						} else { 
							UserDatabase.toggleExhibitorVisited(HitListToVisit.this, c.getString(0));
							iv.setImageDrawable(getResources().getDrawable(R.drawable.checked));	
						}
					}
				});
			} else {
				caption.setTextColor(Color.BLACK);
				secondaryCaption.setTextColor(Color.BLACK);
				b = orderedBooths.get(i);
				if (b.serverId == null) {
					//This is the spoofed booth
					defaultEntrance = b.number.equals(SyncEngine.localizeString(HitListToVisit.this, "Default Entrance"));
					arrow.setVisibility(View.VISIBLE);
					caption.setText(b.number);
					iv.setVisibility(View.GONE);
					secondaryCaption.setText(SyncEngine.localizeString(HitListToVisit.this, "hitListSelectStartDetail", "Tap to select a booth or exit to start at."));
					routeButton.setVisibility(View.GONE);
				} else {
					Cursor exhibitorName = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
					exhibitorName.moveToFirst();
					String boothName = exhibitorName.getString(0);
					exhibitorName.close();
					arrow.setVisibility(View.GONE);
					// Row 0 is the start row, so numbering begins at 1 for the first booth to
					// visit.
					caption.setText(i+". "+boothName);
					secondaryCaption.setText(b.number);
					iv.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
					iv.setVisibility(View.VISIBLE);
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							ImageView imageView = (ImageView)view;
							Cursor c = FMDatabase.getDatabase(HitListToVisit.this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid WHERE boothExhibitors.boothId = ?", new String[] {Long.toString(b.rowid)});
							c.moveToFirst();
							// Toggles first and then reads the state back to choose the icon.
							// Marking a booth visited also makes its centre the saved start point,
							// but the order only changes after a refresh or resume.
							UserDatabase.toggleExhibitorVisited(HitListToVisit.this, c.getString(0));
							if (UserDatabase.isExhibitorVisited(HitListToVisit.this, c.getString(0))) {
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.checked));
								//When a booth is clicked mark it as visited and use it as the start point
								RoutePoint routePoint = new RoutePoint();
								// Every booth uses the centre of its bounds.
								routePoint.coordinateX = b.boundsX + b.boundsWidth/2;
								routePoint.coordinateY	  = b.boundsY + b.boundsHeight/2;
								HitListToVisit.this.startRoutePoint = routePoint;
								saveStartRoutePoint();
							} else {
								imageView.setImageDrawable(getResources().getDrawable(R.drawable.unchecked));
							}
							imageView.invalidate();
							updateProgressBar();
							c.close();
						}
					});
					//finally add an onClickListener to the routeButton so we can view the route between booth int - 1 and int.
					routeButton.setVisibility(View.VISIBLE);
					routeButton.setText(SyncEngine.localizeString(HitListToVisit.this, "Route"));
					routeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// pos is at least 1 here, so the route runs from the previous stop,
							// which may be the start row.
							Booth startBooth = orderedBooths.get(pos-1);
							Booth endBooth = orderedBooths.get(pos);
							HashMap<String, Booth> booths = new HashMap<String, Booth>();
							booths.put("startBooth", startBooth);
							booths.put("endBooth", endBooth);
							Intent map = new Intent(HitListToVisit.this, TileMap.class);
							map.putExtra("id", place.id);
							map.putExtra("booths", booths);
							map.putExtra("skipPopup", true);
							startActivity(map);
						}
					});
				}
			}
			return v;
		}
	}
}
