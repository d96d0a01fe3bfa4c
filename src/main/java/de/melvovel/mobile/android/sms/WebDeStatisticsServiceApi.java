/*
 * Statistics service API that differs from its library base only in the intent it returns: a new
 * intent with a fixed action string on each call.
 */
package de.melvovel.mobile.android.sms;

import android.content.Context;
import android.content.Intent;

import de.sydevia.mobile.android.smslib.statistics.StatisticsServiceApi;

public class WebDeStatisticsServiceApi extends StatisticsServiceApi {

	private static final String STATISTICS_SERVICE_ACTION = "de.melvovel.intent.action.STATISTICS";

	public WebDeStatisticsServiceApi(Context aContext) {
		super(aContext);
	}

	@Override
	protected Intent getServiceActionIntent() {
		return new Intent(STATISTICS_SERVICE_ACTION);
	}

}
