/*
 * Lists the documents of one type from the documents table and lets the user open, download, email
 * or delete them. A tap runs handleDocumentAction, which reads the document and its userDownloads
 * row and builds a dialog to match. A long press offers to delete a finished download. The static
 * list view and adapter let that static method and the download callbacks redraw the rows, and
 * getView asks userDownloads again for each row to pick its icon. The activity listens to
 * DownloadsManager only between onStart and onStop, and it refreshes the list on its own thread
 * whenever downloads change.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;

import java.io.File;

public class ShowDocuments extends ListActivity implements AdapterView.OnItemClickListener, DownloadsManager.DownloadListener, AdapterView.OnItemLongClickListener {

	private static ListView lv;
	private String[] values;
	private String[] urls;
	private boolean[] downloaded;
	private String type;
	private static MySimpleArrayAdapter adapter;
	Handler handler = new Handler();
	Context ctx = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.show_documents);
		
		Bundle extras = getIntent().getExtras();
		type = extras.getString("type");
		ActionBar bar = (ActionBar)findViewById(R.id.action_bar);
		// The intent must carry a "type" string extra. The match ignores case, so "Daily" and
		// "DAILY" both change the title.
		if (type.toLowerCase().equals("daily")) {
			bar.setText("Show Dailies");
		}

		// Column 1 is the name and column 2 the url, both filled at the same index i, so values[k]
		// and urls[k] always describe the same row in name order.
		Cursor documents = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name, url FROM documents WHERE type = ? ORDER BY name", new String[]{type});
		// The arrays are sized from the row count before reading, so they always match the
		// adapter's length.
		values = new String[documents.getCount()];
		urls = new String[documents.getCount()];
		downloaded = new boolean[documents.getCount()];
		int i = 0;
		while (documents.moveToNext()) {
			urls[i] = documents.getString(2);
			values[i++] = documents.getString(1);
		}
		documents.close();
		adapter = new MySimpleArrayAdapter(this, values);
		adapter.setNotifyOnChange(true);
		setListAdapter(adapter);
		lv = getListView();
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		registerForContextMenu(lv);
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
	}



	@Override
	protected void onStop() {
		super.onStop();
		DownloadsManager.removeListener(this);
	}



	@Override
	public void downloadsChanged() {
		// The handler was created during construction on the activity's thread, so the redraw runs
		// there whatever thread reported the change.
		handler.post(new Runnable() {

			@Override
			public void run() {
				lv.invalidate();
				adapter.notifyDataSetChanged();
			}
			
		});
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    // ArrayAdapter reports each item's position as its id, so id indexes urls directly.
	    handleDocumentAction(this, urls[(int) id]);
	}
	
	/**
	 * Shows nothing when no document has this url. The dialog's positive button depends on
	 * userDownloads: with no row it offers Download, with a row whose completed is not null it
	 * offers Open, and with a row whose completed is null it offers none, leaving Email and
	 * Cancel. The returned Intent is always a new empty one.
	 */
	public static Intent handleDocumentAction(final Context ctx, final String url) {
		Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT documents.serverId,  documents.url, "
				+ "documents.name, documents.rowId "
				+ "FROM documents WHERE url = ?",
				new String[]{url});
		if (handout.moveToFirst()) {
			final String documentId = handout.getString(0);
			final String permalink = handout.getString(1);
			final String name = handout.getString(2);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx, 
					SyncEngine.localizeString(ctx, "What would you like to do with ")) + 
					name + "?");

			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{url});
			if (dl.moveToFirst()) {
				// Any non-null completed value counts here, while getView shows the finished icon
				// only for completed = 1.
				if (!dl.isNull(0)) {
					final String downloadId = dl.getString(1);
					final String path = dl.getString(2);
					builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								UserDatabase.logAction(ctx, "Opening Document Handout", documentId);
							} catch (Exception e) {
								// Don't let failed logging prevent file from opening
							}

							// Any failure to start the chooser, such as no app handling PDFs,
							// shows the "not found" alert instead.
							try {
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(path);
								i.setDataAndType(Uri.fromFile(file), "application/pdf");
								ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							} catch (Exception e) {
								AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
								(builder)
								.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
								.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
								.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
								.create().show();
							}
						}
					});
				}
			} else {
				builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Downloading Show Document", documentId);
						// lv is null when no list has been created, for example when this is
						// called from another screen. invalidateViews makes getView query the new
						// download state.
						DownloadsManager.addDownload(ctx, "document", documentId, null, documentId, name, url);
						if (lv != null)
						lv.invalidateViews();
					}
				});
			}
			dl.close();
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Show Document", documentId);
					Intent i = new Intent(Intent.ACTION_VIEW); 
					// The mailto link has no recipient. Uri.encode keeps spaces or '&' in the name
					// or url from breaking the subject and body query.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(permalink))); 
					ctx.startActivity(i);
				}
			});
			builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
			CaptureActivity.closeWith(ctx, builder.show());
		}
		handout.close();
		return new Intent();
	}

	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context ctx;
		private final String[] values;

		public MySimpleArrayAdapter(Context ctx, String[] values) {
			super(ctx, R.layout.show_documents_list, values);
			this.ctx = ctx;
			this.values = values;
		}

		/**
		 * Inflates a fresh row for every position and runs one query per row. completed = 1 shows
		 * the chevron and hides the spinner, any other completed value shows the spinner, and no
		 * row hides both.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.show_documents_list, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.pdftitle);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon_chevron);
			ProgressBar pb = (ProgressBar)rowView.findViewById(R.id.spinner);

			textView.setText(values[position]);

			// Change the icon
			// Refer to your local database to get this info. If it's downloaded, downloaded[position] will be true. 
			if (values[position] != null) {
				Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowId, completed FROM userDownloads WHERE url = ?", new String[]{urls[position]});
				if (c.moveToFirst()) {
					if (c.getInt(1) == 1) {
						downloaded[position] = true;
						imageView.setImageResource(R.drawable.expander_minimized);
						pb.setVisibility(View.GONE);
					} else {
						pb.setVisibility(View.VISIBLE);
						imageView.setImageResource(android.R.color.transparent);
					}
				} else {
					pb.setVisibility(View.GONE);
					downloaded[position] = false;
					imageView.setImageResource(android.R.color.transparent);
				}
				c.close();
			}

			return rowView;
		}
	}



	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int id, long arg3) {
		// Only a completed download gets the delete dialog. Returning false leaves the long click
		// unconsumed, so other long-press handling still runs.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid FROM userDownloads WHERE completed = 1 AND url = ?", new String[]{urls[id]});
		if (c.moveToFirst()) {
			final String downloadId = c.getString(0);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, 
					SyncEngine.localizeString(this, "What would you like to do?")));
			builder.setPositiveButton(SyncEngine.localizeString(this, "Delete"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The file is deleted first, and then the rows are redrawn so the icon drops
					// back to the not-downloaded state.
					DownloadsManager.deleteDownloadedFile(downloadId, ctx);
					lv.invalidateViews();
				};
			});
			builder.show();
		}
		c.close();
		return false;
	}
}
