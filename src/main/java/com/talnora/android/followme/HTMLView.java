/*
 * Shows HTML in a WebView, either a string passed in the intent extras or a URL, and sends tapped
 * links to in-app screens, the mail app or a URI launcher. The inner WebViewClient hands each
 * navigation to the activity's shouldOverrideUrlLoading. It also shows a progress dialog while a
 * page loads. The fullyLoaded flag is shared by both classes and is false from page start until
 * the page finishes or fails. After each load, the scroll position saved in onPause is restored
 * and pageLoaded runs, so subclasses can act on the finished page.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.asceports13.R;

@SuppressWarnings("deprecation")
public class HTMLView extends TimedActivity {
	protected boolean fullyLoaded = false;
	protected WebView webView;
	protected int scrollPosition;
    protected ProgressDialog progressDialog;
	protected ActionBar actionBar;
    private int imgCounter;
	
	private class HTMLViewWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result means the activity already handled the link, so the WebView does not
            // navigate.
            if (HTMLView.this.shouldOverrideUrlLoading(view, url)) { return true; }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Once loaded, a resource request for any URL that does not start with file: goes
            // through the activity's handler, which may open a screen, and the WebView load is
            // stopped. file: resources load normally.
            if (fullyLoaded && shouldOverrideUrlLoading(view, url)) {
            	view.stopLoading();
            } else {
            	super.onLoadResource(view, url);
            }
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared before the dialog appears so resource interception stays off while the page
            // itself loads.
            fullyLoaded = false;
            try {
                // BadTokenException is caught so a load started while the activity has no usable
                // window does not crash.
                HTMLView.this.progressDialog = ProgressDialog.show(HTMLView.this,
                        SyncEngine.localizeString(HTMLView.this, "Loading..."), null, true);
                HTMLView.this.progressDialog.setCancelable(true);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
            super.onPageStarted(view, url, favicon);
        }

        public void dismissProgressDialog() {
            try {
                if (HTMLView.this.progressDialog != null
                        && HTMLView.this.progressDialog.isShowing()) {
                    HTMLView.this.progressDialog.dismiss();
                    // Nulled after dismissing so a second call, such as from onReceivedError after
                    // onPageFinished, does nothing.
                    HTMLView.this.progressDialog = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onPageFinished(WebView view, String url) {
        	dismissProgressDialog();
            super.onPageFinished(view, url);
            fullyLoaded = true;
            // Restores the offset saved in onPause, so a reloaded page returns to where the user
            // was.
            webView.scrollTo(0, scrollPosition);
            pageLoaded();
        }

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			dismissProgressDialog();
			// A failed load also counts as loaded, so later resource requests are intercepted
			// again.
			fullyLoaded = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
        
    }
	
	/**
	 * Returns true for every URL it handles itself, and false only for file: URLs, which the
	 * WebView then loads. A schedule or speaker link whose serverId has no row opens nothing but
	 * still returns true.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("schedule")) {
			String serverId = url.substring(11);
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?", new String[] { serverId });
			if (c.moveToFirst()) {
				Intent i = new Intent(HTMLView.this, EventDetail.class);
				i.putExtra("id", c.getLong(0));
				startActivity(i);
				
			}
			c.close();
		
		} else if (uri.getScheme().equals("speaker")) {
			String serverId = url.substring(10);
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] { serverId });
			if (c.moveToFirst()) {
				Intent i = new Intent(HTMLView.this, SpeakerDetailHTML.class);
				i.putExtra("id", c.getLong(0));
				startActivity(i);
			}
			c.close();
		} else if (url.startsWith(getString(R.string.fm_shortcode))) {
			FMUriLauncher.launchUri(this, Uri.parse(url));
		} else if (url.startsWith("file:")) {
			return false;
		} else if (uri.getScheme().equals("mailto")) {
			// The mailto address, subject and body are copied into a plain-text ACTION_SEND
			// intent.
			MailTo mt = MailTo.parse(uri.toString());
		    Intent i = new Intent(Intent.ACTION_SEND);
		    i.setType("text/plain");
		    i.putExtra(Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
		    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
		    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
		    startActivity(i);
		   
		} else { 
			FMUriLauncher.launchUri(this, Uri.parse(url));
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		webView = (WebView)findViewById(R.id.webview);
		// A colour of 0 is fully transparent, so the layout behind the WebView shows through.
		webView.setBackgroundColor(0);
		webView.setWebViewClient(new HTMLViewWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
		actionBar = (ActionBar)findViewById(R.id.action_bar);
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("html")) {
			String html = extras.getString("html");
			webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
			actionBar.setText(extras.getString("title"));
			actionBar.addRightButton(SyncEngine.localizeString(this, "Close"));
			actionBar.setOnItemPressedListener(new ActionBar.ActionBarOnItemPressedListener() {
				@Override
				public void onItemPressed(ActionBar actionBar, int index) {
					HTMLView.this.finish();
				}
			});
		}
        // Requires both url and title. If the html extra is also present, this URL load follows
        // the HTML load.
        if (extras != null && extras.containsKey("url") && extras.containsKey("title")) {
            actionBar.setText(extras.getString("title"));
            webView.loadUrl(extras.getString("url"));
        }

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Applied again in onPageFinished after the next load.
		scrollPosition = webView.getScrollY();
	}

	/** Runs when the page has finished loading, so JavaScript sent to it finds its elements. */
	protected void pageLoaded() {
	}
	/**
	 * The name does not depend on imageUrl. A per-instance counter gives img1, img2 and so on.
	 */
	protected String createUniqueImageName(String imageUrl) {
        imgCounter++;
        String id = "img" + Integer.toString(imgCounter);
        return id;
    }

    protected void scrollToBottom() {
		webView.pageDown(true);
	}
    protected void updateImageWithSrcURL(String name, String imageUrl) {
        // name goes between the brackets without quotes, so it is evaluated as a JavaScript
        // expression. imageUrl goes inside single quotes.
        webView.loadUrl("javascript:document[" + name + "].src='" + imageUrl + "';");
    }


}
