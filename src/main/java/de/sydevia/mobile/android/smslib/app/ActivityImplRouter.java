/*
 * An abstract lookup that the app implements to supply a concrete activity class for each library
 * screen. Each getter's bound keeps the returned class a subclass of the matching library
 * activity, so library code can build intents to the app's screens without knowing the app.
 */
package de.sydevia.mobile.android.smslib.app;

import de.sydevia.mobile.android.smslib.app.wizards.StartWizardsLibActivity;

/**
 * Names the app's activity for each screen role, so library code opens the app's own screens.
 */
public abstract class ActivityImplRouter {

	/**
	 * Each method returns a class object, not an instance; callers use it as the target of an
	 * intent.
	 */
	public abstract Class<? extends NewMessageLibActivity> getNewMessageClass();

	public abstract Class<? extends HomeOverviewLibActivity> getHomeOverviewClass();

	public abstract Class<? extends MessageThreadLibActivity> getMessageThreadClass();

	public abstract Class<? extends MessageThreadDeleteLibActivity> getMessageThreadDeleteClass();

	public abstract Class<? extends SettingsLibActivity> getSettingsClass();

	public abstract Class<? extends RecommendLibActivity> getRecommendClass();

	public abstract Class<? extends ContactSelectionLibActivity> getContactSelectionClass();

	public abstract Class<? extends DatePickerLibActivity> getDatePickerClass();

	public abstract Class<? extends StartWizardsLibActivity> getStartWizardsClass();
}
