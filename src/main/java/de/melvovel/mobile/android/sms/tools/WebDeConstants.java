/*
 * Supplies the library with this app's fixed names, from which ApplicationConstants derives intent
 * actions, extras, provider authorities, MIME types and permissions.
 */
package de.melvovel.mobile.android.sms.tools;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.util.URLBuilder;

/**
 * This app's names: intents start with "de.melvovel.intent.", provider authorities and
 * permissions with the app's package. The update URL follows the "serviceHost" setting as
 * {@link URLBuilder} does.
 */
public class WebDeConstants extends ApplicationConstants {

	@Override
	public String getPackageName() {
		return "de.melvovel.mobile.android.sms";
	}

	@Override
	public String getIntentBase() {
		// With this base, getIntentAction("HELP") yields "de.melvovel.intent.action.HELP".
		return "de.melvovel.intent.";
	}

	@Override
	public String getAppUpdateUrl() {
		// The host goes through URLBuilder.getRoot, and the fixed update path is appended to the
		// result.
		return URLBuilder.getRoot("sms-submission-service.mailhost.example") + "/sms-update/webde/android.json";
	}

	@Override
	public String getServiceClientTypeBrandNS() {
		return "WEBDE_ANDROID_NS";
	}
}
