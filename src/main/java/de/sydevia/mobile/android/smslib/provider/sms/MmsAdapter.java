/*
 * Shared base for cursor adapters that show SMS and MMS rows in one list. getItemViewType sorts a
 * row into one of four layouts by transport and direction. The two bind methods fill a
 * ViewHolder's slide list for an MMS: bindNotifInd for one not downloaded yet, bindCommonMessage
 * for one whose slides are loaded. Subclasses create the rows and holders and choose which bind
 * method to call.
 */
package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.model.MessageItem;

import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.MmsSlideView;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;

import java.util.Arrays;

/**
 * Base of the message list adapters: row types of SMS and MMS rows and the binding of MMS content.
 */
public abstract class MmsAdapter extends CursorAdapter {

	/** Row types: 0 sent SMS, 1 received SMS, 2 received MMS, 3 sent MMS. */
	private static final int VIEW_TYPE_COUNT = 4;

	/** SMS "type" and MMS "msg_box" value of a received message. */
	private static final int BOX_INBOX = 1;

	public MmsAdapter(Context context, Cursor c) {
		super(context, c);
	}

	public MmsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	/**
	 * Views of one row; each adapter fills the fields its layouts have.
	 */
	protected static class ViewHolder {
		public MessageStateIcon iconState;
		public TextView messageView;
		public View messageContainer;
		public TextView dateView;
		public MmsSlideViewList slideViewList;
		public LinearLayout downloadIndicator;
		public Button downloadButton;
		public CheckBox checkBox;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 to 3, or recycled rows get the wrong
		// layout.
		return VIEW_TYPE_COUNT;
	}

	/**
	 * Cursors without transport_type hold SMS rows; otherwise column 0 holds "sms" or "mms".
	 */
	protected int getItemViewType(Cursor cursor) {
		// The transport_type column marks a mixed SMS/MMS cursor; only then is column 0 read as
		// the transport. For example, an MMS row with msg_box 1 gives 2, and an SMS row with type
		// 2 gives 0.
		boolean isMms = Arrays.asList(cursor.getColumnNames()).contains("transport_type")
				&& "mms".equals(cursor.getString(0));
		if (isMms) {
			return cursor.getInt(cursor.getColumnIndex("msg_box")) == BOX_INBOX ? 2 : 3;
		}
		return cursor.getInt(cursor.getColumnIndex("type")) == BOX_INBOX ? 1 : 0;
	}

	/**
	 * An MMS not downloaded yet: no slides, the download indicator and button. The button hands
	 * the MMS to the device's messaging app.
	 */
	protected void bindNotifInd(ViewHolder holder, final MessageItem messageItem) {
		// Reducing first makes a recycled row that showed several slides show one empty slide.
		holder.slideViewList.reduceSlideViewsToOne();
		holder.slideViewList.getFirstSlideView().hideImage();
		holder.slideViewList.getFirstSlideView().hideText();
		holder.downloadIndicator.setVisibility(View.VISIBLE);
		holder.downloadButton.setVisibility(View.VISIBLE);
		holder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, messageItem.mMessageUri);
				// Set because mContext need not be an Activity, and starting an activity from
				// another context requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * A downloaded MMS: one slide view per slide, each showing its text or image.
	 *
	 * @param isDownloading shows the download indicator over the content
	 */
	protected void bindCommonMessage(ViewHolder holder, MessageItem messageItem, boolean isDownloading) {
		holder.downloadIndicator.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
		holder.downloadButton.setVisibility(View.GONE);
		// Reducing to one view before adding per index keeps no leftover views from a longer
		// message shown in the same recycled row.
		holder.slideViewList.reduceSlideViewsToOne();
		// At least one slide view is always filled, so a message without slides still shows one
		// empty view; e.g. 0 slides gives count 1, with slide null.
		int count = Math.max(1, messageItem.mSlides.size());
		for (int i = 0; i < count; i++) {
			MmsSlideView slideView = holder.slideViewList.getOrAddSlideView(i);
			MessageItem.Slide slide = i < messageItem.mSlides.size() ? messageItem.mSlides.get(i) : null;
			if (slide != null && slide.text != null) {
				slideView.showText(slide.text);
			} else {
				slideView.hideText();
			}
			if (slide != null && slide.image != null) {
				slideView.showImage(slide.image);
			} else {
				slideView.hideImage();
			}
			slideView.getButton().setVisibility(View.GONE);
		}
	}
}
