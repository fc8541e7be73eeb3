/*
 * Shows one book's detail page in the inherited web view. onCreate reads the book row for the id
 * extra, titles the action bar from the book's type, and fills a raw HTML template with the title,
 * image, description and one link block per bookLinks row. The image uses a locally cached copy
 * when one exists; otherwise the remote URL goes into the page and caching of that URL is started.
 * The listener callbacks are empty, so the page is built once and is not redrawn when downloads or
 * image caching finish.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.talnora.android.followme.asceports13.R;

import java.io.InputStreamReader;

import net.sf.jtpl.Template;

public class BookDetail extends HTMLView
    implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener, ImageCaching.Delegate {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long bookId = getIntent().getExtras().getLong("id");

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor book = db.rawQuery("SELECT name, imageUrl, description, type FROM books WHERE rowId = ?", new String[] { Long.toString(bookId) });
        
        // Moves onto the single row for this id; the getString calls below assume such a row
        // exists.
        book.moveToNext();

        // Column 3 is type; its localized text becomes the title, and "Book", localized, is used
        // when type is null.
        if (book.getString(3) != null)
            actionBar.setText(SyncEngine.localizeString(this, book.getString(3)));
        else
            actionBar.setText(SyncEngine.localizeString(this, "Book"));
        actionBar.setOnItemPressedListener(this);

        try {
            Template tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.book), "UTF-8"));
            tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
            tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
            tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");

            tpl.assign("TITLE", book.getString(0));
            if (book.getString(1) != null) {
                Uri localPath = ImageCaching.localURLForURL(this, book.getString(1), false);
                if (localPath != null)
                    tpl.assign("IMAGEURL", localPath.toString());
                else {
                    tpl.assign("IMAGEURL", book.getString(1));
                    ImageCaching.cacheURL(this, book.getString(1), null);
                }
            }
            if (book.getString(2) != null) {
                tpl.assign("DESCRIPTION", book.getString(2));
            }

            Cursor links = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ?", new String[] { Long.toString(bookId) });

            // Each row fills NAME and URL then parses the link block once; a null column fills
            // an empty value.
            if (links.getCount() > 0) {
                while (links.moveToNext()) {
                    tpl.assign("NAME", links.isNull(0) ? "" : links.getString(0));
                    tpl.assign("URL", links.isNull(1) ? "" : links.getString(1));
                    tpl.parse("main.links.link");
                }
            }
            // Blocks are parsed innermost first, so the links block wraps the link rows already
            // emitted; with no links it is still parsed and appears without rows.
            tpl.parse("main.links");

            tpl.parse("main");

            // The asset base URL gives the rendered page the app's asset folder as its origin for
            // relative references.
            webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);

        } catch (Exception exc) {
            exc.fillInStackTrace();
        }
    }

    @Override
    public void onItemPressed(ActionBar actionBar, int which) { }

    @Override
    public void downloadsChanged() { }

    @Override
    public void imageCached(String url) { }

}
