/*
 * Holds one process-wide instance; every other name is built from its four abstract values:
 * package, intent base, update URL and client type. Intent actions and extras add "action." or
 * "extra." to the intent base, while authorities, MIME types and permissions build on the package
 * name. setInstance is package-private, so only code in this package can set the instance, and
 * getInstance returns null until it has been set.
 */
package de.sydevia.mobile.android.smslib.app;

import java.io.File;

/**
 * Names and values that differ per app built on this library: intent names, provider authorities
 * and MIME types, permissions, update settings. The application sets the instance up before any
 * component runs (see {@link SmsLibApplication}).
 */
public abstract class ApplicationConstants {

	/**
	 * Builds the app's constants; the application returns one from getApplicationConstantsCreator.
	 */
	public interface ApplicationConstantsCreator {
		ApplicationConstants create();
	}

	private static ApplicationConstants instance;

	static void setInstance(ApplicationConstants constants) {
		instance = constants;
	}

	public static ApplicationConstants getInstance() {
		return instance;
	}

	/** The app's package, base of provider authorities, MIME types and permissions. */
	public abstract String getPackageName();

	/** Base of all intent names, e.g. "com.example.intent.". */
	public abstract String getIntentBase();

	/** The URL of the update information (ApplicationUpdateService). */
	public abstract String getAppUpdateUrl();

	/** The client type the number verification service gets. */
	public abstract String getServiceClientTypeBrandNS();

	public String getIntentActionBase() {
		return getIntentBase() + "action.";
	}

	public String getIntentExtraBase() {
		return getIntentBase() + "extra.";
	}

	/**
	 * For example, with base "com.example.intent.", getIntentAction("HELP") gives
	 * "com.example.intent.action.HELP".
	 */
	public String getIntentAction(String name) {
		return getIntentActionBase() + name;
	}

	/**
	 * For example, with the same base, getIntentExtra("TEXT") gives
	 * "com.example.intent.extra.TEXT".
	 */
	public String getIntentExtra(String name) {
		return getIntentExtraBase() + name;
	}

	/** Provider authorities are this base plus the provider's own part, e.g. ".SMSProvider". */
	public String getProviderAuthBase() {
		return getPackageName();
	}

	public String getProviderMimeTypeDirBase() {
		// For package p and a provider suffix x, this yields "vnd.android.cursor.dir/vnd.p.x",
		// Android's form for a set of rows; the item base below marks single rows.
		return "vnd.android.cursor.dir/vnd." + getPackageName() + ".";
	}

	public String getProviderMimeItemTypeBase() {
		return "vnd.android.cursor.item/vnd." + getPackageName() + ".";
	}

	public String getPermission(ApplicationPermission permission) {
		// Uses the enum constant's name, so BROADCAST gives the package name followed by
		// ".permission.BROADCAST".
		return getPackageName() + ".permission." + permission.name();
	}

	/** Sent (with the BROADCAST permission) when an SMS has come in. */
	public String getSpecialSMSReceiverBroadcast() {
		return getIntentAction("SPECIAL_SMS_RECEIVED");
	}

	/** Sent (with the BROADCAST permission) when an MMS has come in. */
	public String getSpecialMMSReceiverBroadcast() {
		return getIntentAction("SPECIAL_MMS_RECEIVED");
	}

	/** Sent when new update information is stored. */
	public String getNewForceUpdateAvailableBroadcast() {
		return getIntentAction("NEW_FORCE_UPDATE_AVAILABLE");
	}

	/** Milliseconds until the next regular update check. */
	public long getAppUpdateCheckInterval() {
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day; the L suffix makes the arithmetic
		// long.
		return 24L * 60 * 60 * 1000;
	}

	/** Milliseconds until a failed update check is tried again. */
	public long getAppUpdateFailTimeout() {
		// 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
		return 60L * 60 * 1000;
	}

	/** Folder of the free messages' attachment files, inside the app's own files. */
	public String getPathFolderAttachments() {
		// The path is built from the application's files directory on each call; this method does
		// not create the folder.
		return new File(SmsLibApplication.getInstance().getFilesDir(), "attachments").getPath();
	}

	/** Whether new-message notifications (SMSNotificationReceiver) are offered. */
	public boolean isFeatureNotifySmsEnabled() {
		return true;
	}
}
