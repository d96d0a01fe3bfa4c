/*
 * Receives SMS broadcasts by passing them to the base receiver with both privilege flags true,
 * where PrivilegedSmsReceiver passes true and false.
 */
package de.sydevia.mobile.android.smslib.services.smsreceiver;

import android.content.Context;
import android.content.Intent;

public class KitkatSmsReceiver extends SmsReceiver {

	// log
	private static final String TAG = KitkatSmsReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		onReceiveWithPrivilege(context, intent, true, true);
	}
}
