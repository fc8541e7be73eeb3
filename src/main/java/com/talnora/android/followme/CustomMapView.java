package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

/**
 * The map on a local place's detail screen. It keeps its drags from the scrolling layout around
 * it, so the map pans instead of the page scrolling.
 */
public class CustomMapView extends MapView {

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Asked on every down, because a parent clears this request at the start and end of each
		// gesture. The map then keeps the whole drag.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}
}
