/*
 * Supplies the SmsLibApplication base class with this app's own parts, one per override: a
 * capabilities object, a statistics service API, a creator for the application constants, and the
 * service and activity routers. The two routers are shared INSTANCE singletons, while the other
 * overrides build a new object on each call. The static block creates the WebDeData and
 * WebdeCredentialFormatValidator instances when the class is first loaded.
 */
package de.melvovel.mobile.android.sms;

import android.util.Log;

import de.sydevia.mobile.android.smslib.app.ActivityImplRouter;
import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;
import de.sydevia.mobile.android.smslib.statistics.StatisticsServiceApi;
import de.melvovel.mobile.android.sms.activities.WebdeActivityImplRouter;
import de.melvovel.mobile.android.sms.services.WebDeData;
import de.melvovel.mobile.android.sms.services.WebdeServiceImplRouter;
import de.melvovel.mobile.android.sms.tools.WebDeCapabilitiesInfo;
import de.melvovel.mobile.android.sms.tools.WebDeConstants;
import de.melvovel.mobile.android.sms.tools.WebdeCredentialFormatValidator;

/*
 * Application entry point; sets up the static data.
 */
public final class WebDeSmsMain extends SmsLibApplication {

	private static final String LOGTAG = "WebDeSmsMain";

	// ------------------------------------------------------------
	// constructors

	public WebDeSmsMain() {
		Log.d(LOGTAG, "application constructor");
	}

	// ------------------------------------------------------------
	// static initialization

	static {
		// Static initializers run before any constructor, so both instances exist before the
		// application object is built.
		WebDeData.createInstance();
		WebdeCredentialFormatValidator.createInstance();
	}

	@Override
	protected AbstractCapabilitesInfo createCapabilitiesInfo() {
		return new WebDeCapabilitiesInfo();
	}

	@Override
	protected StatisticsServiceApi createStatisticsServiceApi() {
		// Passes this application as the Context the statistics API is built with.
		return new WebDeStatisticsServiceApi(this);
	}

	@Override
	protected ApplicationConstants.ApplicationConstantsCreator getApplicationConstantsCreator() {
		return constantsCreator;
	}

	@Override
	public ServiceImplRouter getServiceImplRouter() {
		return WebdeServiceImplRouter.INSTANCE;
	}

	@Override
	public ActivityImplRouter getActivityImplRouter() {
		return WebdeActivityImplRouter.INSTANCE;
	}

	/**
	 * The static block and this field are both set during class initialization, so the creator
	 * exists before any getApplicationConstantsCreator call. Each create call returns a new
	 * WebDeConstants.
	 */
	private static final ApplicationConstants.ApplicationConstantsCreator constantsCreator = new ApplicationConstants.ApplicationConstantsCreator() {
		@Override
		public ApplicationConstants create() {
			return new WebDeConstants();
		}
	};
}
