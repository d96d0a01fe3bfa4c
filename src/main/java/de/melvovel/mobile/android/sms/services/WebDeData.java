/*
 * Registers this subclass as the shared Data instance when the class loads and again on each
 * createInstance call. Callers of getUrlBuilder get a new URL builder from this package each time.
 */
package de.melvovel.mobile.android.sms.services;

import de.sydevia.mobile.android.smslib.services.sms.ISmsUrlBuilder;
import de.sydevia.mobile.android.smslib.util.Data;

public class WebDeData extends Data {
	static{
		instance = new WebDeData();
	}
	
	@Override
	public ISmsUrlBuilder getUrlBuilder() {
		return new WebDeUrlBuilder();
	}
	
	public static void createInstance() {
		instance = new WebDeData();
	}

}
