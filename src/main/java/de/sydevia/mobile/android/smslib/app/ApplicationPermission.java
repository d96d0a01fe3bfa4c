/*
 * The name of each constant becomes the last part of a full permission string.
 */
package de.sydevia.mobile.android.smslib.app;

/**
 * Permissions the app declares for itself; {@link ApplicationConstants#getPermission} gives the
 * full name.
 */
public enum ApplicationPermission {
	BROADCAST
}
