/*
 * A list screen showing every premium download with its name, gray text until it completes, a
 * progress bar while a size is known, and a PDF icon for .pdf URLs. Tapping a completed row offers
 * its local file to PDF viewers. The inner adapter opens its cursor lazily and drops it in
 * refreshData. A timer started in onStart and cancelled in onStop refreshes the list every second,
 * so it follows the progress the download service writes to the same table.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloads extends ListActivity implements AdapterView.OnItemClickListener {

	DownloadsListAdapter adapter;
	Timer timer;
	Handler handler;

	public PremiumDownloads() {
		adapter = new DownloadsListAdapter(this);
		// A Handler made with no Looper argument binds to the constructing thread, the main thread
		// for an activity. The timer uses it to get back onto that thread.
		handler = new Handler();
	}

	protected void refreshList() {
		adapter.refreshData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.downloads);

		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);

		TextView nothing = (TextView)findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyDownloads", nothing.getText().toString()));	

	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new Timer is made on each start because onStop cancels the old one, and a cancelled
		// Timer cannot schedule again.
		timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				// The timer task runs on a background thread, so the refresh is posted to touch
				// the adapter and views only on the main thread. It runs first at once, then every
				// 1000 ms.
				handler.post(new Runnable(){
					@Override
					public void run() {
						adapter.refreshData();
					}
				});
			}

		}, 0, 1000);
	}

	@Override
	protected void onStop() {
		timer.cancel();
		timer = null;
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// id is the row's rowid, since the adapter's getItemId returns the _id column. Rows whose
		// completed value is still null do nothing when tapped.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT completed, type, localPath FROM userPremiumDownloads WHERE rowid = ?", new String[] { Long.toString(id) });
		if (c.moveToNext()) {
			if (!c.isNull(0)) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					File file = new File(c.getString(2));
					// The MIME type is always application/pdf, whatever the file's extension. Any
					// exception while launching shows the dialog below.
					i.setDataAndType(Uri.fromFile(file), "application/pdf");
					startActivity(Intent.createChooser(i, "Open PDF:"));
				} catch (Exception ex) {

					new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "pdfApplicationNotFound", "Required Application Not Found"))
					.setMessage(SyncEngine.localizeString(this, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
					.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK"), null)
					.create()
					.show();
				}
			}
		}
		c.close();
	}

	private class DownloadsListAdapter extends BaseAdapter
	{
		Context ctx;
		Cursor downloadsCursor;

		public boolean hasStableIds() {
			return true;
		}

		private Cursor getCursor() {
			if (downloadsCursor == null) {
				// Rows never attempted have a null lastAttempt, which is replaced by 2147483647000
				// so they sort above rows with earlier attempt stamps. Columns are 0 _id, 1 name,
				// 2 amountCompleted, 3 totalSize, 4 completed, 5 url.
				downloadsCursor = UserDatabase.getDatabase(PremiumDownloads.this).rawQuery(
						"SELECT rowid as _id, name, amountCompleted, totalSize, completed, url" +
								" FROM userPremiumDownloads" +
								"	ORDER BY coalesce(lastAttempt,2147483647000) DESC",
								null);
			}
			return downloadsCursor;
		}

		public int getCount() {
			return getCursor().getCount();
		}

		public Object getItem(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}

		public long getItemId(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call; convertView is not reused.
			View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.download_item, null);
			Cursor c = getCursor();
			c.moveToPosition(position);
			TextView tv = null;
			tv = (TextView)v.findViewById(android.R.id.text1);
			tv.setText(c.getString(1));
			if (c.isNull(4)) {
				tv.setTextColor(Color.GRAY);
			} else {
				tv.setTextColor(Color.BLACK);
			}

			tv = (TextView)v.findViewById(android.R.id.text2) ;
			tv.setText(c.getString(1));

			if (c.isNull(4)) {
				tv.setTextColor(Color.GRAY);
			} else {
				tv.setTextColor(Color.BLACK);
			}

			ProgressBar pv = (ProgressBar)v.findViewById(R.id.progress);
			// Shown only for incomplete rows with a byte count and a positive total. For example,
			// 250000 of 1000000 bytes sets 25.
			if (c.isNull(4) && !c.isNull(2) && c.getLong(3) > 0) {
				pv.setProgress((int)(c.getLong(2) * 100 / c.getLong(3)));
				pv.setVisibility(View.VISIBLE);
			} else {
				pv.setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView)v.findViewById(R.id.image);
			String[] parts = c.getString(5).split("\\.");
			// The extension check ignores case. Other types keep the layout's default image.
			if ("pdf".equals(parts[parts.length - 1].toLowerCase())) {
				iv.setImageResource(R.drawable.pdf);	
			}
			return v;

		}

		public DownloadsListAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void finalize() throws Throwable {
			if (downloadsCursor != null) {
				downloadsCursor.close();
			}
			super.finalize();
		}

		public void refreshData() {
			// Dropping the cursor makes the next getCount re-run the query, which
			// notifyDataSetChanged then triggers.
			if (downloadsCursor != null) {
				downloadsCursor.close();
				downloadsCursor = null;
			}
			notifyDataSetChanged();
		}
	}
}
