/*
 * addContact needs register() first, which sets contacts. Each register() swaps in fresh, empty
 * providers under all four authorities.
 */
package de.melvovel.stubs.device;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for the phone's own stores: registers the telephony provider stand-in (authorities
 * sms, mms, mms-sms) and the contacts provider stand-in (com.android.contacts) in Robolectric's
 * ContentResolver. Call inside a Robolectric test or the start; each call starts empty stores.
 */
public final class DeviceStandIns {

	private static ContactsStandIn contacts;

	private DeviceStandIns() {
	}

	public static void register() {
		attach(new TelephonyStandIn(), "sms", "mms", "mms-sms");
		contacts = attach(new ContactsStandIn(), "com.android.contacts");
	}

	/** Adds a contact with one mobile number; returns its id. */
	public static long addContact(String name, String number) {
		return contacts.add(name, number);
	}

	private static <T extends ContentProvider> T attach(T provider, String... authorities) {
		ProviderInfo info = new ProviderInfo();
		info.authority = String.join(";", authorities);
		provider.attachInfo(RuntimeEnvironment.getApplication(), info);
		for (String authority : authorities)
			ShadowContentResolver.registerProviderInternal(authority, provider);
		return provider;
	}
}
