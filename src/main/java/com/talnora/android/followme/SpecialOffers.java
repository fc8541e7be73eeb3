/*
 * Lists live coupon ads from the ad database, showing each row's banner image, and routes a tapped
 * ad to its destination. The layout is shared with the exhibitor list, so the search box is hidden
 * here. A tap opens FullScreenAdView when the ad has a landing page URL. Otherwise, if the ad has
 * an exhibitorId, the tap opens that exhibitor's detail screen. With neither, the tap does
 * nothing.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.HashMap;

public class SpecialOffers extends TimedListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Returns null when no coupon ad has a nonzero live value, so this action opens no screen.
	 */
	public static Intent handleSpecialOffersAction(Context ctx, HashMap<String,String> parameters) {
		
		if (AdEngine.queryHasResults(ctx,"SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1",null)) {
			return new Intent(ctx, SpecialOffers.class);
		} else {
			return null;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Special Offers");
		setContentView(R.layout.exhibitors_list);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Special Offers"));
		actionBar.removeRightButtons();
		
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyAds", "There are no special offers currently available"));

		EditText search = ((EditText) findViewById(R.id.searchText));
		search.setVisibility(View.GONE);

		SQLiteDatabase adDB = AdEngine.getDatabase(this);

		// The column order matters: the adapter's getView reads column 1 as the banner URL, and
		// _id becomes the id passed to onItemClick.
		Cursor ads = adDB.rawQuery("SELECT rowid as _id, bannerImageURL FROM ads WHERE type = 'coupon' AND live <> 0", null);

		// The URL is bound as text to textView1, while the image itself is set in getView.
		setListAdapter(new SpecialOfferListAdapter(this, R.layout.special_offer_list_row, ads,
				new String[] { "bannerImageURL" }, new int[] { R.id.textView1 }));
		
		getListView().setOnItemClickListener(this);
		
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		SQLiteDatabase adDB = AdEngine.getDatabase(this);
		
		Cursor ad = adDB.rawQuery("SELECT landingPageURL, exhibitorId FROM ads WHERE rowid = ?", new String[] { Long.toString(id) });

		if (ad.moveToFirst()) {

			// A non-empty landing page URL takes precedence over exhibitorId.
			if (ad.getString(0) != null && ad.getString(0).length() > 0) {
				Intent i = new Intent(this, FullScreenAdView.class);
				i.putExtra("ad", id);
				startActivity(i);
			} else if (ad.getString(1) != null
					&& ad.getString(1).length() > 0) {

				SQLiteDatabase db = FMDatabase.getDatabase(this);
				// The ad stores the exhibitor's server id, which is mapped here to the local
				// exhibitors rowid that ExhibitorDetail expects; if no exhibitor matches, nothing
				// opens.
				Cursor c = db.rawQuery(
						"SELECT rowId FROM exhibitors WHERE serverId = ?",
						new String[] { ad.getString(1) });

				if (c.moveToFirst()) {
					Intent i = new Intent(this, ExhibitorDetail.class);
					i.putExtra("id", c.getLong(0));
					startActivity(i);
				}

				c.close();

			}
		}
	
	}

	private static class SpecialOfferListAdapter extends SimpleCursorAdapter {

		public SpecialOfferListAdapter(Context ctx, int layout, Cursor c, 
				String[] from, int[] to) {

			super(ctx,layout,c,from,to);
		
		}

		/**
		 * super.getView moves the shared cursor to position, so getCursor() is on this row when
		 * column 1 is read for the image URL.
		 */
		public View getView (int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			Cursor c = getCursor();

			ImageView image = (ImageView) view.findViewById(R.id.imageView1);
			image.setAdjustViewBounds(true);
			image.setImageBitmap(ImageCaching.imageForURL(view.getContext(), c.getString(1), true));

			return view;

		}

	}

}
