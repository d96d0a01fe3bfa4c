/*
 * Button whose background switches between two drawable resources read from XML attributes, each
 * falling back to a transparent drawable. currentState starts at 0, which is neither state, so the
 * first setStateA or setStateB always applies a background. After that, each setter skips
 * setBackgroundResource when the state does not change.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import de.sydevia.mobile.android.smslib.R;

public class TwoDrawablesButton extends ButtonAlwaysTouchable {

	/**
	 * The values 16 and 17 only have to differ from each other and from the initial 0.
	 */
	private static final byte STATE_A = 16;
	private static final byte STATE_B = 17;
	private byte currentState = 0;

	private final int backgroundDrawableA;
	private final int backgroundDrawableB;

	/**
	 * Reads both resource ids, recycles the TypedArray, then applies drawable A. The two-argument
	 * constructor delegates here with a defStyle of 0.
	 */
	public TwoDrawablesButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TwoDrawablesButton);

		backgroundDrawableA = ta.getResourceId(R.styleable.TwoDrawablesButton_src_A, R.drawable.transparent);
		backgroundDrawableB = ta.getResourceId(R.styleable.TwoDrawablesButton_src_B, R.drawable.transparent);

		ta.recycle();

		setStateA();
	}

	public TwoDrawablesButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Sets no state, so currentState stays 0. The first toggleState then takes the else branch and
	 * applies drawable A.
	 */
	public TwoDrawablesButton(Context context) {
		super(context);
		backgroundDrawableA = R.drawable.transparent;
		backgroundDrawableB = R.drawable.transparent;
	}

	public void toggleState() {
		if (currentState == STATE_A) {
			setStateB();
		} else {
			setStateA();
		}
	}

	public void setStateA() {
		if (currentState != STATE_A) {
			currentState = STATE_A;
			this.setBackgroundResource(backgroundDrawableA);
		}
	}

	public void setStateB() {
		if (currentState != STATE_B) {
			currentState = STATE_B;
			this.setBackgroundResource(backgroundDrawableB);
		}
	}

}
