/*
 * Models one text message that stores itself in one of two content providers, chosen by its id and
 * type. An id of -1 means not yet saved, so insertOrUpdateSelf sends it to insertSelf; any other
 * id goes to updateSelf. Outbox and sending messages are written to SMSProvider, and other
 * messages are written to the native store through SMSContentProviderHelper. populateSelf reads
 * ids of -2 or lower from SMSProvider and ids of zero or more from the native store, then fills
 * the fields with fromCursor. toContentValues supplies the column set for SMSProvider writes.
 */
package de.sydevia.mobile.android.smslib.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.provider.sms.SMSContentProviderHelper;
import de.sydevia.mobile.android.smslib.provider.sms.SMSProvider;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

public class SMS implements BaseColumns,IToContentValues,IFromCursor{
	public static final String KEY_TO="address";
	public static final String KEY_FROM="sender";
	public static final String KEY_DATETIME="date";
	public static final String KEY_SENDDATE="sendDate";
	public static final String KEY_TYPE="type";
	public static final String KEY_BODY="body";
	public static final String KEY_THREAD_ID="thread_id";
	public static final String KEY_READ="read";
	public static final String KEY_ISRECOMMENDATION="isRecommendation";
	public static final String KEY_DONTSAVETONATIVE="noNative";
	public static final String ERROR_CODE="error_code";
	
	/**
	 * Maps each type to the integer stored in the type column; valueOf(int) overloads the enum's
	 * valueOf(String) and returns DEFAULT for an unknown code, so 9 becomes DEFAULT.
	 */
	public static enum SMSType{
		DEFAULT(0),
		INBOX(1),
		SENT(2),
		DRAFT(3),
		OUTBOX(4),
		FAILED(5),
		QUEUED(6),
		SENDING(7);
		
		private int typ;
		
		SMSType(int type){
			this.typ=type;
		}
		
		public int getType(){
			return typ;
		}
		
		public static SMSType valueOf(int typ){
			for(SMSType type : SMSType.values()){
				if(type.getType()==typ)
					return type;
			}
			return DEFAULT;
		}
	}
	
	private long id;
	private SMSType type;
	private String to;
	private String from;
	private long dateTime;
	private long sendDate;
	private String body;
	private long thread_id;
	/**
	 * Stored inverted in the noNative column, where true is written as 0.
	 */
	private boolean isNativeSaveable=true;
	
	private boolean isRecommendation;
	
	/**
	 * A thread_id of -1 counts as unset, so toContentValues leaves it out.
	 */
	public SMS(long id){
		this.setId(id);
		this.thread_id=-1;
	}
	
	public SMS(long thread_id,SMSType type,String to,String from,long dateTime,String body){
		this(-1,thread_id,type,to,from,dateTime,body);
	}
	
	/**
	 * The send date starts equal to dateTime, so the native date column gets dateTime unless
	 * setSendDate changes it.
	 */
	public SMS(long id,long thread_id,SMSType type,String to,String from,long dateTime,String body){
		this(id);
		setThread_id(thread_id);
		setType(type);
		setTo(to);
		setFrom(from);
		setDateTime(dateTime);
		setSendDate(dateTime);
		setBody(body);
	}
	
	/**
	 * Setter overload; when false, insertSelf and updateSelf write nothing for messages that are
	 * neither outbox nor sending.
	 */
	public void isNativeSaveable(boolean b){
		isNativeSaveable=b;
	}
	
	public boolean isNativeSaveable(){
		return isNativeSaveable;
	}
	
	/**
	 * The returned id is the one parsed from the insert URI. It stays -1 when a non-outbox message
	 * is not native-saveable or when the native insert throws IllegalArgumentException.
	 */
	public long insertOrUpdateSelf(Context context){
		if(id==-1)insertSelf(context);
		else updateSelf(context);
		return id;
	}
	
	private void insertSelf(Context context){
		Uri uri=null;
		// Outbox and sending messages go to SMSProvider with every toContentValues column plus the
		// two flag columns, which no other path stores.
		if(type==SMSType.OUTBOX || type==SMSType.SENDING){
			ContentValues cv = toContentValues();

			cv.put(SMS.KEY_ISRECOMMENDATION,isRecommendation ? 1 : 0);
			cv.put(SMS.KEY_DONTSAVETONATIVE,isNativeSaveable ? 0 : 1);

			uri=context.getContentResolver().insert(SMSProvider.CONTENT_URI, cv);
			id=Long.valueOf(uri.getLastPathSegment());
		}else if(isNativeSaveable){
			// Recipients are split on commas, passed through NumberUtil.normalizeNumberE164 and
			// rejoined with commas.
			String[] to=NumberUtil.normalizeNumberE164(TextUtils.split(getTo(), ","));
			ContentValues sms=new ContentValues();
			sms.put(SMS.KEY_THREAD_ID, thread_id);
			sms.put(SMS.KEY_TYPE, getType().getType());
			sms.put(SMS.KEY_TO, TextUtils.join(",", to));
			// A nonzero send date takes priority over dateTime for the native date column.
			sms.put(SMS.KEY_DATETIME, getSendDate()==0 ? getDateTime() : getSendDate());
			sms.put(SMS.KEY_BODY, getBody());
			
			try{
				uri=context.getContentResolver().insert(SMSContentProviderHelper.CONTENT_URI_SMS, sms);
				id=Long.valueOf(uri.getLastPathSegment());
				// Notifies both the new message URI and that thread's URI in SMSProvider, so
				// observers of the thread see the change.
				context.getContentResolver().notifyChange(uri, null);
				context.getContentResolver().notifyChange(
						ContentUris.withAppendedId(SMSProvider.CONTENT_URI_THREAD, thread_id), null);
			}catch(IllegalArgumentException e){
				// The failure is only reported, and id is left as it was.
				SmsLibApplication.getInstance().sendSilentReport(e,"Couldn't save SMS");
			}
		}
	}
	private void updateSelf(Context context){
		// Negative ids at or below -2 belong to SMSProvider rows; the type decides whether the row
		// is replaced or updated in place.
		if(id<=-2 && (type!=SMSType.OUTBOX && type!=SMSType.SENDING)){
			/*
			 * If this is the case, the sent sms has been moved from the
			 * outbox to a normal sms (as the sending process has finished).
			 * So we need to delete the SMS first...
			 */
			context.getContentResolver().delete(
					ContentUris.withAppendedId(SMSProvider.CONTENT_URI, id), null,null);
			
			// insertSelf now takes the native branch and replaces id with the new native row id.
			insertSelf(context);
		}else if(id<=-2 && (type==SMSType.OUTBOX || type==SMSType.SENDING)){
			// The message is still pending, so its SMSProvider row is rewritten in place with the
			// same columns an insert would write.
			ContentValues cv = toContentValues();

			cv.put(SMS.KEY_ISRECOMMENDATION,isRecommendation ? 1 : 0);
			cv.put(SMS.KEY_DONTSAVETONATIVE,isNativeSaveable ? 0 : 1);

			context.getContentResolver().update(
					ContentUris.withAppendedId(SMSProvider.CONTENT_URI, id), cv,null,null);
		}else if(isNativeSaveable){
			String[] to=NumberUtil.normalizeNumberE164(TextUtils.split(getTo(), ","));
			ContentValues sms=new ContentValues();
			sms.put(SMS.KEY_THREAD_ID, getThread_id());
			sms.put(SMS.KEY_TYPE, getType().getType());
			sms.put(SMS.KEY_TO, TextUtils.join(",", to));
			sms.put(SMS.KEY_DATETIME, getSendDate()==0 ? getDateTime() : getSendDate());
			sms.put(SMS.KEY_BODY, getBody());
			
			try{
				context.getContentResolver().update(SMSContentProviderHelper.CONTENT_URI_SMS, sms, BaseColumns._ID+"=?", new String[]{String.valueOf(getId())});
			}catch(IllegalArgumentException e){
				SmsLibApplication.getInstance().sendSilentReport(e,"Couldn't update SMS");
			}
		}
	}
	
	/**
	 * Does nothing for id -1; otherwise only the first matching row is read, and the cursor is
	 * closed on every path that opened one.
	 */
	public void populateSelf(Context context){
		ContentResolver cr=context.getContentResolver();
		Cursor cur=null;
		
		if(this.id<=-2){
			Uri uri=ContentUris.withAppendedId(SMSProvider.CONTENT_URI,id);
			cur=cr.query(uri, null, null, null, null);
			if(cur!=null && cur.moveToFirst()) fromCursor(cur);
		}else if(this.id>=0){
			String selection = BaseColumns._ID+"=?";
			String[] selArgs = { String.valueOf(id) };
			cur=cr.query(SMSContentProviderHelper.CONTENT_URI_SMS, null, selection, selArgs, null);
			if(cur!=null && cur.moveToFirst()) fromCursor(cur);
		}
		if(cur!=null) cur.close();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getThread_id() {
		return thread_id;
	}

	public void setThread_id(long thread_id) {
		this.thread_id = thread_id;
	}

	public SMSType getType() {
		return type;
	}

	public void setType(SMSType type) {
		this.type = type;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getDateTime() {
		return dateTime;
	}

	/**
	 * Sets the datetime attribute
	 * 
	 * @param date Value for date
	 */
	public void setDateTime(long date) {
		this.dateTime = date;
	}
	
	/**
	 * When nonzero, it replaces dateTime as the native date value and is stored in SMSProvider's
	 * sendDate column.
	 */
	public void setSendDate(long sendDate){
		this.sendDate=sendDate;
	}
	
	public long getSendDate(){
		return sendDate;
	}
	

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Setter overload for the recommendation flag, which is stored only for outbox and sending
	 * messages.
	 */
	public void isRecommdation(boolean state){
		this.isRecommendation=state;
	}
	
	public boolean isRecommdation(){
		return isRecommendation;
	}
	
	/**
	 * Each column is read only if the cursor has it, so any missing column leaves its field
	 * unchanged.
	 */
	@Override
	public void fromCursor(Cursor cursor) {
		int idxCol;
		
		idxCol=cursor.getColumnIndex(SMS._ID);
		if(idxCol!=-1) this.id=cursor.getLong(idxCol);
		
		// The id was just read, so the two flag columns are read only for SMSProvider rows with
		// ids below -1.
		if(this.id<-1){
			idxCol=cursor.getColumnIndex(SMS.KEY_ISRECOMMENDATION);
			if(idxCol!=-1) isRecommendation=cursor.getInt(idxCol)==1;
			
			idxCol=cursor.getColumnIndex(SMS.KEY_DONTSAVETONATIVE);
			// A stored 0 means the message may be saved natively, which mirrors how insertSelf
			// writes the column.
			if(idxCol!=-1) isNativeSaveable=cursor.getInt(idxCol)==0;
		}
		
		idxCol=cursor.getColumnIndex(SMS.KEY_THREAD_ID);
		if(idxCol!=-1) this.thread_id=cursor.getLong(idxCol);
		
		idxCol=cursor.getColumnIndex(SMS.KEY_TO);
		if(idxCol!=-1) this.to=cursor.getString(idxCol);
		
		idxCol=cursor.getColumnIndex(SMS.KEY_FROM);
		if(idxCol!=-1) this.from=cursor.getString(idxCol);
		
		idxCol=cursor.getColumnIndex(SMS.KEY_BODY);
		if(idxCol!=-1) this.body=cursor.getString(idxCol);
		
		idxCol=cursor.getColumnIndex(SMS.KEY_DATETIME);
		if(idxCol!=-1) this.dateTime=cursor.getLong(idxCol);
		
		idxCol=cursor.getColumnIndex(SMS.KEY_SENDDATE);
		if(idxCol!=-1) this.sendDate=cursor.getLong(idxCol);
		
		idxCol=cursor.getColumnIndex(SMS.KEY_TYPE);
		// An unknown code becomes DEFAULT rather than null.
		if(idxCol!=-1) this.type=SMSType.valueOf(cursor.getInt(idxCol));
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv=new ContentValues();
		if(this.id!=-1) cv.put(SMS._ID, this.id);
		if(this.thread_id!=-1) cv.put(SMS.KEY_THREAD_ID, this.thread_id);
		if(this.to!=null) cv.put(SMS.KEY_TO, this.to);
		if(this.dateTime>0) cv.put(SMS.KEY_DATETIME, this.dateTime);
		if(this.sendDate>0) cv.put(SMS.KEY_SENDDATE, this.sendDate);
		if(this.from!=null) cv.put(SMS.KEY_FROM, this.from);
		if(this.type!=null) cv.put(SMS.KEY_TYPE, this.type.getType());
		if(this.body!=null) cv.put(SMS.KEY_BODY, this.body);
		return cv;
	}

}
