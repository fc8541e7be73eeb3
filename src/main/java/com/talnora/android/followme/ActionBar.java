/*
 * Builds a title bar in code from layout attributes: an optional left button, a title that takes
 * the spare width, and a nested row of right buttons. The constructor reads the styled attributes
 * once, creating the left button and up to three right buttons. Right buttons are kept in a list
 * whose order gives the index passed to the listener, while the nested row shows them in reverse.
 * Every button sends clicks to onClick, which closes the hosting activity for the left button and
 * reports an index for the others.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.asceports13.R;

import java.util.ArrayList;

/**
 * The bar at the top of each screen: a title, an optional left button that closes the screen,
 * and right buttons. Right buttons are numbered from 0, the far right one, in the order they are
 * added; the layout's rightButton, rightButton2 and rightButtonText come first.
 */
public class ActionBar extends LinearLayout implements View.OnClickListener {

	public interface ActionBarOnItemPressedListener {
		void onItemPressed(ActionBar actionBar, int index);
	}

	private final TextView title;
	private final LinearLayout rightButtons;
	/**
	 * Right buttons in the order added; a button's position here is the index reported to the
	 * listener, the reverse of its place on screen.
	 */
	private final ArrayList<View> buttons = new ArrayList<View>();
	private final int textColor;
	/**
	 * Assigned first in the constructor because dp() reads it; if it were still 0, every size
	 * would come out as 0 pixels.
	 */
	private final float density;
	private View leftButton;
	private ActionBarOnItemPressedListener listener;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(dp(48));
		// Only a bar whose layout gives no background gets the default dark gray.
		if (getBackground() == null) {
			setBackgroundColor(0xFF2B2B2B);
		}
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
		textColor = a.getColor(R.styleable.ActionBar_textColor, Color.WHITE);
		Drawable left = a.getDrawable(R.styleable.ActionBar_leftButton);
		String leftText = a.getString(R.styleable.ActionBar_leftButtonText);
		// An image wins over text when the layout gives both; with neither, leftButton stays null
		// and there is no left button.
		if (left != null || leftText != null) {
			leftButton = left != null ? imageButton(left) : textButton(localized(leftText));
			addView(leftButton);
		}
		title = new TextView(context);
		title.setTextColor(textColor);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setPadding(dp(10), 0, dp(6), 0);
		title.setText(localized(a.getString(R.styleable.ActionBar_text)));
		// Zero width with weight 1 lets the title take whatever space the buttons leave, so a long
		// title is ellipsized instead of pushing buttons off the bar.
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		rightButtons = new LinearLayout(context);
		rightButtons.setGravity(Gravity.CENTER_VERTICAL);
		addView(rightButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// In this order rightButton gets index 0 (far right) and rightButton2 the next index;
		// rightButtonText takes the index after whichever of those are present.
		Drawable right = a.getDrawable(R.styleable.ActionBar_rightButton);
		if (right != null) {
			addRightButton(right);
		}
		right = a.getDrawable(R.styleable.ActionBar_rightButton2);
		if (right != null) {
			addRightButton(right);
		}
		String rightText = a.getString(R.styleable.ActionBar_rightButtonText);
		if (rightText != null) {
			addRightButton(localized(rightText));
		}
		// Returned only after the last attribute read.
		a.recycle();
	}

	public void setText(String text) {
		title.setText(text);
	}

	public void addRightButton(Drawable drawable) {
		add(imageButton(drawable));
	}

	public void addRightButton(String text) {
		add(textButton(text));
	}

	/** Replaces the button at index with an image; an index past the last button adds one. */
	public void setRightButton(Drawable drawable, int index) {
		View button = imageButton(drawable);
		// An index at or past the size appends, so the new button takes index buttons.size(): with
		// two buttons, index 5 yields index 2.
		if (index >= buttons.size()) {
			add(button);
			return;
		}
		// set returns the replaced view, whose child position is then looked up because screen
		// order is the reverse of list order; with three buttons, index 0 is child 2.
		int at = rightButtons.indexOfChild(buttons.set(index, button));
		rightButtons.removeViewAt(at);
		rightButtons.addView(button, at);
	}

	/** Removes every button, the left one and those from the layout included. */
	public void clearButtons() {
		removeRightButtons();
		if (leftButton != null) {
			removeView(leftButton);
			leftButton = null;
		}
	}

	/**
	 * Buttons added afterwards are numbered from 0 again.
	 */
	public void removeRightButtons() {
		buttons.clear();
		rightButtons.removeAllViews();
	}

	public void setOnItemPressedListener(ActionBarOnItemPressedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The left button always closes the screen and never reaches the listener; that needs the
		// view's context to be an Activity.
		if (v == leftButton) {
			if (getContext() instanceof Activity) {
				((Activity) getContext()).finish();
			}
		} else if (listener != null) {
			// indexOf gives the list position, 0 for the far right button.
			listener.onItemPressed(this, buttons.indexOf(v));
		}
	}

	private void add(View button) {
		buttons.add(button);
		// Each new button goes left of the earlier ones, so index 0 stays on the far right.
		rightButtons.addView(button, 0);
	}

	private View imageButton(Drawable drawable) {
		ImageView button = new ImageView(getContext());
		button.setImageDrawable(drawable);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setPadding(dp(8), dp(8), dp(8), dp(8));
		button.setLayoutParams(new LayoutParams(dp(48), dp(48)));
		button.setOnClickListener(this);
		return button;
	}

	private View textButton(String text) {
		TextView button = new TextView(getContext());
		button.setText(text);
		button.setTextColor(textColor);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setGravity(Gravity.CENTER);
		button.setPadding(dp(10), dp(6), dp(10), dp(6));
		GradientDrawable frame = new GradientDrawable();
		frame.setCornerRadius(dp(4));
		// Math.max keeps the frame at least one pixel wide in case dp(1) rounds to 0.
		frame.setStroke(Math.max(1, dp(1)), textColor);
		button.setBackgroundDrawable(frame);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(dp(4), 0, dp(4), 0);
		button.setLayoutParams(lp);
		button.setOnClickListener(this);
		return button;
	}

	private String localized(String text) {
		// Null passes through, so an attribute the layout leaves out stays unset instead of being
		// localized.
		return text == null ? null : SyncEngine.localizeString(getContext(), text);
	}

	private int dp(int value) {
		// Adding 0.5 before truncating rounds to nearest: at density 1.5, dp(48) is 72 and dp(5)
		// is 8 (7.5 + 0.5).
		return (int) (value * density + 0.5f);
	}
}
