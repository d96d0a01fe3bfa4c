/*
 * Home screen that fills in this app's activity classes as the targets of the library's navigation
 * intents. When newly created, it corrects a preference combination. Like the other screens, it
 * disables the instant-message popup between onResume and onPause, and it adds a debug menu entry
 * that opens the popup with sample data.
 */
package de.melvovel.mobile.android.sms.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.view.SubMenu;

import de.sydevia.mobile.android.smslib.app.HomeOverviewLibActivity;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

public class HomeOverview extends HomeOverviewLibActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped when the activity is restored from saved state, so the check runs only on a
		// fresh creation.
		if (savedInstanceState == null) {
			final SharedPreferences settings = PreferencesHelper.getDefault(this);
			final boolean isTermsAccepted = settings.getBoolean("freeMessageAGBAccepted", false);
			final boolean isFreeMessageModeActivated = settings.getBoolean("freemessage_mode", false);
			// The other three combinations of the two flags leave the preferences untouched.
			// commit writes synchronously before onCreate returns.
			if (isFreeMessageModeActivated && !isTermsAccepted) {
				// already activated without acceptance of terms - accept now
				settings.edit().putBoolean("freeMessageAGBAccepted", true).commit();
			}
		}
	}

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
	protected void onStartMessageThreadActivity(Intent intent) {
		intent.setClass(HomeOverview.this, MessageThread.class);
	}

	@Override
	protected void onStartNewMessageActivity(Intent intent) {
		intent.setClass(HomeOverview.this, NewMessage.class);
	}

	@Override
	protected void onStartMarketPage() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		// Uses the market: scheme with this app's package id, so an app that handles that scheme
		// opens this app's store page.
		marketIntent.setData(Uri.parse("market://details?id=de.melvovel.mobile.android.sms"));
		startActivity(marketIntent);
	}

	@Override
	protected boolean onStartSettingsActivity(Intent intent) {
		intent.setClass(HomeOverview.this, Settings.class);
		return true;
	}

	@Override
	protected boolean onStartRecommendActivity(Intent intent) {
		intent.setClass(HomeOverview.this, RecommendActivity.class);
		return true;
	}

	@Override
	protected void onCreateOptionsDebugMenu(SubMenu aMenu) {
		super.onCreateOptionsDebugMenu(aMenu);
		// The extras use the popup activity's key strings to supply a fixed sender, contact name
		// and text. NO_HISTORY keeps the popup off the back stack, and NEW_TASK launches it in a
		// task.
		final Intent intent = new Intent(HomeOverview.this, SMSInstantMessagePopupActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("vnd.android.cursor.item/sms-chat");
		intent.putExtra("SMSInstantMessagePopupActivity.FROM", "+491700000000");
		intent.putExtra("SMSInstantMessagePopupActivity.FROM_CONTACT_NAME", "debugger");
		intent.putExtra("SMSInstantMessagePopupActivity.TEXT", "debugging");
		aMenu.add("Show SmsPopup").setIntent(intent);
	}

}
