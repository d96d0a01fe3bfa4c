/*
 * Shows one incoming message over other screens and sends a typed reply to its sender. show fills
 * the sender, text and waiting-count views from an intent's extras. It runs once when the activity
 * is created and again for every later intent handed to the running instance, and it remembers the
 * sender in from. onClickSend reads that field and the current intent's type. The static showing
 * flag lets other code ask whether the popup is visible. enable and disable switch the manifest
 * SMS receiver on and off.
 */
package de.melvovel.mobile.android.sms.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.app.MessageSender;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.services.BackgroundSMSReceiver;

/**
 * Pops up over other apps with a new SMS or free message (sender and text) and lets the user
 * reply. A new message while it is shown replaces the shown one (singleTop). Incoming SMS do not
 * open it while one of the app's screens is in front: they call disable/enable in
 * onResume/onPause, which switch BackgroundSMSReceiver off and on.
 */
public class SMSInstantMessagePopupActivity extends Activity {

	/**
	 * Keys of the extras show reads: the message text, the sender's address, an optional contact
	 * name for display and the count of messages still waiting at the service.
	 */
	private static final String EXTRA_TEXT = "SMSInstantMessagePopupActivity.TEXT";
	private static final String EXTRA_FROM = "SMSInstantMessagePopupActivity.FROM";
	private static final String EXTRA_FROM_CONTACT_NAME = "SMSInstantMessagePopupActivity.FROM_CONTACT_NAME";
	private static final String EXTRA_UNFETCHED_FM = "SMSInstantMessagePopupActivity.UNFETCHED_FM";

	/** True between onStart and onStop. */
	private static volatile boolean showing;

	/**
	 * Address of the shown message's sender; it stays null until an intent with text arrives, and
	 * onClickSend sends nothing while it is null.
	 */
	private String from;

	public static boolean isShowing() {
		return showing;
	}

	/**
	 * Called by the app's screens in onPause: incoming SMS open the popup again, unless the user
	 * switched it off.
	 */
	public static void enable(Context context) {
		// The receiver stays off when the user turned the popup off; the default of true means the
		// popup is on until switched off.
		if (PreferencesHelper.getDefault(context).getBoolean("smsPopupEnabled", true)) {
			Utils.enableManifestReceiver(context, BackgroundSMSReceiver.class);
		}
	}

	/** Called by the app's screens in onResume: no popup for incoming SMS while they are in front. */
	public static void disable(Context context) {
		Utils.disableManifestReceiver(context, BackgroundSMSReceiver.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the Settings' wake-up box
		if (PreferencesHelper.getDefault(this).getBoolean("smsPopupWakeAndUnlock", false)) {
			// Turns the screen on and shows over the keyguard so that a message arriving on a
			// locked, dark device can be seen at once; this is off by default.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		setContentView(R.layout.sms_popup);
		findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.popup_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSend();
			}
		});
		// Only the launching intent is shown here; later intents to the same instance arrive
		// through onNewIntent.
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current, so onClickSend reads the type of the newest message,
		// not the type of the one that created the activity.
		setIntent(intent);
		show(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		showing = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		showing = false;
	}

	/**
	 * Shows sender and text. A free-message intent without text (sent while the popup was shown,
	 * nothing fetched) only updates the count of waiting messages.
	 */
	private void show(Intent intent) {
		String text = intent.getStringExtra(EXTRA_TEXT);
		// Without text, the previous sender and text stay on screen and from still points at the
		// shown sender, so a reply still goes to that sender.
		if (text != null) {
			from = intent.getStringExtra(EXTRA_FROM);
			String name = intent.getStringExtra(EXTRA_FROM_CONTACT_NAME);
			((TextView) findViewById(R.id.popup_from)).setText(TextUtils.isEmpty(name) ? from : name);
			((TextView) findViewById(R.id.popup_text)).setText(text);
		}
		// A missing count reads as 0, which hides the line; for example, 3 shows the line with 3
		// filled into the string.
		int unfetched = intent.getIntExtra(EXTRA_UNFETCHED_FM, 0);
		TextView unfetchedView = (TextView) findViewById(R.id.popup_unfetched);
		unfetchedView.setVisibility(unfetched > 0 ? View.VISIBLE : View.GONE);
		unfetchedView.setText(getString(R.string.popup_unfetched, unfetched));
	}

	private void onClickSend() {
		EditText reply = (EditText) findViewById(R.id.popup_reply);
		String text = reply.getText().toString();
		// An empty reply, or a popup that has never shown a message, sends nothing and leaves the
		// popup open.
		if (TextUtils.isEmpty(text) || from == null) {
			return;
		}
		// A free message's sender can get free messages: the service is asked; for an SMS sender
		// the stored registrations decide.
		boolean freeMessage = FreeMessageProvider.CONTENT_TYPE_THREAD.equals(getIntent().getType());
		// Sends to the one shown sender; freeMessage tells MessageSender which way to route the
		// reply.
		MessageSender.send(this, new String[] { from }, text, 0, false, freeMessage);
		// Closes as soon as the reply is handed off; the result of sending is not awaited here.
		finish();
	}
}
