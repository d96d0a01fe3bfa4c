package com.google.android.gcm;

/**
 * Stands in for Google's GCM client library class of the same name (the jar is not served):
 * the intent actions and extras of Google's side that the stand-in GCMBaseIntentService reads.
 */
public final class GCMConstants {

	public static final String INTENT_TO_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTER";
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_SENDER = "sender";

	private GCMConstants() {
	}
}
