/*
 * New-message screen that fills in this app's activity classes, including the date picker, contact
 * selection and start wizards, as the targets of the library's navigation intents. It keeps the
 * popup disabled while in front. It reuses MessageThread's rule for the user-type price hint and
 * decides whether the service checks receivers, based on the device's default SMS app.
 */
package de.melvovel.mobile.android.sms.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

import de.sydevia.mobile.android.smslib.app.NewMessageLibActivity;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.wizards.StartWizards;
import de.melvovel.mobile.android.sms.tools.WebDeCapabilitiesInfo;

public class NewMessage extends NewMessageLibActivity {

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
	protected void onStartDatePickerActivity(Intent intent) {
		intent.setClass(NewMessage.this, DatePicker.class);
	}

	@Override
	protected void onStartMessageThreadActivity(Intent intent) {
		intent.setClass(NewMessage.this, MessageThread.class);
	}

	@Override
	protected boolean onStartContactSelectionActivity(Intent intent) {
		intent.setClass(NewMessage.this, ContactSelection.class);
		return true;
	}

	@Override
	protected boolean onStartHomeActivity(Intent intent) {
		intent.setClass(NewMessage.this, HomeOverview.class);
		return true;
	}

	@Override
	protected boolean onStartRecommendActivity(Intent intent) {
		intent.setClass(NewMessage.this, RecommendActivity.class);
		return true;
	}

	@Override
	protected boolean onStartSettingsActivity(Intent intent) {
		intent.setClass(NewMessage.this, Settings.class);
		return true;
	}

	@Override
	protected void onStartWizardActivity(Intent intent) {
		intent.setClass(NewMessage.this, StartWizards.class);
	}

	/**
	 * Same rule as MessageThread: user type 0 gets the free-user string and any other value gets
	 * the club string, each filled in with splitcount.
	 */
	@Override
	public CharSequence getMessagePriceInfo(int splitcount) {
		CharSequence info;
		// user type 0: free user
		if (((WebDeCapabilitiesInfo) getCapabilities()).getUserType() == 0) {
			info = getString(R.string.newmessage_paySMS_userfree, splitcount);
		} else {
			info = getString(R.string.newmessage_paySMS_userclub, splitcount);
		}
		return info;
	}

	/**
	 * TargetApi marks the KitKat-level getDefaultSmsPackage call for lint; it adds no runtime
	 * version check.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected boolean isCheckReceiversAtService() {
		// receivers are checked only if this is not the default SMS app and no default SMS app is set
		boolean isDefaultSmsApp = Utils.isDefaultSmsApp(getApplicationContext());
		// Cases: if this app is the default, false; if another app is the default, false; if the
		// platform reports no default (null), true.
		boolean checkReceivers = false;
		if (!isDefaultSmsApp) {
			String defaultSmsAppPkgName = Telephony.Sms.getDefaultSmsPackage(this);
			checkReceivers = defaultSmsAppPkgName == null;
		}
		return checkReceivers;
	}
}
