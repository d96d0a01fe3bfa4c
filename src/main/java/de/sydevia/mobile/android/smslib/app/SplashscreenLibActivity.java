/*
 * Launcher screen that shows a layout, records the startup page in statistics, decides from stored
 * credentials plus a verified sender number whether the user is signed up, starts the matching
 * next activity and finishes itself at once. Subclasses supply the layout and fill the outgoing
 * intent.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.statistic.StatisticService;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Log;

/**
 * Start screen: sends the startup statistics page, then opens the home screen when the user is
 * signed up (credentials stored and a verified sender number), otherwise the start wizards.
 */
public abstract class SplashscreenLibActivity extends SherlockFragmentActivity {

	private static final String TAG = "SplashscreenLibActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResourceId());

		// Relies on SmsLibApplication having created the statistics API in its onCreate, which
		// runs before any activity.
		SmsLibApplication app = SmsLibApplication.getInstance();
		app.getStatisticsServiceApi().sendPage(StatisticService.Page_startup);

		boolean signedUp = CredentialLocker.hasCredentials(this)
				&& NumberVerificationServiceHelper.hasVerifiedSenderNumber(this);
		Log.d(TAG, "signed up: " + signedUp);

		Intent next = new Intent();
		if (signedUp) {
			// The home intent starts with no target; the subclass sets one and may veto the start,
			// in which case this screen only closes.
			if (onStartHomeActivity(next)) {
				startActivity(next);
			}
		} else {
			next.setClass(this, app.getActivityImplRouter().getStartWizardsClass());
			// The wizard class is set first, so the subclass only has to add the chain extras,
			// though it may still retarget the intent.
			onStartWizardActivity(next);
			startActivity(next);
		}
		// finish runs in every branch, so the splash never stays on the back stack.
		finish();
	}

	protected abstract int getContentViewResourceId();

	/**
	 * Points the intent at the app's home activity.
	 * 
	 * @return true to start it
	 */
	protected abstract boolean onStartHomeActivity(Intent next);

	/**
	 * Fills the start-wizards intent with the wizard chain.
	 */
	protected abstract void onStartWizardActivity(Intent next);
}
