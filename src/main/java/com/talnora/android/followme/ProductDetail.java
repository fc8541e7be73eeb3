/*
 * Shows one product as an HTML page built from a jtpl template filled with rows from the product,
 * exhibitor, picture, video, handout and category tables, then loaded into the inherited WebView.
 * Links in that page use the producthandout, productvideo and productpicture schemes with a table
 * rowid as host, and shouldOverrideUrlLoading routes them to static handlers. The video and
 * handout handlers read the row and the user's download record and offer open, stream, download or
 * email choices in a dialog. While the activity is started it listens to DownloadsManager and
 * re-marks each handout's spinner through JavaScript posted to the main-thread handler.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.asceports13.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jtpl.Template;

import org.json.JSONObject;

public class ProductDetail extends HTMLView implements TranslationInterface,
		DownloadsManager.DownloadListener {

	String productId, productServerId, language;
	/**
	 * Local rowid from the "id" extra; every child-table query (pictures, videos, handouts,
	 * categories) is keyed on it, while downloads are keyed on productServerId.
	 */
	long productRowId;
	/**
	 * The same path is given to the template as CHEVRONURL and written into a handout's spinner
	 * image once its download completes.
	 */
	String chevronUrl = "file:///android_asset/chevron.png";
	/**
	 * Built once in onCreate; nested blocks must be parsed before the block that contains them,
	 * and "main" last.
	 */
	Template tpl;

	/**
	 * Escapes text before it goes into the template; null passes through as null instead of
	 * throwing.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Maps the server product id in the "product" parameter to the local rowid and returns an
	 * Intent for this activity carrying it as the "id" extra, or null when no product row matches.
	 */
	public static Intent handleProductAction(Context ctx,
			HashMap<String, String> parameters) {
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor c = db.rawQuery("SELECT rowid FROM products WHERE serverId = ?",
				new String[] { parameters.get("product") });
		Intent i = null;
		if (c.moveToFirst()) {
			i = new Intent(ctx, ProductDetail.class);
			i.putExtra("id", c.getLong(0));
			c.close();
		}
		return i;
	}

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		productRowId = extras.getLong("id");
		Cursor product = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT name, description, image_url, exhibitorId, serverId FROM products WHERE rowid = ?",
						new String[] { Long.toString(productRowId) });
		actionBar.setText(SyncEngine.localizeString(this, "Product"));

		String templateHtml = SyncEngine.localizeString(
				this,
				Utils.readRawTextFile(this,
						R.raw.product_html));
		tpl = new Template(templateHtml);
		// The row must exist; column indexes follow the SELECT order: 0 name, 1 description, 2
		// image_url, 3 exhibitorId, 4 serverId.
		product.moveToFirst();
		productServerId = product.getString(4);
		setTimedAction("Product Item Detail");
		setTimedId(productServerId);
		tpl.assign("NAME", htmlText(product.getString(0)));
		tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
		// The description is converted from plain text by Utils rather than escaped with htmlText,
		// and its block is omitted when the text is null or empty.
		if (product.getString(1) != null && product.getString(1).length() > 0) {
			tpl.assign("DESCRIPTION",
					Utils.convertPlainTextToHtml(this, product.getString(1)));
			tpl.parse("main.description");
		}

		// The image element is always in the page; DISPLAYSTYLE sets its CSS display, so an
		// image_url of "" gives "none" and hides it.
		if (product.getString(2) != null && product.getString(2).length() > 0) {
			tpl.assign("DISPLAYSTYLE", "block");
			tpl.assign("IMAGEURL", htmlText(product.getString(2)));
		} else {
			tpl.assign("DISPLAYSTYLE", "none");
		}

		// exhibitorId holds the exhibitor's local rowId; the page receives the exhibitor's
		// serverId and name instead.
		if (product.isNull(3) == false && product.getString(3).length() > 0) {
			Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery(
					"SELECT serverId, name FROM exhibitors WHERE rowId = ?",
					new String[] { product.getString(3) });
			if (exhibitor.moveToFirst()) {
				tpl.assign("EXHIBITORID", htmlText(exhibitor.getString(0)));
				tpl.assign("EXHIBITORNAME", htmlText(exhibitor.getString(1)));
				tpl.parse("main.exhibitor");
				exhibitor.close();
			}
		}

		JSONObject show = SyncEngine.getShowRecord(this);
		// The rating block appears only when the show record has product_survey_id; RATINGCLASS
		// starts empty for every product.
		if (show.has("product_survey_id")) {
			tpl.assign("PRODUCTID", htmlText(productServerId));
			tpl.assign("SURVEYID", htmlText(show.optString("product_survey_id")));
			tpl.assign("RATINGCLASS", "");
			tpl.parse("main.rating");
		}

		tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
		tpl.assign("CHEVRONURL", chevronUrl);
		// Sorting by main DESC puts the main picture first in the page.
		Cursor productPictures = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowId, title, caption, url, thumbnail FROM  productPictures WHERE productId = ? ORDER BY main DESC",
						new String[] { Long.toString(productRowId) });
		if (productPictures.getCount() > 0) {
			tpl.assign("PICTURESTITLE",
					SyncEngine.localizeString(this, "Pictures"));
			// Each row reassigns the picture variables and then parses the inner block, appending
			// one copy with those values; the enclosing block is parsed once, after the loop.
			while (productPictures.moveToNext()) {

				// The rowid becomes the URI host, which shouldOverrideUrlLoading parses back into
				// a long.
				tpl.assign("PICTUREURL", "productpicture://"
						+ productPictures.getString(0));
				// If localURLForURL yields null, toString throws NullPointerException; the catch
				// then asks for the thumbnail to be cached and points the page at the remote
				// thumbnail URL.
				try {
					tpl.assign(
							"PICTURETHUMB",
							htmlText(ImageCaching.localURLForURL(this,
									productPictures.getString(4), false)
									.toString()));
				} catch (NullPointerException e) {
					e.printStackTrace();
					ImageCaching.cacheURL(this, productPictures.getString(4),
							null);
					tpl.assign("PICTURETHUMB",
							htmlText(productPictures.getString(4)));
				}
				tpl.assign("PICTURENAME", htmlText(productPictures.getString(1)));
				tpl.parse("main.pictures.picture");
			}
			tpl.parse("main.pictures");
		}
		productPictures.close();

		Cursor productVideos = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowId, title, caption, url, thumbnail FROM productVideos WHERE productId = ?",
						new String[] { Long.toString(productRowId) });
		if (productVideos.getCount() > 0) {
			tpl.assign("VIDEOSTITLE", SyncEngine.localizeString(this, "Videos"));
			while (productVideos.moveToNext()) {
				tpl.assign("VIDEOOVERLAY",
						"file:///android_asset/play_overlay.png");
				try {
					tpl.assign(
							"VIDEOTHUMB",
							htmlText(ImageCaching.localURLForURL(this,
									productVideos.getString(4), false)
									.toString()));
				} catch (NullPointerException e) {
					e.printStackTrace();
					ImageCaching.cacheURL(this, productVideos.getString(4),
							null);
					tpl.assign("VIDEOTHUMB", htmlText(productVideos.getString(4)));
				}
				// The rowid is numeric, so it is assigned without escaping.
				tpl.assign("VIDEOID", productVideos.getString(0));
				tpl.assign("VIDEOURL",
						"productvideo://" + productVideos.getString(0));
				tpl.assign("VIDEONAME", htmlText(productVideos.getString(1)));
				tpl.parse("main.videos.video");
			}
			tpl.parse("main.videos");
		}
		productVideos.close();

		Cursor productHandouts = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowId, title, description, url FROM productHandouts WHERE productId = ?",
						new String[] { Long.toString(productRowId) });
		if (productHandouts.getCount() > 0) {
			tpl.assign("HANDOUTSTITLE",
					SyncEngine.localizeString(this, "Handouts"));
			while (productHandouts.moveToNext()) {
				// handleDownloads addresses each handout's marker by the element id spinner_ plus
				// this same rowid.
				tpl.assign("HANDOUTIMAGE", "file:///android_asset/pdf.png");
				tpl.assign("HANDOUTID", productHandouts.getString(0));
				tpl.assign("HANDOUTURL",
						"producthandout://" + productHandouts.getString(0));
				tpl.assign("HANDOUTNAME", htmlText(productHandouts.getString(1)));
				tpl.parse("main.handouts.handout");
			}
			tpl.parse("main.handouts");
		}
		productHandouts.close();

		Cursor c = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT level1, level2, level3 FROM productCategories WHERE productId = ?",
						new String[] { Long.toString(productRowId) });
		// Level columns 1 to 3 of every row are flattened into one list; rows (A, B, null) and (A,
		// C, "") give A, B, C.
		ArrayList<String> categories = new ArrayList<String>();
		boolean hasCategories = false;
		while (c.moveToNext()) {
			// Duplicates across rows are dropped, keeping first-seen order.
			for (int i = 0; i < 3; i++) {
				if (!c.isNull(i) && c.getString(i).length() > 0
						&& !categories.contains(c.getString(i))) {
					categories.add(c.getString(i));
				}
			}
		}
		if (categories.size() > 0) {
			for (int i = 0; i < categories.size(); i++) {
				// Only set once at least one category was added, so the outer categories block is
				// parsed only when a category exists.
				hasCategories = true;
				tpl.assign("CATEGORYNAME", htmlText(categories.get(i)));
				tpl.parse("main.categories.category");
			}
		}
		if (hasCategories) {
			tpl.parse("main.categories");
		}

		// The base URL makes relative references in the template resolve against the app's asset
		// folder.
		tpl.parse("main");
		webView.loadDataWithBaseURL("file:///android_asset/index.html",
				tpl.out(), "text/html", "UTF-8", null);
	}

	@Override
	protected void onStart() {
		// Registers before super.onStart so download changes arrive while the activity is visible;
		// onStop removes it again so the activity isn't kept registered. Changes made while it was
		// stopped are shown by refreshing the markers here, each time it starts again; the first
		// time, the page onCreate requested is still loading, and pageLoaded sets them then.
		DownloadsManager.addListener(this);
		if (fullyLoaded) {
			handleDownloads();
		}
		super.onStart();
	}

	@Override
	protected void pageLoaded() {
		// Called once the page exists, so the JavaScript calls in handleDownloads find the spinner
		// elements.
		handleDownloads();
	}

	/**
	 * Delegates to Utils with this activity's language and productId fields.
	 */
	public String getTranslation(String fieldName, String fieldValue) {
		return Utils.getProductTranslation(this, fieldName, fieldValue,
				language, productId);
	}

	@Override
	protected void onStop() {
		// Pairs with addListener in onStart.
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("producthandout")) {
			handleProductHandout(this, Long.parseLong(uri.getHost()));
			return true;
		} else if (uri.getScheme().equals("productvideo")) {
			handleProductVideo(this, Long.parseLong(uri.getHost()));
			return true;
		} else if (uri.getScheme().equals("productpicture")) {
			handleProductPicture(this, Long.parseLong(uri.getHost()));
			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Builds and shows a dialog for one video rowid; the video row and its product row must both
	 * exist.
	 */
	public static void handleProductVideo(final Context ctx, final long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx,
				"What would you like to do with this video?"));
		builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
		final SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor video = db.rawQuery(
				"SELECT url,  productId, title FROM productVideos WHERE rowId = ?",
				new String[] { Long.toString(id) });
		video.moveToFirst();
		final String url = video.getString(0);
		final String videoName = video.getString(2);
		String name = url.substring(url.lastIndexOf("/") + 1);
		Cursor product = db.rawQuery(
				"SELECT serverId,  name FROM products WHERE rowId = ?",
				new String[] { video.getString(1) });
		product.moveToFirst();
		final String productId = product.getString(0);
		final String productName = product.getString(1);
		product.close();
		// Downloads are matched to this video by its URL alone.
		final SQLiteDatabase userdb = UserDatabase.getDatabase(ctx);
		Cursor dl = userdb.rawQuery(
				"SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?",
				new String[] { url });
		// A record with a null completed column adds no Open, Download or Stream button, so only
		// Email is offered; a record with completed set offers Open on the local file.
		if (dl.moveToFirst()) {
			if (!dl.isNull(0)) {
				final String vidId = dl.getString(1);
				final String filePath = dl.getString(2);
				builder.setPositiveButton("Open",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								UserDatabase.logAction(ctx,
										"Opening Product Video", productId,
										Long.toString(id));
								Intent i = new Intent(ctx, VideoPlayer.class);
								i.setData(Uri.fromFile(new File(filePath)));
								ctx.startActivity(i);
							}
						});
			}
		} else {
			// With no download record, Download queues the file under type "Video" and Stream
			// plays the remote URL directly.
			builder.setNeutralButton(
					SyncEngine.localizeString(ctx, "Download"),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx,
									"Downloading Product Video", productId,
									Long.toString(id));
							DownloadsManager.addDownload(ctx, "Video",
									productId, productName,
									Long.toString(id), videoName, url);
						}
					});
			builder.setPositiveButton(
					SyncEngine.localizeString(ctx,"Stream"),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx,
									"Opening Product Video", productId,
									Long.toString(id));
							Intent i = new Intent(ctx, VideoPlayer.class);
							i.setData(Uri.parse(url));
							ctx.startActivity(i);
						}
					});
		}
		dl.close();
		// The product name becomes the mail subject and the video URL the body, each
		// percent-encoded with Uri.encode.
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Emailing Product Video",
								productId, Long.toString(id));
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("mailto:?subject="
								+ Uri.encode(productName) + "&body="
								+ Uri.encode(url)));
						ctx.startActivity(i);
						
					}
				});
		builder.create().show();

	}

	/**
	 * Passes the picture's url and title to ProductPicture as extras; the rowid must exist.
	 */
	public static void handleProductPicture(final Context ctx, final long id) {
		Intent i = new Intent(ctx, ProductPicture.class);
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		Cursor p = db.rawQuery(
				"SELECT url, title FROM productPictures WHERE rowId = ?",
				new String[] { Long.toString(id) });
		p.moveToFirst();
		i.putExtra("url", p.getString(0));
		i.putExtra("title", p.getString(1));
		p.close();
		ctx.startActivity(i);
	}

	/**
	 * Builds and shows a dialog for one handout rowid, with Email and Cancel always present.
	 */
	public static void handleProductHandout(final Context ctx, final long id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx,
				"What would you like to do with this handout?"));
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		final Cursor handout = db
				.rawQuery(
						"SELECT url, productId, title FROM productHandouts WHERE rowId = ?",
						new String[] { Long.toString(id) });
		handout.moveToFirst();
		final String url = handout.getString(0);
		final String handoutName = handout.getString(2);
		final String cachedFilename = url.substring(url.lastIndexOf("/") + 1);
		Cursor product = db.rawQuery(
				"SELECT serverId,  name FROM products WHERE rowId = ?",
				new String[] { handout.getString(1) });
		product.moveToFirst();
		final String productId = product.getString(0);
		final String productName = product.getString(1);
		product.close();
		final SQLiteDatabase userdb = UserDatabase.getDatabase(ctx);
		Cursor dl = userdb
				.rawQuery(
						"SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?",
						new String[] { url, cachedFilename });
		if (dl.moveToFirst()) {
			// As for videos, a record whose completed column is null gets neither Open nor
			// Download.
			if (!dl.isNull(0)) {
				final String filePath = dl.getString(2);
				builder.setPositiveButton(
						SyncEngine.localizeString(ctx,"Open"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Any exception while logging or starting the chooser is turned
								// into a localized dialog asking for a PDF viewer.
								try {
									UserDatabase.logAction(ctx,
											"Opening Product Handout",
											productId,
											Long.toString(id));
									Intent i = new Intent(
											android.content.Intent.ACTION_VIEW);
									File file = new File(filePath);
									i.setDataAndType(Uri.fromFile(file),
											"application/pdf");
									ctx.startActivity(Intent
											.createChooser(i, "Open PDF:"));
								} catch (Exception e) {

									new AlertDialog.Builder(ctx)
											.setTitle(
													SyncEngine
															.localizeString(
																	ctx,
																	"pdfApplicationNotFound",
																	"Required Application Not Found"))
											.setMessage(
													SyncEngine
															.localizeString(
																	ctx,
																	"installPdfViewer",
																	"Please make sure you have installed an application to view files of this type."))
											.setNegativeButton(
													SyncEngine.localizeString(
															ctx, "OK"), null)
											.create().show();
								}
							}
						});
			}
		} else {
			builder.setPositiveButton(
					SyncEngine.localizeString(ctx,"Download"),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Runnable downloader = new Runnable() {

								@Override
								public void run() {
									UserDatabase.logAction(ctx,
											"Downloading Product Handout",
											productId,
											Long.toString(id));
									// Type "productHandout", the product serverId and the handout
									// rowid are exactly the values handleDownloads queries, so the
									// spinner can find this download.
									DownloadsManager.addDownload(ctx,
											"productHandout", productId,
											productName, Long.toString(id), handout.getString(2), url);
								}
							};
							downloader.run();
						}
					});
		}
		// The subject reads "<handout> from <product>"; "%20" are encoded spaces placed between
		// the encoded names.
		builder.setNeutralButton(
				SyncEngine.localizeString(ctx,"Email"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Emailing Product Handout",
								productId, Long.toString(id));
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("mailto:?subject="
								+ Uri.encode(handoutName) + "%20from%20"
								+ Uri.encode(productName) + "&body="
								+ Uri.encode(url)));
						ctx.startActivity(i);

					}
				});
		dl.close();
		// A null listener just dismisses the dialog.
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
		builder.create().show();
	}

	@Override
	public void downloadsChanged() {
		// Called by DownloadsManager only while registered, between onStart and onStop.
		handleDownloads();
	}

	/**
	 * Created with the activity on the main thread, so posted runnables touch the WebView on that
	 * thread.
	 */
	Handler handler = new Handler();

	/**
	 * Queries per handout whether a product handout download exists for this product's serverId and
	 * handout rowid.
	 * Completed downloads (completed = 1) swap the spinner image for the chevron; handouts with no
	 * download hide the spinner.
	 */
	private void handleDownloads() {
		// Show, complete or hide the download spinner of each handout
		Runnable r = new Runnable() {
			public void run() {
				Cursor productHandouts = FMDatabase
						.getDatabase(ProductDetail.this)
						.rawQuery(
								"SELECT rowId, title, description, url FROM productHandouts WHERE productId = ?",
								new String[] { Long.toString(productRowId) });
				while (productHandouts.moveToNext()) {
					SQLiteDatabase userdb = UserDatabase
							.getDatabase(ProductDetail.this);
					Cursor downloadCompleted = userdb
							.rawQuery(
									"SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ? AND type = ?",
									new String[] { productServerId,
											productHandouts.getString(0), "productHandout" });
					// A record whose completed value is not 1 leaves the spinner visible with its
					// original image.
					if (downloadCompleted.moveToFirst()) {
						webView.loadUrl("javascript:$('#spinner_"
								+ productHandouts.getString(0) + "').show();");
						if (downloadCompleted.getInt(0) == 1) {
							webView.loadUrl("javascript:$('#spinner_"
									+ productHandouts.getString(0)
									+ "').attr('src','" + chevronUrl + "');");
						}
					} else {
						webView.loadUrl("javascript:hideStuff('spinner_"
								+ productHandouts.getString(0) + "');");
					}
					downloadCompleted.close();
				}
				productHandouts.close();
			}
		};
		// Posted rather than run directly, so callers on any thread can trigger it.
		handler.post(r);
	}

	/**
	 * Going back in the WebView returns to the first history entry, the rendered template, so the
	 * product page is shown rather than any previously navigated page.
	 */
	public void onBackPressed() {
		if (webView.canGoBack()) {
			// Moving by minus the current index lands on entry 0; at index 3 this calls
			// goBackOrForward(-3).
			webView.goBackOrForward(-webView.copyBackForwardList()
					.getCurrentIndex());
		} else {
			super.onBackPressed();
		}
	}
}
