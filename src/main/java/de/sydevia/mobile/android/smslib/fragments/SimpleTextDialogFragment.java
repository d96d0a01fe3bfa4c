/*
 * Builds an alert with a message and one button. newInstance passes both through the fragment's
 * arguments, and onCreateDialog reads them back.
 */
package de.sydevia.mobile.android.smslib.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog showing a message with one closing button; a title of 0 shows none.
 */
public class SimpleTextDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";
	private static final String ARG_TITLE = "title";
	private static final String ARG_BUTTON = "button";

	public static SimpleTextDialogFragment newInstance(String message, int title, int button) {
		SimpleTextDialogFragment fragment = new SimpleTextDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		args.putInt(ARG_TITLE, title);
		args.putInt(ARG_BUTTON, button);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(args.getString(ARG_MESSAGE))
				.setPositiveButton(args.getInt(ARG_BUTTON), null);
		// A resource id is never 0, so 0 serves as the no-title marker; any other value must name
		// a string resource.
		if (args.getInt(ARG_TITLE) != 0) {
			builder.setTitle(args.getInt(ARG_TITLE));
		}
		return builder.create();
	}
}
