package com.talnora.android.followme.qrcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.talnora.android.followme.CaptureLeads;
import com.talnora.android.followme.FMUriLauncher;
import com.talnora.android.followme.QRHistory;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.UserDatabase;
import com.talnora.android.followme.asceports13.R;

import java.io.IOException;

/**
 * The scanner: decodes camera preview frames until one holds a code, saves it to the history, then
 * opens a code of the app's scheme or shows any other code through its ResultHandler. Started with
 * leadCapture, it keeps the code as a scanned badge's lead instead.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	private Camera camera;
	private Camera.Size size;
	private final MultiFormatReader reader = new MultiFormatReader();
	private Dialog prompt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture);
		((TextView) findViewById(R.id.status_view)).setText(SyncEngine.localizeString(this, getString(R.string.msg_default_status)));
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		size = camera.getParameters().getPreviewSize();
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			handleDecode(reader.decode(new BinaryBitmap(new HybridBinarizer(source))));
		} catch (NotFoundException e) {
			// No code in this frame: ask for the next one.
			cam.setOneShotPreviewCallback(this);
		}
	}

	private void handleDecode(Result rawResult) {
		String text = rawResult.getText();
		if (getIntent().getBooleanExtra("leadCapture", false)) {
			CaptureLeads.captureLead(text, this, false);
			finish();
			return;
		}
		UserDatabase.saveQRCode(this, text);
		Uri uri = Uri.parse(text);
		if (getString(R.string.fm_shortcode).equals(uri.getScheme())) {
			prompt = null;
			FMUriLauncher.launchUri(this, uri);
			// The scanner closes once the link has run; a dialog the link opened on it (a hunt's code,
			// a locked feature's unlock code, a handout's actions) keeps it open until the dialog goes.
			if (prompt == null) {
				finish();
			}
			return;
		}
		final ResultHandler handler = ResultHandlerFactory.makeResultHandler(this, rawResult);
		findViewById(R.id.status_view).setVisibility(View.GONE);
		findViewById(R.id.result_view).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.type_text_view)).setText(SyncEngine.localizeString(this, getString(handler.getDisplayTitle())));
		((TextView) findViewById(R.id.contents_text_view)).setText(handler.getDisplayContents());
		Button button = new Button(this);
		button.setText(SyncEngine.localizeString(this, getString(handler.getButtonText())));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.handleButtonPress();
			}
		});
		ViewGroup buttons = (ViewGroup) findViewById(R.id.result_button_view);
		buttons.removeAllViews();
		buttons.addView(button);
	}

	/**
	 * A scanner (ctx) stays open under a prompt its link opened and closes with the latest one: a
	 * prompt that opens another (an unlock code's check, then the prompt again) leaves it open.
	 */
	public static void closeWith(Context ctx, Dialog prompt) {
		if (ctx instanceof CaptureActivity) {
			final CaptureActivity scanner = (CaptureActivity) ctx;
			scanner.prompt = prompt;
			prompt.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (scanner.prompt == dialog) {
						scanner.finish();
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(SyncEngine.localizeString(this, getString(R.string.menu_history))).setIcon(android.R.drawable.ic_menu_recent_history);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// QRHistory comes back here on Back, so this screen closes behind it.
		startActivity(new Intent(this, QRHistory.class));
		finish();
		return true;
	}
}
