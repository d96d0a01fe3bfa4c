/*
 * Starts the picker at the millisecond time passed in EXTRA_DATE, or keeps the picker's own
 * default when none is given. On OK, it returns the chosen minute in local time as milliseconds.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.view.DateTimePicker;

import java.util.Calendar;

/**
 * Lets the user choose a send date and time; the choice goes back in EXTRA_DATE (milliseconds).
 */
public class DatePickerLibActivity extends SherlockFragmentActivity {

	/** Send time in milliseconds, given as the start value and returned as the result. */
	public static final String EXTRA_DATE = "DatePicker.DATE";

	private DateTimePicker picker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_picker);

		picker = (DateTimePicker) findViewById(R.id.dateTimePicker);
		// A missing value reads as 0, and 0 or any negative value counts as no start time.
		long start = getIntent().getLongExtra(EXTRA_DATE, 0);
		if (start > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(start);
			// The month passes through in Calendar's 0-based form, and getMonth is given back to
			// Calendar.set in the same form.
			picker.updateDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		}

		findViewById(R.id.datePickerOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// clear zeroes the seconds and milliseconds, so the result falls exactly on the
				// minute; for example, 14:30 gives a time ending in :00.000.
				cal.clear();
				cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), picker.getCurrentHour(),
						picker.getCurrentMinute());
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATE, cal.getTimeInMillis()));
				finish();
			}
		});
	}
}
