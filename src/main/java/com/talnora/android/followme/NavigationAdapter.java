/*
 * Adapter over string resource ids that builds navigation buttons. Each row inflates
 * navigation_button, captions it with the resource string passed through localizeString, and picks
 * an icon by matching the id. An id not listed in the switch keeps whatever image the layout gives
 * by default.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class NavigationAdapter extends ArrayAdapter<Integer> {
	public NavigationAdapter(Context ctx, Integer[] values) {
		super(ctx, R.id.caption, values);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A fresh view is inflated on every call; convertView is not reused.
		View button = inflater.inflate(R.layout.navigation_button, null);
		TextView caption = (TextView)button.findViewById(R.id.caption);
		
		caption.setText(SyncEngine.localizeString(getContext(),
				getContext().getString(
					getItem(position)
				)));
		
		ImageView img = (ImageView)(button.findViewById(R.id.image));
		
		// The switch compares the item, which is itself a string resource id, against R.string
		// constants.
		switch(getItem(position)){
			case R.string.alerts:
				img.setImageResource(R.drawable.alerts);
				break;
			case R.string.schedule:
				img.setImageResource(R.drawable.schedule);
				break;
			case R.string.maps:
				img.setImageResource(R.drawable.maps);
				break;
			case R.string.library:
				img.setImageResource(R.drawable.books);
				break;
			case R.string.downloads:
				img.setImageResource(R.drawable.downloads);
				break;
			// Exhibitors and friends share the attendees icon.
			case R.string.exhibitors:
			case R.string.friends:
				img.setImageResource(R.drawable.attendees);
				break;
			case R.string.localbusinesses:
				img.setImageResource(R.drawable.highrise);
				break;
			case R.string.events:
				img.setImageResource(R.drawable.events);
				break;
			case R.string.videos:
				img.setImageResource(R.drawable.videos);
				break;
			case R.string.twitter:
				img.setImageResource(R.drawable.twitter);
				break;
			case R.string.news:
				img.setImageResource(R.drawable.rss);
				break;
			case R.string.speakers:
				img.setImageResource(R.drawable.speakers);
				break;
			case R.string.entertainment:
				img.setImageResource(R.drawable.entertainment);
				break;
			case R.string.photos:
				img.setImageResource(R.drawable.images);
				break;
			case R.string.show_documents:
				img.setImageResource(R.drawable.show_docs);
				break;
			case R.string.show_dailies:
				img.setImageResource(R.drawable.show_dailies);
				break;
			case R.string.press_center:
				img.setImageResource(R.drawable.broadcast);
				break;
		}
		
		button.requestLayout();
		
		return button;
	}
}
