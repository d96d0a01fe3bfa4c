/*
 * Binds a conversation cursor that may mix SMS and MMS rows to list rows with four layouts (sent
 * text, received text, received MMS, sent MMS), chosen by the view type from the base adapter.
 * newView inflates the layout and caches its child views in a ViewHolder stored as the view's tag.
 * bindView reads the transport type and date; for SMS it shows the text with smileys and a
 * send-state icon, and for MMS it hands the content to the base adapter. It then attaches a
 * long-click listener carrying the message id, text and success flag. getComparableAt supplies a
 * millisecond date per row for sorted access.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.model.MessageItem;
import com.google.android.einsundeins.mms.MmsException;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.model.SMS;
import de.sydevia.mobile.android.smslib.util.SortedDataAccessAdapter;
import de.sydevia.mobile.android.smslib.util.TimeUtil;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;
import de.sydevia.mobile.android.smslib.view.OnLongClickWithDataListener;
import de.sydevia.mobile.android.smslib.view.SmileyHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Manages the list of messages in the message page.
 */
public class SmsMessageAdapter extends MmsAdapter implements
		SortedDataAccessAdapter<Long> {
	private static final String TAG = "SmsMessageAdapter";

	private final LayoutInflater inflater;

	/**
	 * Receives a row's LongClickData on long click; it is called from each bound row's listener.
	 */
	private final OnLongClickWithDataListener<LongClickData> itemLongClickWithDataListener;

	/**
	 * Reused on every bind to hold the corrected current time, which is compared against the
	 * message time.
	 */
	private Calendar calendar;

	public SmsMessageAdapter(Context context, Cursor c,
			OnLongClickWithDataListener<LongClickData> itemLongClickWithDataListener) {
		super(context, c);
		this.itemLongClickWithDataListener = itemLongClickWithDataListener;
		inflater = LayoutInflater.from(context);
		this.calendar = Calendar.getInstance();
	}

	/**
	 * Resolves the type from the row at that position, so it matches the layout newView inflated.
	 */
	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = null;

		ViewHolder holder = new ViewHolder();

		// The type picks the layout and which holder fields are filled: iconState only in the sent
		// layouts (0 and 3), and the slide list and download views only in the MMS layouts (2 and
		// 3).
		int type = getItemViewType(cursor);
		switch (type) {
		case 0: // sent text message
			view = inflater.inflate(R.layout.message_thread_row, parent, false);
			holder.iconState = (MessageStateIcon) view
					.findViewById(R.id.iconState);
			holder.messageView = (TextView) view.findViewById(R.id.message);
			// For text rows the message text view itself is the long-click target.
			holder.messageContainer = holder.messageView;
			break;
		case 1: // received text message
			view = inflater.inflate(R.layout.message_thread_received_row,
					parent, false);
			holder.messageView = (TextView) view.findViewById(R.id.message);
			holder.messageContainer = holder.messageView;
			break;
		case 2: // received MMS
			view = inflater.inflate(R.layout.message_thread_mms_received_row,
					parent, false);
			holder.slideViewList = (MmsSlideViewList) view
					.findViewById(R.id.mediaContent);
			holder.downloadIndicator = (LinearLayout) view
					.findViewById(R.id.downloadIndicator);
			holder.downloadButton = (Button) view.findViewById(R.id.downloadBtn);
			holder.messageContainer = view.findViewById(R.id.message_container);
			// For MMS rows messageView points at the first slide's text view.
			holder.messageView = holder.slideViewList.getFirstSlideView()
					.getText();
			break;
		case 3: // sent MMS
			view = inflater.inflate(R.layout.message_thread_mms_row, parent,
					false);
			holder.slideViewList = (MmsSlideViewList) view
					.findViewById(R.id.mediaContent);
			holder.iconState = (MessageStateIcon) view
					.findViewById(R.id.iconState);
			holder.downloadIndicator = (LinearLayout) view
					.findViewById(R.id.downloadIndicator);
			holder.downloadButton = (Button) view.findViewById(R.id.downloadBtn);
			holder.messageContainer = view.findViewById(R.id.message_container);
			holder.messageView = holder.slideViewList.getFirstSlideView()
					.getText();
			break;
		default:
			break;
		}
		// Looked up after the switch for every layout.
		holder.dateView = (TextView) view.findViewById(R.id.sendingDate);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		String type;

		// A cursor without a transport_type column holds only SMS; otherwise column 0 is read as
		// the transport type.
		if (!Arrays.asList(cursor.getColumnNames()).contains("transport_type")) {
			type = "sms";
		} else {
			type = cursor.getString(0);
		}

		Calendar cal = Calendar.getInstance();
		long ts;

		// Prefers sendDate and falls back to date when the cursor lacks that column, since
		// getColumnIndexOrThrow then throws IllegalArgumentException.
		try {
			ts = cursor.getLong(cursor.getColumnIndexOrThrow("sendDate"));
		} catch (IllegalArgumentException e) {
			ts = cursor.getLong(cursor.getColumnIndex("date"));
		}

		// MMS dates are stored in seconds
		if ("mms".equals(type)) {
			// For example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
			ts *= 1000;
		}

		cal.setTimeInMillis(ts);
		holder.dateView.setText(Utils.formatDate(context, new Date(ts)));

		// Reset to grey on every bind because a recycled view may still be red from a failed
		// message.
		holder.dateView.setTextColor(context.getResources()
				.getColor(R.color.text_grey));

		if ("sms".equals(type)) {

			boolean isSuccess = true;

			String message = cursor.getString(cursor.getColumnIndex("body"));

			Spannable spanMessage = SmileyHelper.getSmiledText(context, message);
			holder.messageView.setText(spanMessage);

			int smsType = -1;

			// Received text rows (type 1) have no state icon, so the type column is read only for
			// other rows.
			if (getItemViewType(cursor) != 1) {
				smsType = cursor.getInt(cursor.getColumnIndex("type"));

				SMS.SMSType state = SMS.SMSType.valueOf(smsType);

				// The current time comes from TimeUtil's corrected clock, not from the raw device
				// clock.
				this.calendar.setTimeInMillis(TimeUtil
						.correctedCurrentTimeMillis(context));

				// messages scheduled for the future are shown as queued
                if(calendar.before(cal)) {
                    state = SMS.SMSType.QUEUED;
                }

				// Every branch sets the icon's visibility, so a recycled view never keeps an icon
				// from a previous row.
				switch (state) {

					case SENDING:
						holder.iconState
								.setType(MessageStateIcon.Type.TRANSMITTING);
						holder.iconState.setVisibility(View.VISIBLE);
						break;
					case QUEUED:
						holder.iconState.setType(MessageStateIcon.Type.DELAYED);
						holder.iconState.setVisibility(View.VISIBLE);
						break;
					case OUTBOX:
						holder.iconState.setType(MessageStateIcon.Type.OUTBOX);
						holder.iconState.setVisibility(View.VISIBLE);
						break;
					case FAILED:
						// The failure flag is passed into LongClickData, and the date text is
						// replaced by the error string.
						isSuccess = false;
						holder.dateView.setText(R.string.sendError);
						holder.dateView
								.setTextColor(context.getResources().getColor(
										R.color.error_red));
						holder.iconState
								.setType(MessageStateIcon.Type.ERROR_TRANSMISSION);
						holder.iconState.setVisibility(View.VISIBLE);
						break;
					case SENT:
						holder.iconState.setType(MessageStateIcon.Type.SENT);
						holder.iconState.setVisibility(View.VISIBLE);
						break;

					default:
						holder.iconState.setVisibility(View.GONE);
						break;
				}
			}

			// SMS long-click data comes from the _id and body columns.
			bindLongClick(
					view,
					holder,
					cursor.getLong(cursor.getColumnIndex("_id")),
					message,
					isSuccess
			);

		} else if ("mms".equals(type)) {

			// NOTE: this is only the MMS case

			MessageItem messageItem = null;

			try {
				// MessageItem reads the MMS from the current cursor row.
				messageItem = new MessageItem(mContext, type, cursor, null);
			} catch (MmsException e) {
				e.printStackTrace();
				// an unreadable MMS shows only its date
				return;
			}

			// Notification indications are bound by bindNotifInd, and every other MMS type by
			// bindCommonMessage.
			switch (messageItem.mMessageType) {
				case MessageItem.MESSAGE_TYPE_NOTIFICATION_IND:
					bindNotifInd(holder, messageItem);
					break;
				default:
					bindCommonMessage(holder, messageItem, false);
					break;
			}

			bindLongClick(view, holder, messageItem);
		} else {
			new RuntimeException(
					"this message type is not supported: " + type);
		}

	}

	/**
	 * Uses the MMS id and body; isSuccess is always true here.
	 */
	private void bindLongClick(View view, ViewHolder holder, MessageItem messageItem) {
		bindLongClick(
				view, holder,
				messageItem.getMessageId(),
				messageItem.mBody,
				true
		);
	}

	/**
	 * A fresh listener for each bind captures this row's data and replaces the one a recycled view
	 * carried.
	 */
	private void bindLongClick(View view, ViewHolder holder, final long id, String message, boolean isSuccess) {

		final LongClickData data = new LongClickData();
		data.message = message;
		data.id = id;
		data.isSuccess = isSuccess;

		View.OnLongClickListener longListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				itemLongClickWithDataListener.onLongClick(v, data);
				// Returning true consumes the long click.
				return true;
			}
		};

		// The content area and the whole row trigger the same listener.
		holder.messageContainer.setOnLongClickListener(longListener);
		view.setOnLongClickListener(longListener);
	}

	/**
	 * Sort key is the date in milliseconds, like the shown date.
	 */
	@Override
	public Long getComparableAt(int position) {

		// Reads the date column even where bindView shows sendDate. View types 2 and 3 are MMS, so
		// 1,600,000,000 becomes 1,600,000,000,000 and compares on the same scale as SMS
		// milliseconds.
		Cursor cursor = (Cursor) getItem(position);
		// MMS dates are stored in seconds
		return cursor.getLong(cursor.getColumnIndex("date")) * (getItemViewType(cursor) >= 2 ? 1000 : 1);
	}

	/**
	 * Value handed to the long-click listener; bindLongClick sets message, id and isSuccess.
	 */
	public static class LongClickData {
		public String receivers;
		public String message;
		public long id;
		public boolean isSuccess;
	}
}
