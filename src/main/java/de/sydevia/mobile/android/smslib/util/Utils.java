/*
 * Static helpers that enable or disable manifest receivers, check whether this app is the default
 * SMS app, and format a date with the user's date and time settings.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Small helpers used across the library.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Switches on a receiver the manifest declares (it may start disabled).
	 */
	public static void enableManifestReceiver(Context context, Class<?> receiver) {
		setManifestReceiverState(context, receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static void disableManifestReceiver(Context context, Class<?> receiver) {
		setManifestReceiverState(context, receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	private static void setManifestReceiverState(Context context, Class<?> receiver, int state) {
		// DONT_KILL_APP keeps the running process alive while the component state changes; the new
		// state stays in force across restarts.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, receiver), state,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Whether the user chose this app as the default SMS app.
	 */
	public static boolean isDefaultSmsApp(Context context) {
		// Comparing in this order means a null default package, when none is set, gives false
		// instead of throwing.
		return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
	}

	/**
	 * Date and time in the user's formats.
	 */
	public static String formatDate(Context context, Date date) {
		// Date and time use separate system formats, joined by one space.
		return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
	}
}
