/*
 * Splash screen on top of the library splash activity: it supplies the layout and fills in the
 * intents the base class hands over for its next step. The home route is pointed at HomeOverview.
 * The wizard route gets three login wizards plus the class names to go to on finish and on abort.
 */
package de.melvovel.mobile.android.sms.activities;

import android.content.Intent;
import android.os.Bundle;

import de.sydevia.mobile.android.smslib.app.SplashscreenLibActivity;
import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.wizards.LoginWizardSender;
import de.melvovel.mobile.android.sms.activities.wizards.LoginWizardVerification;
import de.melvovel.mobile.android.sms.activities.wizards.LoginWizardWebDe;
import de.melvovel.mobile.android.sms.activities.wizards.StartWizards;

public class Splashscreen extends SplashscreenLibActivity {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.splashscreen;
    }

    @Override
    protected boolean onStartHomeActivity(Intent next) {
        // Points the given intent at HomeOverview; the true result goes back to the base class.
        next.setClass(this, HomeOverview.class);
        return true;
    }

    @Override
    protected void onStartWizardActivity(Intent next) {
        // The three wizard class names go into EXTRA_WIZARD_LIST in this order.
        String[] wizards = new String[] { LoginWizardWebDe.class.getName(), LoginWizardSender.class.getName(),
                LoginWizardVerification.class.getName() };
        next.putExtra(StartWizards.EXTRA_WIZARD_LIST, wizards);
        Bundle extras = new Bundle();
        // The same extras bundle is passed for the whole wizard list, so EXTRA_DONT_REG_FM applies
        // to the verification step.
        extras.putBoolean(LoginWizardVerification.EXTRA_DONT_REG_FM, true);
        next.putExtra(StartWizards.EXTRA_WIZARD_EXTRAS, extras);
        // The finish and abort targets are passed as class-name strings, not Class objects.
        next.putExtra(StartWizards.EXTRA_FINISH, HomeOverview.class.getName());
        next.putExtra(StartWizards.EXTRA_ABORT, StartWizards.class.getName());
    }

}
