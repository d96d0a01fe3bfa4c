/*
 * Returns the device's wall-clock time in milliseconds.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.Context;

/**
 * The time messages are compared with.
 */
public final class TimeUtil {

	private TimeUtil() {
	}

	/**
	 * The current time in milliseconds; the device clock is the only clock the app has.
	 */
	public static long correctedCurrentTimeMillis(Context context) {
		return System.currentTimeMillis();
	}
}
