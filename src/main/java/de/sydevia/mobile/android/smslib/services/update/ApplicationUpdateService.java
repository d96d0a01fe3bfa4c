/*
 * Keeps the app's update-notice state in the "update" preferences file, fed by two actions. PULL
 * fetches update info from a URI, first as a HEAD request. A modified result makes the service
 * start itself again with the body flag, and the versions and texts in the body become status,
 * title and message entries. PUSH reads the same kind of data from a bundle. Every outcome
 * schedules the next check time, and most outcomes then broadcast so the UI can reread the
 * preferences. The preferences field is set in onHandleNewIntent and then used by the response
 * callbacks.
 */
package de.sydevia.mobile.android.smslib.services.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.ApplicationPermission;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ExceptionalServiceResponse;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.Date;

public class ApplicationUpdateService
		extends
		AbstractService<ApplicationUpdateAction, ApplicationUpdateResponse> {

	/** Debug log label. */
	private static final String TAG = "ApplicationUpdateService";
	
	/** 
	 * The name of preferences file for application update related stuff. The
	 * data is normally written by application update service and checked by UI
	 * mostly.
	 */
	public static final String PREFERENCES = "update";
	
	/** Pull action. */
	public static final String ACTION_PULL_UDPATE = ApplicationUpdateAction.PULL.toString();

	/** Key for response body request. */
	public static final String EXTRA_IS_BODY_REQUEST = ApplicationConstants.getInstance().getIntentExtra("IS_BODY_REQUEST");

	/** Updated remote service URI. */
	public static final String EXTRA_UPDATE_URI = ApplicationConstants.getInstance().getIntentExtra("UPDATE_URI");
	
	/** Push action. */
	public static final String ACTION_PUSH_UDPATE = ApplicationUpdateAction.PUSH.toString();

	/** Contains data map of push update event. */
	public static final String EXTRA_PUSH_DATA = ApplicationConstants.getInstance().getIntentExtra("PUSH_DATA");
	
	/** Current processing update URI. */
	private String updateUri;
	
	/** UpdateService settings storage. */
	private SharedPreferences preferences;

	/**
	 * Clears the whole file when it was written for another app version, for example a stored
	 * installedVersion of 41 with 42 installed. A missing key reads as -1 and leaves the file
	 * untouched.
	 */
	public static void resetIfNeeded(Context context,
			SharedPreferences preferences) {
		resetIfNeeded(preferences, getInstalledVersion(context));
	}
	
	private static void resetIfNeeded(SharedPreferences preferences,
			int installedVersion) {
		/* drop preferences if needed. */
		int lastVers = preferences.getInt("installedVersion", -1);
		if (lastVers > -1 && lastVers != installedVersion) {
			preferences.edit().clear().commit();
			Log.d(TAG, "reset preferences");
		}
	}
	
	/**
	 * Returns this package's versionCode, or -1 when the package manager cannot find it.
	 */
	private static int getInstalledVersion(Context context) {
		int versionCode;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e);
			versionCode = -1;
		}
		return versionCode;
	}

	@Override
	protected void onHandleNewIntent(Intent intent) {

		/* get the action from intent */
		ApplicationUpdateAction action = ApplicationUpdateAction.create(intent.getAction());

		// Loaded before the switch because both branches and the later response callbacks write
		// through this field.
		preferences = PreferencesHelper.get(this, PREFERENCES);
		
		switch (action) {
		case PULL:
			// An explicit URI in the intent, as sent by the HEAD step in onServiceResponse, wins
			// over the configured default.
			if (intent.hasExtra(EXTRA_UPDATE_URI)) {
				updateUri = intent.getStringExtra(EXTRA_UPDATE_URI);
			} else {
				updateUri = ApplicationConstants.getInstance().getAppUpdateUrl();
			}
			if (!TextUtils.isEmpty(updateUri)) {
				// The last stored Last-Modified time, 0 if none, goes to the fetch action together
				// with the HEAD flag. Requests default to HEAD unless the body extra is true.
				long lastUpdate = preferences.getLong("executedUpdateTimestamp", 0);
				boolean isHeadReq = true;
				if (intent.getBooleanExtra(EXTRA_IS_BODY_REQUEST, false)) {
					isHeadReq = false;
				}
				executeServiceAction(new ActionFetchUpdateInfo(this, isHeadReq, lastUpdate, updateUri));
			} else {
				Log.w(TAG, "aborting. update URI is empty");
			}
			break;
		case PUSH:
			if (intent.getExtras() != null) {
				// The push data sits in a nested bundle under EXTRA_PUSH_DATA, and processPush
				// ignores a missing one.
				processPush(intent.getExtras().getBundle(EXTRA_PUSH_DATA));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onServiceResponse(ApplicationUpdateResponse response) {
		super.onServiceResponse(response);
		
		// The exception is only logged; the success flags below decide what gets stored.
		if (response.getException() != null) {
			Log.e(TAG, "Force update request exception", response.getException());
		}

		// A failed HEAD only delays the next try by the fail timeout. When modified, the service
		// starts itself with the body flag and the same URI so the next pass fetches the content.
		// When unchanged, it schedules a regular check and broadcasts so a stored notice can be
		// shown again.
		if (response.isHeaderResponse()) {
			if (!response.isSuccess()) {
				/** TODO move into process error **/
				SharedPreferences.Editor editor = preferences.edit();
				markCheckLater(editor);
				editor.commit();
			} else {
				Log.d(TAG, "HTTP-HEAD RESPONSE: Last-Modified: "
						+ response.getLastModified());
				if (response.isModified()) {
					Intent intent = new Intent(ApplicationUpdateService.ACTION_PULL_UDPATE);
					intent.putExtra(EXTRA_IS_BODY_REQUEST, true);
					intent.putExtra(EXTRA_UPDATE_URI, updateUri);
					startService(intent);
				} else {
					SharedPreferences.Editor editor = preferences.edit();
					markNextCheck(editor);
					editor.commit();
					/** If needed, try to display a dialog with latest config **/
					Log.d(TAG, "sending broadcast message, with extra: show last dialog if needed!");
					Intent sendingBroadcast = new Intent(
							ApplicationConstants.getInstance().getNewForceUpdateAvailableBroadcast());	
					sendBroadcast(
							sendingBroadcast,
							ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
				}

			}
		} else {
			// For a body response, an empty success counts as a regular check, content goes to
			// processPull, and a failure delays the retry.
			if (response.isSuccess()) {
				if (response.isEmpty()) {
					SharedPreferences.Editor editor = preferences.edit();
					markNextCheck(editor);
					editor.commit();
				} else {
					processPull(response);
				}
			} else {
				SharedPreferences.Editor editor = preferences.edit();
				markCheckLater(editor);
				editor.commit();
			}
		}
	}

	/**
	 * Any exceptional response counts as a failed check and is retried after the fail timeout.
	 */
	@Override
	protected void onServiceResponseException(
			ExceptionalServiceResponse response) {
		super.onServiceResponseException(response);
		/** TODO move into process error **/
		SharedPreferences.Editor editor = preferences.edit();		
		markCheckLater(editor);
		editor.commit();
	}

	/**
	 * Status 2 wins when the installed version is below the blacklist bound, for example installed
	 * 10 with bound 12. Otherwise status 1 is set only for a store version not announced yet, so a
	 * repeated push for the same version leaves appUpdateNotified as it was. The next check time
	 * and the broadcast happen even when nothing changed.
	 */
	private void processPush(Bundle extras) {
		if (extras != null) {
			SharedPreferences.Editor editor = preferences.edit();    			
			PushUpdateProcessor pup = new PushUpdateProcessor(extras);
			
			// compare version
			int installedVersion = getInstalledVersion(this);
			if (installedVersion < pup.getBlacklistVersionLT()) {
				editor.putInt("installedVersion", installedVersion);
				// forced update status
				editor.putInt("appUpdateStatus", 2);
				editor.putString("appUpdateTitle", pup.getTitle());
				editor.putString("appUpdateMessage", pup.getText());
				editor.putBoolean("appUpdateNotified", false);
			} else if (installedVersion < pup.getCurrentVersion()) {
				int lastVers = preferences.getInt("currentStoreVersion", -1);
				if (lastVers != pup.getCurrentVersion()) {
					editor.putInt("currentStoreVersion", pup.getCurrentVersion());
					editor.putInt("installedVersion", installedVersion);
					// update available status
					editor.putInt("appUpdateStatus", 1);
					editor.putString("appUpdateTitle", pup.getTitle());
					editor.putString("appUpdateMessage", pup.getText());
					editor.putBoolean("appUpdateNotified", false);
				}
			}
			markNextCheck(editor);
			editor.commit();			
			sendBroadcast(new Intent(ApplicationConstants.getInstance().getNewForceUpdateAvailableBroadcast()),
					ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
		}
	}

	/**
	 * First removes the stored notice for each kind the response carries that no longer applies to
	 * this version. It then writes at most one new notice, in the priority forced, update, note.
	 * Last-Modified is saved for the next fetch, and the regular check time is set.
	 */
	private void processPull(ApplicationUpdateResponse response) {
		int installedVersion = getInstalledVersion(this);

		SharedPreferences.Editor editor = preferences.edit();

		// delete the older messages...
		if (!response.isForceNeeded(installedVersion)
				&& response.isForceUpdate()) {
			editor.remove("installedVersion");
			editor.remove("appUpdateStatus");
			editor.remove("appUpdateTitle");
			editor.remove("appUpdateMessage");
		}

		if (!response.isUpdateAvailable(installedVersion)
				&& response.isUpdate()) {
			editor.remove("installedVersion");
			editor.remove("appUpdateStatus");
			editor.remove("appUpdateTitle");
			editor.remove("appUpdateMessage");
		}

		if (!response.isNoteNeeded(installedVersion) && response.isNote()) {
			editor.remove("installedVersion");
			editor.remove("appUpdateStatus");
			editor.remove("appUpdateTitle");
			editor.remove("appUpdateMessage");
		}

		// send the last mesage

		if (response.isForceNeeded(installedVersion)) {
			editor.putInt("installedVersion", installedVersion);
			// forced update status
			editor.putInt("appUpdateStatus", 2);
			editor.putString("appUpdateTitle", response.getForceTitle());
			editor.putString("appUpdateMessage", response.getForceText());
			editor.putBoolean("appUpdateNotified", false);
		} else if (response.isUpdateAvailable(installedVersion)) {
			int lastVers = preferences.getInt("currentStoreVersion", -1);
			if (lastVers != response.getCurrent()) {
				editor.putInt("currentStoreVersion", response.getCurrent());
				editor.putInt("installedVersion", installedVersion);
				// update available status
				editor.putInt("appUpdateStatus", 1);
				editor.putString("appUpdateTitle", response.getCurrentTitle());
				editor.putString("appUpdateMessage", response.getCurrentText());
				editor.putBoolean("appUpdateNotified", false);
			}
		} else if (response.isNoteNeeded(installedVersion)) {

			// A note is identified by the hash of its version, title and text together. Changing
			// any of them makes it a new note, while an unchanged note is not written again.
			String versStr = Integer.toString(response.getNote());
			String title = response.getNoteTitle();
			String text = response.getNoteText();

			String token = Integer.toString((versStr + title + text)
					.hashCode());
			String oldToken = preferences.getString("appUpdateIncidentToken",
					"");

			if (!TextUtils.isEmpty(token) && !token.equals(oldToken)) {

				// incident info status
				editor.putInt("appUpdateStatus", 3);
				editor.putString("appUpdateTitle", title);
				editor.putString("appUpdateMessage", text);
				editor.putString("appUpdateIncidentToken", token);
				editor.putBoolean("appUpdateNotified", false);
			}
		}

		// Saved here and read in onHandleNewIntent as lastUpdate for the next fetch.
		if (response.getLastModified() != null) {
			editor.putLong("executedUpdateTimestamp", response.getLastModified().getTime());
		}
		markNextCheck(editor);
		editor.commit();
		/** If needed, try to display a dialog with latest config **/
		Log.d(TAG, "received force update, sending broadcast message");
		Intent sendingBroadcast = new Intent(
				ApplicationConstants.getInstance().getNewForceUpdateAvailableBroadcast());	
		sendBroadcast(
				sendingBroadcast,
				ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST));
	}

	/**
	 * Regular schedule: now plus the configured check interval. It is stored in the same key
	 * markCheckLater uses, so whichever call comes last decides the next check.
	 */
	private void markNextCheck(SharedPreferences.Editor editor) {
		long nextCheck = System.currentTimeMillis()
				+ ApplicationConstants.getInstance().getAppUpdateCheckInterval();
		editor.putLong("appUpdateNextChecked", nextCheck);
		Log.d(TAG,"next regular check at: " + new Date(nextCheck).toGMTString());
	}

	/**
	 * Retry schedule after a failure: now plus the configured fail timeout, stored in the same key
	 * as markNextCheck.
	 */
	protected void markCheckLater(SharedPreferences.Editor editor) {
		long nextCheck = System.currentTimeMillis()
				+ ApplicationConstants.getInstance().getAppUpdateFailTimeout();
		editor.putLong("appUpdateNextChecked", nextCheck);
		Log.d(TAG,"try to check again at: " + new Date(nextCheck).toGMTString());
	}
}
