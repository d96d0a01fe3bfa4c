/*
 * Hands out the default or a named private SharedPreferences, writes single default values with a
 * synchronous commit, and stores string lists as one comma-joined string.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Access to the app's preferences: the default ones and named files.
 */
public final class PreferencesHelper {

	/** Separates the entries of a stored string list; phone numbers never contain it. */
	private static final String LIST_SEPARATOR = ",";

	private PreferencesHelper() {
	}

	public static SharedPreferences getDefault(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences get(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void putIntoDefault(Context context, String key, boolean value) {
		// commit writes synchronously, so the value is saved before the method returns.
		getDefault(context).edit().putBoolean(key, value).commit();
	}

	public static void putIntoDefault(Context context, String key, int value) {
		getDefault(context).edit().putInt(key, value).commit();
	}

	public static void putIntoDefault(Context context, String key, String value) {
		getDefault(context).edit().putString(key, value).commit();
	}

	/**
	 * @return the stored list, or null when none is stored.
	 */
	public static List<String> getStringList(SharedPreferences prefs, String key) {
		String joined = prefs.getString(key, null);
		// Null means the key was never written, which is not the same as an empty list.
		if (joined == null) {
			return null;
		}
		// An empty stored string, which is what joining an empty list writes, reads back as an
		// empty list.
		if (joined.length() == 0) {
			return new ArrayList<String>();
		}
		// Wrapped in a new ArrayList so callers can add and remove entries; e.g. "a,b" gives [a,
		// b].
		return new ArrayList<String>(Arrays.asList(TextUtils.split(joined, LIST_SEPARATOR)));
	}

	/**
	 * Stages the list on the editor; the caller commits.
	 */
	public static void putStringList(SharedPreferences.Editor editor, String key, List<String> values) {
		// Nothing is saved until the caller commits or applies; an empty list is stored as an
		// empty string.
		editor.putString(key, TextUtils.join(LIST_SEPARATOR, values));
	}
}
