/*
 * A list adapter that also gives a comparable key for each row position, so rows from several
 * adapters can be ordered against each other.
 */
package de.sydevia.mobile.android.smslib.util;

import android.widget.ListAdapter;

/**
 * An adapter whose rows can be merged with other adapters' rows in order: each row has a sort key
 * (the message adapters use the date).
 */
public interface SortedDataAccessAdapter<T extends Comparable<T>> extends ListAdapter {

	T getComparableAt(int position);
}
