/*
 * Lists scanned codes from the user database, newest first, and lets the user open or remove them.
 * The history cursor is shared: openItem and removeItem move it to a list position, so list
 * positions must match cursor rows. A long press stores the position in selectedId for the context
 * menu and its confirm dialog, and Back always returns to CaptureActivity.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;
import com.talnora.android.followme.qrcode.CaptureActivity;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class QRHistory extends TimedListActivity implements
		AdapterView.OnItemClickListener {
	
	Context ctx;
	Cursor history;
	int selectedId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_history);

		ctx = this;
		setupQrHistoryList();
		ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
		ab.setText(SyncEngine.localizeString(ctx, "QR History"));
	}

	private void setupQrHistoryList(){
		
		// Column order matters: openItem and removeItem read columns 0 and 1, and the adapter
		// reads 1, 2 and 3 by index.
		history = UserDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, fullUri, date, type FROM userScannedCodes ORDER BY date DESC", null);
		// The activity now deactivates and requeries this cursor along with its own lifecycle.
		startManagingCursor(history);
		QRListAdapter adapter = new QRListAdapter(this, R.layout.qr_list_row, history, new String[] { "fullUri", "date" }, new int[] { R.id.qr_title, R.id.qr_date });
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(this);
		// Long presses open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		openItem(pos);
	}

	private void openItem(int position){
		history.moveToPosition(position);
		String uri = history.getString(1);
		
		FMUriLauncher.launchUri(ctx, Uri.parse(uri));
	}
	
	private void removeItem(int position){
		history.moveToPosition(position);
		
		UserDatabase.getDatabase(this).execSQL("DELETE FROM userScannedCodes WHERE rowId = ?", new String[] {history.getString(0)});
		// requery reloads the cursor so the removed row leaves the list.
		history.requery();
	}
	
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        // Stores the list position, not a rowid; both menu actions and the confirm dialog use it
        // later.
        selectedId = (int)((AdapterView.AdapterContextMenuInfo) menuInfo).position;

        menu.setHeaderTitle("History");
        menu.add(SyncEngine.localizeString(ctx, "Open"));
        menu.add(SyncEngine.localizeString(ctx, "Remove"));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	// Items are matched by localized title, so these strings must equal those added in
    	// onCreateContextMenu.
    	if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Open"))){
    		openItem(selectedId);
    	} else if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Remove"))){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SyncEngine.localizeString(ctx, "Remove"));
            builder.setMessage(SyncEngine.localizeString(ctx, "Are you sure you want to remove this item?"));
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Yes"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Deletion happens only on Yes; No just dismisses the dialog.
                    removeItem(selectedId);
                }
            });
            
            builder.setNegativeButton(SyncEngine.localizeString(ctx, "No"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                	dialog.dismiss();
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();
    	}
    	// Returns true for any item, so no other handler sees the selection.
    	return true;
    }
    
	private class QRListAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;

		public QRListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Binds the row here itself rather than through the from/to mapping.
			Cursor c = getCursor();
			c.moveToPosition(position);

			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy h:mm a");
			// The date column holds seconds, multiplied by 1000 into milliseconds, so 90 becomes
			// 90000.
			java.sql.Date dateScanned = new java.sql.Date(c.getLong(2)*1000);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.qr_list_row, null);
			}

			TextView title = (TextView) convertView
					.findViewById(R.id.qr_title);
			TextView date = (TextView) convertView
					.findViewById(R.id.qr_date);
			
			// A stored type is shown as the title when present; otherwise the full URI.
			if (!c.isNull(3)){
				title.setText(c.getString(3));
			} else {
				title.setText(c.getString(1));
			}
			date.setText(sdf.format(dateScanned));
			return convertView;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // The first Back press opens the scanner and finishes this screen instead of returning to
	    // the previous one; repeated key events get the default handling.
	    if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	    {
	    	Intent i = new Intent(this, CaptureActivity.class);
	        startActivity(i);
	        finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

}
