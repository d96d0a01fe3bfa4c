/*
 * Gives services one shared object for the URL builder and the current credentials; the
 * credentials are read again from CredentialLocker on every call, using the SmsLibApplication
 * instance as context.
 */
package de.sydevia.mobile.android.smslib.util;

import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.sms.ISmsUrlBuilder;

/**
 * The app's data shared by the services: its URL builder and the signed-in user's credentials
 * (as {@link CredentialLocker} stores them). The app's subclass sets the instance.
 */
public abstract class Data {

	/**
	 * Null until a subclass assigns it.
	 */
	protected static Data instance;

	public static Data getInstance() {
		return instance;
	}

	public abstract ISmsUrlBuilder getUrlBuilder();

	public String getUsername() {
		return CredentialLocker.getUsername(SmsLibApplication.getInstance());
	}

	public String getPassword() {
		return CredentialLocker.getPassword(SmsLibApplication.getInstance());
	}
}
