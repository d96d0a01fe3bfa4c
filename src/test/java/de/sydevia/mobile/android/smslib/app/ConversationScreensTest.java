/*
 * Drives the home overview, message thread and delete screens through Robolectric against device
 * and free-message stores seeded by the helpers below. Each test first writes rows with sms(),
 * freeMessage() or direct provider inserts, then builds the activity so it loads those rows, then
 * reads its list through rows() and text(). sms() returns the thread id the device store assigned,
 * and later inserts use it to map free messages and outbox rows onto that conversation. Screens
 * are checked by the intents they start, the dialogs they open and the rows left in the providers
 * afterwards.
 */
package de.sydevia.mobile.android.smslib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import de.melvovel.mobile.android.sms.R;
import de.melvovel.mobile.android.sms.activities.HomeOverview;
import de.melvovel.mobile.android.sms.activities.MessageThread;
import de.melvovel.mobile.android.sms.activities.MessageThreadDelete;
import de.melvovel.mobile.android.sms.activities.NewMessage;
import de.melvovel.mobile.android.sms.activities.RecommendActivity;
import de.melvovel.mobile.android.sms.activities.Settings;
import de.melvovel.stubs.device.DeviceStandIns;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.services.update.ApplicationUpdateService;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;
import de.sydevia.mobile.android.smslib.view.SmileyHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home overview, message thread and delete screens (with the states of sent messages),
 * started through the app's own activities on the device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreensTest {

	/**
	 * Only the first number gets a contact entry, in the first test; the other stays unknown, so
	 * its row shows the bare number.
	 */
	private static final String ANNA = "+491701111111";
	private static final String OTHER = "+491702222222";

	/**
	 * Resolver of the Robolectric application, shared by all helpers; it reaches both the device
	 * SMS store and the app's own providers.
	 */
	private ContentResolver resolver;

	@Before
	public void setUp() {
		// Done before the resolver is taken and before any test inserts a row.
		DeviceStandIns.register();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The same number appears as receiver in freeMessage() and as sender of the failed free
		// message in the state test.
		PreferencesHelper.putIntoDefault(RuntimeEnvironment.getApplication(), "senderNumber", "+491709999999");
	}

	/** Stores a device SMS; returns its thread id. */
	private long sms(String address, String body, long date, int type) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		// The type is the Telephony message type; the tests use 1 for received, 2 for sent and 5
		// for failed.
		values.put("type", type);
		// The thread id is not passed in but assigned by the store on insert, so it is read back
		// from the new row; the tests need it to put free messages and outbox rows into the same
		// conversation.
		Uri uri = resolver.insert(Telephony.Sms.CONTENT_URI, values);
		Cursor c = resolver.query(uri, new String[] { "thread_id" }, null, null, null);
		c.moveToFirst();
		long thread = c.getLong(0);
		c.close();
		return thread;
	}

	/**
	 * Stores a free message in the app's provider. With a null smsThread the free thread stands
	 * alone on the home list; with an SMS thread id the row carries sms_thread_id, and the home
	 * list and thread screen merge it into that SMS conversation.
	 */
	private void freeMessage(long freeThread, Long smsThread, String sender, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("thread_id", freeThread);
		values.put("sender", sender);
		values.put("receiver", "+491709999999");
		values.put("body", body);
		values.put("send_timestamp", date);
		if (smsThread != null) {
			values.put("sms_thread_id", smsThread);
		}
		resolver.insert(FreeMessageProvider.CONTENT_URI, values);
	}

	/**
	 * Builds every row straight from the adapter with no view to reuse, so each call gives new
	 * views showing the adapter's current data; a second call after a change therefore sees what
	 * the screen itself kept.
	 */
	private static List<View> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		ArrayList<View> rows = new ArrayList<View>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/**
	 * Trimmed so surrounding whitespace does not break equality checks; an id missing from the row
	 * throws a NullPointerException instead of failing an assertion.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	/**
	 * Counts rows for any URI with no selection; used on the device conversation URI after a
	 * delete.
	 */
	private int count(Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void homeListsConversationsAndOpensThreadAndScreens() {
		DeviceStandIns.addContact("Anna", ANNA);
		long annaThread = sms(ANNA, "Hello Anna", 1000, 1);
		sms(OTHER, "Hi unknown", 2000, 2);
		// a free-message thread shows (and sorts by) its newest message
		freeMessage(7, null, "+491703333333", "older free", 1500);
		freeMessage(7, null, "+491703333333", "free hi", 3000);
		// Free thread 8 carries the SMS thread id, so it merges into that conversation instead of
		// making a fourth row.
		freeMessage(8, annaThread, ANNA, "free from Anna", 500);

		HomeOverview home = Robolectric.buildActivity(HomeOverview.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.threadList);
		List<View> rows = rows(list);
		// Three rows, newest first: free thread 7 by its message at 3000, the unknown number's SMS
		// at 2000, then the merged conversation by its SMS at 1000, which is newer than the mapped
		// free message at 500.
		assertEquals(3, rows.size());
		// With no contact for this number the raw sender number stands as the name.
		assertEquals("+491703333333", text(rows.get(0), R.id.threadName));
		assertEquals("free hi", text(rows.get(0), R.id.threadText));
		assertEquals(OTHER, text(rows.get(1), R.id.threadName));
		assertEquals("Hi unknown", text(rows.get(1), R.id.threadText));
		// the mapped free-message thread joins Anna's SMS thread; the newer text shows
		assertEquals("Anna", text(rows.get(2), R.id.threadName));
		assertEquals("Hello Anna", text(rows.get(2), R.id.threadText));

		// Clicking the merged row opens the thread screen on the SMS thread URI, not on free
		// thread 8.
		list.performItemClick(rows.get(2), 2, 0);
		Intent thread = shadowOf(home).getNextStartedActivity();
		assertEquals(MessageThread.class.getName(), thread.getComponent().getClassName());
		assertEquals(MessageSender.getThreadUri(annaThread), thread.getData());
		// A free-only row instead opens the free-message provider's thread URI ending in its
		// thread id 7.
		list.performItemClick(rows.get(0), 0, 0);
		assertEquals(Uri.withAppendedPath(FreeMessageProvider.CONTENT_URI_THREAD, "7"),
				shadowOf(home).getNextStartedActivity().getData());

		// Each menu entry is checked by the next intent the activity started; help is matched only
		// by its action, taken from ApplicationConstants.
		shadowOf(home).clickMenuItem(R.id.menuNewMessage);
		assertEquals(NewMessage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.menuSettings);
		assertEquals(Settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.menuRecommend);
		assertEquals(RecommendActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.menuHelp);
		assertEquals(ApplicationConstants.getInstance().getIntentAction("HELP"),
				shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void homeShowsUpdateNoticeOnceAndDebugMenuWhenDebuggable() {
		// Seeds an update notice in the update service's preferences; the next-check time at the
		// largest long keeps that time from ever lying in the past.
		PreferencesHelper.get(RuntimeEnvironment.getApplication(), ApplicationUpdateService.PREFERENCES).edit()
				.putInt("appUpdateStatus", 1).putString("appUpdateTitle", "New version")
				.putString("appUpdateMessage", "Please update").putLong("appUpdateNextChecked", Long.MAX_VALUE).commit();
		// The debuggable flag is what adds the debug entry to the options menu checked below.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

		HomeOverview home = Robolectric.buildActivity(HomeOverview.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.updateNotice).getVisibility());
		assertEquals("Please update", text(home.findViewById(R.id.updateNotice), R.id.updateNoticeText));
		home.findViewById(R.id.updateNoticeStore).performClick();
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		// A menu built by hand and filled through onCreatePanelMenu, so the debug entry can be
		// read as its last item together with its sub-menu.
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem debug = menu.getItem(menu.size() - 1);
		assertEquals(home.getString(R.string.home_menu_debug), debug.getTitle());
		assertEquals("Show SmsPopup", debug.getSubMenu().getItem(0).getTitle());

		// an optional update is told once
		HomeOverview again = Robolectric.buildActivity(HomeOverview.class).setup().get();
		// A second home screen on the same preferences hides the notice, so the first showing must
		// have recorded it.
		assertEquals(View.GONE, again.findViewById(R.id.updateNotice).getVisibility());
	}

	@Test
	public void threadShowsMessagesInDateOrderWithActionsAndDeleteMenu() {
		// Messages come from three stores: device SMS at 1000 and 4000, the app's outbox at 2000
		// and a mapped free message at 3000; the list must interleave them by date.
		long thread = sms(ANNA, "first :)", 1000, 1);
		sms(ANNA, "fourth", 4000, 2);
		ContentValues outbox = new ContentValues();
		outbox.put("thread_id", thread);
		outbox.put("address", ANNA);
		outbox.put("body", "second");
		outbox.put("date", 2000);
		// Type 4 is the outbox type; this row goes into the app's SMSProvider, not the device
		// store, with the thread id set by hand.
		outbox.put("type", 4);
		resolver.insert(SMSProvider.CONTENT_URI, outbox);
		freeMessage(5, thread, ANNA, "third", 3000);

		// The thread screen takes its conversation from the intent's data URI.
		Intent start = new Intent().setData(MessageSender.getThreadUri(thread));
		MessageThread screen = Robolectric.buildActivity(MessageThread.class, start).setup().get();
		List<View> rows = rows((ListView) screen.findViewById(R.id.messageList));
		String[] expected = { "first :)", "second", "third", "fourth" };
		assertEquals(expected.length, rows.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], text(rows.get(i), R.id.message));
		}
		// the smiley shown as an image, the text as written
		Spanned smiled = (Spanned) ((TextView) rows.get(0).findViewById(R.id.message)).getText();
		assertEquals("first :)", smiled.toString());
		assertEquals(1, smiled.getSpans(0, smiled.length(), SmileyHelper.SmileySpan.class).length);

		// long press: copy, forward, delete; delete removes the device SMS
		rows.get(0).performLongClick();
		ShadowAlertDialog actions = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Items in order copy, forward, delete, so index 2 is delete.
		assertEquals(3, actions.getItems().length);
		actions.clickOnItem(2);
		// The device conversation held two SMS, at 1000 and 4000; the outbox and free rows live in
		// other providers, so deleting the first leaves one.
		assertEquals(1, count(Uri.parse("content://sms/conversations/" + thread)));

		// The delete menu hands the same thread URI on to the delete screen.
		shadowOf(screen).clickMenuItem(R.id.menuDelete);
		Intent delete = shadowOf(screen).getNextStartedActivity();
		assertEquals(MessageThreadDelete.class.getName(), delete.getComponent().getClassName());
		assertEquals(start.getData(), delete.getData());
	}

	@Test
	public void sentOutboxAndFailedSmsShowTheirState() {
		// Rows by date: received at 1000, sent at 2000, failed SMS (type 5) at 3000, failed free
		// message at 3500, outbox at 4000.
		long thread = sms(ANNA, "got it", 1000, 1);
		sms(ANNA, "sent one", 2000, 2);
		sms(ANNA, "failed one", 3000, 5);
		ContentValues outbox = new ContentValues();
		outbox.put("thread_id", thread);
		outbox.put("address", ANNA);
		outbox.put("body", "on its way");
		outbox.put("date", 4000);
		outbox.put("type", 4);
		resolver.insert(SMSProvider.CONTENT_URI, outbox);
		// A free message sent by the owner, marked FAILED and mapped onto the SMS thread so it
		// shows in the same list.
		ContentValues failedFree = new ContentValues();
		failedFree.put("thread_id", 9);
		failedFree.put("sms_thread_id", thread);
		failedFree.put("sender", "+491709999999");
		failedFree.put("receiver", ANNA);
		failedFree.put("body", "free failed");
		failedFree.put("send_timestamp", 3500);
		failedFree.put("message_state", "FAILED");
		resolver.insert(FreeMessageProvider.CONTENT_URI, failedFree);

		MessageThread screen = Robolectric.buildActivity(MessageThread.class,
				new Intent().setData(MessageSender.getThreadUri(thread))).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.messageList);
		List<View> rows = rows(list);
		// The received row at index 0 has no state icon view at all, while every row the owner
		// sent shows one.
		assertEquals(null, rows.get(0).findViewById(R.id.iconState));
		for (int i = 1; i < 5; i++) {
			assertEquals(View.VISIBLE, rows.get(i).findViewById(R.id.iconState).getVisibility());
		}
		// Rows 2 and 3 are the failed SMS and the failed free message; both show the error text
		// where the sending date would be.
		assertEquals(screen.getString(R.string.sendError), text(rows.get(2), R.id.sendingDate));
		assertEquals(screen.getString(R.string.sendError), text(rows.get(3), R.id.sendingDate));

		// a failed SMS sent again leaves the open list
		rows.get(2).performLongClick();
		// A failed row offers four actions, one more than the three of the row long-pressed in the
		// date-order test; index 3 sends it again.
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Idling the main looper lets the resend's work posted there run before the list is read
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		// Rows are built anew from the adapter so the check sees the list after the resend; no row
		// may still pair that text with the error.
		for (View row : rows(list)) {
			assertTrue(!text(row, R.id.message).equals("failed one")
					|| !text(row, R.id.sendingDate).equals(screen.getString(R.string.sendError)));
		}

		// a reply goes to the outbox of the thread (free-message mode is off)
		((EditText) screen.findViewById(R.id.replyText)).setText("my reply");
		screen.findViewById(R.id.replySend).performClick();
		// Sorted by _id: outbox ids count down with each insert, as the outbox test in
		// ProvidersTest shows, so the latest row, the reply, comes first ahead of the earlier
		// outbox message.
		Cursor out = resolver.query(SMSProvider.CONTENT_URI, new String[] { "body", "type" }, "thread_id=?",
				new String[] { Long.toString(thread) }, "_id");
		assertTrue(out.moveToFirst());
		assertEquals("my reply", out.getString(0));
		out.close();
	}

	@Test
	public void mmsRowsShowTheirSlidesOrTheDownload() {
		// The text SMS at 1000 ms sorts before both MMS.
		long thread = sms(ANNA, "text first", 1000, 1);
		ContentValues pdu = new ContentValues();
		pdu.put("thread_id", thread);
		pdu.put("m_type", 132);
		pdu.put("date", 2);
		// The insert returns the PDU's URI, under which its text part is stored.
		Uri received = resolver.insert(Uri.parse("content://mms/inbox"), pdu);
		ContentValues part = new ContentValues();
		part.put("ct", "text/plain");
		part.put("text", "picture text");
		resolver.insert(Uri.withAppendedPath(received, "part"), part);
		// The second PDU gets no part, so its row shows the download button instead of a text.
		pdu.put("m_type", 130);
		pdu.put("date", 3);
		resolver.insert(Uri.parse("content://mms/inbox"), pdu);
		// MMS dates are in seconds: the free message goes between the two MMS
		freeMessage(5, thread, ANNA, "free between", 2500);

		// Dates of 2 s and 3 s read as 2000 and 3000 ms, so the free message at 2500 lands between
		// them: rows are SMS, text MMS, free message, download MMS.
		MessageThread screen = Robolectric.buildActivity(MessageThread.class,
				new Intent().setData(MessageSender.getThreadUri(thread))).setup().get();
		List<View> rows = rows((ListView) screen.findViewById(R.id.messageList));
		assertEquals(4, rows.size());
		assertEquals("picture text", text(rows.get(1), R.id.message));
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.downloadBtn).getVisibility());
		assertEquals("free between", text(rows.get(2), R.id.message));
		assertEquals(View.VISIBLE, rows.get(3).findViewById(R.id.downloadBtn).getVisibility());
	}

	@Test
	public void deleteScreenDeletesCheckedAndKeepsOthers() {
		// Three device SMS at 1000, 2000 and 3000 ms and an MMS at 4 s, that is 4000 ms, so the
		// MMS is row 3.
		long thread = sms(ANNA, "one", 1000, 1);
		sms(ANNA, "two", 2000, 2);
		sms(ANNA, "three", 3000, 1);
		// an MMS with the same id as "one" stays unchecked
		ContentValues pdu = new ContentValues();
		pdu.put("thread_id", thread);
		pdu.put("m_type", 130);
		pdu.put("date", 4);
		resolver.insert(Uri.parse("content://mms/inbox"), pdu);

		MessageThreadDelete screen = Robolectric.buildActivity(MessageThreadDelete.class,
				new Intent().setData(MessageSender.getThreadUri(thread))).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.deleteList);
		List<View> rows = rows(list);
		((CheckBox) rows.get(0).findViewById(R.id.toDelete)).setChecked(true);
		((CheckBox) rows.get(2).findViewById(R.id.toDelete)).setChecked(true);
		// A fresh row for the MMS reads the checks the screen kept; it stays unchecked though row
		// 0 with the same id was checked, so checks tell SMS and MMS apart.
		assertFalse(((CheckBox) rows(list).get(3).findViewById(R.id.toDelete)).isChecked());
		// Rows 0 and 2 are checked, so one and three go and two remains.
		screen.findViewById(R.id.deleteChecked).performClick();

		Cursor left = resolver.query(Telephony.Sms.CONTENT_URI, new String[] { "body" }, null, null, null);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals("two", left.getString(0));
		left.close();
		// The unchecked MMS is still there.
		assertEquals(1, resolver.query(Uri.parse("content://mms"), null, null, null, null).getCount());
		// After deleting, the screen closes itself.
		assertTrue(screen.isFinishing());
	}
}
