/*
 * Empty subclass of GCMLibIntentService; all of its behavior comes from the library class.
 */
package de.melvovel.mobile.android.sms;

import de.sydevia.mobile.android.smslib.app.GCMLibIntentService;

public class GCMIntentService extends GCMLibIntentService {
	
}
