/*
 * Provides the verification-code step of the login wizard and supplies its layout and widgets to
 * the abstract base. While the activity is in the foreground, it listens for an incoming SMS
 * carrying the code, then fills in and checks that code. The PIN receiver is registered in
 * onResume and removed in onPause, so the two calls must stay paired. After the base reports
 * success, the verified sender value is saved as both owner phone and sender number in the default
 * preferences, and the next wizard is shown.
 */
package de.melvovel.mobile.android.sms.activities.wizards;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.sydevia.mobile.android.smslib.app.wizards.AbstractLoginWizardVerification;
import de.sydevia.mobile.android.smslib.fragments.SimpleTextDialogFragment;
import de.sydevia.mobile.android.smslib.services.utils.RegisterFreeMessageFragment;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.melvovel.mobile.android.sms.R;

/**
 * Implementation for WebDe of {@link AbstractLoginWizardVerification}.
 *
 */
public class LoginWizardVerification extends AbstractLoginWizardVerification
implements RegisterFreeMessageFragment.TaskCallbacks {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.wizard_enter_verification;
    }

    /**
     * Kept as a field so the object registered in onResume is the same one unregistered in
     * onPause; unregistering a different instance would throw IllegalArgumentException.
     */
    private final ReadPinCodeFromSmsReceiver pinReceiver = new ReadPinCodeFromSmsReceiver() {

        @Override
        protected void onReceivedPin(String code) {
            // Null or empty codes are ignored. Otherwise the code is written into the input field
            // inherited from the base class, with the cursor placed after its last character.
            if (!TextUtils.isEmpty(code)) {
                verification_input.setText(code);
                verification_input.setSelection(verification_input.length());

                // The code is checked automatically only while child 0 of the switcher is
                // displayed; with any other child showing, it is only filled in.
                if (switcher.getDisplayedChild() == 0) {
                    checkVerificationCode(code);
                }
            }
        }
    };

    @Override
    protected void onClickCodeInputManuelInfo() {
        // Shows the manual-entry hint in a dialog with a single OK button, tagged in the fragment
        // manager by the dialog class's simple name.
        final String msg = getString(R.string.verification_code_manual);
        SimpleTextDialogFragment.newInstance(msg, 0, R.string.ok)
        .show(getSupportFragmentManager(), SimpleTextDialogFragment.class.getSimpleName());
    }

    @Override
    protected Button getViewContinueButton() {
        return (Button) findViewById(R.id.continueVerification);
    }

    @Override
    protected EditText getViewCodeInput() {
        return (EditText) findViewById(R.id.verificationCode_input);
    }

    @Override
    protected ImageView getViewCodeInputManuelInfo() {
        return (ImageView) findViewById(R.id.code_manual_info);
    }

    @Override
    protected TextView getViewCodeInputManuel() {
        return (TextView) findViewById(R.id.switch_to_manual);
    }

    @Override
    protected ViewSwitcher getViewCodeInputSwitcher() {
        return (ViewSwitcher) findViewById(R.id.switcher);
    }

    @Override
    protected TextView getViewHeadline() {
        return (TextView) findViewById(R.id.headline);
    }

    @Override
    protected Button getViewNewCodeInput() {
        return (Button) findViewById(R.id.getNewCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver; it
        // only gets intents that match the shared FILTER action.
        registerReceiver(pinReceiver, ReadPinCodeFromSmsReceiver.FILTER, RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(pinReceiver);
    }

    @Override
    protected void onNumberVerificationFinished() {
        // Verification success
        findViewById(R.id.verificationCodeMsg).setVisibility(View.INVISIBLE);
        // Hides the code views and buttons after success, so no further code can be entered and no
        // new code can be requested.
        findViewById(R.id.verificationCode).setVisibility(View.INVISIBLE);
        findViewById(R.id.verificationCode_input).setVisibility(View.INVISIBLE);
        findViewById(R.id.getNewCode).setVisibility(View.INVISIBLE);
        findViewById(R.id.continueVerification).setVisibility(View.INVISIBLE);

        // The same sender value is stored under both keys. BackgroundSMSReceiver shows no popup
        // while "senderNumber" is absent, so this write is what enables it.
        SharedPreferences prefs = PreferencesHelper.getDefault(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ownerPhone",
                sender);
        editor.putString("senderNumber",
                sender);
        // commit writes synchronously, so the values are stored before the next wizard is started.
        editor.commit();

        // navigate to next wizard
        showNextWizard();
    }

    @Override
    public void onPreExecute(String caller) {
    }

    @Override
    public void onProgressUpdate(String caller, String... progress) {
    }

    @Override
    public void onCancelled(String caller) {
    }

    @Override
    public void onPostExecute(String caller, Boolean result) {
    }
}
