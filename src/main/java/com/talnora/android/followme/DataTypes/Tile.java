/*
 * Image tile holding its drawable, integer x/y position, and links to the previous and next tile.
 */
package com.talnora.android.followme.DataTypes;

import android.graphics.drawable.Drawable;

/** An image tile. */

public class Tile {
	public Drawable drawable;
	public int x;
	public int y;
	public Tile previous;
	public Tile next;
}
