/*
 * Builds and starts one statistics service request per page hit. The subclass supplies the intent
 * with its action, and this class adds the page, user name and user level extras.
 */
package de.sydevia.mobile.android.smslib.statistics;

import android.content.Context;
import android.content.Intent;

import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;
import de.sydevia.mobile.android.smslib.services.statistic.StatisticService;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Log;

/**
 * Sends statistics hits through the app's statistics service: each hit names a page
 * (StatisticService.Page_*) and carries the signed-in user and the user level.
 */
public abstract class StatisticsServiceApi {

	private static final String TAG = "StatisticsServiceApi";

	private final Context context;

	public StatisticsServiceApi(Context aContext) {
		this.context = aContext;
	}

	/**
	 * The intent the app's statistics service handles; only its action is set.
	 */
	protected abstract Intent getServiceActionIntent();

	/**
	 * Sends one hit for the page (StatisticService.Page_*).
	 */
	public void sendPage(String page) {
		Intent intent = getServiceActionIntent();
		intent.putExtra(StatisticService.Page, page);
		intent.putExtra(StatisticService.UserName, CredentialLocker.getUsername(context));
		// The user level is sent as a string, e.g. level 2 becomes "2".
		intent.putExtra(StatisticService.UserLevel,
				String.valueOf(SmsLibApplication.getInstance().getCapabilitiesInfo().getUserLevel()));
		// Made explicit before starting, since the intent from getServiceActionIntent carries only
		// an action.
		ServiceImplRouter.makeServiceStartExplicit(context, intent);
		Log.d(TAG, "statistics page " + page);
		context.startService(intent);
	}
}
