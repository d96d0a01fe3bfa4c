/*
 * Stores and reads the user type in the default preferences, and reports the same value as the
 * user level.
 */
package de.melvovel.mobile.android.sms.tools;

import android.content.Context;

import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

/**
 * The user type the sign-in answered (0 = free user, 1 = club user), kept in the default
 * preferences.
 */
public class WebDeCapabilitiesInfo extends AbstractCapabilitesInfo {

	/**
	 * Preference key shared by the setter and the getter; a value that was never set reads as 0.
	 */
	private static final String KEY_USER_TYPE = "userType";

	@Override
	public void setUserType(Context context, int userType) {
		PreferencesHelper.putIntoDefault(context, KEY_USER_TYPE, userType);
	}

	public int getUserType() {
		// Reads through the application instance rather than a passed context, so any caller can
		// use it without a context of its own.
		return PreferencesHelper.getDefault(SmsLibApplication.getInstance()).getInt(KEY_USER_TYPE, 0);
	}

	@Override
	public int getUserLevel() {
		return getUserType();
	}
}
