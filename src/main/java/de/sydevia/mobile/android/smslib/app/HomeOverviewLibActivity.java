/*
 * Builds one list of conversations from two sources whenever the screen resumes or a watched
 * provider changes. SMS/MMS threads come from the Telephony provider first. Free-message threads
 * follow; each is merged into the SMS row it maps to or added as a row of its own. The list is
 * then sorted newest first. onResume registers the content observers and the update receiver and
 * onPause removes them, so no reload runs while the screen is paused. Subclasses decide, through
 * the abstract onStart methods, where rows and menu items lead.
 */
package de.sydevia.mobile.android.smslib.app;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.util.ContactsHelper;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.MessageThreadIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * The conversations: the device's SMS/MMS threads and the free-message threads (a free-message
 * thread mapped to an SMS thread shows as one conversation), newest first; the menu and the
 * update notice.
 */
public abstract class HomeOverviewLibActivity extends SherlockFragmentActivity {

	/** appUpdateStatus values ApplicationUpdateService writes. */
	private static final int UPDATE_OPTIONAL = 1;
	/**
	 * Any other nonzero status is news without an update; showUpdateNotice hides the store button
	 * for it.
	 */
	private static final int UPDATE_FORCED = 2;

	/**
	 * Holds the sorted conversations; loadConversations replaces its whole content on each reload.
	 */
	private ArrayAdapter<Conversation> adapter;

	/**
	 * The Handler is created while the activity is being constructed on the UI thread, so onChange
	 * and the reload run on that thread.
	 */
	private final ContentObserver messagesObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			loadConversations();
		}
	};

	/**
	 * Active only while the screen is resumed; it redraws the notice when new update information
	 * is announced.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showUpdateNotice();
		}
	};

	/** One row of the list. */
	private static class Conversation {
		/**
		 * The thread URI opened on a tap: either a Telephony thread or a free-message thread.
		 */
		Uri uri;
		/**
		 * Comma-separated numbers, which are turned into names only when the row is drawn.
		 */
		String address;
		String text;
		long date;
		/**
		 * The SMS thread's message count from the provider; freeMessageCount is filled in from the
		 * free-message thread merged into it.
		 */
		int smsCount;
		int freeMessageCount;

		/**
		 * For example, 1 SMS and 0 free messages gives SINGLE_SMS, 3 and 0 gives MULTI_SMS, 0 and
		 * 2 gives MULTI_FREEMESSAGE, and 2 and 1 gives MULTI_MIX; an empty thread with 0 and 0
		 * falls through to MULTI_SMS.
		 */
		MessageThreadIcon.Type getIconType() {
			if (smsCount + freeMessageCount == 1) {
				return smsCount == 1 ? MessageThreadIcon.Type.SINGLE_SMS : MessageThreadIcon.Type.SINGLE_FREEMESSAGE;
			} else if (freeMessageCount == 0) {
				return MessageThreadIcon.Type.MULTI_SMS;
			}
			return smsCount == 0 ? MessageThreadIcon.Type.MULTI_FREEMESSAGE : MessageThreadIcon.Type.MULTI_MIX;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_overview);

		// The resource id 0 is never used, because getView inflates its own row layout.
		adapter = new ArrayAdapter<Conversation>(this, 0) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// A recycled row is reused when the list supplies one, so inflation happens only
				// for new rows.
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.home_overview_row, parent, false);
				}
				Conversation conversation = getItem(position);
				((MessageThreadIcon) view.findViewById(R.id.threadIcon)).setType(conversation.getIconType());
				((TextView) view.findViewById(R.id.threadName)).setText(getDisplayName(conversation.address));
				((TextView) view.findViewById(R.id.threadText)).setText(conversation.text);
				((TextView) view.findViewById(R.id.threadDate)).setText(
						Utils.formatDate(HomeOverviewLibActivity.this, new Date(conversation.date)));
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.threadList);
		list.setEmptyView(findViewById(R.id.threadListEmpty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The intent's data is the row's thread URI, and the subclass sets the target
				// activity before the intent is started.
				intent.setData(adapter.getItem(position).uri);
				onStartMessageThreadActivity(intent);
				startActivity(intent);
			}
		});
		findViewById(R.id.updateNoticeStore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStartMarketPage();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passing true also reports changes to descendant URIs, so a change to any single message
		// triggers a full reload.
		getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, messagesObserver);
		getContentResolver().registerContentObserver(FreeMessageProvider.CONTENT_URI, true, messagesObserver);
		// Only senders that hold the app's BROADCAST permission can reach this receiver, and
		// RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
		registerReceiver(updateReceiver,
				new IntentFilter(ApplicationConstants.getInstance().getNewForceUpdateAvailableBroadcast()),
				ApplicationConstants.getInstance().getPermission(ApplicationPermission.BROADCAST), null,
				Context.RECEIVER_NOT_EXPORTED);
		// The list is reloaded on every resume, because the observers were off while the screen
		// was paused.
		loadConversations();
		checkForUpdate();
		showUpdateNotice();
	}

	@Override
	protected void onPause() {
		// A single unregister call removes the observer from both URIs it was registered for.
		getContentResolver().unregisterContentObserver(messagesObserver);
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	private void loadConversations() {
		// Keyed by SMS thread id, so a free-message thread can find the row it belongs to.
		HashMap<Long, Conversation> smsThreads = new HashMap<Long, Conversation>();
		ArrayList<Conversation> conversations = new ArrayList<Conversation>();

		// The "simple" query asks the Telephony provider for the thread table's own columns;
		// recipient_ids holds space-separated canonical address ids.
		Cursor threads = getContentResolver().query(
				Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(),
				new String[] { "_id", "recipient_ids", "message_count", "date", "snippet" }, null, null, null);
		try {
			while (threads.moveToNext()) {
				Conversation conversation = new Conversation();
				conversation.uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threads.getLong(0));
				conversation.address = getAddresses(threads.getString(1));
				conversation.smsCount = threads.getInt(2);
				conversation.date = threads.getLong(3);
				conversation.text = threads.getString(4);
				smsThreads.put(threads.getLong(0), conversation);
				conversations.add(conversation);
			}
		} finally {
			threads.close();
		}

		// The own number is used below to decide which side of a free message is the other party.
		String ownNumber = ThreadMessages.ownNumber(this);
		// with MAX() in the projection SQLite takes a thread's other columns from its newest message
		ArrayList<String> projection = new ArrayList<String>(Arrays.asList(FreeMessageProvider.PROJECTION_THREADS));
		projection.add("MAX(" + FreeMessageProvider.TABLE_NAME_FREEMESSAGES + ".send_timestamp)");
		Cursor freeThreads = getContentResolver().query(FreeMessageProvider.CONTENT_URI_THREAD,
				projection.toArray(new String[projection.size()]), null, null, null);
		try {
			while (freeThreads.moveToNext()) {
				String sender = freeThreads.getString(freeThreads.getColumnIndex("sender"));
				long date = freeThreads.getLong(freeThreads.getColumnIndex("send_timestamp"));
				// sms_thread_id is null when a free-message thread has no SMS thread; in that
				// case, and when the id has no row in smsThreads, the free-message thread gets a
				// row of its own.
				int smsThreadColumn = freeThreads.getColumnIndex("sms_thread_id");
				Conversation conversation = freeThreads.isNull(smsThreadColumn) ? null
						: smsThreads.get(freeThreads.getLong(smsThreadColumn));
				if (conversation == null) {
					conversation = new Conversation();
					conversation.uri = ContentUris.withAppendedId(FreeMessageProvider.CONTENT_URI_THREAD,
							freeThreads.getLong(freeThreads.getColumnIndex("thread_id")));
					// When the newest message was sent from this device, the other party is its
					// receiver; otherwise it is the sender.
					conversation.address = ThreadMessages.isOwn(ownNumber, sender)
							? freeThreads.getString(freeThreads.getColumnIndex("receiver")) : sender;
					conversations.add(conversation);
				}
				conversation.freeMessageCount = freeThreads.getInt(freeThreads.getColumnIndex("message_count"));
				// The newer side supplies the date and the snippet, and on equal dates the free
				// message wins; for example, an SMS at 1000 and a free message at 1500 show the
				// free message's body and the date 1500.
				if (date >= conversation.date) {
					conversation.date = date;
					conversation.text = freeThreads.getString(freeThreads.getColumnIndex("body"));
				}
			}
		} finally {
			freeThreads.close();
		}

		Collections.sort(conversations, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				// Comparing b before a gives descending order, newest first, and Long.compare
				// avoids the overflow a subtraction could cause.
				return Long.compare(b.date, a.date);
			}
		});
		// The adapter's content is swapped in full; with the adapter's default notify setting,
		// each of these calls refreshes the list.
		adapter.clear();
		adapter.addAll(conversations);
	}

	/** The numbers of a thread's space-separated recipient ids, comma-separated. */
	private String getAddresses(String recipientIds) {
		ArrayList<String> numbers = new ArrayList<String>();
		// An empty id string splits into no items, which gives an empty address.
		for (String id : TextUtils.split(recipientIds, " ")) {
			// Runs one provider query per id; an id without a row is skipped.
			Cursor c = getContentResolver().query(Uri.parse("content://mms-sms/canonical-address/" + id),
					new String[] { "address" }, null, null, null);
			try {
				if (c.moveToFirst()) {
					numbers.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return TextUtils.join(",", numbers);
	}

	/** Contact names where known, else the numbers. */
	private String getDisplayName(String addresses) {
		ArrayList<String> names = new ArrayList<String>();
		// Runs one contacts lookup per number every time a row is drawn.
		for (String number : TextUtils.split(addresses, ",")) {
			String name = ContactsHelper.getDisplayNameByNumber(this, number);
			names.add(name != null ? name : number);
		}
		// For example, "111,222" where only 111 belongs to contact A gives "A, 222".
		return TextUtils.join(", ", names);
	}

	/** Starts the update check when its time has come. */
	private void checkForUpdate() {
		SharedPreferences preferences = PreferencesHelper.get(this, ApplicationUpdateService.PREFERENCES);
		ApplicationUpdateService.resetIfNeeded(this, preferences);
		// A time that was never stored reads as 0, so the first resume always starts a check.
		if (preferences.getLong("appUpdateNextChecked", 0) <= System.currentTimeMillis()) {
			SmsLibApplication.getInstance().startService(new Intent(ApplicationUpdateService.ACTION_PULL_UDPATE));
		}
	}

	/**
	 * Shows the stored update information: a forced update every time, other news once; the store
	 * button only for an update.
	 */
	private void showUpdateNotice() {
		SharedPreferences preferences = PreferencesHelper.get(this, ApplicationUpdateService.PREFERENCES);
		int status = preferences.getInt("appUpdateStatus", 0);
		// For example, status 2 shows on every resume, status 1 or any other nonzero value shows
		// until appUpdateNotified is true, and status 0 never shows.
		boolean show = status == UPDATE_FORCED || (status != 0 && !preferences.getBoolean("appUpdateNotified", false));
		findViewById(R.id.updateNotice).setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			((TextView) findViewById(R.id.updateNoticeTitle)).setText(preferences.getString("appUpdateTitle", null));
			((TextView) findViewById(R.id.updateNoticeText)).setText(preferences.getString("appUpdateMessage", null));
			boolean isUpdate = status == UPDATE_OPTIONAL || status == UPDATE_FORCED;
			findViewById(R.id.updateNoticeStore).setVisibility(isUpdate ? View.VISIBLE : View.GONE);
			// The notice is marked as shown at once, so the next resume hides news that is not
			// forced; commit writes the value synchronously.
			preferences.edit().putBoolean("appUpdateNotified", true).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menuNewMessage, Menu.NONE, R.string.menu_new_message);
		menu.add(Menu.NONE, R.id.menuSettings, Menu.NONE, R.string.newmessage_menu_settings);
		menu.add(Menu.NONE, R.id.menuRecommend, Menu.NONE, R.string.newmessage_menu_recommend);
		menu.add(Menu.NONE, R.id.menuHelp, Menu.NONE, R.string.home_menu_help);
		// Tests the debuggable flag of the application info, so that release builds never get the
		// debug submenu.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			onCreateOptionsDebugMenu(menu.addSubMenu(R.string.home_menu_debug));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		// The settings and recommend screens may return false to handle the item themselves; new
		// message and help are always started.
		boolean start = true;
		if (item.getItemId() == R.id.menuNewMessage) {
			onStartNewMessageActivity(intent);
		} else if (item.getItemId() == R.id.menuSettings) {
			start = onStartSettingsActivity(intent);
		} else if (item.getItemId() == R.id.menuRecommend) {
			start = onStartRecommendActivity(intent);
		} else if (item.getItemId() == R.id.menuHelp) {
			// Help is reached by its action alone, so the system resolves which activity handles
			// it.
			intent.setAction(ApplicationConstants.getInstance().getIntentAction("HELP"));
		} else {
			// Items not handled here go to the superclass and start nothing.
			return super.onOptionsItemSelected(item);
		}
		if (start) {
			startActivity(intent);
		}
		return true;
	}

	/** Points the intent (data: the conversation) at the app's message thread screen. */
	protected abstract void onStartMessageThreadActivity(Intent intent);

	/** Points the intent at the app's new-message screen. */
	protected abstract void onStartNewMessageActivity(Intent intent);

	/** Opens the app's page in the store. */
	protected abstract void onStartMarketPage();

	/** @return true to start the settings the intent now points at */
	protected abstract boolean onStartSettingsActivity(Intent intent);

	/** @return true to start the recommend screen the intent now points at */
	protected abstract boolean onStartRecommendActivity(Intent intent);

	/** Fills the debug submenu, shown in a debuggable app only. */
	protected void onCreateOptionsDebugMenu(SubMenu aMenu) {
	}
}
