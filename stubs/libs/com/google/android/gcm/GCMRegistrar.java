package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Stands in for Google's GCM client library class of the same name (the jar is not served).
 * register sends the REGISTER intent towards Google's side; the answer
 * comes back as a REGISTRATION intent to the app's GCMIntentService (sent by a run or test), whose
 * base class stores the registration id read here.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMConstants.INTENT_TO_GCM_REGISTRATION);
		intent.setPackage("com.google.android.gsf");
		intent.putExtra(GCMConstants.EXTRA_SENDER, android.text.TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	/** @return the stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
