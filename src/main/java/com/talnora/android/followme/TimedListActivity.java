package com.talnora.android.followme;

import android.app.ListActivity;

/**
 * A ListActivity whose visits are timed in the user statistics, from onStart to
 * onStop, under the label given to setTimedAction and the id given to setTimedId. Screens with
 * no label are not timed.
 */
public class TimedListActivity extends ListActivity {
	private String timedAction;
	private String timedId;
	private boolean timing;

	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		timedId = id;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set the label before onStart, usually in onCreate; if it is set later, timing begins at
		// the next start.
		if (timedAction != null) {
			UserDatabase.timeAction(this, timedAction, timedId);
			timing = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag pairs this stop with the start made in onStart.
		if (timing) {
			UserDatabase.stopTimingAction(this, timedAction, timedId);
			timing = false;
		}
	}
}
