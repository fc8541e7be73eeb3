/*
 * Shows the user's downloads as a list, reading the userDownloads table through a cursor-backed
 * adapter that skips preloaded rows and document-type rows and sorts by owning name, then name,
 * ignoring case. While the screen is started, a timer rebuilds the list every second, so download
 * progress appears without any user action. Tapping a completed row opens it according to the
 * extension in its local path, and logs the action. A long press on a completed row offers
 * deletion.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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

public class Downloads extends ListActivity implements AdapterView.OnItemClickListener{
	
	DownloadsListAdapter adapter = new DownloadsListAdapter(this);
	/**
	 * Created on the thread that constructs the activity, which is the main thread. Runnables
	 * posted to it from the timer thread therefore run where list views may be touched.
	 */
	Handler handler = new Handler();
	Timer timer;
	
	protected void refreshList() {
		adapter.refreshData();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		TextView nothing = (TextView) this.findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyDownloads", nothing.getText().toString()));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new Timer is made on each start and paired with the cancel in onStop. The task fires
		// at once and then every 1000 ms on the timer's own thread, and it only posts the refresh
		// to the handler.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						adapter.refreshData();
					}
				});
			}
		}, 0, 1000);

		getListView().setLongClickable(true);
		final Context downloads = this;
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Re-checks the pressed row by rowid and completion. A long press on a row that is
				// still downloading finds nothing and shows no dialog.
				Cursor c = UserDatabase.getDatabase(downloads).rawQuery("SELECT rowId FROM userDownloads WHERE completed = 1 AND rowid = ?", 
					new String[] { Long.toString(id) });
				if (c.moveToFirst()) {
					final String downloadId = c.getString(0);
					AlertDialog.Builder builder = new AlertDialog.Builder(downloads);
					builder.setTitle(SyncEngine.localizeString(downloads, SyncEngine.localizeString(downloads, "What would you like to do?")));
					builder.setPositiveButton(SyncEngine.localizeString(downloads, "Delete"), new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							DownloadsManager.deleteDownloadedFile(downloadId, downloads);
							refreshList();
						}
					});
					builder.show();
				}
				// Returning true marks the long press as handled, even when no dialog was shown,
				// so the ordinary item click does not also fire.
				return true;
			}
			
		});

	}
	
	@Override
	protected void onStop() {
		// Stops the per-second refresh while the screen is not visible. onStart builds a fresh
		// timer, because a cancelled Timer cannot be scheduled again.
		timer.cancel();
		timer = null;
		super.onStop();
	}
	
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// The id is the adapter's item id, which is the userDownloads rowid, so exactly the tapped
		// row is looked up.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT completed, localPath, name, url, type, owningServerId, id FROM userDownloads WHERE rowid = ?", 
				new String[] { Long.toString(id) });
		// Acts only when the row exists and its completed column is set. Taps on pending downloads
		// are ignored, and the cursor is still closed below.
		if (c.moveToNext() && !c.isNull(0)) {
			final String name = c.getString(2);
			final String url = c.getString(3);
			final String rowid = Long.toString(id);
			final String localPath = c.getString(1);
			final String type = c.getString(4);
			final String owningServerId = c.getString(5);
			final String downloadId = c.getString(6);
			// The file kind is chosen by a substring test on the local path. A path such as
			// /store/12.mp4 gets the Open, Email or Delete dialog, .mp3 anywhere in the path goes
			// to an audio viewer, and every other path is treated as a PDF.
			if (c.getString(1).contains(".mp4")) {
				final Context downloads = this;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(SyncEngine.localizeString(this, "What would you like to do with ") + name + "?");
				builder.setMessage(SyncEngine.localizeString(this, "Press back to cancel."));
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		                Intent i = new Intent(downloads, VideoPlayer.class);
		                i.setData(Uri.parse(localPath));
		                // Handout downloads are logged with their owning server id and download
		                // id, while any other type is logged with just its URL. The same three-way
		                // split repeats for each action below.
		                if (type.equalsIgnoreCase("sessionHandout")) {
		                	UserDatabase.logAction(downloads, "Opening Session Video", owningServerId, downloadId);		                	
		                } else if (type.equalsIgnoreCase("exhibitorHandout")) {
		                	UserDatabase.logAction(downloads, "Opening Exhibitor Video", owningServerId, downloadId);		                	
		                } else {
		                	UserDatabase.logAction(downloads, "Opening Video", url);		                	
		                }
						startActivity(i);
					}
				});
				builder.setNeutralButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						// Builds a mailto link with no recipient, the encoded name as subject and
						// the encoded source URL as body. This shares the remote link, not the
						// local file.
						i.setData (Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));
		                if (type.equalsIgnoreCase("sessionHandout")) {
		                	UserDatabase.logAction(downloads, "Emailing Session Video", owningServerId, downloadId);		                	
		                } else if (type.equalsIgnoreCase("exhibitorHandout")) {
		                	UserDatabase.logAction(downloads, "Emailing Exhibitor Video", owningServerId, downloadId);		                	
		                } else {
		                	UserDatabase.logAction(downloads, "Emailing Video", url);		                	
		                }
						startActivity(i);
					}
				});
				builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DownloadsManager.deleteDownloadedFile(rowid, downloads);
						refreshList();
					}
				});
				builder.show();
			} else if (c.getString(1).contains(".mp3")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The path is wrapped as a file URI with an explicit audio type so the system
                // picks an audio app. If no app can handle it, ActivityNotFoundException is caught
                // and the shared dialog is shown.
                i.setDataAndType(Uri.fromFile(new File(localPath)), "audio/mp3");
                if (type.equalsIgnoreCase("sessionHandout")) {
                	UserDatabase.logAction(this, "Opening Session Handout", owningServerId, downloadId);		                	
                } else if (type.equalsIgnoreCase("exhibitorHandout")) {
                	UserDatabase.logAction(this, "Opening Exhibitor Handout", owningServerId, downloadId);		                	
                } else {
                	UserDatabase.logAction(this, "Opening Handout", url);		                	
                }
                try {
                	startActivity(i);
                } catch (ActivityNotFoundException e) {
                	showNoApplicationDialog();
                }
			} else {
				// The try covers building the intent, logging and launching. Any exception among
				// them ends in the same not-found dialog.
				try {
	                Intent i = new Intent(Intent.ACTION_VIEW);
	                i.setDataAndType(Uri.fromFile(new File(localPath)), "application/pdf");
	                if (type.equalsIgnoreCase("sessionHandout")) {
	                	UserDatabase.logAction(this, "Opening Session Handout", owningServerId, downloadId);		                	
	                } else if (type.equalsIgnoreCase("exhibitorHandout")) {
	                	UserDatabase.logAction(this, "Opening Exhibitor Handout", owningServerId, downloadId);
	                } else {
	                	UserDatabase.logAction(this, "Opening Handout", url);		                	
	                }
	                startActivity(Intent.createChooser(i, "Open PDF:"));
				} catch (Exception e) {
					showNoApplicationDialog();
				}
			}
		}
		c.close();
	}

	private void showNoApplicationDialog() {
		new AlertDialog.Builder(this)
		.setTitle(SyncEngine.localizeString(this, "pdfApplicationNotFound", "Required Application Not Found"))
		.setMessage(SyncEngine.localizeString(this, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
		.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK"), null)
		.create().show();
	}
	
	/**
	 * Adapts the downloads query to list rows. The cursor is opened lazily on first use and kept
	 * until refreshData closes it, so each refresh costs one new query.
	 */
	private class DownloadsListAdapter extends BaseAdapter {

		
		Cursor downloadsCursor;
		private Cursor getCursor () {
			if (downloadsCursor == null) {
				// Columns are read by position below: 0 rowid, 1 owningName, 2 name, 3
				// amountCompleted, 4 totalSize, 5 completed, 6 url.
				downloadsCursor = UserDatabase.getDatabase(Downloads.this).rawQuery("SELECT rowid, owningName, " +
						"name, amountCompleted, totalSize, completed, url FROM userDownloads WHERE preloaded IS NOT 1 AND type != 'document' ORDER BY upper(owningName), upper(name)" , null);
			}
			return downloadsCursor;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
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
		
		Context ctx;
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row view is inflated on every call. Anything left unset, such as the icon
			// for an unknown extension, shows the layout's default.
			View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_item, null);
			Cursor c = getCursor();
			c.moveToPosition(position);
			
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setText(c.getString(2));
			// A null completed column means the download is still pending, so its text is grey;
			// completed rows are black.
			if (c.isNull(5))
				tv.setTextColor(Color.GRAY);
			else
				tv.setTextColor(Color.BLACK);
			tv = (TextView) v.findViewById(android.R.id.text2);
			tv.setText(c.getString(1));
			if (c.isNull(5))
				tv.setTextColor(Color.GRAY);
			else
				tv.setTextColor(Color.BLACK);
			
			ProgressBar pv = (ProgressBar) v.findViewById(R.id.progress);
			// The bar shows only for pending rows with a known, nonzero total. The product is
			// taken in long before dividing, so 250 of 1000 bytes gives 250 * 100 / 1000 = 25
			// instead of truncating to zero.
			if (c.isNull(5) && !c.isNull(3) && c.getLong(4) != 0) {
				pv.setProgress((int) (c.getLong(3) * (long)100 / c.getLong(4)));
				pv.setVisibility(View.VISIBLE);
			} else {
				pv.setVisibility(View.GONE);
			}
			
			ImageView iv = (ImageView) v.findViewById(R.id.image);
			// The icon comes from the URL's text after its last dot, compared case-insensitively.
			// A URL ending in talk.MP4 gets the movie icon, and any other ending leaves the
			// default image.
			String [] parts = c.getString(6).split("\\.");
			if ("pdf".equals(parts[parts.length - 1].toLowerCase())) {
				iv.setImageResource(R.drawable.pdf);
			} else if ("mp4".equals(parts[parts.length - 1].toLowerCase())) {
				iv.setImageResource(R.drawable.movie);
			} else if ("mp3".equals(parts[parts.length - 1].toLowerCase())) {
				iv.setImageResource(R.drawable.music);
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
			// Closing and clearing the cursor makes getCursor rerun the query.
			// notifyDataSetChanged makes the list ask for its count and views again, which
			// triggers that query.
			if (downloadsCursor != null) {
				downloadsCursor.close();
				downloadsCursor = null;
			}
			notifyDataSetChanged();
		}

	}
	
}
