/*
 * Text view whose text color switches between two colors read from XML attributes, each defaulting
 * to black. Unlike TwoDrawablesButton, the setters always reapply the color, and currentState
 * starts at STATE_A because a byte field defaults to 0.
 */
package de.sydevia.mobile.android.smslib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.R;

public class TwoStateTextView extends TextView {

	private static final byte STATE_A = 0;
	private static final byte STATE_B = 1;
	private byte currentState;

	private final int colorStateA;
	private final int colorStateB;

	/**
	 * Reads both colors, recycles the TypedArray, then applies color A. The two-argument
	 * constructor delegates here with a defStyle of 0.
	 */
	public TwoStateTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TwoStateTextView);

		colorStateA = ta.getColor(R.styleable.TwoStateTextView_textColor_stateA, Color.BLACK);
		colorStateB = ta.getColor(R.styleable.TwoStateTextView_textColor_stateB, Color.BLACK);

		ta.recycle();

		setStateA();
	}

	public TwoStateTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Applies no color, so the view keeps its default text color until a setter runs. Because
	 * currentState is already STATE_A, the first toggleState switches to color B.
	 */
	public TwoStateTextView(Context context) {
		super(context);
		colorStateA = Color.BLACK;
		colorStateB = Color.BLACK;
	}

	public void toggleState() {
		if (currentState == STATE_A) {
			setStateB();
		} else {
			setStateA();
		}
	}

	public void setStateA() {
		currentState = STATE_A;
		this.setTextColor(colorStateA);
	}

	public void setStateB() {
		currentState = STATE_B;
		this.setTextColor(colorStateB);
	}

}
