package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.asceports13.R;

/**
 * Lists the show's exhibitor videos (mp4, as the exhibitor page plays them); a video streams in
 * VideoPlayer.
 */
public class Videos extends TimedListActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Videos");
		// Reuses the press center layout: a bar over a plain list.
		setContentView(R.layout.press_list);
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, "Videos"));

		Cursor videos = FMDatabase.getDatabase(this).rawQuery("SELECT rowid AS _id, name, thumbnail, permalink FROM exhibitorVideos WHERE format = 'mp4' ORDER BY name", null);
		startManagingCursor(videos);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.videos_list_row, videos,
				new String[] { "name", "thumbnail" }, new int[] { R.id.title, R.id.thumbnail });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor c, int column) {
				if (view.getId() != R.id.thumbnail) {
					return false;
				}
				// A thumbnail not cached yet is fetched in the background and shows next time.
				((ImageView) view).setImageBitmap(ImageCaching.imageForURL(Videos.this, c.getString(column), false));
				return true;
			}
		});
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) getListAdapter().getItem(position);
		UserDatabase.logAction(this, "Opening Video", c.getString(3));
		Intent i = new Intent(this, VideoPlayer.class);
		i.setData(Uri.parse(c.getString(3)));
		startActivity(i);
	}
}
