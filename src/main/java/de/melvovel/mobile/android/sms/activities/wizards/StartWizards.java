/*
 * Defines the first-start wizard sequence: login credentials, then sender number, then
 * verification code. Aborting returns to this activity, and finishing leads to the home overview.
 */
package de.melvovel.mobile.android.sms.activities.wizards;

import android.app.Activity;

import de.sydevia.mobile.android.smslib.app.wizards.AbstractWizard;
import de.sydevia.mobile.android.smslib.app.wizards.StartWizardsLibActivity;
import de.melvovel.mobile.android.sms.activities.HomeOverview;

import java.util.ArrayList;
import java.util.List;

public class StartWizards extends StartWizardsLibActivity {

    @Override
    protected Class<? extends Activity> getDefaultAbortActivity() {
        return StartWizards.class;
    }

    @Override
    protected Class<? extends Activity> getDefaultFinishActivity() {
        return HomeOverview.class;
    }

    @Override
    protected List<Class<? extends AbstractWizard>> getDefaultWizardList() {
        // The initial capacity equals the three wizard classes added below.
        ArrayList<Class<? extends AbstractWizard>> wizards = new ArrayList<Class<? extends AbstractWizard>>(3);

        wizards.add(LoginWizardWebDe.class);
        wizards.add(LoginWizardSender.class);
        wizards.add(LoginWizardVerification.class);

        return wizards;
    }
}
