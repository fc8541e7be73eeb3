/*
 * Shows one list row per distinct speaker type, with the first letter upper-cased. A tap opens
 * Speakers with that row's _id as "speakerTypeId", and the all-speakers handler opens Speakers
 * with no filter. The cursor stays owned by the SimpleCursorAdapter, and getView moves it to each
 * position before reading.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

public class SpeakerCategories extends TimedListActivity implements
    ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener
{
  long speakerType = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTimedAction("Speaker Categories");
    setContentView(R.layout.speaker_categories);
    ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
    actionBar.setOnItemPressedListener(this);

    Button all = (Button)findViewById(R.id.allSpeakersButton);
    all.setText(SyncEngine.localizeString(this, "All Speakers"));
    
    
    TextView browse = (TextView)findViewById(R.id.browse);
    browse.setText(SyncEngine.localizeString(this, "Browse by Speaker Type"));
    
    Bundle extras = getIntent().getExtras();
    if (extras != null && extras.containsKey("speakerType")) {
      speakerType = extras.getLong("speakerType");
      all.setText(SyncEngine.localizeString(this, "All Speaker Types ") + extras.getString("speakerType"));
    }
    getListView().setOnItemClickListener(this);

    // GROUP BY type gives one row per distinct type, with one group member's rowid as _id, and
    // sorting by upper(type) ignores case.
    setListAdapter(new SpeakerCategoryAdapter(this,
        android.R.layout.simple_list_item_1, FMDatabase
            .getDatabase(this)
            .rawQuery("SELECT rowid as _id, type FROM speakerTypes GROUP BY type ORDER BY upper(type)", null),
        new String[] { "type" }, new int[] { android.R.id.text1 }));
  }

  @Override
  public void onItemPressed(ActionBar actionBar, int index)
  {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id)
  {
    Intent i = new Intent(this, Speakers.class);
    // id is the _id column, which is a speakerTypes rowid rather than a list position.
    i.putExtra("speakerTypeId", id);
    startActivity(i);
    parent.clearFocus();
  }

  public void allSpeakersClicked(View view)
  {
    // Passes no speakerTypeId extra, so Speakers gets no type filter.
    Intent i = new Intent(this, Speakers.class);
    startActivity(i);
  }

  private class SpeakerCategoryAdapter extends SimpleCursorAdapter
  {
    private LayoutInflater inflater;

    public SpeakerCategoryAdapter(Context context, int layout, Cursor c,
        String[] from, int[] to)
    {
      super(context, layout, c, from, to);
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Cursor c = getCursor();
      // The cursor is shared across rows, so it must be positioned first or column 1 would belong
      // to another row.
      c.moveToPosition(position);

      View v;
      // A recycled row is reused, and only its text is replaced.
      if (convertView == null)
      {
        v = inflater.inflate(android.R.layout.simple_list_item_1, null);
      }
      else
      {
        v = convertView;
      }

      TextView tv = (TextView)v.findViewById(android.R.id.text1);
      // Upper-cases the first character, e.g. "keynote" becomes "Keynote"; an empty type string
      // is shown as it is.
      String type = c.getString(1);
      tv.setText(type.isEmpty() ? type : type.substring(0, 1).toUpperCase().concat(type.substring(1,type.length())));

      return v;
    }
  }
}
