/*
 * Points the library statistic service at its host and path and supplies its provider key, each
 * through a getter override returning a fixed literal.
 */
package de.melvovel.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.statistic.StatisticService;

public class WebDeStatisticService  extends StatisticService {

		@Override
		public String getBaseSuffix() {

			return "/webde/webde-messenger-ds/s";
		}

		@Override
		public String getBaseHost() {

			return "wa.stats.example";
		}

		@Override
		public String getProvider() {

			return "webde";
		}
		

	}
