/*
 * A headless fragment whose creation starts one background registration. start adds it without a
 * view, onCreate starts a RegisterTask with the number from the arguments, and the task reports to
 * whichever activity is attached at that moment. Because the instance is retained, the running
 * task and the callbacks field survive an activity restart, with onAttach and onDetach swapping
 * the listener.
 */
package de.sydevia.mobile.android.smslib.services.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gcm.GCMRegistrar;

import de.sydevia.mobile.android.smslib.services.registration.RegistrationService;
import de.sydevia.mobile.android.smslib.util.Log;

/**
 * Retained fragment that registers this device for free messages under a number: a device with a
 * push registration id is registered at once (RegistrationService REGISTER_DEVICE), else the push
 * registration is requested, and the app's GCM intent service registers the device when the id
 * comes. The activity it is attached to gets the task's reports when it implements
 * {@link TaskCallbacks}.
 */
public class RegisterFreeMessageFragment extends Fragment {

	private static final String TAG = "RegisterFreeMessageFragment";
	private static final String ARG_NUMBER = "number";
	/** The push project's sender id; the project number is not part of this source. */
	private static final String GCM_SENDER_ID = "0";

	/**
	 * Reports of the registration task to the activity; caller is this fragment's tag.
	 */
	public interface TaskCallbacks {
		void onPreExecute(String caller);

		void onProgressUpdate(String caller, String... progress);

		void onCancelled(String caller);

		void onPostExecute(String caller, Boolean result);
	}

	/**
	 * Null while detached or when the activity does not implement TaskCallbacks; every report
	 * checks it.
	 */
	private TaskCallbacks callbacks;

	/**
	 * Adds the fragment to the activity, which starts the registration for the number.
	 */
	public static void start(FragmentActivity activity, String number) {
		RegisterFreeMessageFragment fragment = new RegisterFreeMessageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_NUMBER, number);
		fragment.setArguments(args);
		// Added by tag with no container, so it has no UI. commit runs the transaction later, on
		// the main thread.
		activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commit();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callbacks = activity instanceof TaskCallbacks ? (TaskCallbacks) activity : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment is not created again on a configuration change, so the task starts
		// only once per fragment.
		setRetainInstance(true);
		// The application context is passed so the task does not hold on to the activity.
		new RegisterTask(getActivity().getApplicationContext(), getArguments().getString(ARG_NUMBER)).execute();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	private class RegisterTask extends AsyncTask<Void, String, Boolean> {
		private final Context context;
		private final String number;

		RegisterTask(Context context, String number) {
			this.context = context;
			this.number = number;
		}

		@Override
		protected void onPreExecute() {
			if (callbacks != null) {
				callbacks.onPreExecute(TAG);
			}
		}

		/**
		 * @return true when the registration was sent, false when it waits for the push id.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// GCMRegistrar returns an empty string, not null, when no id is stored yet.
			String token = GCMRegistrar.getRegistrationId(context);
			if (token.length() == 0) {
				Log.d(TAG, "requesting push registration");
				// Registration finishes later, and false tells the activity that nothing has been
				// sent yet.
				GCMRegistrar.register(context, GCM_SENDER_ID);
				return false;
			}
			// Runs before the intent is built, which reads RegistrationService's action and extra
			// constants.
			RegistrationService.initConstants();
			// The explicit class sends the intent straight to RegistrationService, with the number
			// and the push id as extras.
			context.startService(new Intent(RegistrationService.ACTION_REGISTER_DEVICE)
					.setClass(context, RegistrationService.class)
					.putExtra(RegistrationService.EXTRA_PHONE_NUMBER, number)
					.putExtra(RegistrationService.EXTRA_GCM_TOKEN, token));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread; when no activity is attached, the result is dropped.
			if (callbacks != null) {
				callbacks.onPostExecute(TAG, result);
			}
		}
	}
}
