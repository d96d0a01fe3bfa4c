package de.sydevia.mobile.android.smslib.model;

import android.database.Cursor;

/**
 * A model that can be read from a content provider's row.
 */
public interface IFromCursor {

	/**
	 * Reads the columns the cursor has; the others keep their values.
	 */
	void fromCursor(Cursor cursor);
}
