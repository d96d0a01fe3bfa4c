/*
 * IntentService base that logs and drops every intent it gets, leaving subclasses to handle their
 * own actions before calling up.
 */
package de.sydevia.mobile.android.smslib.services;

import android.app.IntentService;
import android.content.Intent;

import de.sydevia.mobile.android.smslib.util.Log;

/**
 * Base of the app's background service. The app handles its own actions and passes the others
 * here; the library has none of its own, so they are logged and dropped.
 */
public class BackgroundActivityService extends IntentService {

	private static final String TAG = "BackgroundActivityService";

	public BackgroundActivityService() {
		// The tag also names the IntentService's worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.w(TAG, "unknown action: " + intent.getAction());
	}
}
