/*
 * Message-thread screen that fills in this app's activity classes as the targets of the library's
 * navigation intents. It disables the popup while it is in front and chooses a price hint by user
 * type.
 */
package de.melvovel.mobile.android.sms.activities;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.app.MessageThreadLibActivity;
import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.tools.WebDeCapabilitiesInfo;

/*
 * The MessageThread UI presents all
 * messages of a thread / the selected contact
 */
public class MessageThread extends MessageThreadLibActivity {

	@Override
	protected void onResume() {
		super.onResume();
		SMSInstantMessagePopupActivity.disable(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SMSInstantMessagePopupActivity.enable(this);
	}

	@Override
	protected void onStartMessageThreadDeleteActivity(Intent intent) {
		intent.setClass(MessageThread.this, MessageThreadDelete.class);
	}

	@Override
	protected boolean onStartContactSelectionActivity(Intent intent) {
		intent.setClass(MessageThread.this, ContactSelection.class);
		return true;
	}

	@Override
	protected boolean onStartSettingsActivity(Intent intent) {
		intent.setClass(MessageThread.this, Settings.class);
		return true;
	}

	@Override
	protected void onStartNewMessageActivity(Intent intent) {
		intent.setClass(MessageThread.this, NewMessage.class);
	}

	@Override
	protected boolean onStartHomeActivity(Intent intent) {
		intent.setClass(MessageThread.this, HomeOverview.class);
		return true;
	}

	/**
	 * The cast relies on getCapabilities returning a WebDeCapabilitiesInfo, the type
	 * WebDeSmsMain.createCapabilitiesInfo builds. splitcount is the format argument; for example,
	 * a message split into 3 parts puts 3 into the chosen string.
	 */
	@Override
	public CharSequence getMessagePriceInfo(int splitcount) {
		CharSequence info;
		// user type 0: free user
		if (((WebDeCapabilitiesInfo) getCapabilities()).getUserType() == 0) {
			info = getString(R.string.newmessage_paySMS_userfree, splitcount);
		} else {
			// Any user type other than 0 gets the club string, unknown values included.
			info = getString(R.string.newmessage_paySMS_userclub, splitcount);
		}
		return info;
	}

}
