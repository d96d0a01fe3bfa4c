/*
 * Recommend screen that keeps the popup disabled while in front and sends its new-message intent
 * to this app's NewMessage activity.
 */
package de.melvovel.mobile.android.sms.activities;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.app.RecommendLibActivity;

public class RecommendActivity extends RecommendLibActivity {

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
	protected void onStartNewMessageActivity(Intent intent) {
		intent.setClass(RecommendActivity.this, NewMessage.class);
	}

}
