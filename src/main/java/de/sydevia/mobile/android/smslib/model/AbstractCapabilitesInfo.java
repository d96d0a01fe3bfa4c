package de.sydevia.mobile.android.smslib.model;

import android.content.Context;

/**
 * What the signed-in user may do, as the sign-in answered it; the application holds one
 * (SmsLibApplication.getCapabilitiesInfo()).
 */
public abstract class AbstractCapabilitesInfo {

	/**
	 * Stores the user type of the sign-in's answer.
	 */
	public abstract void setUserType(Context context, int userType);

	/**
	 * The user level the statistics report (StatisticService.UserLevel_*).
	 */
	public abstract int getUserLevel();
}
