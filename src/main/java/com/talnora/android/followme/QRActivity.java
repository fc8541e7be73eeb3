/*
 * Keeps the screen on while this activity is shown and initializes QRFinder with the application
 * on creation.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class QRActivity extends Activity 
{
    private View resultView;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        QRFinder.init(getApplication());
    }

	@Override
	protected void onResume() 
	{
		super.onResume();
    }
}
