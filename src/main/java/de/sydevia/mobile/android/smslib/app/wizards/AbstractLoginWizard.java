/*
 * Login wizard step. Subclasses provide the views and handle the password and join links, while
 * this class wires the buttons in onCreate and runs the sign-in. Continue validates the input
 * locally, disables itself and calls the login service in an AsyncTask. Back on the UI thread it
 * then either stores the credentials and user type and opens the next wizard, or reports an
 * authentication or other failure.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.services.ActionLogin;
import de.sydevia.mobile.android.smslib.services.AuthenticationException;
import de.sydevia.mobile.android.smslib.services.AuthentificationResponse;
import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.sydevia.mobile.android.smslib.util.CredentialLocker;
import de.sydevia.mobile.android.smslib.util.Log;

/**
 * Wizard that signs the user in with e-mail address and password. Accepted credentials are stored
 * ({@link CredentialLocker}, which also hands them to Data) with the user type the service
 * answered, then the next wizard opens.
 */
public abstract class AbstractLoginWizard extends AbstractWizard {

	private static final String TAG = "AbstractLoginWizard";

	protected EditText username;
	protected EditText password;

	protected abstract Button getViewJoinButton();

	protected abstract Button getViewPasswortButton();

	protected abstract Button getViewContinueButton();

	protected abstract EditText getViewUsernameInput();

	protected abstract EditText getViewPasswordInput();

	protected abstract void onClickedOnRetrievePassword();

	protected abstract void onClickedOnJoinProvider();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view getters are called right after super.onCreate, so by then they must return the
		// inflated views.
		username = getViewUsernameInput();
		password = getViewPasswordInput();
		getViewContinueButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickContinueButton();
			}
		});
		getViewPasswortButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedOnRetrievePassword();
			}
		});
		getViewJoinButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickedOnJoinProvider();
			}
		});
	}

	/**
	 * Refuses input of the wrong format with the validator's message, else signs in off the UI
	 * thread.
	 */
	protected void onClickContinueButton() {
		// The e-mail is trimmed but the password is taken as typed, so leading or trailing spaces
		// in it count.
		final String user = username.getText().toString().trim();
		final String pass = password.getText().toString();
		// validate returns 0 for valid input and otherwise a string resource id naming the
		// problem.
		int error = CredentialFormatValidator.getInstance().validate(user, pass);
		if (error != 0) {
			// the password's message goes on the password field, the others on the e-mail field
			EditText field = error == R.string.validator_password_empty ? password : username;
			field.setError(getString(error));
			field.requestFocus();
			return;
		}
		// Disabled until the response arrives, so a second tap cannot start a parallel login;
		// every result re-enables it.
		getViewContinueButton().setEnabled(false);
		// user and pass are captured as finals, so the background call and the result handler both
		// use the values validated here.
		new AsyncTask<Void, Void, AuthentificationResponse>() {
			@Override
			protected AuthentificationResponse doInBackground(Void... params) {
				return ActionLogin.login(user, pass);
			}

			@Override
			protected void onPostExecute(AuthentificationResponse response) {
				Log.d(TAG, "login: " + response);
				getViewContinueButton().setEnabled(true);
				if (response.isSuccess()) {
					// Credentials are stored only after the service has accepted them, and before
					// the user type is set and the next wizard opens.
					CredentialLocker.store(AbstractLoginWizard.this, user, pass);
					SmsLibApplication.getInstance().getCapabilitiesInfo().setUserType(AbstractLoginWizard.this,
							response.getUserType());
					showNextWizard();
				} else if (response.getException() instanceof AuthenticationException) {
					handleAuthErrorResponse();
				} else {
					Toast.makeText(AbstractLoginWizard.this, R.string.wizard_login_failed, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	/**
	 * Called when the service refused the credentials: tells the user so.
	 */
	protected void handleAuthErrorResponse() {
		Toast.makeText(this, R.string.wizard_login_wrong_credentials, Toast.LENGTH_LONG).show();
	}
}
