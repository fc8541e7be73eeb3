/*
 * Lists the books from the main database sorted case-insensitively by name, each row captioned
 * with its name, and opens BookDetail with the tapped row's id. The nested adapter can tint rows
 * by a stored color, but the list itself is built with the plain AlphaSimpleCursorAdapter.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class Library extends ListActivity implements AdapterView.OnItemClickListener,
                                                      ActionBar.ActionBarOnItemPressedListener
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_list);
        
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Library"));
        actionBar.setOnItemPressedListener(this);

        // The list is built once here, so it is not refreshed when the user returns to this
        // screen.
        setupLibraryList();
        getListView().setOnItemClickListener(this);
    }

    // ActionBarOnItemPressedListener stub implementation
    public void onItemPressed(ActionBar actionBar, int position) {}

    private void setupLibraryList() {

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // Ordering by upper(name) puts "apple" and "Banana" in alphabetical order regardless of
        // case.
        Cursor cursor = db.query("books", new String[]{ "rowid as _id", "name" },
                                 null, null, null, null, "upper(name)");

        setListAdapter(new AlphaSimpleCursorAdapter(this, R.layout.library_list_row, cursor, 1,
                       new String[] { "name" }, new int[] { R.id.caption }));
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, BookDetail.class);
        intent.putExtra("id", id);
        startActivity(intent);
        // Clears focus so the tapped row does not stay highlighted after returning.
        parent.clearFocus();
    }

    private static class LibraryListAdapter extends AlphaSimpleCursorAdapter {

        public LibraryListAdapter(Context context, int layout, Cursor c, int columnIndex,
                                  String[] from,  int[] to) {
            super(context, layout, c, columnIndex, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            Cursor cursor = getCursor();
            // Reads column index 3 on the current row, so a cursor used with this adapter must
            // have at least four columns.
            int color = cursor.getInt(3);

            if (color != -1) {
                TextView text = (TextView) view.findViewById(R.id.caption);
                text.setTextColor(0xFF000000);
                // When the value is not -1, the alpha byte is forced to opaque, e.g. 0x00FF0000
                // becomes 0xFFFF0000, and the caption turns black against it.
                color |= 0xFF000000;
                view.setBackgroundColor(color);
            }

            return view;
        }
    }
}
