/*
 * Supplies the layout and widgets for the sender-number step of the login wizard. The wizard logic
 * inherited from the abstract base class obtains each button, input and text view through these
 * overrides, so every id used here must exist in the layout returned first.
 */
package de.melvovel.mobile.android.sms.activities.wizards;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.sydevia.mobile.android.smslib.app.wizards.AbstractLoginWizardSender;
import de.melvovel.mobile.android.sms.R;

/**
 * Implementation for WebDe of {@link AbstractLoginWizardSender}.
 *
 */
public class LoginWizardSender extends AbstractLoginWizardSender {

    @Override
    protected int getContentViewResourceId() {
        // The layout for this step; every findViewById lookup below resolves against it, and an id
        // missing from it yields null.
        return R.layout.wizard_sender;
    }

    @Override
    protected Button getViewNextButton() {
        return (Button) findViewById(R.id.next);
    }

    @Override
    protected Button getViewSenderButton() {
        return (Button) findViewById(R.id.btn_sender_input);
    }

    @Override
    protected EditText getViewSenderInput() {
        return (EditText) findViewById(R.id.sender_input);
    }

    @Override
    protected TextView getViewErrorMessage() {
        return (TextView) findViewById(R.id.errorMessage);
    }

    @Override
    protected TextView getViewHeadline() {
        return (TextView) findViewById(R.id.headline);
    }

    @Override
    protected TextView getViewSenderInfo() {
        return (TextView) findViewById(R.id.senderInfoText);
    }
}
