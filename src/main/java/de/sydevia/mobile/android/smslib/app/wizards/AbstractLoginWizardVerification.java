/*
 * Code-entry wizard step for the number stored under senderNumberNew, which is read once in
 * onCreate. Continue sends the code to NumberVerificationService2 and disables itself, a second
 * button asks the service to resend the code, and the manual link flips the switcher to the input.
 * Answers arrive as broadcasts while the screen is resumed. A successful VERIFY_NUMBER saves the
 * number, may start free-message registration and hands over to the subclass, while failed
 * VERIFY_NUMBER or SUBMIT_NUMBER answers show an error on the code field.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.VerifiedNumber;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceErrorFactory;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceAction;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceResponse;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.services.utils.RegisterFreeMessageFragment;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

/**
 * Wizard that checks the code the service sent by SMS to the number being verified
 * ("senderNumberNew", set by the sender wizard or the settings). Unless the extra
 * {@link #EXTRA_DONT_REG_FM} is set, the device is then registered for free messages.
 */
public abstract class AbstractLoginWizardVerification extends AbstractWizard {

	private static final String TAG = "AbstractLoginWizardVerification";

	/** Boolean extra: no free-message registration after the verification. */
	public static final String EXTRA_DONT_REG_FM = "LoginWizardVerification.DONT_REG_FM";

	protected EditText verification_input;
	/**
	 * Child 1 is the manual code input; both the manual link and every error switch to it.
	 */
	protected ViewSwitcher switcher;
	/** The number being verified. */
	protected String sender;

	protected abstract Button getViewContinueButton();

	protected abstract EditText getViewCodeInput();

	protected abstract ImageView getViewCodeInputManuelInfo();

	protected abstract TextView getViewCodeInputManuel();

	protected abstract ViewSwitcher getViewCodeInputSwitcher();

	protected abstract Button getViewNewCodeInput();

	/** Called after the service accepted the code and the number was saved as verified. */
	protected abstract void onNumberVerificationFinished();

	/** Called when the info icon next to the code input is clicked. */
	protected abstract void onClickCodeInputManuelInfo();

	/**
	 * Handles answers to both verify and resend requests; a successful SUBMIT_NUMBER needs no
	 * reaction, only a failed one does.
	 */
	private final BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(
					(Parcelable) intent.getParcelableExtra(AbstractService.EXTRA_SERVICE_RESPONSE));
			Log.d(TAG, response.toString());
			if (response.getAction() == NumberVerificationServiceAction.VERIFY_NUMBER) {
				// Only VERIFY_NUMBER answers re-enable Continue, since only checkVerificationCode
				// disables it.
				getViewContinueButton().setEnabled(true);
				if (response.isSuccess()) {
					onNumberVerified();
				} else {
					showCodeError(getString(R.string.wizard_verification_wrong_code));
				}
			} else if (response.getAction() == NumberVerificationServiceAction.SUBMIT_NUMBER && !response.isSuccess()) {
				showCodeError(ServiceErrorFactory.getErrorTranslation(context, response.getErrorType()));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// null when no earlier step stored a number; it is passed to the service as it is.
		sender = PreferencesHelper.getDefault(this).getString("senderNumberNew", null);
		verification_input = getViewCodeInput();
		switcher = getViewCodeInputSwitcher();
		getViewContinueButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkVerificationCode(verification_input.getText().toString());
			}
		});
		getViewCodeInputManuel().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switcher.setDisplayedChild(1);
			}
		});
		getViewCodeInputManuelInfo().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCodeInputManuelInfo();
			}
		});
		getViewNewCodeInput().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A resend submits the same number with EXTRA_RESEND; only its failure shows, on
				// the code field.
				startService(numberServiceIntent(NumberVerificationService2.ACTION_SUBMIT_NUMBER)
						.putExtra(NumberVerificationService2.EXTRA_RESEND, true));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts, and registration follows
		// the resumed lifetime.
		registerReceiver(responseReceiver, new IntentFilter(NumberVerificationService2.BROADCAST_SERVICE_RESPONSE),
				RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(responseReceiver);
	}

	/**
	 * Sends the code to the service for checking; the answer comes as broadcast.
	 */
	protected void checkVerificationCode(String code) {
		// Clears the previous error so that only the answer to this attempt can show one.
		verification_input.setError(null);
		getViewContinueButton().setEnabled(false);
		// The code is sent as typed, without local checks; the service decides whether it matches.
		startService(numberServiceIntent(NumberVerificationService2.ACTION_VERIFY_NUMBER)
				.putExtra(NumberVerificationService2.EXTRA_VERIFY_CODE, code));
	}

	private Intent numberServiceIntent(String action) {
		// Every request carries the number under verification, so the service knows which number
		// the code or resend belongs to.
		return new Intent(action).setClass(this, NumberVerificationService2.class)
				.putExtra(NumberVerificationService2.EXTRA_NUMBER, sender);
	}

	private void showCodeError(CharSequence error) {
		// Switching first makes sure the field that gets the error is the visible child.
		switcher.setDisplayedChild(1);
		verification_input.setError(error);
		verification_input.requestFocus();
	}

	private void onNumberVerified() {
		try {
			// Saved before the registration start and the subclass callback, so both run with the
			// number already stored.
			NumberVerificationServiceHelper.saveVerifiedNumber(this, new VerifiedNumber(sender, true, false));
		} catch (NumberParseException e) {
			// the sender wizard or the settings stored a number NumberUtil can read
			throw new IllegalStateException(e);
		}
		// An absent extra defaults to false, so registration runs unless a caller opts out.
		if (!getIntent().getBooleanExtra(EXTRA_DONT_REG_FM, false)) {
			RegisterFreeMessageFragment.start(this, sender);
		}
		// Called last, after the number is saved and the optional registration has started.
		onNumberVerificationFinished();
	}
}
