/*
 * Binds the same mixed SMS and MMS conversation cursor as a selection list for deleting, with a
 * check box on each row. newView inflates one of four delete layouts by view type and stores a
 * ViewHolder as the view's tag. bindView fills in the date and either the text or the MMS content,
 * then ties the check box to the owner's StateAccessListener. The listener is keyed by message id
 * and by whether the row is an MMS. The owner keeps the checked states, so the adapter holds none
 * itself, and getComparableAt gives a millisecond date for sorting.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.model.MessageItem;
import com.google.android.einsundeins.mms.MmsException;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.util.SortedDataAccessAdapter;
import de.sydevia.mobile.android.smslib.util.Utils;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;

import java.util.Arrays;
import java.util.Date;

/**
 * Manages the list of messages in the message page.
 */
public class SmsMessageDeleteAdapter extends MmsAdapter implements SortedDataAccessAdapter<Long> {
	private final LayoutInflater inflater;

	/**
	 * Source and sink of the check states, consulted on every bind.
	 */
	private final StateAccessListener stateAccess;

	public SmsMessageDeleteAdapter(Activity context, Cursor c, StateAccessListener stateAccess) {
		super(context, c, 0);
		inflater = LayoutInflater.from(context);
        this.stateAccess = stateAccess;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = null;

        // Only the MMS layouts fill slideViewList and the download views.
        int type = getItemViewType(cursor);

		ViewHolder holder = new ViewHolder();

		if (type == 1) { // received text message
			view = inflater.inflate(R.layout.message_thread_delete_received_row, parent, false);
		} else if (type == 0) { // sent text message
			view = inflater.inflate(R.layout.message_thread_delete_row, parent, false);
		} else if (type == 2) { // received MMS
			view = inflater.inflate(R.layout.message_thread_delete_mms_received_row, parent, false);
			holder.slideViewList = (MmsSlideViewList) view.findViewById(R.id.mediaContent);
			holder.downloadIndicator = (LinearLayout) view.findViewById(R.id.downloadIndicator);
			holder.downloadButton = (Button) view.findViewById(R.id.downloadBtn);
		} else if (type == 3) { // sent MMS
			view = inflater.inflate(R.layout.message_thread_delete_mms_row, parent, false);
			holder.slideViewList = (MmsSlideViewList) view.findViewById(R.id.mediaContent);
			holder.downloadIndicator = (LinearLayout) view.findViewById(R.id.downloadIndicator);
			holder.downloadButton = (Button) view.findViewById(R.id.downloadBtn);
		}

        // The check box, date and message views are looked up in every layout.
        holder.checkBox = (CheckBox) view.findViewById(R.id.toDelete);
        holder.dateView = (TextView) view.findViewById(R.id.sendingDate);
		holder.messageView = (TextView) view.findViewById(R.id.message);

		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		final long messageID = cursor.getLong(cursor.getColumnIndex("_id"));
		String type;

		// Without a transport_type column every row is SMS; with it, column 0 holds the type.
		if (!Arrays.asList(cursor.getColumnNames()).contains("transport_type")) {

			type = "sms";
		} else {
			type = cursor.getString(0);
		}


		long dateS;

		// Uses sendDate first, and date when the cursor has no sendDate column.
		try {
			dateS = cursor.getLong(cursor.getColumnIndexOrThrow("sendDate"));
		} catch (IllegalArgumentException e) {
			dateS = cursor.getLong(cursor.getColumnIndex("date"));
		}

		// MMS dates are stored in seconds
		if ("mms".equals(type)) {
			// For example, 1,700,000,000 s becomes 1,700,000,000,000 ms.
			dateS *= 1000;
		}

		Date date = new Date(dateS);
		holder.dateView.setText(Utils.formatDate(context, date));

		if ("sms".equals(type)) {

			String message = cursor.getString(cursor.getColumnIndex("body"));
			holder.messageView.setText(message);

		} else  {

			// Any type other than "sms" is handled as MMS here.
			MessageItem messageItem = null;

			try {
				messageItem = new MessageItem(mContext, type, cursor, null);
			} catch (MmsException e) {
				e.printStackTrace();
			}

			// an unreadable MMS shows only its date and check box
			if (messageItem != null) switch (messageItem.mMessageType) {
				case MessageItem.MESSAGE_TYPE_NOTIFICATION_IND:
					bindNotifInd(holder, messageItem);
					break;
				default:
					bindCommonMessage(holder, messageItem, false);
					break;
			}
		}

		// Copied into a final local so the listener can capture it.
		final String finalType = type;

        // The listener is replaced before setChecked; otherwise a recycled row's old listener
        // would report the new state under the previous row's id. setChecked may then call
        // onChange with the state the owner already holds.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                stateAccess.onChange(messageID, isChecked, "mms".equals(finalType));
            }
        });
        holder.checkBox.setChecked(stateAccess.getState(messageID, "mms".equals(finalType)));
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}

	@Override
	public Long getComparableAt(int i) {
		// Same scaling as the message adapter: types 2 and 3 are MMS dates and are multiplied by
		// 1000.
		Cursor cursor = (Cursor) getItem(i);
		// MMS dates are stored in seconds
		return cursor.getLong(cursor.getColumnIndex("date")) * (getItemViewType(cursor) >= 2 ? 1000 : 1);
	}

    /**
     * Owner keeps the checked state per message id and kind (an SMS and an MMS may share an id)
     * so it survives view recycling.
     */
    public static interface StateAccessListener {

        /**
         * Called when the box's state changes, which can include the setChecked call in bindView.
         */
        public void onChange(long smsId, boolean state, boolean isMms);

        /**
         * Read during bind to restore the box for that message.
         */
        public boolean getState(long smsId, boolean isMms);
    }
}
