/*
 * Reads exit points, each a map position tied to a booth, from the boothExitPoints table. Both
 * list methods pass each row to loadBoothExitPoint, which runs one booth query per row. It builds
 * the Booth inline from the same first 17 columns Booth.loadBooth uses, leaving serverId,
 * placeServerId and points unset. If the booth's type is not null, 'booth' or 'room', or its row
 * is missing, the exit point's booth stays null.
 */
package com.talnora.android.followme.DataTypes;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.talnora.android.followme.FMDatabase;

import java.util.ArrayList;
import java.util.List;

public class BoothExitPoint {
	
	public Booth booth;
	public float x;
	public float y;
	
	
	public static List<BoothExitPoint> getAllBoothExitPoints(Context ctx) {
		
		List<BoothExitPoint> boothExitPoints = new ArrayList<BoothExitPoint>();

		// With no selection arguments, every exit point row is returned.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothId, x, y FROM boothExitPoints", null);
		
		while (c.moveToNext()) {
			
			BoothExitPoint bep = loadBoothExitPoint(ctx, c);
            boothExitPoints.add(bep);
		}
		
		return boothExitPoints;
	}
	
	
	/**
	 * c must sit on a row of (boothId, x, y); boothId is read as a long and bound to the query as
	 * text.
	 */
	private static BoothExitPoint loadBoothExitPoint(Context ctx, Cursor c) {
		BoothExitPoint bep = new BoothExitPoint();
		bep.x = c.getFloat(1);
		bep.y = c.getFloat(2);
			
		Cursor booths = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, number, backgroundColor, requiredCaption, fullCaption, boundsX, boundsY, boundsWidth, boundsHeight, captionX, captionY, captionWidth, captionHeight, isRectangular, image, type, exhibitorId FROM booths WHERE (type is null or type = 'booth' or type = 'room') AND rowid = ?", new String[] { Long.toString(c.getLong(0)) });
		if (booths.moveToFirst()) {
			Booth b = new Booth();
			b.rowid = booths.getInt(0);
			b.number = booths.getString(1);
			b.backgroundColor = booths.getInt(2);
			b.requiredCaption = booths.getString(3);
			
			try {
				b.fullCaption = booths.getString(4);
			} catch (SQLiteException exc) {
				exc.printStackTrace();
			}
			b.boundsX = booths.getFloat(5);
			b.boundsY = booths.getFloat(6);
			b.boundsWidth = booths.getFloat(7);
			b.boundsHeight = booths.getFloat(8);
			b.captionX = booths.getFloat(9);
			b.captionY = booths.getFloat(10);
			b.captionWidth = booths.getFloat(11);
			b.captionHeight = booths.getFloat(12);
			// Nonzero means rectangular, as in Booth.loadBooth.
			b.isRectangular = (booths.getInt(13) == 0 ? false : true);
			
			b.image = booths.getString(14);
			

            if (!booths.isNull(16)) {
                b.primaryExhibitorId = booths.getString(16);
            }

            // A null type becomes an empty string, matching Booth.loadBooth.
            if (booths.getString(15) != null) {

                b.type = booths.getString(15);

            } else {
                b.type = "";
            }

			bep.booth = b;
		}
		booths.close();
		
		return bep;
	}

	
	/**
	 * whereClause follows the table name directly, so it must be empty or begin with a clause such
	 * as WHERE; parameters fill its ? placeholders.
	 */
	public static List<BoothExitPoint> getBoothExitPointsMatching(Context ctx, String whereClause, String [] parameters) {
				
		List<BoothExitPoint> boothExitPoints = new ArrayList<BoothExitPoint>();

		Cursor	c = FMDatabase.getDatabase(ctx).rawQuery("SELECT boothId, x, y FROM boothExitPoints " + whereClause, parameters);
		
		while (c.moveToNext()) {
		
			BoothExitPoint bep = loadBoothExitPoint(ctx, c);
				boothExitPoints.add(bep);
				
		}
	
			c.close();
			
			
		return boothExitPoints;
		
	}

	
		
}
