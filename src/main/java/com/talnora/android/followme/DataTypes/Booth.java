/*
 * Models one booth on a floor map, loaded from the local database, whose shape is either the
 * axis-aligned bounds rectangle or a polygon in points, and fits a caption rectangle inside that
 * shape. getBoothMatching and getBoothsMatching run the booths query and hand each row to
 * loadBooth, which fills the fields by column index and runs two more queries per booth: one for
 * the place's server id and one for the polygon vertices. Hit testing goes from pointIsInside to
 * linesIntersect, and rectIsInside builds on pointIsInside. The three idealRect methods shrink a
 * rect until rectIsInside accepts it, and calculateCaptionRect keeps the largest of their results
 * in captionRect.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Path;
import android.graphics.RectF;

import com.talnora.android.followme.FMDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Booth implements Serializable {

	public String number;
	public String requiredCaption;
	public String fullCaption;
    public String image;
    public int backgroundColor;

	/**
	 * Polygon vertices in orderNumber order. This stays null when no coordinate rows exist, which
	 * includes every rectangular booth. The polygon paths of pointIsInside and rectIsInside call
	 * points.size(), so they need it non-null.
	 */
	public List<Point> points;
	public boolean isRectangular;
	
	public long rowid;
	public long z;
	
	/**
	 * Axis-aligned box with its origin at the top-left. It is the whole shape for rectangular
	 * booths and the starting rect for caption fitting on polygons.
	 */
	public float boundsX;
	public float boundsY;
	public float boundsWidth;
	public float boundsHeight;
	
	public float captionX;
	public float captionY;
	public float captionWidth;
	public float captionHeight;
	
	public HashSet<String> exhibitorIds;
	public String primaryExhibitorId;


    public String actionUrl;
    public String type;
	
	public Path path;
	
	public String placeServerId;
	public String serverId;

    /**
     * Returns true if the line AB intersects line CD
     */
	public static boolean linesIntersect(Point A, Point B, Point C, Point D) {
	  // Zero-length segments?
	  if (A.x == B.x && A.y == B.y) return false;
	  // Like a degenerate AB above, a zero-length CD never counts as crossing. Both checks also
	  // keep l1 and l2 nonzero for the division below.
	  if (C.x == D.x && C.y == D.y) {
		  return false;
	  }
	 
	  // Distances
	  float dx1 = B.x - A.x;
	  float dx2 = D.x - C.x;
	  float dy1 = B.y - A.y;
	  float dy2 = D.y - C.y;
	 
	  // dx3 and dy3 form the vector from C to A; together with the two direction vectors it fixes
	  // where the infinite lines meet.
	  float dx3 = A.x - C.x;
	  float dy3 = A.y - C.y;
	 
	  // Length of segments
	  float l1 = (float)Math.sqrt(dx1 * dx1 + dy1 * dy1);
	  float l2 = (float)Math.sqrt(dx2 * dx2 + dy2 * dy2);
	  
	    // Parallel?
	    float deg = dx1*dx2 + dy1*dy2;
	    // deg becomes the cosine of the angle between the segments, the dot product over the
	    // product of lengths, so ±1 means parallel or antiparallel.
	    deg = deg/(l1*l2);
	    
	    // This needs an exact ±1 cosine. Nearly parallel lines fall through, and U then becomes
	    // tiny, which can give huge or NaN fractions that fail the segment tests.
	    if ( Math.abs(deg) == 1 ) {
	    	return false;
	    }
	  
	  // Intersection
	  float U = ( dy2 * dx1 - dx2 * dy1);
	  // U is the 2D cross product of the two directions, and UA and UB are the fractions along AB
	  // and CD at which the lines meet. Example: A(0,0), B(2,0), C(1,-1), D(1,1) give U = 4, UA =
	  // 2/4 = 0.5 and UB = 2/4 = 0.5, so the segments meet at their midpoints, (1,0).
	  float UA = ( (dx2 * dy3) - (dy2 * dx3) ) / U;
	  float UB = ( (dx1 * dy3) - (dy1 * dx3) ) / U;
	  
	  // Inside A-B segment ?
	  if (!(UA >= 0 && UA <= 1))
	    return false;
	 
	  // Inside C-D segment ?
	  if (!(UB >= 0 && UB <= 1))
	    return false;
	 
	  // Both fractions must lie in [0, 1] inclusive, so segments that only touch at an endpoint
	  // also count as intersecting.
	  return true;
	}
	
	/**
	 * For rectangular booths the bounds fields alone decide, through RectF.contains, which counts
	 * the left and top edges but not the right and bottom ones. Polygon booths need points to be
	 * non-null.
	 */
	public boolean pointIsInside(Point p) {
		
		if (isRectangular ) {
			
			RectF boothRect = new RectF(boundsX, boundsY, boundsX + boundsWidth, boundsY + boundsHeight);
			return boothRect.contains(p.x, p.y);
						
		} else {
            // Polygon: count edge crossings of a horizontal segment from the point to x = 0

			Point pointExtended = new Point(0f, p.y);
			
			// Even-odd rule: if the segment from p to (0, p.y) crosses an odd number of polygon
			// edges, p is inside.
			int intersections = 0;
			
			for (int i = 0; i < points.size(); i++) {
				
				Point firstCoordinate = points.get(i);
				Point secondCoordinate;
				
				// The last vertex pairs with the first, which closes the polygon.
				if ((i + 1) == points.size()) {
					secondCoordinate = points.get(0);
				} else {
					secondCoordinate = points.get(i + 1);
				}
				
				// Edges parallel to the horizontal segment never count. Because endpoints count, a
				// segment running exactly through a vertex meets both edges that share it.
				if (linesIntersect(p, pointExtended, new Point(firstCoordinate.x, firstCoordinate.y), new Point(secondCoordinate.x, secondCoordinate.y))) {
					intersections++;
				}
				
			}
			
			// Example: for a square with corners (10,10) and (20,20), point (15,15) crosses only
			// the edge x = 10, giving 1 and inside. Point (25,15) crosses x = 20 and x = 10,
			// giving 2 and outside.
			return (intersections % 2) != 0;			
		}	
	}
	
	/**
	 * Shrinks a rect by repeatedly testing for containment; shrinks width from side to side first, then height, until it fits inside the shape.
	 * @param rect, the rect in which you want to fit a square
	 */
	public RectF idealRectShrinkingWidth(RectF rect) {
		
		// Works on local copies of the edges, so rect itself is not changed. The left edge moves
		// right until probes at half, a quarter and three quarters of its height are all inside,
		// then the right edge moves left the same way. Only then do the top and bottom move,
		// probing at fractions of the already narrowed width.
		float minX = rect.left;
		float minY = rect.top;
		float maxX = rect.left + rect.width();
		float maxY = rect.top + rect.height();		
		// Side passes step by 3 units; the corner pass and the final pass step by 1.
		float resolution = 3;
		
		// Each loop also stops once minX reaches maxX, so a shape that never contains a probe ends
		// with an empty or slightly inverted span instead of looping forever.
		while (!pointIsInside(new Point(minX, minY + (maxY - minY) * 0.5f)) && maxX > minX) {
			minX += resolution;
		}

		while (!pointIsInside(new Point(minX, minY + (maxY - minY) * 0.25f)) && maxX > minX) {
			minX += resolution;
		}

		while (!pointIsInside(new Point(minX, minY + (maxY - minY) * 0.75f)) && maxX > minX) {
			minX += resolution;
		}

		while (!pointIsInside(new Point(maxX, minY + (maxY - minY) * 0.5f)) && maxX > minX) {
			maxX -= resolution;
		}

		while (!pointIsInside(new Point(maxX, minY + (maxY - minY) * 0.25f)) && maxX > minX) {
			maxX -= resolution;
		}

		while (!pointIsInside(new Point(maxX, minY + (maxY - minY) * 0.75f)) && maxX > minX) {
			maxX -= resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.5f, minY)) && maxY > minY) {
			minY += resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.25f, minY)) && maxY > minY) {
			minY += resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.75f, minY)) && maxY > minY) {
			minY += resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.5f, maxY)) && maxY > minY) {
			maxY -= resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.25f, maxY)) && maxY > minY) {
			maxY -= resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.75f, maxY)) && maxY > minY) {
			maxY -= resolution;
		}

		// Corner pass: each corner not yet inside pulls its two adjacent edges in by one unit
		// together.
		while (!pointIsInside(new Point(minX, minY)) && maxY > minY && maxX > minX) {
			minX++;
			minY++;
		}

		while (!pointIsInside(new Point(maxX, minY)) && maxY > minY && maxX > minX) {
			maxX--;
			minY++;
		}

		while (!pointIsInside(new Point(maxX, maxY)) && maxY > minY && maxX > minX) {
			maxX--;
			maxY--;
		}

		while (!pointIsInside(new Point(minX, maxY)) && maxY > minY && maxX > minX) {
			minX++;
			maxY--;
		}
		
		// Last pass: every side shrinks by one unit, so width and height each lose two, until
		// rectIsInside accepts the whole rect or it collapses.
		while (maxX > minX && maxY > minY && !rectIsInside(new RectF(minX, minY, minX + (maxX - minX), minY + (maxY - minY)))) {
			minX++;
			maxX--;
			minY++;
			maxY--;
			
		}
		
		return new RectF(minX, minY, minX + (maxX - minX), minY + (maxY - minY));		
		
	}
	
	
	/**
	 * Shrinks a rect by repeatedly testing for containment; shrinks height from side to side first, then width, until it fits inside the shape.
	 * @param rect, the rect in which you want to fit a square
	 */
	public RectF idealRectShrinkingHeight(RectF rect) {
		
		// Runs the same passes as idealRectShrinkingWidth but moves the top and bottom first.
		// Later probes sit at fractions of the already narrowed range, so the two orders can
		// return different rects for the same shape.
		float minX = rect.left;
		float minY = rect.top;
		float maxX = rect.left + rect.width();
		float maxY = rect.top + rect.height();		
		float resolution = 3;
		
		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.5f, minY)) && maxY > minY) {
			minY += resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.25f, minY)) && maxY > minY) {
			minY += resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.75f, minY)) && maxY > minY) {
			minY += resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.5f, maxY)) && maxY > minY) {
			maxY -= resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.25f, maxY)) && maxY > minY) {
			maxY -= resolution;
		}

		while (!pointIsInside(new Point(minX + (maxX - minX) * 0.75f, maxY)) && maxY > minY) {
			maxY -= resolution;
		}

		while (!pointIsInside(new Point(minX, minY + (maxY - minY) * 0.5f)) && maxX > minX) {
			minX += resolution;
		}

		while (!pointIsInside(new Point(minX, minY + (maxY - minY) * 0.25f)) && maxX > minX) {
			minX += resolution;
		}

		while (!pointIsInside(new Point(minX, minY + (maxY - minY) * 0.75f)) && maxX > minX) {
			minX += resolution;
		}

		while (!pointIsInside(new Point(maxX, minY + (maxY - minY) * 0.5f)) && maxX > minX) {
			maxX -= resolution;
		}

		while (!pointIsInside(new Point(maxX, minY + (maxY - minY) * 0.25f)) && maxX > minX) {
			maxX -= resolution;
		}

		while (!pointIsInside(new Point(maxX, minY + (maxY - minY) * 0.75f)) && maxX > minX) {
			maxX -= resolution;
		}

		while (!pointIsInside(new Point(minX, minY)) && maxY > minY && maxX > minX) {
			minX++;
			minY++;
		}

		while (!pointIsInside(new Point(maxX, minY)) && maxY > minY && maxX > minX) {
			maxX--;
			minY++;
		}

		while (!pointIsInside(new Point(maxX, maxY)) && maxY > minY && maxX > minX) {
			maxX--;
			maxY--;
		}

		while (!pointIsInside(new Point(minX, maxY)) && maxY > minY && maxX > minX) {
			minX++;
			maxY--;
		}
		
		while (maxX > minX && maxY > minY && !rectIsInside(new RectF(minX, minY, minX + (maxX - minX), minY + (maxY - minY)))) {
			minX++;
			maxX--;
			minY++;
			maxY--;
			
		}
		
		return new RectF(minX, minY, minX + (maxX - minX), minY + (maxY - minY));		
		
	}
	

	/**
	 * Shrinks a rect by repeatedly testing for containment; shrinks all four sides equally until it fits inside the shape.
	 * @param rect, the rect in which you want to fit a square
	 */
	public RectF idealRectShrinkingDiagonals(RectF rect) {
		
		// Runs only the uniform shrink. For example, a 100 by 40 rect that needs 5 steps comes
		// back as 90 by 30, centred where it started.
		float minX = rect.left;
		float minY = rect.top;
		float maxX = rect.left + rect.width();
		float maxY = rect.top + rect.height();		
			
		while (maxX > minX && maxY > minY && !rectIsInside(new RectF(minX, minY, minX + (maxX - minX), minY + (maxY - minY)))) {
			minX++;
			maxX--;
			minY++;
			maxY--;
			
		}
		
		return new RectF(minX, minY, minX + (maxX - minX), minY + (maxY - minY));		
	}
	
	
	public boolean rectIsInside(RectF rect) {
		
//		First, a polygon vertex strictly inside the rect means the rect is not inside the polygon
		
		boolean rectIsInside = false;
		
		// The comparisons are strict, so a vertex lying on the rect's border does not reject it.
		// This check catches a concave notch poking into the rect while all four corners still lie
		// inside.
		for (int i = 0; i < points.size(); i++) {

			if (rect.left < points.get(i).x && rect.left + rect.width() > points.get(i).x && rect.top < points.get(i).y && rect.top + rect.height() > points.get(i).y) {
				return rectIsInside;
		    }
			
		}
		
		
		// With no vertex inside, the rect is accepted only if all four of its corners pass
		// pointIsInside.
		rectIsInside =	pointIsInside(new Point(rect.left, rect.top)) &&
						pointIsInside(new Point(rect.left + rect.width(), rect.top)) &&
						pointIsInside(new Point(rect.left + rect.width(), rect.top + rect.height())) &&
						pointIsInside(new Point(rect.left, rect.top + rect.height()));
		
		
		return rectIsInside;
	}
	
	public void calculateCaptionRect() {
		
		RectF shape = new RectF(boundsX, boundsY, boundsX + boundsWidth, boundsY + boundsHeight);
		
		
	// Computed once: after captionRect is set, later calls do nothing, so it must be set back to
	// null to force a recalculation after the shape changes.
	if (captionRect == null) {
		
		if (isRectangular) {
			captionRect = new RectF(shape);
		} else {
			
			// Polygons with three or fewer points, or with points still null, leave captionRect
			// null.
			if (points != null && points.size() > 3) {
				
				
				RectF idealRectShrinkingWidth = idealRectShrinkingWidth(shape);
				RectF idealRectShrinkingHeight = idealRectShrinkingHeight(shape);
				RectF idealRectShrinkingDiagonals = idealRectShrinkingDiagonals(shape);
				
				// Despite their names, width, height and diagonals hold the areas of the three
				// candidates. The largest wins, and ties go first to the width-first result, then
				// to the height-first one. Example: areas 120, 150 and 90 pick the height-first
				// rect.
				float width = idealRectShrinkingWidth.width() * idealRectShrinkingWidth.height();
				float height = idealRectShrinkingHeight.width() * idealRectShrinkingHeight.height();
				float diagonals = idealRectShrinkingDiagonals.width() * idealRectShrinkingDiagonals.height();
				

				if (width >= height && width >= diagonals) {
					captionRect = new RectF(idealRectShrinkingWidth);
				} else if (height >= width && height >= diagonals) {
					captionRect = new RectF(idealRectShrinkingHeight);
				} else {
					captionRect = new RectF(idealRectShrinkingDiagonals);
				}
			
			}
			
		}}
		
		
	}
	
	
	/**
	 * Null until calculateCaptionRect finds a rect; it is never reset here.
	 */
	public RectF captionRect;
	
	
    /**
     * boothsc must sit on a row whose columns follow the SELECT in getBoothMatching, from 0 rowid
     * through 17 serverId and 18 placeId. Each call runs two further queries, one for the place's
     * serverId and one for the polygon points.
     */
    public static  Booth loadBooth(Context ctx, Cursor boothsc){
        Booth b = new Booth();
        b.rowid = boothsc.getInt(0);
        b.number = boothsc.getString(1);
        b.backgroundColor = boothsc.getInt(2);
        b.requiredCaption = boothsc.getString(3);

        // If reading fullCaption throws SQLiteException, the field stays null and loading goes on.
        try {
            b.fullCaption = boothsc.getString(4);
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }
        b.boundsX = boothsc.getFloat(5);
        b.boundsY = boothsc.getFloat(6);
        b.boundsWidth = boothsc.getFloat(7);
        b.boundsHeight = boothsc.getFloat(8);
        b.captionX = boothsc.getFloat(9);
        b.captionY = boothsc.getFloat(10);
        b.captionWidth = boothsc.getFloat(11);
        b.captionHeight = boothsc.getFloat(12);
        // Any nonzero value counts as rectangular.
        b.isRectangular = (boothsc.getInt(13) == 0 ? false : true);

        b.image = boothsc.getString(14);


        if (!boothsc.isNull(16)) {
            b.primaryExhibitorId = boothsc.getString(16);
        }
        b.serverId = boothsc.getString(17);
        // A null type becomes an empty string.
        if (boothsc.getString(15) != null) {

            b.type = boothsc.getString(15);

        } else {
            b.type = "";
        }

        // This cursor is closed once read.
        Cursor placeServerId = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM places WHERE rowid = ?", new String[]{boothsc.getString(18)});
        // With no matching place row, placeServerId stays null.
        if (placeServerId.moveToFirst()) {
            b.placeServerId = placeServerId.getString(0);
        }
        placeServerId.close();

        // The join returns rows only for non-rectangular booths, so points stays null for
        // rectangular booths and for polygons with no stored coordinates.
        Cursor  boothCoordinates = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothCoordinates.boothId, boothCoordinates.x, boothCoordinates.y, orderNumber FROM boothCoordinates " +
                "INNER JOIN booths ON booths.rowid = boothId WHERE booths.isRectangular = 0 AND booths.rowid = ? ORDER BY boothId, orderNumber", new String[] { Long.toString(b.rowid) });
        float x,y;

        while (boothCoordinates.moveToNext()) {

            if (b.points == null) {
                b.points = new ArrayList<Point>();
            }

            // Coordinates are read as text and parsed, so a null value or text that is not a
            // number throws.
            x = Float.valueOf(boothCoordinates.getString(1));
            y = Float.valueOf(boothCoordinates.getString(2));
            b.points.add(new Point(x, y));
        }

        boothCoordinates.close();
        return b;

    }

    /**
     * whereClause is appended right after "FROM booths ", so it must be empty or start with a
     * clause such as WHERE; parameters bind its ? placeholders. Only the first matching row is
     * loaded.
     */
    public static Booth getBoothMatching(Context ctx, String whereClause, String[] parameters) {
        Cursor boothsc = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.rowid, booths.number, booths.backgroundColor, booths.requiredCaption, booths.fullCaption, booths.boundsX, booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX, booths.captionY, booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type, booths.exhibitorId, booths.serverId, booths.placeId FROM booths "
                + whereClause, parameters);
        // Returns null when no booth matches; the cursor is closed either way.
        Booth b = null;
        if (boothsc.moveToFirst()) {
            b = loadBooth(ctx,boothsc);
        }
        boothsc.close();

        return b;
    }

    public static Booth[] getBoothsMatching(Context ctx, String whereClause, String[] parameters) {
        Cursor boothsc = FMDatabase.getDatabase(ctx).rawQuery("SELECT booths.rowid, booths.number, booths.backgroundColor, booths.requiredCaption, booths.fullCaption, booths.boundsX, booths.boundsY, booths.boundsWidth, booths.boundsHeight, booths.captionX, booths.captionY, booths.captionWidth, booths.captionHeight, booths.isRectangular, booths.image, booths.type, booths.exhibitorId, booths.serverId, booths.placeId FROM booths "
                + whereClause, parameters);

        // The array is sized to the row count and filled by cursor position, so element order
        // follows the query, and no match gives an empty array.
        Booth booths[] = new Booth[boothsc.getCount()];

        while (boothsc.moveToNext()) {
            booths[boothsc.getPosition()] = loadBooth(ctx, boothsc);
        }

        return booths;
    }

}
