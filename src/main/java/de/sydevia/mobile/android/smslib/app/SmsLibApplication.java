/*
 * Application base that installs the app's constants from the subclass's creator in its
 * constructor, so they exist before onCreate or any component runs, and keeps a static reference
 * to itself for global access. onCreate first forces the package's content providers into
 * existence, then asks the subclass for the capabilities info and the statistics API, which the
 * getters return; until onCreate has run, both getters return null. Subclasses also supply the
 * service and activity routers. startService is overridden so that implicit service intents become
 * explicit, and silent error reports only go to the log.
 */
package de.sydevia.mobile.android.smslib.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import de.sydevia.mobile.android.smslib.model.AbstractCapabilitesInfo;
import de.sydevia.mobile.android.smslib.services.AbstractServiceResponse;
import de.sydevia.mobile.android.smslib.services.ServiceImplRouter;
import de.sydevia.mobile.android.smslib.statistics.StatisticsServiceApi;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.SilentErrorReport;

/**
 * Base of the app's Application: sets up the app's constants before any component runs and holds
 * the app's routers, capabilities and statistics access.
 */
public abstract class SmsLibApplication extends Application {

	private static final String TAG = "SmsLibApplication";

	/**
	 * Set in the constructor; Android creates one Application per process, so getInstance returns
	 * the object the framework created.
	 */
	private static SmsLibApplication instance;

	private AbstractCapabilitesInfo capabilitiesInfo;
	private StatisticsServiceApi statisticsServiceApi;

	public SmsLibApplication() {
		instance = this;
		// Runs during construction, before onCreate, so the subclass creator must not rely on a
		// ready Context or on the subclass's own fields, which are not yet initialized at this
		// point.
		ApplicationConstants.setInstance(getApplicationConstantsCreator().create());
	}

	public static SmsLibApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Providers come first so that any content URI a provider sets up exists before the two
		// factory methods run.
		createProviders();
		capabilitiesInfo = createCapabilitiesInfo();
		statisticsServiceApi = createStatisticsServiceApi();
	}

	/**
	 * The providers set their content URIs up when they are created. Android creates the
	 * manifest's providers before onCreate; a host that creates them only on first use gets them
	 * created here.
	 */
	private void createProviders() {
		try {
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PROVIDERS).providers;
			// The null check covers a package that declares no providers, where the providers
			// array is null.
			for (int i = 0; providers != null && i < providers.length; i++) {
				// Acquiring a client is what makes the system instantiate the provider; the client
				// is released at once because only that side effect is wanted, and a null client
				// for an unknown authority is skipped.
				ContentProviderClient client = getContentResolver().acquireContentProviderClient(providers[i].authority);
				if (client != null) {
					client.release();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Only logged: the app's own package should be found, and on failure the providers are
			// left to be created on first use.
			Log.w(TAG, e);
		}
	}

	protected abstract AbstractCapabilitesInfo createCapabilitiesInfo();

	protected abstract StatisticsServiceApi createStatisticsServiceApi();

	protected abstract ApplicationConstants.ApplicationConstantsCreator getApplicationConstantsCreator();

	public abstract ServiceImplRouter getServiceImplRouter();

	public abstract ActivityImplRouter getActivityImplRouter();

	public AbstractCapabilitesInfo getCapabilitiesInfo() {
		return capabilitiesInfo;
	}

	public StatisticsServiceApi getStatisticsServiceApi() {
		return statisticsServiceApi;
	}

	/**
	 * Service intents of the app that name only an action are made explicit through the router.
	 */
	@Override
	public ComponentName startService(Intent service) {
		if (ServiceImplRouter.shouldBeExplicitServiceStart(service)) {
			ServiceImplRouter.makeServiceStartExplicit(this, service);
		}
		// The possibly rewritten intent is passed on, and intents that need no rewrite go through
		// unchanged.
		return super.startService(service);
	}

	/**
	 * Error reports are not sent anywhere; they are logged.
	 */
	public void sendSilentReport(Throwable throwable, String text) {
		Log.w(TAG, "silent report: " + text, throwable);
	}

	public void sendSilentReport(SilentErrorReport report) {
		// report must not be null; its text form and throwable are logged together.
		Log.w(TAG, "silent report: " + report, report.getThrowable());
	}

	public void sendSilentReport(AbstractServiceResponse<?> response) {
		// Logs the failed action and its error type, with the response's exception as the stack
		// trace.
		Log.w(TAG, "silent report: " + response.getAction() + " failed with " + response.getErrorType(),
				response.getException());
	}
}
