package de.sydevia.mobile.android.smslib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.SMSNotificationReceiver;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationService2;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceHelper;
import de.sydevia.mobile.android.smslib.services.number.NumberVerificationServiceResponse;
import de.sydevia.mobile.android.smslib.services.utils.RegisterFreeMessageFragment;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.Utils;

/**
 * The library's settings: sender numbers (choose the default, delete, verify a new one),
 * free-message mode with its terms, and new-SMS notifications. The app's layout includes
 * settings_lib_section for them.
 */
public abstract class SettingsLibActivity extends SherlockFragmentActivity {

	private static final String TAG = "SettingsLibActivity";

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResourceId());
		prefs = PreferencesHelper.getDefault(this);

		refreshSenderNumbers();
		findViewById(R.id.settingsAddSenderNumber).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askNewSenderNumber();
			}
		});

		final CheckBox freeMessageMode = (CheckBox) findViewById(R.id.settingsFreeMessageMode);
		freeMessageMode.setChecked(prefs.getBoolean("freemessage_mode", false));
		freeMessageMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					prefs.edit().putBoolean("freemessage_mode", false).commit();
				} else if (prefs.getBoolean("freeMessageAGBAccepted", false)) {
					enableFreeMessageMode();
				} else {
					askTermsAcceptance(freeMessageMode);
				}
			}
		});

		CheckBox notify = (CheckBox) findViewById(R.id.settingsNotifyNewSms);
		notify.setChecked(prefs.getBoolean("notifyNewSms", true));
		notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("notifyNewSms", isChecked).commit();
				if (isChecked) {
					Utils.enableManifestReceiver(getApplicationContext(), SMSNotificationReceiver.class);
				} else {
					Utils.disableManifestReceiver(getApplicationContext(), SMSNotificationReceiver.class);
				}
			}
		});
	}

	/** Shows the sender numbers as stored, also when back from verifying a new one. */
	@Override
	protected void onResume() {
		super.onResume();
		showSenderNumbers();
	}

	protected abstract int getContentViewResourceId();

	/**
	 * Starts the verification of a new sender number whose code has been requested.
	 */
	protected abstract void onVerifyNewSenderNumber(String number);

	/**
	 * Lists the verified sender numbers, the default one marked; a tap offers its actions.
	 */
	private void showSenderNumbers() {
		LinearLayout list = (LinearLayout) findViewById(R.id.settingsSenderNumbers);
		list.removeAllViews();
		String sender = prefs.getString("senderNumber", "");
		for (final String number : NumberVerificationServiceHelper.readVerifiedNumbers(prefs).toStringArray()) {
			TextView row = (TextView) getLayoutInflater().inflate(R.layout.settings_sender_row, list, false);
			row.setText(number.equals(sender) ? getString(R.string.settings_sender_default, number) : number);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askSenderNumberAction(number);
				}
			});
			list.addView(row);
		}
	}

	/**
	 * Asks the service for the verified numbers, stores and shows them.
	 */
	private void refreshSenderNumbers() {
		Intent intent = new Intent(NumberVerificationService2.ACTION_GET_NUMBERS);
		intent.putExtra(AbstractService.EXTRA_MESSENGER, new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Parcelable parcel = msg.getData().getParcelable(AbstractService.EXTRA_SERVICE_RESPONSE);
				NumberVerificationServiceResponse response = new NumberVerificationServiceResponse(parcel);
				if (response.isSuccess()) {
					NumberVerificationServiceHelper.saveVerifiedNumbers(SettingsLibActivity.this, response.getVerifiedNumbers());
					showSenderNumbers();
				}
			}
		}));
		getApplicationContext().startService(intent);
	}

	private void askSenderNumberAction(final String number) {
		new AlertDialog.Builder(this).setTitle(number)
				.setItems(R.array.settings_sender_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							prefs.edit().putString("senderNumber", number).commit();
							startNumberService(NumberVerificationService2.ACTION_SET_DEFAULT_NUMBER, number);
						} else {
							NumberVerificationServiceHelper.deleteVerifiedNumber(prefs, number);
							// the default sender moves to a remaining verified number
							String[] left = NumberVerificationServiceHelper.readVerifiedNumbers(prefs).toStringArray();
							if (number.equals(prefs.getString("senderNumber", "")) && left.length > 0) {
								prefs.edit().putString("senderNumber", left[0]).commit();
							}
							startNumberService(NumberVerificationService2.ACTION_DELETE_NUMBER, number);
						}
						showSenderNumbers();
					}
				}).show();
	}

	private void askNewSenderNumber() {
		final EditText input = new EditText(this);
		input.setId(R.id.settingsNewSenderNumber);
		new AlertDialog.Builder(this).setTitle(R.string.settings_sender_add).setView(input)
				.setPositiveButton(R.string.settings_sender_verify, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// E.164, as the sender wizard stores "senderNumberNew"; a number it cannot read is refused
						String number;
						try {
							number = NumberUtil.getNumberAsE164(input.getText().toString().trim());
						} catch (NumberParseException e) {
							Toast.makeText(SettingsLibActivity.this, R.string.wizard_sender_invalid_number, Toast.LENGTH_LONG).show();
							return;
						}
						startNumberService(NumberVerificationService2.ACTION_SUBMIT_NUMBER, number);
						onVerifyNewSenderNumber(number);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void askTermsAcceptance(final CheckBox freeMessageMode) {
		new AlertDialog.Builder(this).setTitle(R.string.settings_fm_terms_title).setMessage(R.string.settings_fm_terms)
				.setPositiveButton(R.string.settings_fm_terms_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("freeMessageAGBAccepted", true).commit();
						enableFreeMessageMode();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						freeMessageMode.setChecked(false);
					}
				}).setCancelable(false).show();
	}

	/**
	 * Stores the mode and registers this device for free messages under the owner's number (after
	 * the push registration when the device has no push id yet).
	 */
	private void enableFreeMessageMode() {
		prefs.edit().putBoolean("freemessage_mode", true).commit();
		Log.d(TAG, "register device");
		RegisterFreeMessageFragment.start(this, prefs.getString("ownerPhone", ""));
	}

	private void startNumberService(String action, String number) {
		Intent intent = new Intent(action);
		intent.putExtra(NumberVerificationService2.EXTRA_NUMBER, number);
		getApplicationContext().startService(intent);
	}
}
