/*
 * Switches its own manifest-declared receiver on or off from short background threads, and passes
 * received broadcasts to the base receiver with the privilege flags true and false.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.sydevia.mobile.android.smslib.util.Utils;

public class PrivilegedSmsReceiver extends SmsReceiver {
	
	/** Debug log labels. */
	protected static final String TAG = PrivilegedSmsReceiver.class.getSimpleName();
	
	/**
	 * Shared by enable and disable so two toggles never run their Utils calls at the same time.
	 * The threads may still take the lock in any order, so an enable quickly followed by a disable
	 * can end in either state.
	 */
	private static final Object lockManifestAccess = new Object();
	
	public static void enable(final Context context) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (lockManifestAccess) {
					Log.d(TAG, "enableManifestReceiver PrivilegedSmsReceiver");
					Utils.enableManifestReceiver(context,
							PrivilegedSmsReceiver.class);
				}
			}
		}).start();
	}
	
	public static void disable(final Context context) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (lockManifestAccess) {
					Log.d(TAG, "disableManifestReceiver PrivilegedSmsReceiver");
					Utils.disableManifestReceiver(context,
							PrivilegedSmsReceiver.class);
				}
			}
		}).start();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		onReceiveWithPrivilege(context, intent, true, false);
	}
}
