/*
 * Shows one paper's detail page in a web view by filling a jtpl template from the papers row named
 * by the "id" extra, its linked speakers and the sessions that schedule it. When the
 * abstractBodyOnDemand feature is on and a network is up, a background request checks the stored
 * body's CRC32 against the server and saves a newer body. In that case bodyPending keeps onCreate
 * from rendering, so onPostExecute renders instead. Bookmark and visited state live in
 * UserDatabase and are toggled from the action bar or from custom-scheme links in the page, then
 * mirrored with jQuery calls. While started, the activity listens to DownloadsManager and updates
 * the full-paper spinner from the userDownloads table.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.talnora.android.followme.asceports13.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.sf.jtpl.Template;

import org.json.JSONObject;

public class AbstractDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener {
	private String abstractURL;
	/**
	 * Cursor on the single papers row. Column indexes used below follow the projection order in
	 * onCreate: 1 is body, 3 serverId, 5 fullPaper, 8 fullPaperIsDownload, 11 bodyCRC32.
	 */
	private Cursor abs;
	private Template tpl;
	private String abstractServerId;
	long rowid;
	String fullPaperUrl;
	boolean fullPaperIsDownload;
	String chevronUrl = "file:///android_asset/chevron.png";
	/**
	 * Created when the activity is constructed and bound to that thread; handleDownload posts its
	 * web view updates through it.
	 */
	Handler handler = new Handler();
	private String name;
	/**
	 * True while the background body request runs, so that request's onPostExecute is the one that
	 * renders the page.
	 */
	private boolean bodyPending;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras(); 
		SQLiteDatabase db = FMDatabase.getDatabase(this);

		abs = db.query("papers", new String[] { "name", "body", "datePublished",
				"serverId", "truncated", "fullPaper", "rowid", "authors", "fullPaperIsDownload", "number", "paperType", "bodyCRC32", "category", "subcategory" }, "rowid=?", 
				new String[] {Long.toString(extras.getLong("id"))}, null, null, null);
		// Later getters assume the id matched a row.
		abs.moveToFirst();
		
		String src = SyncEngine.localizeString(this, "Localized Abstract HTML");
		// The pattern is a regex, so its dot matches any character.
		src = src.replaceAll("style.css", "file:///android_asset/abstract.css");
		tpl = new Template(src);
		abstractServerId = abs.getString(3);
		rowid = abs.getLong(6);
		abstractURL = abs.getString(5);
		name = abs.getString(0);
		System.out.println("Found abstract with serverId: " + abstractServerId);
		setTimedAction("Abstract Detail");
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Abstract"));
		Drawable bookmarkDrawable = getResources().getDrawable(R.drawable.favorite_ab);
		actionBar.addRightButton(bookmarkDrawable);
        tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
        tpl.assign("SERVERID", abstractServerId);
		if(UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
			bookmarkDrawable = getResources().getDrawable(R.drawable.favorite_selected_ab);
			actionBar.setRightButton(bookmarkDrawable, 0);
		}
		else {
			bookmarkDrawable = getResources().getDrawable(R.drawable.favorite_ab);
			actionBar.setRightButton(bookmarkDrawable, 0);
		}

		// set up bookmarked, visited
		if(UserDatabase.isAbstractBookmarked(this, abstractServerId))
			tpl.assign("BOOKMARKED", "bookmarked");
		if(abs.getString(10) != null) {
			System.out.println(abs.getString(10));
			// Only posters get the visited block; VISITED is assigned only when the paper is
			// already marked visited.
			if(abs.getString(10).equals("poster")) {	
				if(UserDatabase.isAbstractVisited(this, abstractServerId))
					tpl.assign("VISITED", "visited");
				tpl.parse("main.visited");				
			}
		}
		
		tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		
		actionBar.setOnItemPressedListener(this);
		if(abs.getString(0) != null) 
			tpl.assign("NAME", abs.getString(0));
        
        if(abs.getString(9) != null) {
        	tpl.assign("NUMBER", abs.getString(9));
        	tpl.parse("main.number");
        }
        if(abs.getString(12) != null) {
        	tpl.assign("CATEGORY", abs.getString(12));
        	// The subcategory block is parsed before its enclosing category block so its output is
        	// included when the outer block is parsed.
        	if(abs.isNull(13) == false && abs.getString(13).length() > 0) {
        		tpl.assign("SUBCATEGORY", abs.getString(13));
            	tpl.parse("main.category.subcategory");        		
        	}
        	tpl.parse("main.category");
        }
		
		if(SyncEngine.isFeatureEnabled(this,
				"abstractBodyOnDemand", false)) {
			if(connectivityCheck()) {
				AbstractBodyDownload abd = new AbstractBodyDownload(this);
				ArrayList<String> params = new ArrayList<String>(3);
				params.add(abs.getString(3));	// abstract serverId
				params.add(abs.getString(1));	// abstract body (could be blank)
				// With no local body the CRC sent is "0". For example, a blank body gives params
				// [serverId, "", "0"].
				if(abs.getString(1) == null || abs.getString(1).length() < 1)
					params.add("0");
				else
					params.add(abs.getString(11));	// body CRC32
				// If execute throws, the stored body is used instead, and bodyPending is reset so
				// the page renders at the end of onCreate.
				try {
					bodyPending = true;
					abd.execute(params);
				} catch(Exception e) {
					bodyPending = false;
					e.printStackTrace();
					UserDatabase.logAction(this, "Error downloading abstract body", abstractServerId);				
				    if(abs.isNull(1) == false && abs.getString(1).length() > 0) {
				    	tpl.assign("BODY", abs.getString(1));
				    	tpl.parse("main.abstractBody");				    	
				    }
				}
			}
		}
		else {
		    if(abs.getString(1) != null && abs.getString(1).length() > 0) {
		    	// Newlines become <br/> so the plain-text body keeps its line breaks in HTML.
		    	tpl.assign("BODY", abs.getString(1).replaceAll("\n", "<br/>"));
		    	tpl.parse("main.abstractBody");
		    }
		}

		SQLiteDatabase db2 = FMDatabase.getDatabase(this);
		Cursor authors = db2.rawQuery("SELECT speakers.name, speakers.serverId "
				+ "FROM speakers INNER JOIN paperAuthors ON "
				+ "paperAuthors.speakerId = speakers.rowid "
				+ "INNER JOIN papers ON paperAuthors.paperId = papers.rowid "
				+ "WHERE papers.rowid = ?", new String[] {Long.toString(extras.getLong("id"))});
		// The heading is blank when no linked speakers exist, though the free-text authors column
		// below can still add an entry.
		if(authors.getCount() > 0) {
			tpl.assign("AUTHORHEADING", SyncEngine.localizeString(this, "Authors"));			
		}
		else
			tpl.assign("AUTHORHEADING", "");
		while (authors.moveToNext()) {
			tpl.assign("AUTHORS", authors.getString(0));
			tpl.assign("SPEAKERID", authors.getString(1));
			tpl.parse("main.authors.author");
		}
		
		// The free-text author column adds one extra entry with SPEAKERID "na". Taps on that link
		// are swallowed in shouldOverrideUrlLoading.
		if(abs.getString(7) != null && abs.getString(7).length() > 0) {
			tpl.assign("AUTHORS", Utils.convertPlainTextToHtml(this, abs.getString(7)));
			tpl.assign("SPEAKERID", "na");
			tpl.parse("main.authors.author");
		}
		
		tpl.parse("main.authors");
			
		/*
		 * Show sessions (if any) the abstract belongs to
		 */
		Cursor schedules = FMDatabase.getDatabase(this).rawQuery(
			"SELECT title, schedules.serverId FROM sessions " +
			"INNER JOIN schedules ON schedules.sessionId = sessions.rowId " +
			"INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId " +
			"WHERE paperServerId = ? " +
			"ORDER BY schedules.date, upper(sessions.title)",
			new String[] {abstractServerId});
		
		while(schedules.moveToNext()) {
			tpl.assign("SESSIONS", schedules.getString(0));
			tpl.assign("SESSIONID", schedules.getString(1));
			tpl.parse("main.sessions2.session2");
		}
		// The wrapper block is emitted only when at least one session row was found.
		if(schedules.getCount() > 0) {
			tpl.parse("main.sessions2");
		}
		// The full-paper section appears only for a non-null URL on a non-embargoed paper. A
		// nonzero column 8 picks the download block, whose spinner is keyed by rowid; otherwise a
		// plain link is shown.
		if (abs.getString(5) != null) {
			if(FMDatabase.isAbstractEmbargoed(this, abstractServerId) == false) {
				if(abs.getInt(8) != 0) {	// Is this a full paper download?
					fullPaperUrl = abs.getString(5);
					tpl.assign("PAPERURL", abs.getString(5));
					tpl.assign("DOWNLOADICON", "file:///android_asset/pdf.png");
					tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
					tpl.assign("PAPERID", Long.toString(rowid));
					tpl.parse("main.fullPaper");
				}
			    else {
			    	tpl.assign("PAPERURL", abs.getString(5));				    	
			    	tpl.parse("main.fullPaperLink");
			    }
				
			}
		}
	    
		if(bodyPending == false)
			showPage();
	}
	
	private void showPage() {
		tpl.parse("main");
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}
	
	/**
	 * Returns true only when an active network exists and is both connected and available.
	 */
	private boolean connectivityCheck() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if(i == null)
			return false;
		if(!i.isConnected())
			return false;
		if(!i.isAvailable())
			return false;
		
		return true;
	}

	/**
	 * Takes one list of [serverId, local body, CRC32] and returns the body to show, or "" when
	 * there is nothing to add.
	 */
	private class AbstractBodyDownload extends AsyncTask<ArrayList<String>, Void, String> {
		
		Context ctx;
		
		public AbstractBodyDownload(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		protected String doInBackground(ArrayList<String> ... params) {
			String serverId = params[0].get(0);
			String originalBody = params[0].get(1);
			String bodyCRC32 = params[0].get(2);
			// The local CRC32 goes in the query. The server answers with status "match", or "no
			// match" plus a new body and CRC.
			String urlString = "https://m.sync-server.example/" + SyncEngine.abbreviation(AbstractDetail.this)+ 
				"/abstract_body_on_demand?id=" + serverId + "&body_crc32=" + bodyCRC32;
			try {
			    HttpURLConnection c = (HttpURLConnection) new URL(urlString).openConnection();
			    // The connect timeout is 30 s and the read timeout 60 s.
			    c.setConnectTimeout(30 * 1000);
			    c.setReadTimeout(60 * 1000);
			    c.setRequestMethod("GET");
			    c.addRequestProperty("Content-Type", "application/json");
			    // make query
			    c.setDoInput(true);
			    c.connect();
			    // get result
			    StringBuilder b = new StringBuilder();
			    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			    
			    String oneLine;
			    while ((oneLine = reader.readLine()) != null) {
			      // readLine strips terminators, so each line is re-terminated before JSON
			      // parsing.
			      b.append(oneLine).append('\n');
			    }
			    JSONObject obj = new JSONObject(b.toString());
			    // On "no match" the new body and CRC replace the papers row and the new body is
			    // returned. On "match" the local body, possibly blank, is returned. Any other
			    // status or exception falls through to "".
			    if(obj.getString("status").equals("no match")) {
			    	String newBodyCRC32 = obj.getString("new_body_crc32");
			    	originalBody = obj.getString("body");
					SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			    	db.execSQL(
			    			"UPDATE papers SET bodyCRC32 = ?, body = ? WHERE serverId = ?",
			    			new String[] {newBodyCRC32, originalBody, serverId});
			    	return originalBody;
			    }
			    else if(obj.getString("status").equals("match")) {
			    	return originalBody;
			    }

			  }
			  catch (Exception e) {
			    e.printStackTrace();
			  }
			
			// Default behavior is to return a blank string
				return "";
		}
		
		@Override
		protected void onPostExecute(String abstractBody) {
		    // A blank result adds no body block, but the page is still shown.
		    if(abstractBody != null && abstractBody.length() > 0) {
		    	tpl.assign("BODY", abstractBody);
		    	tpl.parse("main.abstractBody");
		    }
		    showPage();
		}
		
		
	}

	/**
	 * Links built with the URLSCHEME prefix are handled here. Returning true keeps the web view
	 * from navigating to them.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(url.startsWith(getString(R.string.fm_shortcode) + "://toggleBookmark")) {
			toggleBookmark();
			return true;
		} else if(url.startsWith(getString(R.string.fm_shortcode) + "://toggleVisit")) {
			toggleVisited();
			return true;
		} else if(url.startsWith(getString(R.string.fm_shortcode) + "://speaker?speaker=na")) {
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	public void onItemPressed(ActionBar actionBar, int index) {
		toggleBookmark();
	}

	/**
	 * Toggles the stored flag first, then re-reads it to set the icon and page class, so the UI
	 * follows the stored state.
	 */
	public void toggleBookmark() {
		UserDatabase.toggleAbstractBookmark(this, name, abstractServerId);
		if (UserDatabase.isAbstractBookmarked(this,  abstractServerId)) {
			Drawable d = getResources().getDrawable(R.drawable.favorite_selected_ab);
			actionBar.setRightButton(d, 0);
			webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
		}
		else {
			Drawable d = getResources().getDrawable(R.drawable.favorite_ab);
			actionBar.setRightButton(d, 0);
			webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
		}
	}
	
	public void toggleVisited() {
		UserDatabase.toggleAbstractVisit(this, abstractServerId);
		if (UserDatabase.isAbstractVisited(this,  abstractServerId)) {
			webView.loadUrl("javascript:$('#visited').addClass('visited');");
		}
		else {
			webView.loadUrl("javascript:$('#visited').removeClass('visited');");
		}
	}
	
	@Override
	protected void onStart() {
		// The listener is registered before super.onStart and removed in onStop, so downloads only
		// update the page while started.
		DownloadsManager.addListener(this);
		super.onStart();
		
		// When the page is already loaded, the spinner is refreshed at once to cover download
		// changes missed while no listener was registered.
		if (fullyLoaded) {
			handleDownload();
		}
	}

	@Override
	protected void pageLoaded() {
		handleDownload();
	}
	
	@Override
	protected void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	public void downloadsChanged() {
		handleDownload();
	}
	
	/**
	 * Only papers with a full-paper download have a spinner. Any userDownloads row for the URL
	 * shows it, and completed == 1 swaps its image for the chevron. For example, rowid 42 targets
	 * #spinner_42.
	 */
	private void handleDownload() {
		if (fullPaperUrl != null) {
			handler.post(new Runnable() {
				public void run() {
					SQLiteDatabase db = UserDatabase.getDatabase(AbstractDetail.this);

					Cursor cursor = db.rawQuery("SELECT completed FROM userDownloads WHERE url = ?", new String[] { fullPaperUrl });
					if (cursor.moveToFirst()) {
						webView.loadUrl("javascript:$('#spinner_" + rowid + "').show();");
						if (cursor.getInt(0) == 1) {
							webView.loadUrl("javascript:$(\"#spinner_" + rowid + "\").attr('src', '"+chevronUrl+"' );");
						}
					}
				}
			});
		}
	}

}
