/*
 * Builds a DialogFragment whose title and inflated layout come from resource ids that newInstance
 * stores in its arguments.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog showing a layout under a title, closed by its OK button.
 */
public class SimpleCustomViewDialogFragment extends DialogFragment {

	private static final String ARG_LAYOUT = "layout";
	private static final String ARG_TITLE = "title";

	public static SimpleCustomViewDialogFragment newInstance(int layout, int title) {
		SimpleCustomViewDialogFragment fragment = new SimpleCustomViewDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LAYOUT, layout);
		args.putInt(ARG_TITLE, title);
		// The ids live in the arguments rather than in fields, so a fragment the framework
		// recreates gets the same ids back.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The null listener means OK only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt(ARG_TITLE))
				.setView(getActivity().getLayoutInflater().inflate(getArguments().getInt(ARG_LAYOUT), null))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
