/*
 * Queries every phone row of the contacts provider, sorted by display name, shows the rows as a
 * multi-select list and returns the checked numbers as the result. Row i of the list and entry i
 * of numbers come from the same cursor row, which is how a checked list position is mapped back to
 * its number.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.mobile.android.smslib.R;

import java.util.ArrayList;

/**
 * Lists the device's contacts that have phone numbers; the checked numbers go back in
 * EXTRA_NUMBERS.
 */
public class ContactSelectionLibActivity extends SherlockFragmentActivity {

	/** The picked phone numbers (String[]). */
	public static final String EXTRA_NUMBERS = "ContactSelection.NUMBERS";

	/**
	 * Runs parallel to the adapter's rows, so an index here equals a list position; a contact with
	 * two numbers therefore appears twice.
	 */
	private final ArrayList<String> numbers = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_selection);

		ArrayList<String> rows = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, Phone.DISPLAY_NAME);
		try {
			while (cursor.moveToNext()) {
				// The list label is the name and the number on two lines; only the number goes
				// into numbers.
				rows.add(cursor.getString(0) + "\n" + cursor.getString(1));
				numbers.add(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}

		final ListView list = (ListView) findViewById(R.id.contactList);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));

		findViewById(R.id.contactSelectionOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> picked = new ArrayList<String>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				// checked also holds positions that were checked and then unchecked, with the
				// value false, which is why valueAt is tested.
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i)) {
						picked.add(numbers.get(checked.keyAt(i)));
					}
				}
				// When nothing is checked, an empty array comes back rather than no extra; leaving
				// with back instead returns no result data.
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_NUMBERS, picked.toArray(new String[picked.size()])));
				finish();
			}
		});
	}
}
