/*
 * Lazily creates one partial wake lock from the PowerManager and shares it among all callers.
 * Acquire, release and poke are synchronized on the class, so the lazy creation and the held check
 * always see the same lock.
 */
package de.sydevia.mobile.android.smslib.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock of the app, keeping the CPU awake while a receiver or service works.
 * Every acquirePartial is matched by a releasePartial.
 */
public final class ManageWakeLock {

	private static final String TAG = "smslib:ManageWakeLock";

	/** How long a poke keeps the CPU awake beyond the current holder. */
	private static final long POKE_TIMEOUT_MS = 60 * 1000;

	private static PowerManager.WakeLock partialWakeLock;

	private ManageWakeLock() {
	}

	public static synchronized void acquirePartial(Context context) {
		getPartial(context).acquire();
	}

	public static synchronized void releasePartial() {
		// Releasing before any acquire, or when nothing holds the lock, does nothing instead of
		// throwing.
		if (partialWakeLock != null && partialWakeLock.isHeld()) {
			partialWakeLock.release();
		}
	}

	/**
	 * Keeps the CPU awake for a while longer, e.g. before a long wait.
	 */
	public static synchronized void pokePartialWakeLock(Context context) {
		// This acquire releases itself after one minute, so no releasePartial call is needed to
		// match it.
		getPartial(context).acquire(POKE_TIMEOUT_MS);
	}

	private static PowerManager.WakeLock getPartial(Context context) {
		if (partialWakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}
		return partialWakeLock;
	}
}
