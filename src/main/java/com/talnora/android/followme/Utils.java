/*
 * Static helpers shared across the app: reading streams and raw resources as text, turning plain
 * text into HTML, looking up per-language field values in the bundled database, scaling, rotating
 * and sample-decoding images, hex MD5, a connectivity check, notifications, and an account-link
 * dialog. All translation getters route through translation, which builds the table and key names
 * from a kind string; the track and category getters go through translationIfExists, so a missing
 * table yields the default. Sampled decoding takes two passes: a bounds-only decode fills outWidth
 * and outHeight, then sampled picks inSampleSize for the real decode. linkAccount's dialog shares
 * the profile preferences and text fields with its click handler, which writes state only after
 * the server reports success.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shared helpers: text, translations, images, notifications and the online profile login.
 * A translation is a row of the entity's attribute table (<kind>Attributes, keyed by <kind>Id)
 * named translation_<language>_<field>, the form ExhibitorDetail hides from its attribute list.
 */
public class Utils {

	/**
	 * Case-insensitive, and the tag name must be followed by whitespace, '/' or '>', so "<br/>",
	 * "<p class=x>" and "<DIV>" match while "<pre>" or "<price" do not.
	 */
	private static final Pattern HTML_BREAKS = Pattern.compile("(?i)<(br|p|div)[\\s/>]");

	/** A span of meeting time; attendeeId is the staff member it belongs to, or null. */
	public static class MeetingBlock {
		public Date start;
		public Date end;
		public String attendeeId;

		public MeetingBlock(Date start, Date end) {
			this.start = start;
			this.end = end;
		}
	}

	/** Told when the user picks a meeting slot. */
	public interface ScheduleListener {
		void eventScheduled(MeetingBlock block, String exhibitorServerId, String attendeeId);
	}

	/** The whole stream as UTF-8 text; the stream is closed. */
	static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at end of stream, which ends the loop; each chunk of up to 4096 bytes is
		// appended as it arrives.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		// Bytes are decoded once at the end, so a multi-byte UTF-8 character split across two
		// reads still decodes correctly.
		return out.toString("UTF-8");
	}

	/** The whole raw resource as UTF-8 text, or "" when it can't be read. */
	public static String readRawTextFile(Context ctx, int resId) {
		try {
			return readStream(ctx.getResources().openRawResource(resId));
		} catch (Exception e) {
			return "";
		}
	}

	/** Line breaks become <br>; text that already has HTML line or block tags is left as is. */
	public static String convertPlainTextToHtml(Context ctx, String text) {
		// Example: "a<br>b" comes back unchanged, and so does "x\ny<p>z" even though it has a raw
		// line break.
		if (HTML_BREAKS.matcher(text).find()) {
			return text;
		}
		// "\r\n" comes first in the alternation, so a Windows line end becomes one <br> rather
		// than two; "a\r\nb\nc" gives "a<br>b<br>c".
		return text.replaceAll("\r\n|\r|\n", "<br>");
	}

	/**
	 * Reads the value of the row named translation_<language>_<fieldName> in table
	 * <kind>Attributes where <kind>Id equals id. Example: kind "exhibitor", field "name", language
	 * "fr", id "1" queries exhibitorAttributes for exhibitorId '1' and name 'translation_fr_name'.
	 * Only the first row returned is used. A missing table surfaces as an SQLiteException from
	 * rawQuery.
	 */
	private static String translation(Context ctx, String kind, String fieldName, String defaultValue, String language, String id) {
		// Either key part missing means nothing to look up, so the database is not touched at all.
		if (language == null || id == null) {
			return defaultValue;
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM " + kind + "Attributes WHERE " + kind + "Id = ? AND name = ?",
				new String[] { id, "translation_" + language + "_" + fieldName });
		// No matching row and a NULL value both fall back to defaultValue, so callers can pass the
		// untranslated text and always get something to show.
		String value = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : defaultValue;
		c.close();
		return value;
	}

	private static String translationIfExists(Context ctx, String kind, String fieldName, String defaultValue, String language, String id) {
		try {
			// Any SQLiteException, not just a missing table, is turned into defaultValue.
			return translation(ctx, kind, fieldName, defaultValue, language, id);
		} catch (SQLiteException e) {
			// This kind's attribute table is optional.
			return defaultValue;
		}
	}

	/**
	 * The getters below differ only in the kind they pass; unlike the IfExists pair, they let an
	 * SQLiteException propagate to the caller.
	 */
	public static String getSessionTranslation(Context ctx, String fieldName, String defaultValue, String language, String sessionId) {
		return translation(ctx, "session", fieldName, defaultValue, language, sessionId);
	}

	public static String getSpeakerTranslation(Context ctx, String fieldName, String defaultValue, String language, String speakerId) {
		return translation(ctx, "speaker", fieldName, defaultValue, language, speakerId);
	}

	public static String getExhibitorTranslation(Context ctx, String fieldName, String defaultValue, String language, String exhibitorId) {
		return translation(ctx, "exhibitor", fieldName, defaultValue, language, exhibitorId);
	}

	public static String getProductTranslation(Context ctx, String fieldName, String defaultValue, String language, String productId) {
		return translation(ctx, "product", fieldName, defaultValue, language, productId);
	}

	public static String getPlaceTranslation(Context ctx, String fieldName, String defaultValue, String language, String placeId) {
		return translation(ctx, "place", fieldName, defaultValue, language, placeId);
	}

	public static String getAlertTranslation(Context ctx, String fieldName, String defaultValue, String language, String alertId) {
		return translation(ctx, "alert", fieldName, defaultValue, language, alertId);
	}

	public static String getTrackTranslationIfExists(Context ctx, String fieldName, String defaultValue, String language, String trackId) {
		return translationIfExists(ctx, "track", fieldName, defaultValue, language, trackId);
	}

	public static String getCategoryTranslationIfExists(Context ctx, String fieldName, String defaultValue, String language, String categoryId) {
		return translationIfExists(ctx, "category", fieldName, defaultValue, language, categoryId);
	}

	/** The screen's translated JSON (screenAttributes keyed by the screen name), else defaultJson. */
	public static String getScreenTranslation(Context ctx, String screenName, String defaultJson, String language) {
		// Here the kind is "screen", the id is the screen name and the field is "json", so the key
		// looked up is translation_<language>_json.
		return translation(ctx, "screen", "json", defaultJson, language, screenName);
	}

	/** Scales so that the longer side is maxSize, keeping the aspect ratio. */
	public static Bitmap scaleImage(Bitmap src, int maxSize) {
		// The longer side decides the factor. Example: 800x600 with maxSize 200 gives scale 0.25
		// and a 200x150 result; a 100x50 image with maxSize 200 is enlarged to 200x100. Filtering
		// is on for smoother scaling.
		float scale = (float) maxSize / Math.max(src.getWidth(), src.getHeight());
		return Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scale), Math.round(src.getHeight() * scale), true);
	}

	/** Turns the bitmap upright by the source's MediaStore orientation or EXIF tag. */
	public static Bitmap autoRotateBitmap(Context ctx, Bitmap bitmap, Uri source) {
		int degrees = 0;
		// Content URIs carry their rotation in the MediaStore orientation column, already in
		// degrees; other URIs are treated as file paths whose EXIF tag is read.
		if ("content".equals(source.getScheme())) {
			Cursor c = ctx.getContentResolver().query(source, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					degrees = c.getInt(0);
				}
				c.close();
			}
		} else {
			try {
				int orientation = new ExifInterface(source.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Only the three pure rotation tags map to degrees; mirrored and unknown tags are
				// treated as upright (0).
				degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
						: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
			} catch (IOException e) { }
		}
		if (degrees == 0) {
			// With no rotation the same bitmap instance is returned, not a copy.
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// A 90 or 270 degree rotation swaps width and height in the result.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	private static BitmapFactory.Options bounds() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The decode then fills only outWidth and outHeight and returns no pixels.
		o.inJustDecodeBounds = true;
		return o;
	}

	/** The largest power of two that still decodes to at least the requested size. */
	private static BitmapFactory.Options sampled(BitmapFactory.Options o, int reqWidth, int reqHeight) {
		int size = 1;
		// Doubles while halving once more still meets both requested sizes. Example: 4000x3000
		// with request 1000x700: 2000>=1000 and 1500>=700 gives 2; 1000>=1000 and 750>=700 gives
		// 4; 500<1000 stops, so the image decodes at 1000x750.
		while (o.outWidth / (size * 2) >= reqWidth && o.outHeight / (size * 2) >= reqHeight) {
			size *= 2;
		}
		// A fresh Options object, so inJustDecodeBounds is false and the second decode produces
		// real pixels.
		BitmapFactory.Options s = new BitmapFactory.Options();
		s.inSampleSize = size;
		return s;
	}

	/**
	 * Reads only the header; BitmapFactory reports -1 for both sizes when the file cannot be
	 * decoded.
	 */
	public static int[] getDimensionsOfBitmapFromURL(String localPath) {
		BitmapFactory.Options o = bounds();
		BitmapFactory.decodeFile(localPath, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	public static int[] getDimensionsOfBitmapFromResource(Resources res, int resId) {
		BitmapFactory.Options o = bounds();
		BitmapFactory.decodeResource(res, resId, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	public static Bitmap decodeSampledBitmapFromURL(String localPath, int reqWidth, int reqHeight) {
		BitmapFactory.Options o = bounds();
		// First pass fills the bounds so sampled can choose the power-of-two step for the second,
		// pixel-loading pass.
		BitmapFactory.decodeFile(localPath, o);
		return BitmapFactory.decodeFile(localPath, sampled(o, reqWidth, reqHeight));
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options o = bounds();
		// Same two-pass decode as the file variant, for a packaged resource.
		BitmapFactory.decodeResource(res, resId, o);
		return BitmapFactory.decodeResource(res, resId, sampled(o, reqWidth, reqHeight));
	}

	/** Lowercase hex MD5, as registrant ids are made from the show abbreviation and badge id. */
	public static String md5(String text) {
		try {
			// Signum 1 keeps the BigInteger positive, and %032x restores the leading zeros
			// toString would drop; a digest starting with byte 0x0a still yields all 32
			// characters. Any failure returns null.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean connectivityCheck(Context ctx) {
		NetworkInfo i = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null and so false; otherwise the network must be both connected
		// and available.
		return i != null && i.isConnected() && i.isAvailable();
	}

	/** Posts the message; tapping it opens the launch screen, with a forced sync when forceSync. */
	@SuppressWarnings("deprecation")
	public static void pushNotification(Context ctx, String message, boolean forceSync) {
		Intent i = new Intent(ctx, LaunchScreen.class);
		if (forceSync) {
			// The extra is only present when asked for, so LaunchScreen sees it missing rather
			// than false otherwise.
			i.putExtra("force_sync", true);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so the latest call's force_sync setting wins; notify id 0 makes each
		// notification replace the previous one.
		Notification n = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.icon)
				.setTicker(message)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(message)
				.setContentIntent(PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT))
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.getNotification();
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, n);
	}

	public static void clearNotifications(Context ctx) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Links this device to the user's online account. On success the server's copies of the
	 * schedule, tags and visits are dropped and the app restarts with a full sync.
	 */
	public static void onlineProfileLogin(Context ctx) {
		// The title is passed through SyncEngine.localizeString inside linkAccount.
		linkAccount(ctx, "Online Profile Login");
	}

	/** Links this device to an online account, then forgets what came from the server and syncs anew. */
	static void linkAccount(final Context ctx, String title) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.link_account_dialog, null);
		// FM_Profile keeps the last successfully linked credentials, which pre-fill the fields.
		final SharedPreferences profile = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		final TextView emailField = (TextView) view.findViewById(R.id.email_address);
		final TextView passwordField = (TextView) view.findViewById(R.id.password);
		emailField.setText(profile.getString("OnlineUsername", ""));
		passwordField.setText(profile.getString("OnlinePassword", ""));
		new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, title))
				.setView(view)
				.setPositiveButton(SyncEngine.localizeString(ctx, "Link"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String email = emailField.getText().toString();
						String password = passwordField.getText().toString();
						// Starts as true so any exception (timeout, non-JSON body, network
						// failure) counts as failure; optBoolean's default of true also treats a
						// reply without "error" as failure.
						boolean error = true;
						try {
							// Email and password are passed through Uri.encode so characters such
							// as '&' or '=' cannot split the query parameters.
							HttpURLConnection c = (HttpURLConnection) new URL("https://m.eventapp.example/" + SyncEngine.abbreviation(ctx)
									+ "/android/linkAccount?device_id=" + android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
									+ "&username=" + Uri.encode(email) + "&password=" + Uri.encode(password)).openConnection();
							// Connect waits up to 30 s and each read up to 60 s before throwing,
							// which then counts as an error.
							c.setConnectTimeout(30000);
							c.setReadTimeout(60000);
							c.addRequestProperty("Content-Type", "application/json");
							error = new JSONObject(readStream(c.getInputStream())).optBoolean("error", true);
						} catch (Exception e) { }
						if (error) {
							new AlertDialog.Builder(ctx)
									.setTitle(SyncEngine.localizeString(ctx, "Error"))
									.setMessage(SyncEngine.localizeString(ctx, "Your account could not be linked. Please re-check your settings and try again."))
									.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
									.show();
							// On failure nothing is stored or deleted; the link dialog has already
							// closed with the button press.
							return;
						}
						// Credentials are saved only after the server accepted them; commit writes
						// synchronously before the restart below.
						profile.edit().putString("OnlineUsername", email).putString("OnlinePassword", password).commit();
						// SSI and EI are both reset to 0 together with the deletions that follow.
						ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putInt("SSI", 0).putInt("EI", 0).commit();
						SQLiteDatabase db = UserDatabase.getDatabase(ctx);
						// Only rows with a non-zero isFromServer are deleted; rows created on this
						// device (isFromServer 0) stay.
						db.execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
						db.execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
						db.execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");
						// LaunchScreen restarts with force_sync and no_delay set; ctx must be an
						// Activity, since it is cast to one to finish it.
						Intent i = new Intent(ctx, LaunchScreen.class);
						i.putExtra("force_sync", true);
						i.putExtra("no_delay", true);
						ctx.startActivity(i);
						((Activity) ctx).finish();
					}
				})
				.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null)
				.show();
	}
}
