/*
 * A Button that still performs its click while disabled, so its click listener runs in both
 * states.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A button that stays touchable while disabled: disabling only changes its look, a tap still
 * clicks it.
 */
public class ButtonAlwaysTouchable extends Button {

	public ButtonAlwaysTouchable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ButtonAlwaysTouchable(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled button consumes every touch event, and only ACTION_UP triggers the click, so
		// one tap clicks once.
		if (!isEnabled()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				performClick();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
