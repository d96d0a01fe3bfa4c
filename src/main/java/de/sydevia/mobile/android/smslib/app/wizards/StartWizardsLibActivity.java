/*
 * Runs a list of wizard activities in order, then opens a closing activity. onCreate builds the
 * class list from the intent: one wizard for the single action, the named list, or else the
 * subclass's defaults. On a fresh start it launches the wizard at index. Each result comes back in
 * onActivityResult, which either moves index on and launches the next wizard or calls end, which
 * picks the finish or abort target. Only index is saved across recreation; the list is rebuilt
 * from the same intent every time.
 */
package de.sydevia.mobile.android.smslib.app.wizards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a chain of wizards, one after the other: each is started for a result, RESULT_OK opens the
 * next one, anything else aborts the chain. After the last one the finish activity opens.
 */
public abstract class StartWizardsLibActivity extends Activity {

	private static final String TAG = "StartWizards";

	/** The wizards to run, as class names (String[]). */
	public static final String EXTRA_WIZARD_LIST = "StartWizards.EXTRA_WIZARD_LIST";
	/** Extras (Bundle) handed to every wizard. */
	public static final String EXTRA_WIZARD_EXTRAS = "StartWizards.EXTRA_WIZARD_EXTRAS";
	/** Class name of the activity opened after the last wizard. */
	public static final String EXTRA_FINISH = "StartWizards.EXTRA_FINISH";
	/** Class name of the activity opened when a wizard is aborted. */
	public static final String EXTRA_ABORT = "StartWizards.EXTRA_ABORT";
	/** Runs only the wizard named in {@link #EXTRA_WIZARD}. */
	public static final String ACTION_START_SINGLE_WIZARD = "StartWizards.ACTION_START_SINGLE_WIZARD";
	/** Class name of the single wizard. */
	public static final String EXTRA_WIZARD = "StartWizards.EXTRA_WIZARD";
	/** When true, the chain just ends after the last wizard or an abort, opening nothing. */
	public static final String EXTRA_FINISH_WIZARD_AT_END = "StartWizards.EXTRA_FINISH_WIZARD_AT_END";

	private static final String STATE_INDEX = "index";

	/**
	 * Filled again in every onCreate from the intent, so it never needs saving.
	 */
	private final List<Class<?>> wizards = new ArrayList<Class<?>>();
	/**
	 * Position of the wizard now running; also passed as its request code.
	 */
	private int index;

	protected abstract Class<? extends Activity> getDefaultAbortActivity();

	protected abstract Class<? extends Activity> getDefaultFinishActivity();

	protected abstract List<Class<? extends AbstractWizard>> getDefaultWizardList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			if (ACTION_START_SINGLE_WIZARD.equals(intent.getAction())) {
				// An unknown class name throws ClassNotFoundException, which is rethrown unchecked
				// below so onCreate fails at once.
				wizards.add(Class.forName(intent.getStringExtra(EXTRA_WIZARD)));
			} else if (intent.hasExtra(EXTRA_WIZARD_LIST)) {
				for (String name : intent.getStringArrayExtra(EXTRA_WIZARD_LIST)) {
					wizards.add(Class.forName(name));
				}
			} else {
				wizards.addAll(getDefaultWizardList());
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		// Only a fresh start launches a wizard. After recreation the running wizard's result still
		// arrives, so only its index is restored.
		if (savedInstanceState == null) {
			startWizard();
		} else {
			index = savedInstanceState.getInt(STATE_INDEX);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_INDEX, index);
	}

	private void startWizard() {
		Log.d(TAG, "starting wizard " + index + " " + wizards.get(index).getName());
		Intent wizard = new Intent(this, wizards.get(index));
		Bundle extras = getIntent().getBundleExtra(EXTRA_WIZARD_EXTRAS);
		if (extras != null) {
			wizard.putExtras(extras);
		}
		// The request code is the index, e.g. 2 for the third wizard; onActivityResult ignores it
		// and relies on the field index instead.
		startActivityForResult(wizard, index);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			end(EXTRA_ABORT, getDefaultAbortActivity());
		} else if (++index < wizards.size()) {
			startWizard();
		} else {
			end(EXTRA_FINISH, getDefaultFinishActivity());
		}
	}

	/**
	 * Opens the activity named by the given extra, else the default one, unless the caller only
	 * wants the chain to end; then finishes.
	 */
	private void end(String extra, Class<? extends Activity> defaultActivity) {
		String name = getIntent().getStringExtra(extra);
		if (name == null) {
			name = defaultActivity.getName();
		}
		// With EXTRA_FINISH_WIZARD_AT_END true, no activity is started, and finish below still
		// ends the chain.
		if (!getIntent().getBooleanExtra(EXTRA_FINISH_WIZARD_AT_END, false)) {
			startActivity(new Intent().setClassName(this, name));
		}
		finish();
	}
}
