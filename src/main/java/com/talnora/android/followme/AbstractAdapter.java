/*
 * Shows each abstract row's title with a bookmark button whose icon follows the bookmark state
 * stored through UserDatabase. getView moves the shared cursor to the row's position and reads
 * column 1 as the title and column 2 as the abstract id. setUpButtons sets the icon both when the
 * row is bound and again after each click toggles the bookmark.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class AbstractAdapter extends SimpleCursorAdapter {
	/**
	 * Static, so each new adapter replaces the context for every instance; setUpButtons and the
	 * click listeners read it.
	 */
	static Context ctx;
	LayoutInflater mLayoutInflater;
	Cursor cursor;

	public AbstractAdapter(Context mCtx, int layout, Cursor c, String[] from,
			int[] to) {
		super(mCtx, layout, c, from, to);
		ctx = mCtx;
		mLayoutInflater = LayoutInflater.from(ctx);
		cursor = c;
	}

	/**
	 * Picks the selected or plain favorite drawable from the stored bookmark state, so calling it
	 * after a toggle makes the icon match the database.
	 */
	public void setUpButtons(final ImageView button, final String abstractId) {
		if (UserDatabase.isAbstractBookmarked(ctx, abstractId)) {
			Drawable d = ctx.getResources().getDrawable(
					R.drawable.favorite_selected);
			button.setImageDrawable(d);
		} else {
			Drawable d = ctx.getResources().getDrawable(R.drawable.favorite);
			button.setImageDrawable(d);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; a new row is inflated only when none is passed in.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.abstract_list_row,
					null);
		}

		// Must run before the reads below, or columns 1 and 2 would come from whatever row the
		// cursor was last on.
		cursor.moveToPosition(position);

		final String abstractId = cursor.getString(2);
		final String name = cursor.getString(1);
		TextView abstractName = (TextView) convertView.findViewById(R.id.title);
		final ImageView button = (ImageView) convertView
				.findViewById(R.id.bookmark);
		
		// Widen the bookmark button's touch area once it has been laid out
		final View parent1 = (View) button.getParent();
		 if(parent1!=null){
			 // Posted so the hit rect is read after layout, when the button has its real bounds;
			 // the tap area then grows 7 px on each side, e.g. left 100 and right 140 become 93
			 // and 147.
			 parent1.post(new Runnable(){
				 
				 @Override
				 public void run(){
					 Rect r = new Rect(); 
		              button.getHitRect(r); 
		               
		              r.right += 7; 
		              r.left -= 7; 
		              parent1.setTouchDelegate(new TouchDelegate(r, button)); 
				 }
				 
			 });
			  } 

		abstractName.setText(name);
		
		setUpButtons(button, abstractId);
		// The listener is set again on every bind, so a recycled row toggles the abstract it now
		// shows.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserDatabase.toggleAbstractBookmark(ctx, name, abstractId);
				setUpButtons(button, abstractId);

			}
		});

		return convertView;
	}

}
