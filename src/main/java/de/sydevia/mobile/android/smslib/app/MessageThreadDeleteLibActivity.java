package de.sydevia.mobile.android.smslib.app;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.provider.sms.SmsMessageDeleteAdapter;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The messages of one conversation (intent data: the thread, see {@link ThreadMessages}) with check
 * boxes; "delete" removes the checked ones and closes the screen.
 */
public class MessageThreadDeleteLibActivity extends SherlockFragmentActivity {

	private ThreadMessages thread;
	private Cursor[] cursors;
	/** Per source: the checked messages, each its id and true for an MMS. */
	private final ArrayList<HashSet<SimpleImmutableEntry<Long, Boolean>>> checked
			= new ArrayList<HashSet<SimpleImmutableEntry<Long, Boolean>>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_thread_delete);

		thread = new ThreadMessages(this, getIntent().getData());
		cursors = thread.query();
		ArrayList<SmsMessageDeleteAdapter> sources = new ArrayList<SmsMessageDeleteAdapter>();
		for (Cursor cursor : cursors) {
			final HashSet<SimpleImmutableEntry<Long, Boolean>> sourceChecked = new HashSet<SimpleImmutableEntry<Long, Boolean>>();
			checked.add(sourceChecked);
			sources.add(new SmsMessageDeleteAdapter(this, cursor, new SmsMessageDeleteAdapter.StateAccessListener() {
				@Override
				public void onChange(long smsId, boolean state, boolean isMms) {
					if (state) {
						sourceChecked.add(new SimpleImmutableEntry<Long, Boolean>(smsId, isMms));
					} else {
						sourceChecked.remove(new SimpleImmutableEntry<Long, Boolean>(smsId, isMms));
					}
				}

				@Override
				public boolean getState(long smsId, boolean isMms) {
					return sourceChecked.contains(new SimpleImmutableEntry<Long, Boolean>(smsId, isMms));
				}
			}));
		}
		ListView list = (ListView) findViewById(R.id.deleteList);
		list.setAdapter(new SortedMergeAdapter<SmsMessageDeleteAdapter>(sources));

		findViewById(R.id.deleteChecked).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int source = 0; source < checked.size(); source++) {
					for (SimpleImmutableEntry<Long, Boolean> entry : checked.get(source)) {
						thread.delete(source, entry.getKey(), entry.getValue());
					}
				}
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		for (Cursor cursor : cursors) {
			cursor.close();
		}
		super.onDestroy();
	}
}
