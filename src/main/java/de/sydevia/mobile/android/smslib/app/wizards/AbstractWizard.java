/*
 * Base of every wizard screen: onCreate shows the layout a subclass names, and showNextWizard
 * hands success back to the chain runner through the activity result before closing the screen.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * One screen of the wizard chain run by {@link StartWizardsLibActivity}. The extras handed to the
 * chain are in {@link #getIntent()}; {@link #showNextWizard()} ends this screen with RESULT_OK so
 * that the chain goes on, leaving it any other way aborts the chain.
 */
public abstract class AbstractWizard extends SherlockFragmentActivity {

	/**
	 * @return the layout this wizard shows.
	 */
	protected abstract int getContentViewResourceId();

	protected abstract TextView getViewHeadline();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set right after super.onCreate, so a subclass that calls super first can
		// look up its views at once.
		setContentView(getContentViewResourceId());
	}

	/**
	 * Ends this wizard successfully; the chain opens the next one.
	 */
	protected void showNextWizard() {
		setResult(RESULT_OK);
		finish();
	}
}
