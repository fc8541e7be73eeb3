/*
 * A list of press items dated before now, newest first. A tap looks up the item's url, serverId
 * and name and passes them to the static handlePressItemAction, which other screens can also call
 * with any Context. That method checks the userDownloads table for the URL. It offers Open when a
 * completed download exists and Download when there is no row, plus Email when that feature is
 * enabled, and Cancel.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talnora.android.followme.asceports13.R;

import java.util.Date;

public class PressCenterList extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	boolean filterFavorites = false;

	private void setupExhibitorsList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		Cursor pressItems = 
			db.query("pressItems",
					new String[] { "rowid as _id","name" }, "date < ?", new String[] { Long.toString(new Date().getTime() / 1000) }, null, null, "date DESC");   

		setListAdapter(new ExhibitorListAdapter(this,
				R.layout.exhibitor_list_row, pressItems, 2, new String[] { "name" }, 
				new int[] { R.id.caption }));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction("Press Center");

		setContentView(R.layout.press_list);

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Press Center"));
		actionBar.setOnItemPressedListener(this);

		setupExhibitorsList();

		getListView().setOnItemClickListener(this);
	}

	public void onItemPressed(ActionBar actionBar, int index){
		//none
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// The list cursor aliases rowid as _id, so id selects the tapped press item.
		Cursor items = db.query("pressItems", new String[] { "url", "serverId", "name" }, "rowid = ?", new String[] { Long.toString(id) }, null, null, null);
		items.moveToNext();

		handlePressItemAction(PressCenterList.this, items.getString(0), items.getString(1), items.getString(2));
	}
	
	public static void handlePressItemAction(final Context ctx, final String url, final String serverId, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this press item?"));
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid FROM userDownloads WHERE url = ?", new String[] { url });
		// A row whose completed value is still null gets no Open or Download button, leaving only
		// Email (if enabled) and Cancel.
		if (dl.moveToFirst()) {

			if (!dl.isNull(0)) {
				final String rowid = dl.getString(1);
				builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Press Item", serverId);
	
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The download's rowid is the last path segment of the content URI passed
						// to ACTION_VIEW.
						i.setData(Uri.parse("content://com.talnora.android.followme.asceports13/" + rowid));
						ctx.startActivity(i);
					}
	
				});
			}
		} else {
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Runnable downloader = new Runnable() {
						@Override
						public void run() {
							UserDatabase.logAction(ctx, "Downloading Press Item", serverId);
							DownloadsManager.addDownload(ctx, "Press Center", serverId, name, serverId, name, url);
						}
					};
					// Run directly, so the download is queued on the thread handling the click.
					downloader.run();
				}

			});
		}
		dl.close();

		// Email is offered only when SyncEngine reports the emailPressItems feature as enabled.
		if (SyncEngine.isFeatureEnabled(ctx, "emailPressItems", true)) {
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Press Item", serverId);

					Intent i = new Intent(Intent.ACTION_VIEW);
					// Uri.encode escapes the name and URL so spaces or "&" do not break the mailto
					// query.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));
					ctx.startActivity(i);
				}

			});
		}

		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
		builder.create().show();
	}

	/**
	 * getView only forwards to AlphaSimpleCursorAdapter.
	 */
	private static class ExhibitorListAdapter extends AlphaSimpleCursorAdapter {

		public ExhibitorListAdapter(Context ctx,int layout,Cursor c,int alphaColumn,String[] from,int[] to) 
		{
			super(ctx, layout, c, alphaColumn, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			getCursor();

			return view;
		}
	}
}
