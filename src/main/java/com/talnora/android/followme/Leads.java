/*
 * Lists captured leads from the user database in a cursor-backed list, labeling each row with the
 * lead's name or, for pending leads, its badge id. The list is rebuilt on every resume so
 * returning from a detail screen shows current data, and tapping a row opens LeadDetail with that
 * row's id.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class Leads extends TimedListActivity implements AdapterView.OnItemClickListener, 
														ActionBar.ActionBarOnItemPressedListener
{

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leads_list);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Leads"));
    }

    public void onResume() {
        super.onResume();
        // Requerying here, not in onCreate, picks up leads added or deleted while another screen
        // was in front.
        setupLeadsList();
    }

    // ActionBarOnItemPressedListener stub implementation
    public void onItemPressed(ActionBar actionBar, int position){}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        Intent intent = new Intent(this, LeadDetail.class);
        // The id is the _id alias of rowid from the query, which LeadDetail reads back as "id".
        intent.putExtra("id", id);
        startActivity(intent);
    }

    public void setupLeadsList() {

        TextView emptyText = (TextView) findViewById(android.R.id.empty); 
        emptyText.setText(SyncEngine.localizeString(this, "No captured leads to display"));

        // Column indexes used by the adapter: 0 _id, 1 title, 2 firstname, 3 lastName, 4 date, 5
        // badgeId.
        Cursor cursor = UserDatabase.getDatabase(this).
                        rawQuery("SELECT rowid as _id, title, firstname, lastName, date, " +
                                  "badgeId FROM leads", null);

        // Column index 3, lastName, is passed to the adapter, and firstName is bound to the
        // caption before getView overwrites it.
        setListAdapter(new LeadsAdapter(this, R.layout.leads_list_row, cursor, 3,
                       new String[] { "firstName" }, new int[] { R.id.caption }));
        getListView().setOnItemClickListener(this);
    }

    private class LeadsAdapter extends AlphaSimpleCursorAdapter {

    	public LeadsAdapter(Context context, int layout, Cursor c, int columnIndex,
                            String[] from,  int[] to) {
    	    super(context, layout, c, columnIndex, from, to);
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            Cursor cursor = getCursor();
    	    String caption = null;
    	    // The cursor is already positioned on this row by super.getView; a pending lead shows
    	    // "Pending: " plus its badge id, others show first and last name.
    	    if (cursor.getString(2).equals("Pending")) {
    	      caption = "Pending: " + cursor.getString(5);
            } else {
    	      caption = cursor.getString(2) + " " + cursor.getString(3);
            }

            TextView tv = (TextView) view.findViewById(R.id.caption);
    	    tv.setText(caption);

            return view;
        }
    };
}
