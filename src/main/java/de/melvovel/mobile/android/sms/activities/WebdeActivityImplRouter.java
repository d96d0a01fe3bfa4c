/*
 * Routing table that tells the shared library which concrete activity class to use for each
 * library base activity. A single instance is created when the class loads and is exposed as
 * INSTANCE. Each getter returns a fixed class with no state or logic. Eight of the nine return
 * this app's own subclasses; the message-thread-delete getter returns the library class itself.
 */
package de.melvovel.mobile.android.sms.activities;

import de.sydevia.mobile.android.smslib.app.ActivityImplRouter;
import de.sydevia.mobile.android.smslib.app.ContactSelectionLibActivity;
import de.sydevia.mobile.android.smslib.app.DatePickerLibActivity;
import de.sydevia.mobile.android.smslib.app.HomeOverviewLibActivity;
import de.sydevia.mobile.android.smslib.app.MessageThreadDeleteLibActivity;
import de.sydevia.mobile.android.smslib.app.MessageThreadLibActivity;
import de.sydevia.mobile.android.smslib.app.NewMessageLibActivity;
import de.sydevia.mobile.android.smslib.app.RecommendLibActivity;
import de.sydevia.mobile.android.smslib.app.SettingsLibActivity;
import de.sydevia.mobile.android.smslib.app.wizards.StartWizardsLibActivity;
import de.melvovel.mobile.android.sms.activities.wizards.StartWizards;

public class WebdeActivityImplRouter extends ActivityImplRouter {

    /**
     * Created eagerly when the class loads; the getters keep no state.
     */
    public static final WebdeActivityImplRouter INSTANCE = new WebdeActivityImplRouter();

    @Override
    public Class<? extends NewMessageLibActivity> getNewMessageClass() {
        return NewMessage.class;
    }

    @Override
    public Class<? extends HomeOverviewLibActivity> getHomeOverviewClass() {
        return HomeOverview.class;
    }

    @Override
    public Class<? extends MessageThreadLibActivity> getMessageThreadClass() {
        return MessageThread.class;
    }

    @Override
    public Class<? extends MessageThreadDeleteLibActivity> getMessageThreadDeleteClass() {
        // No app subclass is used for deleting threads; the library base class is returned
        // unchanged.
        return MessageThreadDeleteLibActivity.class;
    }

    @Override
    public Class<? extends SettingsLibActivity> getSettingsClass() {
        return Settings.class;
    }

    @Override
    public Class<? extends RecommendLibActivity> getRecommendClass() {
        return RecommendActivity.class;
    }

    @Override
    public Class<? extends ContactSelectionLibActivity> getContactSelectionClass() {
        return ContactSelection.class;
    }

    @Override
    public Class<? extends DatePickerLibActivity> getDatePickerClass() {
        // This is DatePicker from this package, a subclass of DatePickerLibActivity, not the
        // Android widget; there is no import, so the name resolves to this package.
        return DatePicker.class;
    }

    @Override
    public Class<? extends StartWizardsLibActivity> getStartWizardsClass() {
        // StartWizards comes from the wizards subpackage, the same class the splash screen and
        // settings use to start wizards.
        return StartWizards.class;
    }
}
