/*
 * Pairs a throwable with an ordered list of added text lines and renders both together in
 * toString.
 */
package de.sydevia.mobile.android.smslib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An error worth reporting without bothering the user: the throwable and lines of extra
 * information.
 */
public class SilentErrorReport {

	private final Throwable throwable;
	private final List<String> extraInfo = new ArrayList<String>();

	public SilentErrorReport(Throwable throwable) {
		this.throwable = throwable;
	}

	public void addExtraInfo(String info) {
		extraInfo.add(info);
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public String toString() {
		// String.valueOf keeps a null throwable from throwing; the lines print in the order they
		// were added, e.g. "[a, b]".
		return String.valueOf(throwable) + " " + extraInfo;
	}
}
