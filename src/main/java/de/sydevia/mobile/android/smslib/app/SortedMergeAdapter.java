/*
 * Adapter that interleaves the rows of several sorted source adapters into one list in ascending
 * order of each row's comparable value, as a k-way merge. merge builds two parallel index arrays
 * that map each merged position to a source and to a position inside it, and every item, id, view
 * type and view request is delegated through them. One observer is shared by all sources, so any
 * source change rebuilds the whole mapping and any invalidation empties it.
 */
package de.sydevia.mobile.android.smslib.app;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.sydevia.mobile.android.smslib.provider.sms.MmsAdapter;
import de.sydevia.mobile.android.smslib.util.SortedDataAccessAdapter;

import java.util.List;

/**
 * Shows the rows of several message adapters (device SMS, the app's outbox, free messages) as one
 * list, merged by their comparable (the date). Each source keeps its own cursor and ids.
 */
class SortedMergeAdapter<A extends MmsAdapter & SortedDataAccessAdapter<Long>> extends BaseAdapter {

	/**
	 * Held as given; a source's index in this list is the value stored in sourceOf.
	 */
	private final List<A> sources;
	/** For each merged position: the source adapter index and the position inside it. */
	private int[] sourceOf = new int[0];
	/**
	 * Parallel to sourceOf and always the same length; both arrays are replaced, never resized.
	 */
	private int[] positionIn = new int[0];

	SortedMergeAdapter(List<A> sources) {
		this.sources = sources;
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				merge();
				notifyDataSetChanged();
			}

			/**
			 * A source's cursor is gone (closed, possibly by its finalizer): the merged rows are
			 * dropped without reading any cursor.
			 */
			@Override
			public void onInvalidated() {
				sourceOf = new int[0];
				positionIn = new int[0];
				notifyDataSetInvalidated();
			}
		};
		for (A source : sources) {
			source.registerDataSetObserver(observer);
		}
		// Builds the initial mapping, since no change notification has arrived yet.
		merge();
	}

	/**
	 * Each output position takes the source whose next unplaced row has the smallest value; ties
	 * go to the lower source index because only a strictly smaller value replaces the best.
	 * Example: sources with dates [1,5] and [3] give total 3 and the order source 0 pos 0, source
	 * 1 pos 0, source 0 pos 1. Each source must already be sorted ascending for the result to be
	 * sorted.
	 */
	private void merge() {
		int total = 0;
		for (A source : sources) {
			total += source.getCount();
		}
		sourceOf = new int[total];
		positionIn = new int[total];
		// Per source, the position of the next row not yet placed.
		int[] next = new int[sources.size()];
		for (int i = 0; i < total; i++) {
			int best = -1;
			long bestValue = 0;
			for (int s = 0; s < sources.size(); s++) {
				if (next[s] < sources.get(s).getCount()) {
					long value = sources.get(s).getComparableAt(next[s]);
					if (best < 0 || value < bestValue) {
						best = s;
						bestValue = value;
					}
				}
			}
			sourceOf[i] = best;
			// best is never -1 here: while i is below total, at least one source still has rows
			// left.
			positionIn[i] = next[best]++;
		}
	}

	/** The source adapter of a merged position. */
	A getSource(int position) {
		return sources.get(sourceOf[position]);
	}

	/** The position inside its source adapter. */
	int getSourcePosition(int position) {
		return positionIn[position];
	}

	@Override
	public int getCount() {
		return sourceOf.length;
	}

	@Override
	public Object getItem(int position) {
		return getSource(position).getItem(positionIn[position]);
	}

	@Override
	public long getItemId(int position) {
		return getSource(position).getItemId(positionIn[position]);
	}

	@Override
	public int getViewTypeCount() {
		// All sources must share one view type numbering; the count is taken from the first.
		return sources.get(0).getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return getSource(position).getItemViewType(positionIn[position]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView may come from another source's row; matching view types let it be reused.
		return getSource(position).getView(positionIn[position], convertView, parent);
	}
}
