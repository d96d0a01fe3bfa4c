/*
 * Stores verified sender numbers in shared preferences as a string list of E.164 numbers under
 * "verified-numbers". Reads rebuild VerifiedNumber objects and skip entries that fail to parse;
 * writes keep only entries whose isVerified is true. Single-number add and delete read the whole
 * list, change it and write it back only if it changed. Most operations have one overload taking a
 * Context, which fetches the preferences, and one taking preferences or an editor directly.
 */
package de.sydevia.mobile.android.smslib.services.number;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.compatibility.NumberParseException;

import de.sydevia.mobile.android.smslib.model.VerifiedNumber;
import de.sydevia.mobile.android.smslib.model.VerifiedNumberList;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the storage of verified numbers as alternative senders for SMS messages
 * 
 */
public abstract class NumberVerificationServiceHelper {
	

	/**
	 * The private constructor plus the abstract modifier leave the static methods as the only way
	 * in.
	 */
	private NumberVerificationServiceHelper() {
		
	}
	
	public static boolean hasVerifiedSenderNumber(Context context){
		SharedPreferences defaultPreferences = PreferencesHelper.getDefault(context);
		String senderNumber = defaultPreferences.getString("senderNumber", "");
		// An empty or missing sender number returns false without reading the list.
		if (!TextUtils.isEmpty(senderNumber)) {
			VerifiedNumberList verifiedNumbers = readVerifiedNumbers(defaultPreferences);
			VerifiedNumber verifiedNumber = verifiedNumbers.get(senderNumber);
			return verifiedNumber !=null && verifiedNumber.isVerified();
		}
		return false;
	}
	
	public static boolean clearVerifiedNumbers(Context context) {
		SharedPreferences.Editor prefsEditor = PreferencesHelper.getDefault(context).edit();
		clearVerifiedNumbers(prefsEditor);
		// Returns commit's result, true when the removal was written to storage.
		return prefsEditor.commit();
	}
	
	/**
	 * Only stages the removal; the caller must commit or apply the editor.
	 */
	public static void clearVerifiedNumbers(SharedPreferences.Editor prefsEditor) {
		prefsEditor.remove("verified-numbers");
	}

	public static void saveVerifiedNumbers(Context context, VerifiedNumberList verifiedNumbers) {

		SharedPreferences.Editor prefsEditor = PreferencesHelper.getDefault(context).edit();
		saveVerifiedNumbers(prefsEditor, verifiedNumbers);
		prefsEditor.commit();
	}
	
	public static void saveVerifiedNumbers(SharedPreferences.Editor prefsEditor, VerifiedNumberList verifiedNumbers) {
		ArrayList<String> verifiedNumbersString = new ArrayList<String>(verifiedNumbers.size());
		for (VerifiedNumber number : verifiedNumbers) {
			// Pending numbers are dropped: two verified entries and one unverified entry store a
			// two-element list.
			if(number.isVerified()) {
				verifiedNumbersString.add(number.getNumberE164());
			}
		}
		
		PreferencesHelper.putStringList(prefsEditor, "verified-numbers", verifiedNumbersString);
	}

	public static void saveVerifiedNumber(Context context, VerifiedNumber number) {

		SharedPreferences prefs = PreferencesHelper.getDefault(context);
		saveVerifiedNumber(prefs, number);
	}

	public static void saveVerifiedNumber(SharedPreferences prefs, VerifiedNumber number) {

		VerifiedNumberList verifiedNumbersList = readVerifiedNumbers(prefs);

		// A number already contained leaves storage untouched; equality follows
		// VerifiedNumberList.contains.
		if (!verifiedNumbersList.contains(number)) {
			verifiedNumbersList.add(number);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			saveVerifiedNumbers(prefsEditor, verifiedNumbersList);
			prefsEditor.commit();
		}
	}

	public static VerifiedNumberList readVerifiedNumbers(Context context) {
		SharedPreferences prefs = PreferencesHelper.getDefault(context);
		return readVerifiedNumbers(prefs);
	}
	
	public static VerifiedNumberList readVerifiedNumbers(SharedPreferences prefs) {

        VerifiedNumberList verifiedNumberList = new VerifiedNumberList();

        // A NullPointerException during reading keeps the entries added so far and returns that
        // list.
        try {
            List<String> verifiedNumbersString = PreferencesHelper.getStringList(prefs, "verified-numbers");
            for (String number : verifiedNumbersString) {
                try {
                    // A NumberParseException drops only this entry, so one bad value keeps the
                    // others.
                    verifiedNumberList.add(new VerifiedNumber(number, true, false));
                } catch (NumberParseException npe) {
                }
            }
        } catch (NullPointerException npe) {
        }

        return verifiedNumberList;
    }

	public static void deleteVerifiedNumber(Context context, String number) {

		// Uses the "preferences" file in private mode, not the default preferences that
		// PreferencesHelper returns for the other Context overloads.
		SharedPreferences prefs = context.getSharedPreferences(
				"preferences", Context.MODE_PRIVATE);
		deleteVerifiedNumber(prefs, number);
	}

	public static void deleteVerifiedNumber(SharedPreferences prefs, String number) {

		VerifiedNumberList verifiedNumbersList = readVerifiedNumbers(prefs);

		// Removes by the raw string; the list is written back only when remove reports a change.
		if (verifiedNumbersList.remove(number)) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			saveVerifiedNumbers(prefsEditor, verifiedNumbersList);
			prefsEditor.commit();
		}
	}
}
