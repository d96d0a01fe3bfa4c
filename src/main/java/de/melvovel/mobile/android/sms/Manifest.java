/*
 * Holds this app's custom permission names as string constants, nested in a permission class.
 */
package de.melvovel.mobile.android.sms;

public final class Manifest {
	public static final class permission {
		public static final String BROADCAST="de.melvovel.mobile.android.sms.permission.BROADCAST";
		public static final String C2D_MESSAGE="de.melvovel.mobile.android.sms.permission.C2D_MESSAGE";
	}
}
