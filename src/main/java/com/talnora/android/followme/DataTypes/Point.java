package com.talnora.android.followme.DataTypes;

import java.io.Serializable;

/** A point on the floor plan. */
public class Point implements Serializable {
	/**
	 * Serializable, so a point can go into a Bundle or Intent extra.
	 */
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
