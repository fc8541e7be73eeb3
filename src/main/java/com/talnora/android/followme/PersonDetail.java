/*
 * Loads one row of the people table by the "id" extra and fills an HTML template with its name,
 * title and company (HTML-escaped) and its bio (converted to HTML). The page is then shown in the
 * web view. The bookmark button is added only when the row exists. Pressing it toggles a bookmark
 * in the user database keyed by the name, then redraws the icon from the stored state.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.asceports13.R;

import net.sf.jtpl.Template;

/**
 * Shows one person from the people list as an HTML page. The action bar button bookmarks the
 * person, which the favorites filter of People reads.
 */
public class PersonDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Name of the shown person, also used as the bookmark key and timing id; it stays null when no
	 * row matches.
	 */
	private String name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Person Detail");
		actionBar.setText(SyncEngine.localizeString(this, "People"));

		Cursor person = FMDatabase.getDatabase(this).rawQuery("SELECT name, title, company, bio FROM people WHERE rowId = ?", new String[] { Long.toString(getIntent().getExtras().getLong("id")) });
		if (person.moveToFirst()) {
			name = person.getString(0);
			setTimedId(name);
			// The template text goes through localizeString before any block is filled.
			Template tpl = new Template(SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.person_html)));
			tpl.assign("NAME", TextUtils.htmlEncode(name));
			// Each optional block is parsed only when its column is non-null and non-empty, so a
			// blank title leaves the whole block out.
			if (!person.isNull(1) && person.getString(1).length() > 0) {
				tpl.assign("TITLE", TextUtils.htmlEncode(person.getString(1)));
				tpl.parse("main.title");
			}
			if (!person.isNull(2) && person.getString(2).length() > 0) {
				tpl.assign("COMPANY", TextUtils.htmlEncode(person.getString(2)));
				tpl.parse("main.company");
			}
			if (!person.isNull(3) && person.getString(3).length() > 0) {
				tpl.assign("BIO", Utils.convertPlainTextToHtml(this, person.getString(3)));
				tpl.parse("main.bio");
			}
			// main is parsed after its optional sub-blocks, so those blocks appear in its output.
			tpl.parse("main");
			// The asset base URL lets relative references in the template resolve against the
			// app's assets.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);

			actionBar.addRightButton(bookmarkIcon());
			actionBar.setOnItemPressedListener(this);
		}
		person.close();
	}

	private Drawable bookmarkIcon() {
		return getResources().getDrawable(UserDatabase.isPersonBookmarked(this, name) ? R.drawable.favorite_selected_ab : R.drawable.favorite_ab);
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		UserDatabase.togglePersonBookmark(this, name);
		// Replaces the icon at index 0, reading the bookmark state again after the toggle.
		actionBar.setRightButton(bookmarkIcon(), 0);
	}
}
