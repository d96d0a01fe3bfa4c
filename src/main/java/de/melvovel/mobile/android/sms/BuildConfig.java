package de.melvovel.mobile.android.sms;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
