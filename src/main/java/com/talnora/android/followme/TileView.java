/*
 * Paints a large virtual surface as tiles drawn by a subclass. Recently drawn tiles are kept in a
 * map keyed by tile coordinates, plus a doubly linked list ordered by use. onDraw finds the tiles
 * visible at the current offset and asks tile() for each one. tile() moves a cached tile to the
 * head; on a miss with a full cache, it evicts the tail and passes that tile's drawable to getTile
 * for reuse. Scrolls from the gesture detector shift the offsets through the clamping setters and
 * redraw.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.DataTypes.Tile;

import java.util.HashMap;

/**
 * A view onto a large virtual surface drawn as square tiles that a subclass paints in getTile.
 * Tiles are cached, least recently used first out; dragging pans the offsets, which stay within
 * the virtual size. Taps report virtual coordinates (screen plus offset).
 */
public abstract class TileView extends View implements GestureDetector.OnGestureListener {
	/**
	 * Tile edge in pixels; setTileSize clears the cache because tile keys depend on it.
	 */
	private int tileSize = 256;
	private int offsetX, offsetY, virtualWidth, virtualHeight;
	private final HashMap<Long, Tile> cache = new HashMap<Long, Tile>();
	/** Most recently drawn tile at head, next to evict at tail. */
	private Tile head, tail;
	private GestureDetector gestureDetector;

	public TileView(Context context) {
		super(context);
		init(context);
	}

	public TileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, this);
	}

	/** Paints tile (x, y) into drawable, a recycled tile or null, and returns the tile to cache. */
	abstract Drawable getTile(int x, int y, Drawable drawable);

	/** Draws over the tiles, in screen coordinates. */
	protected void drawOverlay(Canvas canvas) {
	}

	public void setTileSize(int size) {
		tileSize = size;
		clearCache();
	}

	public int getTileSize() {
		return tileSize;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetX(int x) {
		// Clamps to 0 through virtualWidth minus view width; when the view is wider than the
		// surface, the offset is 0.
		offsetX = Math.max(0, Math.min(x, virtualWidth - getWidth()));
	}

	public void setOffsetY(int y) {
		offsetY = Math.max(0, Math.min(y, virtualHeight - getHeight()));
	}

	public void setVirtualWidth(int width) {
		virtualWidth = width;
		setOffsetX(offsetX);
	}

	public void setVirtualHeight(int height) {
		virtualHeight = height;
		setOffsetY(offsetY);
	}

	public void clearCache() {
		cache.clear();
		head = null;
		tail = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setOffsetX(offsetX);
		setOffsetY(offsetY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int lastX = Math.min((offsetX + getWidth() - 1) / tileSize, (virtualWidth - 1) / tileSize);
		int lastY = Math.min((offsetY + getHeight() - 1) / tileSize, (virtualHeight - 1) / tileSize);
		// Twice the most tiles one screen can touch. A 720×1280 view with 256-pixel tiles gives 2
		// × (2+2) × (5+2) = 56.
		int capacity = 2 * (getWidth() / tileSize + 2) * (getHeight() / tileSize + 2);
		// The size checks skip drawing an empty surface, where (virtualHeight - 1) / tileSize
		// rounds toward zero to 0 instead of going below it.
		for (int y = offsetY / tileSize; y <= lastY && virtualHeight > 0; y++) {
			for (int x = offsetX / tileSize; x <= lastX && virtualWidth > 0; x++) {
				Drawable d = tile(x, y, capacity);
				int left = x * tileSize - offsetX, top = y * tileSize - offsetY;
				d.setBounds(left, top, left + tileSize, top + tileSize);
				d.draw(canvas);
			}
		}
		drawOverlay(canvas);
	}

	private Drawable tile(int x, int y, int capacity) {
		Tile t = cache.get(key(x, y));
		if (t != null) {
			unlink(t);
		} else {
			Drawable recycled = null;
			// Least recently used tile is evicted, and its drawable is handed to getTile for
			// reuse.
			if (cache.size() >= capacity && tail != null) {
				t = tail;
				unlink(t);
				cache.remove(key(t.x, t.y));
				recycled = t.drawable;
			} else {
				t = new Tile();
			}
			t.x = x;
			t.y = y;
			t.drawable = getTile(x, y, recycled);
			cache.put(key(x, y), t);
		}
		// A hit or a miss both end with the tile at the head.
		t.next = head;
		if (head != null) {
			head.previous = t;
		}
		head = t;
		if (tail == null) {
			tail = t;
		}
		return t.drawable;
	}

	private static Long key(int x, int y) {
		// x goes in the high 32 bits and y in the low 32; the mask stops a negative y's sign bits
		// from overwriting x.
		return Long.valueOf(((long) x << 32) | (y & 0xffffffffL));
	}

	/**
	 * Moves head or tail when t is at an end, then clears t's links so relinking starts from a
	 * detached node.
	 */
	private void unlink(Tile t) {
		if (t.previous != null) {
			t.previous.next = t.next;
		} else {
			head = t.next;
		}
		if (t.next != null) {
			t.next.previous = t.previous;
		} else {
			tail = t.previous;
		}
		t.previous = null;
		t.next = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		// Always consumes the event, so the detector receives the whole gesture.
		return true;
	}

	/**
	 * Returning true on down lets the detector go on to report the scrolls and taps that follow.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		Boolean handled = onSingleTapUp(e, (int) e.getX() + offsetX, (int) e.getY() + offsetY);
		// A null from the subclass counts as not handled.
		return handled != null && handled.booleanValue();
	}

	/** A tap at virtual point (x, y). */
	protected Boolean onSingleTapUp(MotionEvent e, int x, int y) {
		return Boolean.FALSE;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The detector's distance is the previous position minus the current one, so adding it
		// moves the surface along with the finger.
		setOffsetX(offsetX + (int) distanceX);
		setOffsetY(offsetY + (int) distanceY);
		invalidate();
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
