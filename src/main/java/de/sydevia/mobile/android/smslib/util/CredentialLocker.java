/*
 * Stores, reads and wipes the username and password as two string entries in one private
 * preferences file, and reports whether both are present.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the signed-in user's e-mail address and password in the app's private preferences.
 */
public final class CredentialLocker {

	private static final String PREFERENCES = "credentials";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";

	private CredentialLocker() {
	}

	public static boolean hasCredentials(Context context) {
		// An empty string counts as missing, so a stored blank username or password still gives
		// false.
		return !TextUtils.isEmpty(getUsername(context)) && !TextUtils.isEmpty(getPassword(context));
	}

	public static void store(Context context, String username, String password) {
		// Both values go through one editor and one synchronous commit, so they are written
		// together before the method returns.
		prefs(context).edit().putString(KEY_USERNAME, username)
				.putString(KEY_PASSWORD, password).commit();
	}

	public static void clear(Context context) {
		// Wipes every key in this preferences file, not only the two credential keys.
		prefs(context).edit().clear().commit();
	}

	public static String getUsername(Context context) {
		return prefs(context).getString(KEY_USERNAME, null);
	}

	public static String getPassword(Context context) {
		return prefs(context).getString(KEY_PASSWORD, null);
	}

	private static SharedPreferences prefs(Context context) {
		return PreferencesHelper.get(context, PREFERENCES);
	}
}
