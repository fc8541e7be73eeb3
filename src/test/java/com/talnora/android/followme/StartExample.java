package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.stub.EventServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of a start: the event server stand-in, the launcher activity from the
 * manifest, the sync, then the dashboard it opens, printed and saved as target/dashboard.png.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		// The server has to be up before the launch, which syncs with it at once.
		EventServer.start();
		Activity launcher = launch();
		finishSync(launcher);
		Activity dashboard = open(dashboardIntent());
		String html = html(dashboard);
		System.out.println("Dashboard: " + first("<h1>(.*?)</h1>", html));
		for (String button : buttons(html)) {
			System.out.println("  [" + button + "]");
		}
		View root = dashboard.getWindow().getDecorView();
		// A width of 0 means no layout pass has run; the root is measured and laid out at screen
		// size, since Bitmap.createBitmap throws for a zero width or height.
		if (root.getWidth() == 0) {
			DisplayMetrics screen = dashboard.getResources().getDisplayMetrics();
			root.measure(MeasureSpec.makeMeasureSpec(screen.widthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(screen.heightPixels, MeasureSpec.EXACTLY));
			root.layout(0, 0, screen.widthPixels, screen.heightPixels);
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/dashboard.png");
		// PNG is lossless, so the quality argument of 100 has no effect.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/dashboard.png");
	}

	/**
	 * Starts the activity the manifest names for MAIN/LAUNCHER, as the home screen would, on a
	 * device with room to spare (the app warns below 20 MB free).
	 */
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// 100000 free blocks keeps the launch well clear of the 20 MB warning;
		// lowStorageIsWarnedAboutOnce registers 100 to trigger it.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
		// The same flags the home screen adds when it starts an app.
		main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return open(main);
	}

	/**
	 * Static so closeAll reaches screens opened through any caller; only closeAll empties it.
	 */
	static List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		opened.add(screen);
		// Runs what setup posted to the main thread before the caller inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	/** Closes the screens opened so far, so their timers stop as they do on a device. */
	static void closeAll() {
		for (ActivityController<? extends Activity> screen : opened) {
			try {
				// A screen may already have finished or been destroyed by the app, which throws
				// here; that is ignored so the rest still close.
				screen.pause().stop().destroy();
			} catch (RuntimeException alreadyGone) {
			}
		}
		opened.clear();
	}

	/**
	 * Waits for the "Synchronizer" thread and for the launch screen's minimum display time, running
	 * what both leave for the main thread, until the app opens its next screen or a dialog.
	 */
	static void finishSync(Activity launcher) throws Exception {
		// The 60 s cap is checked only between rounds, and each join may wait up to 120 s, so a
		// slow sync can run past it.
		long until = System.currentTimeMillis() + 60000;
		while (true) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if ("Synchronizer".equals(thread.getName())) {
					thread.join(120000);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Done when an activity was started, a dialog other than the sync's progress dialog is
			// showing, or time is up.
			if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
					|| (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) || System.currentTimeMillis() > until) {
				return;
			}
			// Gives background threads time to post their work before the next idle.
			Thread.sleep(50);
		}
	}

	/** The ScreenRenderer the app started with name=dashboard, or null. */
	static Intent dashboardIntent() {
		Intent intent;
		// Intents started before the match are consumed and lost to later callers.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ScreenRenderer.class.getName())
					&& "dashboard".equals(intent.getStringExtra("name"))) {
				return intent;
			}
		}
		return null;
	}

	/** The HTML the screen's WebView was last given. */
	static String html(Activity activity) {
		WebView webView = webView(activity.getWindow().getDecorView());
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Depth first, so the first WebView in child order is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The captions of the dashboard's buttonGrid buttons, in page order. */
	static List<String> buttons(String html) {
		List<String> captions = new ArrayList<String>();
		// Tied to the exact markup: a div of class button, then an img that closes itself, then
		// the caption in a p.
		Matcher m = Pattern.compile("<div class=\"button\"[^>]*><img[^>]*/><p>(.*?)</p>").matcher(html);
		while (m.find()) {
			captions.add(m.group(1));
		}
		return captions;
	}

	static String first(String regex, String html) {
		Matcher m = Pattern.compile(regex).matcher(html);
		return m.find() ? m.group(1) : null;
	}
}
