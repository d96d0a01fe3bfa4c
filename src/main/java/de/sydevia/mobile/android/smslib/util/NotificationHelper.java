/*
 * Posts message notifications under three fixed ids, one per kind, so each new post replaces the
 * previous one of its kind. Each public method chooses the title, text, count and the activity a
 * tap opens, using the thread and overview classes the caller passes in. All of them then go
 * through the private notify, which sets up the channel, wraps the intent in a PendingIntent and
 * posts it.
 */
package de.sydevia.mobile.android.smslib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.MessageSender;

import java.util.HashSet;

/**
 * Posts the notifications for new SMS, MMS and free messages. A click opens the message thread
 * when the new messages belong to one thread, else the home overview.
 */
public final class NotificationHelper {

	private static final String TAG = "NotificationHelper";

	private static final String CHANNEL_ID = "messages";

	private static final int ID_SMS = 1;
	private static final int ID_MMS = 2;
	private static final int ID_FREEMESSAGE = 3;

	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private NotificationHelper() {
	}

	/**
	 * Notifies about the unread SMS in the device inbox, or removes the notification when there
	 * are none.
	 */
	public static void notifyNewMessages(Context context, Class<?> messageThreadClass, Class<?> homeOverviewClass) {
		// Unread inbox rows come back newest first, so the first row supplies the thread, address
		// and text that are shown.
		Cursor cursor = context.getContentResolver().query(SMS_INBOX,
				new String[] { "thread_id", "address", "body" }, "read = ?", new String[] { "0" }, "date DESC");
		try {
			// With no unread SMS left, any earlier SMS notification is removed.
			if (!cursor.moveToFirst()) {
				getManager(context).cancel(ID_SMS);
				return;
			}
			long threadId = cursor.getLong(0);
			String address = cursor.getString(1);
			String body = cursor.getString(2);
			HashSet<Long> threads = new HashSet<Long>();
			// Collects the distinct thread ids to tell whether all unread messages share one
			// thread.
			do {
				threads.add(cursor.getLong(0));
			} while (cursor.moveToNext());
			int count = cursor.getCount();

			Intent open = threads.size() == 1
					? new Intent(context, messageThreadClass).setData(MessageSender.getThreadUri(threadId))
					: new Intent(context, homeOverviewClass);
			// One message shows the sender's contact name or number; several show a counted
			// string, so 3 unread rows give notification_new_messages formatted with 3.
			String title = count == 1 ? getName(context, address)
					: context.getString(R.string.notification_new_messages, count);
			notify(context, ID_SMS, title, body, count, open);
		} finally {
			cursor.close();
		}
	}

	/** Notifies about a new MMS of the given thread (0: thread unknown). */
	public static void notifyNewMms(Context context, long threadId, Class<?> messageThreadClass, Class<?> homeOverviewClass) {
		// An id of 0 or less falls back to the overview.
		Intent open = threadId > 0
				? new Intent(context, messageThreadClass).setData(MessageSender.getThreadUri(threadId))
				: new Intent(context, homeOverviewClass);
		notify(context, ID_MMS, context.getString(R.string.notification_new_mms), null, 1, open);
	}

	/**
	 * Notifies about new free messages from a sender.
	 *
	 * @param count
	 *            the messages still waiting at the service (shown when above 0).
	 * @return false when notifications are off ("notifyNewSms") and nothing was posted.
	 */
	public static boolean notifyNewMessages(Context context, int count, String sender, Uri conversationUri,
			Class<?> messageThreadClass, Class<?> homeOverviewClass) {
		// The notifyNewSms setting counts as on when it was never set.
		if (!PreferencesHelper.getDefault(context).getBoolean("notifyNewSms", true)) {
			return false;
		}
		Intent open = conversationUri != null
				? new Intent(context, messageThreadClass).setData(conversationUri)
				: new Intent(context, homeOverviewClass);
		// The title is the sender's contact name or the sender as given; notify shows the count
		// only when it is above 1.
		notify(context, ID_FREEMESSAGE, getName(context, sender),
				context.getString(R.string.notification_new_freemessage), count, open);
		return true;
	}

	public static void playSoundDefaultNotification(Context context) {
		Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	/**
	 * Falls back to the number itself when no contact name is found.
	 */
	private static String getName(Context context, String number) {
		String name = ContactsHelper.getDisplayNameByNumber(context, number);
		return name != null ? name : number;
	}

	@SuppressWarnings("deprecation")
	private static void notify(Context context, int id, String title, String text, int number, Intent open) {
		NotificationManager manager = getManager(context);
		Notification.Builder builder;
		// From Android O on, a notification needs a channel, created here on first use and reused
		// afterwards; older versions get sound, vibration and light through DEFAULT_ALL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
		}
		// A PendingIntent fired from the notification has no calling activity, so the intent asks
		// for a new task.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id doubles as the request code, so the three kinds keep separate
		// pending intents; FLAG_UPDATE_CURRENT refreshes a matching earlier one instead of keeping
		// its old extras.
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// A single message shows no badge number.
		if (number > 1) {
			builder.setNumber(number);
		}
		Log.d(TAG, "notify " + id + ": " + title);
		manager.notify(id, builder.build());
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
