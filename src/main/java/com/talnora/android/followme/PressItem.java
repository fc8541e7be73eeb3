/*
 * An HTMLView screen that adds nothing to its parent's onCreate and ignores action bar presses.
 */
package com.talnora.android.followme;

import android.os.Bundle;

public class PressItem extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onItemPressed(ActionBar actionBar, int index){
		//none
	}
}
