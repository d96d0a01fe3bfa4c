/*
 * Library date picker that disables the instant-message popup in onResume and enables it again in
 * onPause.
 */
package de.melvovel.mobile.android.sms.activities;

import de.sydevia.mobile.android.smslib.app.DatePickerLibActivity;

public class DatePicker extends DatePickerLibActivity {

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

}
