/*
 * Shows one row per distinct non-null paper type from the papers table, with the first letter
 * upper-cased for display. The raw type value is kept next to the display text. Tapping a row
 * opens AbstractsList filtered to that raw type. The "All Abstracts" handler opens the same list
 * with no filter. The arrayList field is filled once in onCreate and is also the adapter's data,
 * so a row's position indexes the same entry in onItemClick.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractTypes extends TimedListActivity implements AdapterView.OnItemClickListener {
    /**
     * Backing data for the adapter; each map holds "_id", the display "paperType" and the raw
     * "type".
     */
    List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTimedAction("Abstract Types");

        setContentView(R.layout.abstract_categories);
        
        ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
		ab.setText("Abstracts");

        Button allAbstractsButton = (Button) findViewById(R.id.allAbstractsButton);
        allAbstractsButton.setText(SyncEngine.localizeString(this, "All Abstracts"));
        TextView browse = (TextView) findViewById(R.id.browse);
        browse.setText(SyncEngine.localizeString(this, "Browse by Type"));

        getListView().setOnItemClickListener(this);

        Cursor listItems;
        
        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // GROUP BY collapses papers to one row per type, and ORDER BY sorts the types
        // alphabetically.
        listItems = db.rawQuery("SELECT rowid as _id, paperType FROM papers "
                + "WHERE paperType IS NOT NULL GROUP BY paperType "
                + "ORDER BY paperType", null);

        while (listItems.moveToNext()) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("_id", listItems.getString(0));
            String paperType = listItems.getString(1);
            // Only the first character is upper-cased, so "poster" displays as "Poster". The
            // isEmpty guard is needed because substring(0, 1) throws on an empty string.
            item.put("paperType", paperType.isEmpty() ? paperType : paperType.substring(0, 1).
            		toUpperCase().concat(paperType.substring(1, paperType.length())));
            // The unaltered value is stored so the later paperType = ? match uses the exact
            // database text rather than the capitalised label.
            item.put("type", listItems.getString(1));
            arrayList.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, arrayList,
                android.R.layout.simple_list_item_1, new String[] {
                        "paperType" }, new int[] { android.R.id.text1 });

        setListAdapter(adapter);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the raw type by list position, which works because the adapter was built from this
        // same list in the same order.
        String data = arrayList.get(position).get("type");

        Intent i = new Intent(this, AbstractsList.class);
        i.putExtra("type", data);
        startActivity(i);
    }
    
    public void allAbstractsClicked(View view) {
        // With no "type" extra, setupAbstracts applies no type, category or subcategory filter.
        Intent i = new Intent(this, AbstractsList.class);
        startActivity(i);
    }

}
