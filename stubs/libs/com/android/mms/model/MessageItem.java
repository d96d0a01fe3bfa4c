package com.android.mms.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.einsundeins.mms.MmsException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the MMS application's MessageItem (not available as a library): reads one MMS row
 * (_id, m_type) of an mms or mms-sms cursor and its parts from content://mms/&lt;id&gt;/part. Each text
 * or image part becomes one slide; the text parts together make the body.
 */
public class MessageItem {

	/** PDU message type of a notification indication (MMS not downloaded yet). */
	public static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;

	/** One slide: a text or an image. */
	public static class Slide {
		public final String text;
		public final Bitmap image;

		Slide(String text, Bitmap image) {
			this.text = text;
			this.image = image;
		}
	}

	public final int mMessageType;
	public final Uri mMessageUri;
	public String mBody;
	public final List<Slide> mSlides = new ArrayList<Slide>();

	private final long mMsgId;

	/**
	 * @param highlight not used: this stand-in highlights nothing
	 */
	public MessageItem(Context context, String type, Cursor cursor, Pattern highlight) throws MmsException {
		if (!"mms".equals(type)) {
			throw new MmsException("not an MMS row: " + type);
		}
		mMsgId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		mMessageType = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
		mMessageUri = ContentUris.withAppendedId(Uri.parse("content://mms"), mMsgId);
		if (mMessageType != MESSAGE_TYPE_NOTIFICATION_IND) {
			readParts(context);
		}
	}

	private void readParts(Context context) {
		Uri partsUri = Uri.withAppendedPath(mMessageUri, "part");
		Cursor parts = context.getContentResolver().query(partsUri, new String[] { "_id", "ct", "text" }, null, null, null);
		if (parts == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		try {
			while (parts.moveToNext()) {
				String contentType = parts.getString(1);
				if ("text/plain".equals(contentType)) {
					String text = parts.getString(2);
					mSlides.add(new Slide(text, null));
					body.append(body.length() > 0 ? "\n" : "").append(text);
				} else if (contentType != null && contentType.startsWith("image/")) {
					Uri partUri = ContentUris.withAppendedId(Uri.parse("content://mms/part"), parts.getLong(0));
					mSlides.add(new Slide(null, readImage(context, partUri)));
				}
			}
		} finally {
			parts.close();
		}
		mBody = body.toString();
	}

	private static Bitmap readImage(Context context, Uri partUri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(partUri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// an unreadable image shows as an empty slide
			return null;
		}
	}

	public long getMessageId() {
		return mMsgId;
	}
}
