/*
 * Checks the sign-in input in a fixed order and returns the string resource of the first problem
 * found, or 0 when every check passes.
 */
package de.melvovel.mobile.android.sms.tools;

import android.text.TextUtils;
import android.util.Patterns;

import de.sydevia.mobile.android.smslib.util.CredentialFormatValidator;
import de.melvovel.mobile.android.sms.R;

/**
 * The sign-in name is the user's e-mail address; both fields must be filled.
 */
public class WebdeCredentialFormatValidator extends CredentialFormatValidator {

	/**
	 * Makes this validator the one that CredentialFormatValidator hands out.
	 */
	public static void createInstance() {
		setInstance(new WebdeCredentialFormatValidator());
	}

	@Override
	public int validate(String username, String password) {
		if (TextUtils.isEmpty(username)) {
			return R.string.validator_email_empty;
		}
		// The name is trimmed before matching, so surrounding spaces do not reject an otherwise
		// valid address.
		if (!Patterns.EMAIL_ADDRESS.matcher(username.trim()).matches()) {
			return R.string.validator_email_invalid;
		}
		if (TextUtils.isEmpty(password)) {
			return R.string.validator_password_empty;
		}
		return 0;
	}
}
