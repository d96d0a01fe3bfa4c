/*
 * Reads update fields from a push message's Bundle, turning version values into ints and giving -1
 * for missing or unreadable ones.
 */
package de.sydevia.mobile.android.smslib.services.update;

import android.os.Bundle;

/**
 * Reads the update info of a push message's data: "blacklistVersionLT" (versions below it must
 * update), "currentVersion", "title" and "text". Numbers come as strings or ints.
 */
public class PushUpdateProcessor {

	private final Bundle data;

	public PushUpdateProcessor(Bundle data) {
		this.data = data;
	}

	private int getInt(String key) {
		Object value = data.get(key);
		try {
			// toString covers both String and Integer values: e.g. " 41 " gives 41, while "4.1" or
			// "abc" give -1.
			return value == null ? -1 : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public int getBlacklistVersionLT() {
		return getInt("blacklistVersionLT");
	}

	public int getCurrentVersion() {
		return getInt("currentVersion");
	}

	public String getTitle() {
		return data.getString("title");
	}

	public String getText() {
		return data.getString("text");
	}
}
