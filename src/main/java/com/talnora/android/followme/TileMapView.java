/*
 * Draws a zoomable, scrollable floor plan of one place as square tiles that the TileView base
 * class requests through getTile, and turns taps and long presses into booth selection, routing
 * and navigation. loadPlace must run before the view is sized or painted: it reads booths, polygon
 * outlines, exhibitor links, the optional background bitmap, route points and exits from SQLite,
 * and it fixes the map's extent. getTile paints each tile from shared state: zoomLevel, the sorted
 * booths, the bookmark, filter and visited sets, the selected booths and the current route. Zoom
 * and selection changes call clearCache because of this. A pinch scales a cached snapshot while it
 * runs and sets the new zoom level only when it ends. Taps are counted over a 300 ms timer, so one
 * tap opens a booth or exit and two taps zoom in.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ZoomButtonsController;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.Point;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class TileMapView extends TileView implements ZoomButtonsController.OnZoomListener {
	/**
	 * Shared with onDraw, which reads its scaleFactor and focus point while a pinch is running.
	 */
	private ScaleGestureListener listener;
	/**
	 * Loaded in loadPlace and recycled in onDetachedFromWindow.
	 */
	Bitmap background = null;
	/**
	 * Filled and sorted by z ascending in loadPlace; getTile paints in this order and getBoothAt
	 * scans it backwards.
	 */
	Booth[] booths;
	RouteConnection[] routeConnections;
	/**
	 * Route points of the current place keyed by server id; exit signs and exit hit tests look up
	 * their positions here.
	 */
	HashMap<String, RoutePoint> routePoints;
	Paint defaultBoothPaint;
	TextPaint boothTextSmall, boothTextMedium, boothTextLarge, boothTextXLarge, boothText2XL, boothText3XL;
	TextPaint[] textPaints;
	float[] textHeights;
	Paint boothBorderPaint;
	/**
	 * Screen pixels per place unit. A place coordinate maps to zoomed pixels as (coordinate -
	 * place offset) * zoomLevel, and subtracting the scroll or tile offset gives view or tile
	 * pixels.
	 */
	float zoomLevel;
	/**
	 * Position in place units; drawOverlay shows it only when the certainty passes the configured
	 * minimum.
	 */
	public float currentLocationX, currentLocationY, currentLocationCertainty;
	String selectedExhibitor;
	/**
	 * Row id set by the caller and resolved to initialBooth inside loadPlace; 0 means no start
	 * booth was requested.
	 */
	private long initialBoothId;
	private long destinationBoothId;
	private Booth initialBooth;
	private Booth destinationBooth;
	private Place place;
	/**
	 * mapWidth and mapHeight are the place's extent in place units: the farthest booth edge, or
	 * the background size when a background exists. minZoomLevel is the zoom at which that extent
	 * fits the view.
	 */
	float mapWidth, mapHeight, nonBGWidth, nonBGHeight, minZoomLevel;
	/**
	 * True only when loadPlace obtained a background bitmap from the image cache.
	 */
	boolean drawBackground;
	/**
	 * In single booth selection mode a tapped booth or exit is returned to the TileMap activity as
	 * a RoutePoint result instead of opening details.
	 */
	boolean singleBoothSelectionMode, isRoutingEnabled;
	/**
	 * Maps an exit route point on this place to the server id of the place it leads to.
	 */
	HashMap<String, String> placeExits;
	MapRoute route;
	HashSet<String> bookmarks, filters, visited;
	/**
	 * anyBoothSelected is set while painting a selected booth or when a long press picks a start
	 * booth; after that, single taps go straight to the base class unless clickThroughAllowed is
	 * set or a route exists.
	 */
	boolean clickThroughAllowed, scaleInProgress, anyBoothSelected;
	/**
	 * Snapshot of the whole view taken during a pinch and drawn scaled by onDraw instead of the
	 * tiles.
	 */
	private Bitmap drawingCache;
	ZoomButtonsController mZoomButtonsController;
	/**
	 * Reset on each onScale callback and post-scaled on each onDraw during a pinch.
	 */
	Matrix matrix = new Matrix();
	/** The gesture detector used to retrieve events. */
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * A new Timer is made for each tap after the previous one is cancelled, so only the last tap's
	 * task runs.
	 */
	Timer multiTapTimeout;
	/**
	 * Incremented on the UI thread for each tap, then read and reset to 0 by the timer task.
	 */
	int tapCount;
	/**
	 * Coordinates of the most recent tap in zoomed pixels including the scroll offset, as
	 * onSingleTapUp receives them.
	 */
	float lastTapX, lastTapY;
	Paint cachePaint = new Paint();

	/**
	 * Timer tasks run on their own thread, so they post all view and activity work through this
	 * handler.
	 */
	private Handler mHandler = new Handler();


	/**
	 * Every constructor ends in initView, so the gesture detector and zoom buttons exist however
	 * the view is created.
	 */
	public TileMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public TileMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TileMapView(Context context) {
		super(context);
		initView(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // Let the ScaleGestureDetector inspect all events.
	    mScaleGestureDetector.onTouchEvent(ev);
	    // While a pinch is in progress the event is consumed here, so the base class neither
	    // scrolls nor sees taps from it.
	    return mScaleGestureDetector.isInProgress()? true : super.onTouchEvent(ev);
	}	

	/**
	 * Records the pinch focus when it begins, requests redraws of the scaled snapshot while it
	 * runs, and sets the zoom level and offsets when it ends.
	 */
	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public float scaleFactor, oldScaleFactor, newZoomLevel, x, y, nonOffsetX, nonOffsetY;
		boolean draw;
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			draw = false;
			scaleFactor = 1;
			// x and y are the focus in zoomed pixels including the scroll offset, used at the end
			// to keep that map point in view; nonOffsetX and nonOffsetY are view pixels and serve
			// as the pivot for scaling the snapshot.
			x = detector.getFocusX() + getOffsetX();
			y = detector.getFocusY() + getOffsetY();
			nonOffsetX = detector.getFocusX();
			nonOffsetY = detector.getFocusY();
			return super.onScaleBegin(detector);
		}
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			matrix.reset();
			oldScaleFactor = scaleFactor;
			scaleInProgress = true;
			// getDrawingCache returns a bitmap because initView enabled the drawing cache.
			drawingCache = getDrawingCache();
			// onDraw halves this value, so a detector factor of 1.2 gives (1 + 1.2) / 2 = 1.1 per
			// post-scale.
			scaleFactor = 1 + detector.getScaleFactor();
			// Only every second callback may redraw, and only when the factor moved by more than
			// 0.01; draw flips on each callback, so a skipped one arms the next.
			if(draw && Math.abs(scaleFactor - oldScaleFactor) > 0.01f) {
				TileMapView.this.invalidate();
				draw = !draw;
			} else
				draw = !draw;
			return super.onScale(detector);
		}
		
		@Override 
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaleInProgress = false;
			// The new level is the old level times the detector's last factor, floored at
			// minZoomLevel; zoom 0.5 with factor 1.5 gives 0.75.
			newZoomLevel = Math.max(minZoomLevel, zoomLevel * detector.getScaleFactor());
			// The focus point is rescaled from the old to the new zoom and half the view is
			// subtracted to centre it. Example: x 600, zoom 0.5 to 0.75, width 480 gives 600 / 0.5
			// * 0.75 - 240 = 660.
			float newOffsetX = x / zoomLevel * newZoomLevel - getWidth() / 2;
			float newOffsetY = y / zoomLevel * newZoomLevel - getHeight() / 2;
			zoomLevel = newZoomLevel;
			// constrainMap runs before the offsets are set, so the virtual size already matches
			// the new zoom.
			constrainMap();
			setOffsetX((int) newOffsetX);
			setOffsetY((int) newOffsetY);
			// Every cached tile was painted at the old zoom level.
			clearCache();
		}
	}
	
	private void initView(Context ctx) {
		// Tiles are 256 pixels square; getTile offsets and culling derive from this size.
		setTileSize(256);
		// Needed so getDrawingCache in onScale has a snapshot to return.
		setDrawingCacheEnabled(true);
		
		listener =  new ScaleGestureListener();
		mZoomButtonsController = new ZoomButtonsController(this);
		mZoomButtonsController.setOnZoomListener(this);
		mZoomButtonsController.setZoomInEnabled(true);
		// Zoom out starts disabled; constrainMap enables it once zoomLevel exceeds minZoomLevel.
		mZoomButtonsController.setZoomOutEnabled(false);
		// Not auto dismissed, so the buttons stay until onDetachedFromWindow hides them.
		mZoomButtonsController.setAutoDismissed(false);
		mScaleGestureDetector =  new ScaleGestureDetector(ctx, listener);
	}

	@Override
	protected void drawOverlay(Canvas canvas) {
		super.drawOverlay(canvas);
		// The threshold comes from the configured minLocationCertainty, default 30. The radius is
		// 80 divided by place.scale, in place units, times zoomLevel; scale 2 at zoom 1.5 gives a
		// 60 pixel circle.
		if(currentLocationCertainty > SyncEngine.positiveFloatNamed(getContext(), "minLocationCertainty", 30)) {
			Paint p = new Paint();
			p.setARGB(128, 128, 128, 255);
			p.setStyle(Paint.Style.FILL);
			
			canvas.drawCircle(currentLocationX * zoomLevel - getOffsetX(), currentLocationY * zoomLevel - getOffsetY(), 80.0f/place.scale * zoomLevel, p);
		}
	}

	public void setSelectedExhibitor(String id) {
		selectedExhibitor = id;
	}

	/**
	 * Stores only a row id; loadPlace turns it into initialBooth, so this must be called before
	 * loadPlace.
	 */
	public void setInitialBooth(long initA) {
		initialBoothId = initA;
	}
	
	/**
	 * Holds exhibitor server ids; getTile compares them against each booth's exhibitorIds. The set
	 * is kept as passed, not copied.
	 */
	public void setBookmarkedBooths(HashSet<String> bookmarks) {
		this.bookmarks = bookmarks;
	}
	
	public void setFilterededBooths(HashSet<String> boothFilters) {
		this.filters = boothFilters;
	}
	
	public void setVisitedBooths(HashSet<String> booths) {
		this.visited = booths;
	}

	public Booth getInitialBooth() {
		return initialBooth;
	}

	/**
	 * Like setInitialBooth, this row id is resolved to destinationBooth only during loadPlace.
	 */
	public void setDestinationBooth(long destinationBooth) {
		this.destinationBoothId = destinationBooth;
	}
	
	public void clearSelectedBooths() {
		initialBooth = null;
		destinationBooth = null;
		// destinationBoothId keeps its value.
		initialBoothId = 0;
	}

	public void setPlaceExits(HashMap<String, String> exits) {
		placeExits = exits;
	}

	public void setIsRoutingEnabled(boolean routingEnabled) {
		isRoutingEnabled = routingEnabled;
	}

	public void loadPlace(Place place) {
		SQLiteDatabase db = FMDatabase.getDatabase(getContext());
		this.place = place;
		
		// Only booths typed booth, room or untyped are loaded, so other types are neither drawn
		// nor tappable.
		Cursor boothsc = db.rawQuery("SELECT rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId, z, actionUrl, serverId FROM booths WHERE (type is null or type = 'booth' or type = 'room') AND placeId = ?",
				new String[] { Long.toString(place.id) });
		HashMap<Long, Booth> boothNumbers = new HashMap<Long, Booth>();
		// The extent restarts at zero and grows to the farthest right and bottom booth edge.
		mapWidth = 0;
		mapHeight = 0;
		while (boothsc.moveToNext()) {
			Booth b = new Booth();
			b.rowid = boothsc.getInt(0);
			b.number = boothsc.getString(1);
			b.backgroundColor = boothsc.getInt(2);
			b.requiredCaption = boothsc.getString(3);
			// If reading the full caption throws, the error is printed and fullCaption stays
			// unset.
			try {
				b.fullCaption = boothsc.getString(4);
			} catch (SQLiteException exc) {
				exc.printStackTrace();
			}
			b.boundsX = boothsc.getFloat(5);
			b.boundsY = boothsc.getFloat(6);
			b.boundsWidth = boothsc.getFloat(7);
			b.boundsHeight = boothsc.getFloat(8);
			mapWidth = Math.max(mapWidth, b.boundsX + b.boundsWidth);
			mapHeight = Math.max(mapHeight, b.boundsY + b.boundsHeight);

			b.captionX = boothsc.getFloat(9);
			b.captionY = boothsc.getFloat(10);
			b.captionWidth = boothsc.getFloat(11);
			b.captionHeight = boothsc.getFloat(12);
			b.isRectangular = boothsc.getInt(13) != 0;
			b.image = boothsc.getString(14);
			b.z = boothsc.getLong(17);
			b.placeServerId = place.serverId;
			b.serverId = boothsc.getString(19);

			// primaryExhibitorId is set only when the column is not null.
			if (!boothsc.isNull(16)) {
				b.primaryExhibitorId = boothsc.getString(16);
			}
			// A null type becomes an empty string so getTile can call equalsIgnoreCase on it
			// without a null check.
			if (boothsc.getString(15) != null) {
				b.type = boothsc.getString(15);
			} else {
				b.type = "";
			}

			// Resolves the row ids given before loading into Booth objects for painting and
			// routing.
			if (b.rowid == initialBoothId)
				initialBooth = b;
			if (b.rowid == destinationBoothId)
				destinationBooth = b;
			if (!boothsc.isNull(18)) {
				b.actionUrl = boothsc.getString(18);
			}

			// Keyed by row id so the later point and exhibitor queries can attach their rows to
			// the right booth.
			boothNumbers.put(b.rowid, b);
		}
		boothsc.close();

		// HashMap iteration order is arbitrary, so the order of booths is set only by the sort
		// below.
		booths = new Booth[boothNumbers.size()];
		int i = 0;
		for (Booth b : boothNumbers.values()) {
			booths[i++] = b;
		}
		
		// Booths are sorted by z ascending so higher booths are painted later and end up on top.
		// getBoothAt scans in the reverse order, so a tap finds the top one.
		Arrays.sort(booths, new Comparator<Booth>() {
			@Override
			public int compare(Booth b1, Booth b2) {
				return (new Long(b1.z)).compareTo(new Long(b2.z));
			}

		});

		// Vertices are read only for non-rectangular booths and ordered by orderNumber, so each
		// points list follows the outline in sequence.
		boothsc = db
				.rawQuery(
						"SELECT boothId, x, y, orderNumber FROM boothCoordinates INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.placeId = ? ORDER BY boothId, orderNumber",
						new String[] { Long.toString(place.id) });
		while (boothsc.moveToNext()) {
			Booth b = boothNumbers.get(boothsc.getLong(0));
			// Rows whose booth was not loaded, for example because of its type, are skipped.
			if (b != null) {
				if (b.points == null)
					b.points = new ArrayList<Point>();
				b.points.add(new Point(boothsc.getFloat(1), boothsc
						.getFloat(2)));
			}
		}
		boothsc.close();

		// Booths with no linked exhibitor keep exhibitorIds null; getTile checks for that before
		// every set lookup.
		Cursor exhibitorsc = db
				.rawQuery(
						"SELECT booths.rowid, exhibitors.serverId FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE booths.placeId = ?",
						new String[] { Long.toString(place.id) });
		while (exhibitorsc.moveToNext()) {
			Booth b = boothNumbers.get(exhibitorsc.getLong(0));
			if (b != null) {
				if (b.exhibitorIds == null)
					b.exhibitorIds = new HashSet<String>();
				b.exhibitorIds.add(exhibitorsc.getString(1));
			}
		}
		exhibitorsc.close();

		for (Booth b : booths) {
			// Caption rectangles are computed after the polygon points are attached.
			b.calculateCaptionRect();
		}

		drawBackground = false;
		// drawBackground becomes true only if the image cache returned a bitmap.
		if (place.backgroundImageURL != null) {
			background = ImageCaching.imageForURL(getContext(),
					place.backgroundImageURL, false);
			drawBackground = background != null;
		}
		if (background != null) {
			// The background's pixel size divided by backgroundImageScale replaces the booth
			// extent; a 2048 pixel wide image at scale 2 gives a map 1024 units wide.
			float bgWidth = background.getWidth() / place.backgroundImageScale;
			float bgHeight = background.getHeight()
					/ place.backgroundImageScale;
			mapWidth = bgWidth;
			mapHeight = bgHeight;
		}
		nonBGWidth = mapWidth;
		nonBGHeight = mapHeight;
		// Both calls query by place.serverId, so they need place to be set.
		setupRouting();
		findPlaceExits();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// minZoomLevel fits the whole map: a 480 x 800 view and a 960 x 1000 map give min(0.5,
		// 0.8) = 0.5.
		minZoomLevel = Math.min((float)getWidth() / mapWidth, (float) getHeight() / mapHeight);
		// Initial zoom and position are set only on the first layout, when the old width is 0.
		if (oldw == 0) {
			if (initialBooth != null) {
				double boothWidth = initialBooth.boundsWidth;
				double boothHeight = initialBooth.boundsHeight;
				// Zooms so the start booth takes a quarter of the view width or height, whichever
				// is smaller. A 20 x 40 booth in a 480 x 800 view gives min(480/20/4, 800/40/4) =
				// min(6, 5) = 5.
				double widthScale = getWidth() / boothWidth / 4.0;
				double heightScale = getHeight() / boothHeight / 4.0;
				zoomLevel = (float) Math.min(widthScale, heightScale);
				constrainMap();
				// Scrolls so the booth's centre, shifted by the place offset and zoomed, sits at
				// the view centre.
				setOffsetX((int) (((initialBooth.boundsX
						+ initialBooth.boundsWidth / 2.0f - (float) place.offsetX) * zoomLevel))
						- getWidth() / 2);
				setOffsetY((int) (((initialBooth.boundsY
						+ initialBooth.boundsHeight / 2.0f - (float) place.offsetY) * zoomLevel))
						- getHeight() / 2);
			} else {
				// Without a start booth the whole map is shown.
				zoomLevel = minZoomLevel;
				constrainMap();
			}
		}
	}

	private void constrainMap() {
		// Virtual size is the map extent in zoomed pixels, and zoom out stays enabled only while
		// zoomLevel is above minZoomLevel.
		setVirtualWidth((int) (mapWidth * zoomLevel));
		setVirtualHeight((int) (mapHeight * zoomLevel));
		mZoomButtonsController.setZoomOutEnabled(canZoomOut());
	}

	private Paint paintedColor(int color) {
		Paint p = new Paint();
		// ORs in a full alpha byte so 24-bit RGB colours from configuration are opaque; 0xcccccc
		// becomes 0xffcccccc.
		p.setColor(0xff000000 | color);
		p.setStyle(Paint.Style.FILL);
		return p;
	}

	/**
	 * Runs at the start of each getTile but builds the paints only once, guarded by
	 * boothBorderPaint being null. textPaints goes from largest (24) to smallest (8), and
	 * textHeights holds each paint's line height, ascent plus descent, in the same order.
	 */
	void initializePaints() {
		if (boothBorderPaint == null) {
			boothBorderPaint = new Paint();
			boothBorderPaint.setColor(0xff000000);
			boothBorderPaint.setStyle(Paint.Style.STROKE);
			defaultBoothPaint = paintedColor(SyncEngine.colorNamed(getContext(), "normalBoothColor", 0xcccccc));

			boothTextSmall = new TextPaint();
			boothTextSmall.setColor(Color.BLACK);
			boothTextSmall.setTextSize(8);
			boothTextSmall.setAntiAlias(true);
			boothTextMedium = new TextPaint();
			boothTextMedium.setColor(Color.BLACK);
			boothTextMedium.setTextSize(11);
			boothTextMedium.setAntiAlias(true);
			boothTextLarge = new TextPaint();
			boothTextLarge.setColor(Color.BLACK);
			boothTextLarge.setTextSize(14);
			boothTextLarge.setAntiAlias(true);
			boothTextXLarge = new TextPaint();
			boothTextXLarge.setColor(Color.BLACK);
			boothTextXLarge.setTextSize(17);
			boothTextXLarge.setAntiAlias(true);
			boothText2XL = new TextPaint();
			boothText2XL.setColor(Color.BLACK);
			boothText2XL.setTextSize(21);
			boothText2XL.setAntiAlias(true);
			boothText3XL = new TextPaint();
			boothText3XL.setColor(Color.BLACK);
			boothText3XL.setTextSize(24);
			boothText3XL.setAntiAlias(true);

			textPaints = new TextPaint[] { boothText3XL, boothText2XL,
					boothTextXLarge, boothTextLarge, boothTextMedium,
					boothTextSmall };
			textHeights = new float[] {
					-boothText3XL.ascent() + boothText3XL.descent(),
					-boothText2XL.ascent() + boothText2XL.descent(),
					-boothTextXLarge.ascent() + boothTextXLarge.descent(),
					-boothTextLarge.ascent() + boothTextLarge.descent(),
					-boothTextMedium.ascent() + boothTextMedium.descent(),
					-boothTextSmall.ascent() + boothTextSmall.descent() };
		}
	}
	
	/**
	 * getTile calls this twice per visible booth, once with the fill colour and once with the
	 * border stroke. Place coordinates become tile pixels as (coordinate - place offset) * scale -
	 * tile offset; boundsX 110, place offset 10, scale 2 and tile offset 256 give -56, and
	 * whatever falls outside the tile bitmap is clipped by the canvas.
	 */
	private void drawBooth(Booth booth, float scale, Canvas c, Paint backgroundColor, float offsetX, float offsetY) {
		// -2 marks a booth that is never drawn.
		if (booth.backgroundColor == -2) {
			return; // Invisible
		}

		if (booth.isRectangular) {
			c.drawRect(
					(booth.boundsX - place.offsetX) * scale - offsetX,
					(booth.boundsY - place.offsetY) * scale - offsetY,
					(booth.boundsX + booth.boundsWidth - place.offsetX) * scale
							- offsetX,
					(booth.boundsY + booth.boundsHeight - place.offsetY) * scale
							- offsetY, backgroundColor);
		} else {
			// Non-rectangular booths use the points list loaded in loadPlace.
			if (booth.path == null) {
				booth.path = new Path();
			}
			// The path object is reused across tiles, so it is cleared before the outline is
			// rebuilt.
			booth.path.rewind();
			boolean first = true;
			for(Point pt : booth.points) {
				if (first) {
					first = false;
					booth.path.moveTo(
							(pt.x - place.offsetX) * scale - offsetX,
							(pt.y - place.offsetY) * scale - offsetY);
				} else {
					booth.path.lineTo(
							(pt.x - place.offsetX) * scale - offsetX,
							(pt.y - place.offsetY) * scale - offsetY);
				}
			}
			c.drawPath(booth.path, backgroundColor);
		}
		
	} 

	/**
	 * Greedy word wrap that counts lines against the height. With height 30 and line height 14,
	 * two lines are allowed; at one line the whole text is measured at once. A word wider than the
	 * width keeps adding empty lines until the limit is reached, and then the method returns
	 * false.
	 */
	boolean willTextFitInSize(String text, TextPaint tp, float width,
			float height) {
		String lineText = "";
		String[] words = text.split(" ");
		float lineHeight = -tp.ascent() + tp.descent();
		int maxNumberOfLines = (int) (height / lineHeight);
		if (maxNumberOfLines == 0)
			return false;
		if (maxNumberOfLines == 1 && tp.measureText(text) > width)
			return false;
		if (maxNumberOfLines == 1 && tp.measureText(text) <= width)
			return true;

		int i = 0;
		int wordIndex = 0;
		while (wordIndex < words.length) {
			if (i >= maxNumberOfLines)
				return false;
			// Each line is measured with a leading space, the same way drawTextInCanvas measures
			// it.
			if (tp.measureText(lineText + " " + words[wordIndex]) > width) {
				i++;
				lineText = "";
			} else {
				lineText += " " + words[wordIndex++];
			}
		}
		return true;
	}

	/**
	 * Uses the same greedy wrap as willTextFitInSize and draws each line so its top sits one line
	 * height below the previous one, starting at y; the baseline is y - ascent + i * lineHeight.
	 */
	void drawTextInCanvas(String text, Canvas c, TextPaint tp, float x, float y, float width) {
		String lineText = "";
		String[] words = text.split(" ");
		float lineHeight = - tp.ascent() + tp.descent();
		int i = 0;
		int wordIndex = 0;
		while (wordIndex < words.length) {
			if (tp.measureText(lineText + " " + words[wordIndex]) > width) {
				c.drawText(lineText, x, y - tp.ascent() + i * lineHeight, tp);
				i++;
				lineText = "";
			} else {
				lineText += " " + words[wordIndex++];
			}
		}
		c.drawText(lineText, x, y - tp.ascent() + i * lineHeight, tp);
	}

	/**
	 * x and y are tile indices. If a drawable is passed in, its bitmap is repainted and the same
	 * drawable is returned; otherwise a new ARGB_4444 bitmap is created. Layers are painted in
	 * this order: white fill, background image, booth fills with captions and borders, exit signs,
	 * the route, then the start, end or current-location bubbles.
	 */
	@Override
	Drawable getTile(int x, int y, Drawable drawable) {
		initializePaints();
		Bitmap bmp;
		if (drawable != null) {
			bmp = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bmp = Bitmap.createBitmap(getTileSize(), getTileSize(),
					Bitmap.Config.ARGB_4444);
		}
		Canvas c = new Canvas(bmp);
		c.drawARGB(255, 255, 255, 255);

		// The tile's top-left corner in zoomed pixels.
		int offsetX = x * getTileSize();
		int offsetY = y * getTileSize();
		Rect srcBitmapRect = new Rect();
		Rect dstBitmapRect = new Rect();
		if (drawBackground) {
			BitmapShader bs = new BitmapShader(background, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Paint p = new Paint();
			p.setShader(bs);
			// Zoomed pixels become place units through division by zoomLevel, then background
			// pixels through multiplication by backgroundImageScale. Tile (2, 0) at zoom 0.5 with
			// scale 2 reads from x 512 * 2 / 0.5 = 2048, and the region is 1024 background pixels
			// wide.
			int xx = (int) (offsetX * place.backgroundImageScale / zoomLevel), yy = (int) (offsetY
					* place.backgroundImageScale / zoomLevel);
			int scaledSize = (int) (getTileSize()
					* place.backgroundImageScale / zoomLevel);
			srcBitmapRect.set(xx, yy, xx + scaledSize, yy
					+ scaledSize);
			dstBitmapRect.set(0, 0, getTileSize(), getTileSize());
			c.drawBitmap(background, srcBitmapRect, dstBitmapRect, p);
		}

		float scale = zoomLevel;

		// The tile as a square in place coordinates, used to skip booths whose bounds do not
		// overlap it. Tile offset 512 at zoom 2 with place offset 10 starts at 266 and spans 128
		// units.
		float placeMapRectX = offsetX / scale + place.offsetX;
		float placeMapRectY = offsetY / scale + place.offsetY;
		float placeMapRectS = getTileSize() / scale;

		for (Booth booth : booths) {
			if (booth.boundsX < placeMapRectX + placeMapRectS
					&& booth.boundsX + booth.boundsWidth > placeMapRectX
					&& booth.boundsY < placeMapRectY + placeMapRectS
					&& booth.boundsY + booth.boundsHeight > placeMapRectY) {
				// This booth might be on the tile
				boolean isSelected = false, hasBookmark = false, filtered = false, hasVisited = false;
				// A booth counts as selected when it holds the passed exhibitor, or when it is the
				// start or destination booth.
				if (selectedExhibitor != null && booth.exhibitorIds != null
						&& booth.exhibitorIds.contains(selectedExhibitor)) {
					// Booth is selected because of a passed in exhibitor
					isSelected = true;
				} else if (this.initialBooth == booth) { 
					// Booth is initial or end booth
					isSelected = true;
				} else if (this.destinationBooth == booth) {
					isSelected = true;
				}
				
				// Each set matches when any exhibitor server id of the booth is in it.
				if (bookmarks != null && booth.exhibitorIds != null) { // If booth has bookmarked exhibitor
					for (String serverId : booth.exhibitorIds) {
						if (bookmarks.contains(serverId)) {
							hasBookmark = true;
							break;
						}
					}
				}
				
				if (filters != null && booth.exhibitorIds != null) { // If booth is in filtered categories
					for (String serverId : booth.exhibitorIds) {
						if (filters.contains(serverId)) {
							filtered = true;
							break;
						}
					}
				}
				
				if (visited != null && booth.exhibitorIds != null) { // If booth has a visited exhibitor
					for (String serverId : booth.exhibitorIds) {
						if (visited.contains(serverId)) {
							hasVisited = true;
							break;
						}
					}
				}

				// Booth coloring logic
				Paint boothColor = defaultBoothPaint;
				if (isSelected) {
					// Painting a selected booth changes how onSingleTapUp handles later taps.
					anyBoothSelected = true;
					boothColor = paintedColor(SyncEngine.colorNamed(getContext(), "highlightedBoothColor", 0xe90000));
				} else if (booth.type.equalsIgnoreCase("room")) {
					boothColor = paintedColor(SyncEngine.colorNamed(getContext(), "normalRoomColor", 0xffa500));
				} else if (filtered) { 
					boothColor = paintedColor(SyncEngine.colorNamed(getContext(), "filteredBoothColor", 0xc14401));
				} else if (hasVisited) {
					boothColor = paintedColor(SyncEngine.colorNamed(getContext(), "visitedBoothColor", 0x34e200));
				} else if (hasBookmark) {
					boothColor = paintedColor(SyncEngine.colorNamed(getContext(), "favoritedBoothColor", 0xffee2c));
				} else if (booth.backgroundColor >= 0) {
					boothColor = paintedColor(booth.backgroundColor);
				}
				
				if (booth.backgroundColor != -2) { // Not -2 means not invisible
					drawBooth(booth, scale, c, boothColor, offsetX, offsetY);
					float captionWidth = booth.captionWidth * scale;
					float captionHeight = booth.captionHeight * scale;

					// Caption drawing logic
					if (captionWidth > 40 && captionHeight > textHeights[2]) {
						Bitmap logo = null;
						if (booth.image != null) {
							// If the logo is not cached yet, a cache request is made so a later
							// repaint can show it.
							logo = ImageCaching.imageForURL(getContext(), booth.image, false);
							if (logo == null) {
								ImageCaching.cacheURL(getContext(), booth.image, null);
							}
						}
						// Check for textfits
						String caption = booth.fullCaption;
						// The caption rectangle goes through the same place-to-tile transform as
						// the booth outline.
						RectF idealPlacement = new RectF(booth.captionRect);
						idealPlacement.top = (idealPlacement.top - place.offsetY) * scale - offsetY;
						idealPlacement.bottom = (idealPlacement.bottom - place.offsetY) * scale - offsetY;
						idealPlacement.left = (idealPlacement.left - place.offsetX) * scale - offsetX;
						idealPlacement.right = (idealPlacement.right - place.offsetX) * scale - offsetX;
						RectF testRect;
						if(logo != null) {
							// With a logo, the text has to fit in the top half of the caption box.
							testRect = new RectF(idealPlacement.left, idealPlacement.top, idealPlacement.right, idealPlacement.top + idealPlacement.height()/2);
						} else {
							testRect = new RectF(idealPlacement.left, idealPlacement.top, idealPlacement.right, idealPlacement.bottom);
						}
						// The full caption is tried first, then the required caption; if neither
						// fits, tp stays null and no text is drawn.
						TextPaint tp = getTextPaintForCaptionInSize(caption, testRect);
						if(tp == null && booth.requiredCaption != null) {
							tp = getTextPaintForCaptionInSize(booth.requiredCaption, testRect);
							caption = booth.requiredCaption;
						}
						StaticLayout drawnSize = tp == null ? null : new StaticLayout(caption, tp, (int) idealPlacement.width(), Layout.Alignment.ALIGN_CENTER, 1, 1, false);
						// Without a logo, this centres the text block vertically in the caption
						// box.
						float imageBottom = idealPlacement.top + idealPlacement.height()/2 - (drawnSize != null ? drawnSize.getHeight()/2 : 0);
						if(logo != null) {
							// The logo is never enlarged: its zoom is at most 1, 90% of the box
							// width, and 90% of the height left after the text. A 100 x 80 box
							// with 20 pixels of text and a 200 x 50 logo gives min(1, 90/200,
							// 54/50) = 0.45.
							float imageZoom = Math.min(1, idealPlacement.width() * 0.9f / logo.getScaledWidth(c));
							imageZoom = Math.min(imageZoom, (idealPlacement.height()-(drawnSize != null ? drawnSize.getHeight() : 0)) * 0.9f / logo.getScaledHeight(c));

							RectF imageRect = new RectF(idealPlacement.left, idealPlacement.top, idealPlacement.left + logo.getScaledWidth(c) * imageZoom, idealPlacement.top + logo.getScaledHeight(c) * imageZoom);
							RectF finalRect = new RectF(imageRect);
							// Centres the logo horizontally and centres the logo-plus-text block
							// vertically.
							finalRect.left += (idealPlacement.width() - imageRect.width()) / 2;
							finalRect.top += (idealPlacement.height() - imageRect.height() - (drawnSize != null ? drawnSize.getHeight() : 0)) / 2;
							finalRect.right += (idealPlacement.width() - imageRect.width()) / 2;
							finalRect.bottom += (idealPlacement.height() - imageRect.height() - (drawnSize != null ? drawnSize.getHeight() : 0)) / 2;

							c.drawBitmap(logo, null, finalRect, null);
							// The text is placed directly under the logo.
							imageBottom = finalRect.bottom;
							logo.recycle();
						}
						if(drawnSize != null) {
							c.save();
							if(logo != null) {
								c.translate(idealPlacement.left, imageBottom);
							} else {
								c.translate(idealPlacement.left, idealPlacement.top);
							}
							drawnSize.draw(c);
							c.restore();
						}
					}
					// The border is stroked last so it sits over the fill and the caption.
					drawBooth(booth, scale, c, this.boothBorderPaint, offsetX, offsetY);
				}
			}
		}
		
		// Each exit is drawn as a 40 pixel rounded square centred on its route point, with the
		// exit drawable decoded to about 30 pixels, the same size at every zoom; onSingleTapUp
		// uses a hit box of the same size.
		if (placeExits != null) {
			for (String routePointServerId : placeExits.keySet()) {
				RoutePoint routePoint = routePoints.get(routePointServerId);
				Point point = new Point(
						(routePoint.coordinateX - place.offsetX) * scale
								- offsetX,
						(routePoint.coordinateY - place.offsetY) * scale
								- offsetY);
				Paint paint = new Paint();
				paint.setColor(SyncEngine.colorNamed(getContext(), "exitBackgroundColor", 0xff000000));
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				RectF rect = new RectF();
				rect.set(point.x - 20, point.y - 20, point.x + 20, point.y + 20);
				Bitmap exitImage = Utils.decodeSampledBitmapFromResource(getContext().getResources(), R.drawable.exit, (int)rect.width()-10, (int)rect.height()-10);
				c.drawRoundRect(rect, 5, 5, paint);
				c.drawBitmap(exitImage, null, rect, null);
				exitImage.recycle();
			}
		}
		
		// Draws a 4 pixel polyline through the route nodes on this place. Between two consecutive
		// nodes on this place an arrowhead is added at the segment midpoint, and the first node of
		// each run on this place and the route's last node get 8 pixel dots.
		if(route != null && route.points != null) {
			Path routePath = new Path();
			Paint paint = new Paint();
			paint.setColor(SyncEngine.colorNamed(getContext(), "routeColor", Color.argb(255, 26, 181, 26)));
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(4);
			paint.setShadowLayer(1f, 0f, 0f, Color.GRAY);
			paint.setAntiAlias(true);
			Paint trianglePaint = new Paint(paint);
			trianglePaint.setStyle(Paint.Style.FILL);
			boolean startDrawing = true;
			ArrayList<Point> keyPoints = new ArrayList<Point>();
			for (int i=0; i< route.points.size(); i++) {
				MapRouteNode node = route.points.get(i);
				// Nodes on other places are skipped. When the next node lies on another place,
				// startDrawing is set, so the next node on this place begins a new subpath instead
				// of a line across the gap.
				if (node.placeServerId.equals(place.serverId)) {
					Point point = new Point(
								(node.point.coordinateX - place.offsetX) * scale 
								- offsetX,
								(node.point.coordinateY - place.offsetY) * scale 
								- offsetY);
					if (startDrawing) {
						keyPoints.add(point);
						routePath.moveTo(point.x, point.y);
						startDrawing = false;
					} else {
						routePath.lineTo(point.x, point.y);
						if (node.equals(route.points.get(route.points.size()-1))) {
							keyPoints.add(point);
						} else if (i + 1 < route.points.size()) {
							MapRouteNode nextNode = route.points.get(i + 1);
							if (nextNode.placeServerId.equals(place.serverId)) {
								Point startPoint = new Point(
										(node.point.coordinateX - place.offsetX) * scale 
										- offsetX,
										(node.point.coordinateY - place.offsetY) * scale 
										- offsetY);
								Point endPoint = new Point(
										(nextNode.point.coordinateX - place.offsetX) * scale 
										- offsetX,
										(nextNode.point.coordinateY - place.offsetY) * scale 
										- offsetY);
								Point midPoint = getMidPoint(startPoint, endPoint);
								float length = 10;
								float width = 10;
								// The angle points from the midpoint back toward the start, so the
								// two base corners sit 10 pixels behind the midpoint, 5 pixels to
								// each side, and the tip at the midpoint faces along the route.
								float slopy = (float) Math.atan2((startPoint.y - midPoint.y), (startPoint.x  - midPoint.x));
								float  cosy = (float) Math.cos(slopy);
								float  siny = (float) Math.sin(slopy);
								routePath.moveTo(midPoint.x, midPoint.y);
								routePath.lineTo(midPoint.x+(length * cosy - width / 2 * siny), midPoint.y+(length * siny + width / 2 * cosy));
								routePath.lineTo(midPoint.x+(length * cosy + width / 2 * siny), midPoint.y-(width / 2 * cosy - length * siny));
								// Moving back to the segment start lets the next lineTo continue
								// the route from the current node.
								routePath.moveTo(startPoint.x, startPoint.y);
							} else {
								startDrawing = true;
							}
						}
					}
				}
			}
			// The copy is filled without a stroke so the arrowheads come out solid; the route
			// itself uses FILL_AND_STROKE.
			Path trianglePath = new Path(routePath);
			c.drawPath(routePath, paint);
			c.drawPath(trianglePath, trianglePaint);
			for(Point p : keyPoints)
				c.drawCircle(p.x, p.y, 8, paint);
		}
		
		// With a route, Start and End labels are drawn on those booths when they belong to this
		// place; without a route, the start booth gets a You Are Here label.
		if(route != null) {
			// An end of a route that lies on another place has no booth on this map.
			if(this.initialBooth != null && this.initialBooth.placeServerId.equals(place.serverId))
				drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "Start"), this.initialBooth, c, scale, offsetX, offsetY);
			if(this.destinationBooth != null && this.destinationBooth.placeServerId.equals(place.serverId))
				drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "End"), this.destinationBooth, c, scale, offsetX, offsetY);
		} else if (this.initialBooth != null 
				&& this.initialBooth.placeServerId.equals(place.serverId)) {
			drawInfoBubbleWithString(SyncEngine.localizeString(getContext(), "You Are Here"), this.initialBooth, c, scale, offsetX, offsetY);
		}

		return drawable == null ? new BitmapDrawable(bmp) : drawable;
	}

	public Point getMidPoint(Point p1, Point p2) {
		return new Point((p1.x+p2.x)/2, (p1.y+p2.y)/2);
	}

	public void zoomIn() {
		// Zooms around the view centre, given in zoomed pixels including the scroll offset.
		zoomIn(getOffsetX() + getWidth() / 2, getOffsetY() + getHeight() / 2);
	}
	/**
	 * Doubles zoomLevel with no upper bound and scrolls so the map point under (x, y) ends up at
	 * the view centre. x 300 at zoom 1 in a 480 pixel wide view gives offset 300 * 2 - 240 = 360.
	 */
	public void zoomIn(float x, float y) {
		float newZoomLevel = zoomLevel * 2.0f;
		float newOffsetX = x / zoomLevel * newZoomLevel - getWidth() / 2;
		float newOffsetY = y / zoomLevel * newZoomLevel - getHeight() / 2;
		zoomLevel = newZoomLevel;
		constrainMap();
		setOffsetX((int) newOffsetX);
		setOffsetY((int) newOffsetY);
		clearCache();
		invalidate();
	}
	
	public boolean canZoomOut() {
		return zoomLevel > minZoomLevel;
	}

	/**
	 * Halves zoomLevel, floored at minZoomLevel, keeping the view centre fixed. Zoom 0.6 with
	 * minimum 0.5 becomes 0.5. The offsets are computed before zoomLevel changes because they
	 * divide by the old level. Returns false and changes nothing when already at the minimum.
	 */
	public boolean zoomOut() {
		if (zoomLevel > minZoomLevel) {
			float newZoomLevel = Math.max(minZoomLevel, zoomLevel / 2);
			setOffsetX((int) (((float) getOffsetX() + getWidth() / 2) / zoomLevel
					* newZoomLevel - getWidth() / 2));
			setOffsetY((int) (((float) getOffsetY() + getHeight() / 2) / zoomLevel
					* newZoomLevel - getHeight() / 2));
			zoomLevel = newZoomLevel;

			constrainMap();
			clearCache();
			invalidate();
			return true;
		}
		return false;
	}

	
	public void zoomOutFully() {
		zoomLevel = minZoomLevel;
	}
	
	/**
	 * Sets the initialBooth point on the geometric point pressed
	 */
	@Override 
	public void onLongPress(MotionEvent e) {
		// Long presses during a pinch are ignored, and the base handler is not called for them.
		if(scaleInProgress)
			return;
		// When no start booth is chosen or requested, the pressed booth becomes the start.
		if((initialBooth == null) && (initialBoothId == 0)) {
			Booth booth = getBoothAt(e.getX() + getOffsetX(), e.getY() + getOffsetY());
			if(booth != null) {
				initialBooth = booth;
				anyBoothSelected = true;
				clearCache();
			}
		} else if(isRoutingEnabled) {
			// With routing enabled, pressing a booth other than the start or destination offers to
			// route to it or to make it the current location.
			float x = e.getX() + getOffsetX();
			float y = e.getY() + getOffsetY();
			final Booth booth = getBoothAt(x,y);
			if (booth != null) {
				if (booth == destinationBooth || booth == initialBooth)
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				final String[] items = {SyncEngine.localizeString(getContext(), "Route to Here"), SyncEngine.localizeString(getContext(), "Set as Current Location")};
				builder.setTitle(SyncEngine.localizeString(getContext(), "What would you like to do?"));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						String title = items[i];
						// The chosen item is found by comparing against the same localized string
						// used to build the list.
						if (title.equals(SyncEngine.localizeString(getContext(), "Route to Here"))) {
							destinationBooth = booth;
							if(initialBooth == null) {
								// If only a row id is known for the start booth, it is loaded from
								// the database before the route task runs.
								initialBooth = Booth.getBoothMatching(getContext(), " WHERE rowid = ?", new String[] { Long.toString(initialBoothId)});
							}
							// The route is computed by GetRouteTask, given this view, the start
							// booth and the destination booth.
							new FMDatabaseConveniences.GetRouteTask(TileMapView.this).execute(new Booth[]{initialBooth, destinationBooth});
						} else {
							// Making the pressed booth the current location also drops the
							// destination and the route.
							initialBooth = booth;
							destinationBooth = null;
							route = null;
							clearCache();
						}
					}
				});
				builder.show();
			}
		}
		super.onLongPress(e);
	}

	/**
	 * Finds connections with exactly one end on this place. Each is stored under this place's
	 * route point, with the other place's server id as the value. An empty result leaves
	 * placeExits as it was, which is null on a fresh view.
	 */
	public void findPlaceExits() {
		HashMap<String, String> placeExits = new HashMap<String, String>();
		RouteConnection[] exits = RouteConnection.getRouteConnectionsMatching(
				getContext(),
				" WHERE ((startPlaceId = ?) AND (endPlaceId != ?)) OR ((endPlaceId = ?) AND (startPlaceId != ?))",
				new String[] { place.serverId, place.serverId, place.serverId,
						place.serverId });
		for (RouteConnection oneExit : exits) {
			if (oneExit.startPlaceServerId.equals(place.serverId))
				placeExits.put(oneExit.startPointServerId,
						oneExit.endPlaceServerId);
			else
				placeExits.put(oneExit.endPointServerId,
						oneExit.startPlaceServerId);
		}
		if (!placeExits.isEmpty())
			setPlaceExits(placeExits);
	}

	/**
	 * Loads the connections that start and end on this place and copies this place's route points
	 * into a new map, which exit drawing and exit hit tests read.
	 */
	public void setupRouting() {
		routeConnections = RouteConnection.getRouteConnectionsMatching(
				getContext(), "WHERE startPlaceId = ? AND endPlaceId = ?",
				new String[] { place.serverId, place.serverId });
		HashMap<String, RoutePoint> points = RoutePoint
				.getRoutePointsMatching(getContext(), "WHERE placeId = ?",
						new String[] { place.serverId });
		this.routePoints = new HashMap<String, RoutePoint>(points);

	}
	
	/*
	 * Goes to new maps or goes back to home map if place exit clicked
	 */
	protected Boolean onSingleTapUp(MotionEvent e, int x, int y) {
		
		// Once a booth is selected and no route exists, taps go straight to the base class unless
		// clickThroughAllowed is set.
		if (anyBoothSelected && !clickThroughAllowed && route == null)
			return super.onSingleTapUp(e, x, y);
		// Each tap cancels the pending timer and schedules a new one 300 ms later. When it fires,
		// one counted tap opens an exit or booth, two zoom in, and three or more do nothing;
		// tapCount is then reset.
		if (multiTapTimeout != null)
			multiTapTimeout.cancel();
		multiTapTimeout = new Timer();
	    multiTapTimeout.schedule(new TimerTask() {
	        @Override  
	        public void run() {
	            switch(tapCount) {
	            case 1:
	                mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Exits are tested before booths. The hit box is 20 / zoomLevel place
							// units each side of the point, 40 pixels on screen. The tap becomes
							// place coordinates through division by zoomLevel plus the place
							// offset; tap 500 at zoom 2 with offset 10 gives 260.
							if (placeExits != null) {
								for (String routePointServerId : placeExits
										.keySet()) {
									RoutePoint routePoint = routePoints
											.get(routePointServerId);
									Point point = new Point(
											routePoint.coordinateX,
											routePoint.coordinateY);
									// Exit hit boxes are the 40 px drawn sign, tested in place
									// coordinates.
									RectF rect = new RectF(point.x - 20 / zoomLevel,
											point.y - 20 / zoomLevel, point.x + 20 / zoomLevel,
											point.y + 20 / zoomLevel);
									float x = lastTapX / zoomLevel + place.offsetX;
									float y = lastTapY / zoomLevel + place.offsetY;
									if (rect.left < x && rect.right > x
											&& rect.top < y && rect.bottom > y) {
										//Place exit was clicked
										if (singleBoothSelectionMode) {
											// Returns the selected route point
											Intent data = new Intent();
											data.putExtra("routePoint",
													routePoint);
											((TileMap) getContext())
													.setResult(
															Activity.RESULT_OK,
															data);
											((TileMap) getContext())
													.finish();
											return;
										} else {
											// Otherwise a new TileMap opens for the place behind
											// the exit. If the route ends on that place, the route
											// is saved and the start booth, a draw flag and the
											// destination's server id are passed on.
											String placeServerId = placeExits
													.get(routePointServerId);
											Place newPlace = Place
													.getPlaceMatching(
															getContext(),
															" WHERE serverId = ?",
															new String[] { placeServerId });
											Intent i = new Intent(getContext(),
													TileMap.class);
											i.putExtra("id", newPlace.id);
											if (route != null) {
												if (route.getEndPoint().placeServerId
														.equals(placeServerId)) {
													FMApplication
															.saveRoute(route);
													String destinationBoothServerId = "";
													// The destination's server id is read from the
													// database only when just its row id is known.
													if (destinationBoothId != 0L && destinationBooth == null) {
														SQLiteDatabase db = FMDatabase
																.getDatabase(getContext());
														Cursor c = db.rawQuery(
																"SELECT serverId FROM booths WHERE rowid = ?",
																new String[] { Long
																		.toString(destinationBoothId) });
														if (c.moveToFirst()) {
															destinationBoothServerId = c
																	.getString(0);
															c.close();
														}
													}
													if (initialBooth != null)
														i.putExtra(
																"initialBoothId",
																initialBooth.rowid);
													i.putExtra(
															"drawSavedRoute",
															true);
													if (!destinationBoothServerId
															.equals(""))
														i.putExtra(
																"destinationBoothServerId",
																destinationBoothServerId);
												}
											}
											// The new map is told which place it came from, and
											// this activity finishes.
											i.putExtra("comingFromPlace",
													place.id);
											getContext().startActivity(i);
											((Activity) getContext()).finish();
											return;
										}
									}
								}
							}
							// getBoothAt takes the tap in zoomed pixels including the scroll
							// offset, which is how it was stored.
							Booth booth = getBoothAt(lastTapX, lastTapY);
							if(booth != null) {
								if(singleBoothSelectionMode) {
									// Returns the selected route point
									Intent data = new Intent();
									// In selection mode the booth's top-left corner is returned as
									// a RoutePoint on this place.
									data.putExtra("routePoint", new RoutePoint(place.serverId, booth.boundsX, booth.boundsY, null));
									((TileMap)getContext()).setResult(Activity.RESULT_OK, data);
									((TileMap)getContext()).finish();
								} else {
									// Go to exhibitor list for this booth, if possible
									SQLiteDatabase db = FMDatabase
											.getDatabase(getContext());
									Cursor exhibitor;
									// With multipleExhibitorPrompt, every exhibitor of the booth
									// is fetched together with the booth number. Without it, only
									// the booth's primary exhibitor is fetched, or all of them if
									// the booth has none.
									if(SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false)) {
										exhibitor = db
												.rawQuery(
														"SELECT exhibitors.rowid, name, booths.number FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.boothId = ? ORDER BY booths.exhibitorId, upper(name)",
														new String[] { Long
																.toString(booth.rowid) });
										} else {
										exhibitor = db
												.rawQuery(
														"SELECT exhibitors.rowid, name FROM exhibitors INNER JOIN boothExhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid INNER JOIN booths ON booths.rowid = boothExhibitors.boothId WHERE (booths.exhibitorId = exhibitors.serverId OR booths.exhibitorId IS NULL) and boothExhibitors.boothId = ? ORDER BY booths.exhibitorId, upper(name)",
														new String[] { Long
																.toString(booth.rowid) });
										}
									Cursor schedule = db.rawQuery(
												"SELECT scheduleid FROM boothSchedules WHERE boothSchedules.boothid = ?",
												new String[]{Long.toString(booth.rowid)});
									// Order of actions: a booth action URL is launched; otherwise
									// its exhibitors are opened; otherwise its scheduled events.
									if (booth.actionUrl != null && booth.actionUrl.length() > 0) {
										FMUriLauncher.launchUri(getContext(),
												Uri.parse(booth.actionUrl));
									} else if (exhibitor.moveToFirst()) {
										UserDatabase.logAction(getContext(),
												"Clicked on booth",
												booth.serverId);
										// Several exhibitors with the prompt enabled: names and
										// row ids are copied from the cursor first, and the user
										// picks one from a dialog.
										if(SyncEngine.isFeatureEnabled(getContext(), "multipleExhibitorPrompt", false) && exhibitor.getCount() > 1) {
											// Have user select which exhibitor to go to
											final int length = exhibitor.getCount();
											final String[] exhibitorNames = new String[length];
											final long[] exhibitorIds = new long[length];
											String boothNumber = exhibitor.getString(2);
											for(int i=0; i < length; i++) {
												exhibitorNames[i] = new String(exhibitor.getString(1));
												exhibitorIds[i] = new Long(exhibitor.getLong(0));
												exhibitor.moveToNext();
											}
											AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									        builder.setTitle("Booth "+boothNumber);
									        final Cursor cursor = exhibitor;
									        builder.setItems(exhibitorNames, new DialogInterface.OnClickListener() {
									            public void onClick(DialogInterface dialog, int exhibitorItem) {
									            	//Make selection
									            	long rowid = exhibitorIds[exhibitorItem];
									            	Intent ex = new Intent(getContext(), ExhibitorDetail.class);
													ex.putExtra("id", rowid);
													getContext().startActivity(ex);
													cursor.deactivate();
									            }
									        });
									        builder.show();
										} else {
											// Otherwise the first exhibitor row is opened.
											long rowid = exhibitor.getLong(0);
											Intent ex = new Intent(getContext(), ExhibitorDetail.class);
											ex.putExtra("id", rowid);
											getContext().startActivity(ex);
											exhibitor.deactivate();
										}
									} else if(schedule.moveToFirst()) {
										UserDatabase.logAction(getContext(), "Clicked on Room", booth.serverId);
										// A single scheduled event opens its detail; several open
										// the event list filtered by this booth.
										if(schedule.getCount() == 1) {
											Intent sc = new Intent(getContext(), EventDetail.class);
											sc.putExtra("id", schedule.getLong(0));
											getContext().startActivity(sc);
										} else {
											Intent sc = new Intent(getContext(), Events.class);
											sc.putExtra("boothId", booth.rowid);
											getContext().startActivity(sc);
										}
									}
									schedule.close();
									exhibitor.close();
								}
							}
						}
					});
	                break;
	 
	            case 2:
	                mHandler.post(new Runnable() {
	
	                    @Override
	                    public void run() {
	                    	// A double tap zooms in around the tapped point.
	                    	zoomIn(lastTapX, lastTapY);
	                    	mHandler.post(new Runnable() {
								
								@Override
								public void run() {
								}
							});
	                    }
	                });
	                break;
	            }
	            tapCount = 0;
	        }   
	    }, 300); // Double tap length 
	    // Counted after scheduling; the 300 ms delay means the task reads the count only after
	    // this tap is added.
	    tapCount++;

	    lastTapX = x;
	    lastTapY = y;
		return super.onSingleTapUp(e, x, y);
	}

	/**
	 * Tests whether segment p1-p2 meets segment p3-p4. Zero-length segments and exactly parallel
	 * directions return false. Otherwise the crossing point of the two lines is found from the
	 * parameter ua. It lies on both segments when its distances to each segment's ends add up to
	 * that segment's length within 0.00001. Example: (0,0)-(2,2) and (0,2)-(2,0) meet at (1,1),
	 * and 1.414 + 1.414 matches the length 2.828, so the result is true.
	 */
	private boolean linesIntersect(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y, float p4x, float p4y) {
	 	boolean merror1=((p1x==p2x)&&(p1y==p2y)); 
	 	boolean merror2=((p3x==p4x)&&(p3y==p4y)); 
	 	 if(merror1 || merror2)
	 	    return false; 

	 	 float xD1,yD1,xD2,yD2,xD3, yD3; 
	 	 float dot,deg,len1,len2; 
	 	 float segmentLen1,segmentLen2;
	 	 float ua,ub; 

	 	 xD1=p2x-p1x; xD2=p4x-p3x; yD1=p2y-p1y; yD2=p4y-p3y; xD3=p1x-p3x; yD3=p1y-p3y; 
	 	      
	 	 len1=(float) Math.sqrt(xD1*xD1+yD1*yD1); len2=(float) Math.sqrt(xD2*xD2+yD2*yD2); 

	 	 // deg is the cosine of the angle between the two directions; ±1 means parallel.
	 	 dot=(xD1*xD2+yD1*yD2); deg=dot/(len1*len2); 

	 	 // Parallel lines never intersect
	 	 if(Math.abs(deg)==1 ){ 
	 	         return false; 
	 	 } 

	 	 float div = yD2 * xD1 - xD2 * yD1;

	 	 //Find first time for seg 1 a and seg 2 b
	 	 ua = (xD2 * yD3 - yD2 * xD3) / div;
	 	 ub = (xD1 * yD3 - yD1 * xD3) / div;
	 	    
	 	 //Find x and y
	 	 float ptx = p1x + ua * xD1;
	 	 float pty = p1y + ua * yD1;

	 	 //One more test needed to ensure that points are on the line
	 	 xD1 = ptx - p1x;
	 	 xD2 = ptx - p2x;
	 	 yD1 = pty - p1y;
	 	 yD2 = pty - p2y;
	 	 segmentLen1=(float) (Math.sqrt(xD1*xD1+yD1*yD1) + Math.sqrt(xD2*xD2+yD2*yD2));

	 	 xD1 = ptx - p3x;
	 	 xD2 = ptx - p4x;
	 	 yD1 = pty - p3y;
	 	 yD2 = pty - p4y;
	 	 segmentLen2=(float) (Math.sqrt(xD1*xD1+yD1*yD1) + Math.sqrt(xD2*xD2+yD2*yD2));

	 	 return (!(Math.abs(len1 - segmentLen1) > 0.00001 || Math.abs(len2 -segmentLen2) > 0.00001));
	}

	public Booth getBoothAt(float x, float y) {
		// Takes zoomed-pixel coordinates including the scroll offset. A polygon booth is hit only
		// inside its outline.
		float mapX = x / zoomLevel + place.offsetX;
		float mapY = y / zoomLevel + place.offsetY;
		Booth booth = null;
		for(int i = booths.length - 1; i >= 0; i--) {
			Booth b = booths[i];
			// Bounds edges are exclusive; rectangular booths have null points and are hit anywhere
			// inside their bounds.
			if(b.boundsX < mapX && b.boundsX + b.boundsWidth > mapX
					&& b.boundsY < mapY && b.boundsY + b.boundsHeight > mapY
					&& (b.points == null || b.pointIsInside(new Point(mapX, mapY)))) {
				booth = b;
				break;
			}
		}
		return booth;
	}

	public void zoomChanged() {
		// Keeps the zoom out button in step with the current zoom level.
		mZoomButtonsController.setZoomOutEnabled(canZoomOut());
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases the background bitmap and hides the zoom buttons, which initView set not to
		// dismiss themselves.
		if (background != null) {
			background.recycle();
		}
		background = null;
		mZoomButtonsController.setVisible(false);
		System.gc();
		System.runFinalization();
		clearCache();
	}

	@Override public void onZoom(boolean zoomIn) {
	    // After zooming in, zooming out is possible again; after zooming out, the button is
	    // enabled only if the level is still above the minimum.
	    if (zoomIn) {
	        zoomIn();
	        mZoomButtonsController.setZoomOutEnabled(true);
	    } else {
			if (zoomOut()) {
	        	mZoomButtonsController.setZoomOutEnabled(canZoomOut());
			}
	    }
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
	    // Any touch shows the zoom buttons.
	    mZoomButtonsController.setVisible(true);
	    return super.onDown(e);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		//draw the cache rather than the draw the whole map
		if(scaleInProgress && drawingCache != null) {
			// During a pinch the snapshot is scaled about the focus point instead of painting
			// tiles. The matrix is post-scaled on each draw and reset only in onScale.
			matrix.postScale(listener.scaleFactor/2, listener.scaleFactor/2, listener.nonOffsetX, listener.nonOffsetY);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(drawingCache, matrix, cachePaint);
		} else
			super.onDraw(canvas);
	}
	
	private void drawInfoBubbleWithString(String string, Booth booth, Canvas c, float scale, float offsetX, float offsetY) {
		// Anchors the bubble at the bottom centre of the booth, in tile pixels.
		float x = (booth.boundsX - place.offsetX) * scale
				- offsetX;
		float y = (booth.boundsY - place.offsetY) * scale
				- offsetY;
		float width = booth.boundsWidth * zoomLevel;
		float height = booth.boundsHeight * zoomLevel;
		Point point = new Point(x + width/2, y + height);
		drawInfoBubbleWithString(string, point, c);
	}
	
	private void drawInfoBubbleWithString(String string, Point point, Canvas c) {
		// Copies the 14-point paint, so initializePaints must have run. The bubble is white text
		// on a translucent dark grey rounded rectangle with a black outline, its top edge at the
		// point and centred on it horizontally.
		TextPaint p = new TextPaint();
		p.set(textPaints[3]);
		p.setColor(Color.WHITE);
		StaticLayout text = new StaticLayout(string, p, (int) p.measureText(string), Layout.Alignment.ALIGN_CENTER, 1, 1, false);
		RectF rect =  new RectF();
		rect.set(point.x - text.getWidth()/2 - 0.75f, (point.y), point.x + text.getWidth()/2 + 0.75f, point.y + text.getHeight());
		Path path = new Path();
		path.addRoundRect(rect, 5, 5, android.graphics.Path.Direction.CW);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		c.drawPath(path, paint);
		paint.setColor(Color.argb(217, 63, 63, 63));
		paint.setStyle(Paint.Style.FILL);
		c.drawPath(path, paint);
		c.save();
		c.translate(point.x - text.getWidth()/2, point.y);
		text.draw(c);
		c.restore();
	}
	
	private TextPaint getTextPaintForCaptionInSize(String caption, RectF size) {
		// Tries the paints from largest to smallest and returns the first whose wrapped layout
		// fits the rectangle's height and width, or null if none does.
		for (TextPaint tp : textPaints) {
			StaticLayout testText = new StaticLayout(caption, tp, (int) size.width(), Layout.Alignment.ALIGN_CENTER, 1, 1, false);
			if (testText.getHeight() > size.height() || testText.getWidth() > size.width()) {
				continue; //The drawn text size is TOO BIG
			} else {
				return tp;
			}
		}
		return null;
	}
}
