/*
 * Provides the credential-entry step of the login wizard and supplies its layout and widgets to
 * the abstract base. The join and password buttons open external pages through ACTION_VIEW
 * intents. On an authentication error, both inputs are marked after the base handling. After the
 * base creation, it calls the popup activity's disable method. Each continue click resets the
 * stored terms-accepted flag after the base has handled the click.
 */
package de.melvovel.mobile.android.sms.activities.wizards;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.app.wizards.AbstractLoginWizard;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.SMSInstantMessagePopupActivity;

/**
 * Implementation for WebDe of {@link AbstractLoginWizard}.
 *
 */
public class LoginWizardWebDe extends AbstractLoginWizard {
    static final String		TAG				= "WEB.DE Login";
    /**
     * Registration page opened by onClickedOnJoinProvider.
     */
    static final String		JOIN_GMX		= "https://registrierung.mailhost.example/?mc=hp@fm@modullink.produkte";
    /**
     * Password recovery page opened by onClickedOnRetrievePassword.
     */
    static final String		RETRIEVE_PASSWORD	= "https://passwort.mailhost.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SMSInstantMessagePopupActivity.disable(this);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.wizard_login;
    }

    @Override
    protected Button getViewJoinButton() {
        return (Button) findViewById(R.id.joinGMX);
    }

    @Override
    protected Button getViewPasswortButton() {
        return (Button) findViewById(R.id.retrieve_password);
    }

    @Override
    protected Button getViewContinueButton() {
        return (Button) findViewById(R.id.btn_continue);
    }

    @Override
    protected EditText getViewUsernameInput() {
        return (EditText) findViewById(R.id.email_input);
    }

    @Override
    protected EditText getViewPasswordInput() {
        return (EditText) findViewById(R.id.password_input);
    }

    @Override
    protected TextView getViewHeadline() {
        return (TextView) findViewById(R.id.headline);
    }

    @Override
    protected void handleAuthErrorResponse() {
        super.handleAuthErrorResponse();

        // The same short error text goes on both inputs. Focus then moves to the username, with
        // the cursor after its last character, so it can be corrected directly.
        username.setError(getString(R.string.login_error_short));
        password.setError(getString(R.string.login_error_short));
        username.requestFocus();
        username.setSelection(username.length());
    }

    @Override
    protected void onClickContinueButton() {
        super.onClickContinueButton();
        // Runs after the base click handling, so each press of continue leaves
        // "freeMessageAGBAccepted" set to false in the default preferences.
        PreferencesHelper.putIntoDefault(this, "freeMessageAGBAccepted", false);
    }

    @Override
    protected void onClickedOnRetrievePassword() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(RETRIEVE_PASSWORD));
        startActivity(myIntent);
    }

    @Override
    protected void onClickedOnJoinProvider() {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(JOIN_GMX));
        startActivity(myIntent);
    }

}
