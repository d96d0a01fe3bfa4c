/*
 * Sender-number wizard step. The user types a number or fills it in from the phone's line number.
 * On Next it is converted to E.164, stored under senderNumberNew and sent to
 * NumberVerificationService2, with Next disabled meanwhile. The service's answer arrives as a
 * broadcast that this activity only receives while it is resumed: a successful SUBMIT_NUMBER
 * answer opens the next wizard, and a failed one shows a translated error.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceAction;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceResponse;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

/**
 * Wizard that takes the user's own mobile number and has the service send a code SMS to it. The
 * number goes to the next wizard as "senderNumberNew".
 */
public abstract class AbstractLoginWizardSender extends AbstractWizard {

	private static final String TAG = "AbstractLoginWizardSender";

	private EditText senderInput;
	private TextView errorMessage;

	protected abstract Button getViewNextButton();

	protected abstract Button getViewSenderButton();

	protected abstract EditText getViewSenderInput();

	protected abstract TextView getViewErrorMessage();

	protected abstract TextView getViewSenderInfo();

	/**
	 * Receives every service response broadcast, and answers to other actions are ignored.
	 */
	private final BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(
					(Parcelable) intent.getParcelableExtra(AbstractService.EXTRA_SERVICE_RESPONSE));
			if (response.getAction() != NumberVerificationServiceAction.SUBMIT_NUMBER) {
				return;
			}
			Log.d(TAG, response.toString());
			// Re-enabled for both outcomes so the user can retry.
			getViewNextButton().setEnabled(true);
			if (response.isSuccess()) {
				showNextWizard();
			} else {
				errorMessage.setText(ServiceErrorFactory.getErrorTranslation(context, response.getErrorType()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		senderInput = getViewSenderInput();
		errorMessage = getViewErrorMessage();
		getViewNextButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitNumber();
			}
		});
		getViewSenderButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// getLine1Number can return null or empty when the number is not available;
					// the field then keeps what was typed.
					String own = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
					if (!TextUtils.isEmpty(own)) {
						senderInput.setText(own);
					}
				} catch (SecurityException e) {
					// the user has not allowed reading the phone's number
					Log.w(TAG, e);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with onPause; RECEIVER_NOT_EXPORTED limits delivery to broadcasts
		// from this app.
		registerReceiver(responseReceiver, new IntentFilter(NumberVerificationService2.BROADCAST_SERVICE_RESPONSE),
				RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must match the registration in onResume; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(responseReceiver);
	}

	/**
	 * Refuses a number NumberUtil cannot read, else submits it; the answer comes as broadcast.
	 */
	private void submitNumber() {
		String number;
		try {
			// Text that NumberUtil can parse is rewritten in E.164 form, a plus sign and country
			// code followed by digits; unparseable text throws, and nothing is stored or
			// submitted.
			number = NumberUtil.getNumberAsE164(senderInput.getText().toString());
		} catch (NumberParseException e) {
			errorMessage.setText(R.string.wizard_sender_invalid_number);
			return;
		}
		// Clears any earlier error before the new attempt.
		errorMessage.setText("");
		// Stored before submitting so the verification wizard can read the number from
		// preferences.
		PreferencesHelper.putIntoDefault(this, "senderNumberNew", number);
		getViewNextButton().setEnabled(false);
		// The intent names the service class, so it is explicit.
		startService(new Intent(NumberVerificationService2.ACTION_SUBMIT_NUMBER).setClass(this, NumberVerificationService2.class)
				.putExtra(NumberVerificationService2.EXTRA_NUMBER, number));
	}
}
