/*
 * Content provider over SQLite tables for free messages, their per-receiver delivery states, and
 * two tables that map message threads and messages to SMS thread and SMS ids. initConstants builds
 * the authority, content URIs and MIME types from ApplicationConstants. onPrepareUriMatcher
 * registers path patterns under match codes, and getType, query, insert, bulkInsert, update and
 * delete each switch on those codes. Writes go through the inherited database field after
 * makeDatabaseWriteable. Deleting a message or thread first removes its mapping rows through
 * nested calls to delete. Changes are announced to observers through the content resolver.
 */
package de.sydevia.mobile.android.smslib.provider.freemessage;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.provider.AbstractProvider;
import de.sydevia.mobile.android.smslib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class FreeMessageProvider extends AbstractProvider  {
	
	
	/**
	 * Null until initConstants runs, which the constructor does; the content URIs below stay null
	 * until then as well.
	 */
	public static String AUTHORITY;
	/**
	 * Suffix appended to the provider auth base from ApplicationConstants; with a base X,
	 * AUTHORITY becomes X.freemessage.FreeMessageProvider.
	 */
	private static String AUTH			= ".freemessage.FreeMessageProvider"; 
	
    /**
     * Table names also serve as URI path segments and as MIME type suffixes, so renaming one
     * changes the public URIs and types.
     */
    public static final String TABLE_NAME_FREEMESSAGES		= "freemessages";
    public static final String TABLE_NAME_STATES			= "freemessageStates";
    public static final String TABLE_NAME_SMS_THREAD_MAPPING = "freemessagesSmsThreadMapping";
    public static final String TABLE_NAME_SMS_MAPPING = "freemessagesSmsMapping";
	
	/**
	 * Match codes for the URI matcher; the codes 1 (all messages) and 2 (one message) are used as
	 * literals, so these values must stay clear of them.
	 */
	private static final int MANY_THREADS 			= 3;
	private static final int ONE_THREAD				= 4;
	private static final int ONE_MESSAGESTATE 		= 5;
	private static final int MANY_MESSAGESTATES		= 6;
	private static final int MANY_THREADSTATES		= 7;
	private static final int MANY_SMS_THREAD_MAPPINGS		= 8;
	private static final int MANY_SMS_MAPPINGS		= 9;
	
	/**
	 * Path segment that selects the thread views; it follows a table name in URIs and follows a
	 * dot in MIME types.
	 */
	private static final String THREAD = "thread";
	
    /**
     * All assigned by initConstants; before that, notifications and returned URIs would use null.
     */
    public static Uri CONTENT_URI = null;
    public static Uri CONTENT_URI_THREAD = null;
    public static Uri CONTENT_URI_MESSAGESTATES = null;
    public static Uri CONTENT_URI_THREADSTATES = null;
    public static Uri CONTENT_URI_SMS_THREAD_MAPPING = null;
    public static Uri CONTENT_URI_SMS_MAPPING = null;
	   
	/**
	 * Placeholders replaced by initConstants, which prefixes each with the dir or item MIME base;
	 * DIR and ITEM start out equal and differ only by that prefix afterwards.
	 */
	public static  String CONTENT_TYPE_DIR				= "freemessages";
	public static  String CONTENT_TYPE_ITEM				= "freemessages";
	public static  String CONTENT_TYPE_THREADS			= "freemessages.thread";
	public static  String CONTENT_TYPE_THREAD			= "freemessages.thread";
	public static  String CONTENT_TYPE_STATE			= "freemessageStates";
	public static  String CONTENT_TYPE_MESSAGESTATES	= "freemessageStates";
	public static  String CONTENT_TYPE_THREADSTATES		= "freemessageStates.thread";
	public static  String CONTENT_TYPE_SMS_THREAD_MAPPINGS		= "freemessagesSmsThreadMapping";
	public static  String CONTENT_TYPE_SMS_MAPPINGS		= "freemessagesSmsMapping";
	
    /**
     * Columns are qualified by table because queries join freemessages with the thread mapping;
     * sms_thread_id comes through a LEFT JOIN and is null for threads without a mapping row.
     */
    public static final String[] PROJECTION_MESSAGES = new String[] {TABLE_NAME_FREEMESSAGES+"._id",
																     TABLE_NAME_FREEMESSAGES+".sender",
																     TABLE_NAME_FREEMESSAGES+".receiver",
																     TABLE_NAME_FREEMESSAGES+".body",
																     TABLE_NAME_FREEMESSAGES+".message_state",
																     TABLE_NAME_FREEMESSAGES+".send_timestamp",
																     TABLE_NAME_SMS_THREAD_MAPPING+".sms_thread_id"};
    
    
    /**
     * Single aggregate column counting message ids under the alias message_count.
     */
    public static final String[] PROJECTION_COUNT_THREAD_MESSAGES = new String[] {"count"+"("+TABLE_NAME_FREEMESSAGES+"._id"+")"+" as message_count"};
    
    /**
     * Default projection for the thread list; query groups it by thread_id and appends a COUNT(*)
     * column.
     */
    public static final String[] PROJECTION_THREADS = new String[] {TABLE_NAME_FREEMESSAGES+"._id",
															     	TABLE_NAME_FREEMESSAGES+".thread_id",
															     	TABLE_NAME_FREEMESSAGES+".sender",
															     	TABLE_NAME_FREEMESSAGES+".receiver",
															     	TABLE_NAME_FREEMESSAGES+".body",
															     	TABLE_NAME_FREEMESSAGES+".send_timestamp",
															     	TABLE_NAME_SMS_THREAD_MAPPING+".sms_thread_id"};
    
    /**
     * State columns only; default for the states of one message.
     */
    public static final String[] PROJECTION_STATE = new String[] {TABLE_NAME_STATES+"._id",
																  TABLE_NAME_STATES+".receiver",
																  TABLE_NAME_STATES+".uri",
																  TABLE_NAME_STATES+".delivery_state",
																  TABLE_NAME_STATES+".timestamp",
																  TABLE_NAME_STATES+".freemessage_id"};
    
    /**
     * State columns plus the joined message and SMS thread columns; default for a single state,
     * whose query joins all three tables.
     */
    public static final String[] PROJECTION_STATE_AND_MESSAGE = new String[] {TABLE_NAME_STATES+"._id",
    																		  TABLE_NAME_STATES+".receiver",
    																		  TABLE_NAME_STATES+".uri",
    																		  TABLE_NAME_STATES+".delivery_state",
    																		  TABLE_NAME_STATES+".timestamp",
    																		  TABLE_NAME_STATES+".freemessage_id",
    																		  																	  
																					TABLE_NAME_FREEMESSAGES+".thread_id",
																			     	TABLE_NAME_FREEMESSAGES+".sender",
																			     	TABLE_NAME_FREEMESSAGES+".receiver",
																			     	TABLE_NAME_FREEMESSAGES+".body",
																			     	TABLE_NAME_FREEMESSAGES+".send_timestamp",
																			     	TABLE_NAME_SMS_THREAD_MAPPING+".sms_thread_id"};
    
    /**
     * Default columns when reading the SMS thread mapping table.
     */
    public static final String[] PROJECTION_SMS_THREAD_MAPPING = new String[] {TABLE_NAME_SMS_THREAD_MAPPING+".freemessage_thread_id",
    																		   TABLE_NAME_SMS_THREAD_MAPPING+".sms_thread_id"};

    /**
     * Default columns when reading the SMS message mapping table.
     */
    public static final String[] PROJECTION_SMS_MAPPING = new String[] {TABLE_NAME_SMS_MAPPING+".freemessage_id",
    																		   TABLE_NAME_SMS_MAPPING+".sms_id"};

    /**
     * Default constructor.
     */
    public FreeMessageProvider() {
        super();
        // Fills the static authority, URIs and MIME types that the URI matcher, getType and
        // notifications read.
        initConstants();
    }
   
    
    /**
     * Static and overwrites shared fields; results depend only on ApplicationConstants, so later
     * calls reproduce the same values.
     */
    public static void initConstants(){
		ApplicationConstants appConst	= ApplicationConstants.getInstance();
		AUTHORITY	= appConst.getProviderAuthBase()+AUTH;
		CONTENT_URI							= getProviderContentUri(AUTHORITY, TABLE_NAME_FREEMESSAGES);
		// These paths line up with the patterns in onPrepareUriMatcher, for example
		// freemessages/thread for the thread list.
		CONTENT_URI_THREAD					= getProviderContentUri(AUTHORITY, TABLE_NAME_FREEMESSAGES+"/"+THREAD); 
		CONTENT_URI_MESSAGESTATES 			= getProviderContentUri(AUTHORITY, TABLE_NAME_STATES);
		CONTENT_URI_THREADSTATES 			= getProviderContentUri(AUTHORITY, TABLE_NAME_STATES+"/"+THREAD);
		CONTENT_URI_SMS_THREAD_MAPPING 		= getProviderContentUri(AUTHORITY, TABLE_NAME_SMS_THREAD_MAPPING);
		CONTENT_URI_SMS_MAPPING 			= getProviderContentUri(AUTHORITY, TABLE_NAME_SMS_MAPPING);
		    
		// Each type is built from its table name, so running this twice gives the same values.
		CONTENT_TYPE_DIR					= appConst.getProviderMimeTypeDirBase()	+TABLE_NAME_FREEMESSAGES;
		// Item types use the item MIME base and collection types the dir base; otherwise the
		// suffixes mirror the table names.
		CONTENT_TYPE_ITEM					= appConst.getProviderMimeItemTypeBase()+TABLE_NAME_FREEMESSAGES;
		CONTENT_TYPE_THREADS				= appConst.getProviderMimeTypeDirBase() +TABLE_NAME_FREEMESSAGES+"."+THREAD;      
		CONTENT_TYPE_THREAD					= appConst.getProviderMimeItemTypeBase()+TABLE_NAME_FREEMESSAGES+"."+THREAD;
		CONTENT_TYPE_STATE					= appConst.getProviderMimeItemTypeBase()+TABLE_NAME_STATES;
		CONTENT_TYPE_MESSAGESTATES			= appConst.getProviderMimeTypeDirBase()+TABLE_NAME_STATES;
		CONTENT_TYPE_THREADSTATES  			= appConst.getProviderMimeTypeDirBase()+TABLE_NAME_STATES+"."+THREAD;
		CONTENT_TYPE_SMS_THREAD_MAPPINGS	= appConst.getProviderMimeTypeDirBase()+TABLE_NAME_SMS_THREAD_MAPPING;
		CONTENT_TYPE_SMS_MAPPINGS			= appConst.getProviderMimeTypeDirBase()+TABLE_NAME_SMS_MAPPING;
	}
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareUriMatcher(UriMatcher uriMatcher) {
		
		// 1: all messages, 2: a single message
		uriMatcher.addURI(AUTHORITY, TABLE_NAME_FREEMESSAGES, 1);
        // "#" matches one numeric segment, so freemessages/5 gives code 2 while
        // freemessages/thread is caught only by the literal pattern below.
        uriMatcher.addURI(AUTHORITY, TABLE_NAME_FREEMESSAGES +"/#", 2);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME_FREEMESSAGES +"/"+THREAD, MANY_THREADS);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME_FREEMESSAGES +"/"+THREAD+"/#", ONE_THREAD);
        // freemessageStates/thread/7 selects the states of thread 7, freemessageStates/7 the
        // states of message 7, and freemessageStates/12/34 one state whose uri column is "12/34".
        uriMatcher.addURI(AUTHORITY, TABLE_NAME_STATES+ "/"+THREAD+"/#",MANY_THREADSTATES );
        uriMatcher.addURI(AUTHORITY, TABLE_NAME_STATES+ "/#",  MANY_MESSAGESTATES);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME_STATES+ "/#/#",ONE_MESSAGESTATE);
        // The mapping tables are reachable only as whole tables; callers narrow them with their
        // own selection.
        uriMatcher.addURI(AUTHORITY, TABLE_NAME_SMS_THREAD_MAPPING,  MANY_SMS_THREAD_MAPPINGS);
        uriMatcher.addURI(AUTHORITY, TABLE_NAME_SMS_MAPPING,  MANY_SMS_MAPPINGS);
	}

   /**
	 * {@inheritDoc}
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;
		
		// A URI with no registered pattern throws instead of yielding a null type.
		switch(getUriMatcher().match(uri)){
			case 2:
				 type = CONTENT_TYPE_ITEM; break;
			case 1:            
	            type = CONTENT_TYPE_DIR; break;
			case MANY_THREADS:            
	            type = CONTENT_TYPE_THREADS; break;	
			case ONE_THREAD:            
	            type = CONTENT_TYPE_THREAD; break;	
	        case ONE_MESSAGESTATE:            
	            type = CONTENT_TYPE_STATE; break;
	        case MANY_MESSAGESTATES:            
	            type = CONTENT_TYPE_MESSAGESTATES; break;
	        case MANY_THREADSTATES:            
	            type = CONTENT_TYPE_THREADSTATES; break;
	        case MANY_SMS_THREAD_MAPPINGS:            
	            type = CONTENT_TYPE_SMS_THREAD_MAPPINGS; break;
	        case MANY_SMS_MAPPINGS:            
	            type = CONTENT_TYPE_SMS_MAPPINGS; break;
	        default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return type;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Prepares the shared database field before any branch writes to it.
		makeDatabaseWriteable();
		int count;
	    Uri contentUri = null;
	    String delete = null;
	    // Each branch sets count and the URI to notify when rows were removed.
	    switch(getUriMatcher().match(uri)){
			case 1:
				// Deletes matching message rows directly with the caller's filter, without the
				// mapping cleanup done for a single message or thread.
				count = database.delete(TABLE_NAME_FREEMESSAGES, where, whereArgs); 			
							contentUri	= CONTENT_URI;
							break;
			case 2:
					// Segment 1 is the numeric id in freemessages/<id>; the matcher allows only
					// digits there, and it is placed into the SQL text directly.
					String id = uri.getPathSegments().get(1);
					String messageFieldID = "freemessage_id";
					// Nested delete through the SMS mapping URI removes this message's mapping
					// rows first and notifies that URI if any went.
					this.delete(CONTENT_URI_SMS_MAPPING, messageFieldID+"=?", new String[]{id});
					delete = "_id" +"="+ id;
								
					// The caller's filter is ANDed on; whereArgs bind only its placeholders since
					// the id is inline. Example: id 5 with where "body=?" gives "_id=5 AND
					// (body=?)".
					if (!TextUtils.isEmpty(where)) {
		                delete = delete + " AND (" + where + ")";
		            }
		           
		            count 		= database.delete(TABLE_NAME_FREEMESSAGES, delete, whereArgs);
				
								contentUri	= CONTENT_URI;
								break;
			case ONE_THREAD:
		            
					// Thread id from the last segment of freemessages/thread/<id>, digits only by
					// the matcher pattern.
					String threadId = uri.getLastPathSegment();
					delete = "thread_id" +"="+ threadId;
					String[] messagesThreadProj = {"_id"};
					// Reads the ids of the thread's messages so their SMS mapping rows can go
					// before the messages themselves.
					Cursor messagesThreadCur = database.query(TABLE_NAME_FREEMESSAGES, messagesThreadProj, delete, null, null, null, null);	
					try{
						if(messagesThreadCur.moveToFirst()) {
							// One placeholder per row: for three rows the loop builds
							// "freemessage_id IN (?,?,?)", adding the closing bracket and leaving
							// once the array is full.
							String[] deleteMessageCollection = new String[messagesThreadCur.getCount()];
							int i=0;
							String threadFreemessageFieldID = "freemessage_id";
							String deleteMappers = threadFreemessageFieldID+" IN (";
							do{
								deleteMappers += "?";
								deleteMessageCollection[i]=Long.toString(messagesThreadCur.getLong(0));
								i++;
								if(i<deleteMessageCollection.length){
									deleteMappers += ",";
								}else{
									deleteMappers += ")";
									break;
								}
								
							}while(messagesThreadCur.moveToNext());
							this.delete(CONTENT_URI_SMS_MAPPING, deleteMappers, deleteMessageCollection);
						}
					}finally{
						// Closes the cursor even if the nested delete throws.
						messagesThreadCur.close();
					}
					String smsThreadFieldID = "freemessage_thread_id";
					// The thread's SMS thread mapping is removed whether or not the thread had
					// messages.
					this.delete(CONTENT_URI_SMS_THREAD_MAPPING, smsThreadFieldID+"=?", new String[]{threadId});
					if (!TextUtils.isEmpty(where)) {
		                delete = delete + " AND (" + where + ")";
		            }
					// Message rows go last; the caller's filter applies only to this step, not to
					// the mapping deletes above.
					count 		= database.delete(TABLE_NAME_FREEMESSAGES, delete, whereArgs);
								contentUri 	= CONTENT_URI_THREAD;
								break;
			case ONE_MESSAGESTATE:
					Log.d("AbstractProvider","delete state "+uri);
					// A state is identified by its uri column; freemessageStates/12/34 deletes the
					// row whose uri is '12/34'.
					delete = "uri" +"='"+ getLastTwoPathSegements(uri)+"'";
		            if (!TextUtils.isEmpty(where)) {
		                delete = delete + " AND (" + where + ")";
		            }
					count 		= database.delete(TABLE_NAME_STATES, delete, whereArgs);
								contentUri 	= CONTENT_URI_MESSAGESTATES;
								break;
			case MANY_MESSAGESTATES:
					String messageId = uri.getLastPathSegment();
					// Removes every state row belonging to the message id in the last segment.
					delete = "freemessage_id" +"="+ messageId;
		            if (!TextUtils.isEmpty(where)) {
		                delete = delete + " AND (" + where + ")";
		            }
					count 		= database.delete(TABLE_NAME_STATES, delete, whereArgs);
								contentUri 	= CONTENT_URI_MESSAGESTATES;
								break;
			case MANY_THREADSTATES:
					// The subquery picks the states whose message belongs to the thread; the
					// message rows themselves remain.
					delete = "freemessage_id IN (SELECT _id FROM " + TABLE_NAME_FREEMESSAGES + " WHERE thread_id" +"="+ uri.getLastPathSegment() + ")";
		            if (!TextUtils.isEmpty(where)) {
		                delete = delete + " AND (" + where + ")";
		            }
					count 		= database.delete(TABLE_NAME_STATES, delete, whereArgs);
								contentUri 	= CONTENT_URI_THREADSTATES;
								break;
			case MANY_SMS_THREAD_MAPPINGS:
				// Caller's filter is used unchanged; a null where removes every row of the mapping
				// table.
				count = database.delete(TABLE_NAME_SMS_THREAD_MAPPING, where, whereArgs);
							contentUri	= CONTENT_URI_SMS_THREAD_MAPPING;
							break;
			case MANY_SMS_MAPPINGS:
				count = database.delete(TABLE_NAME_SMS_MAPPING, where, whereArgs);
							contentUri	= CONTENT_URI_SMS_MAPPING;
							break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
	    }

	    // Notifies only when something was removed; nested deletes above notify their own URIs.
	    if (count > 0) {
            getContext().getContentResolver().notifyChange(contentUri, null);
        }
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		makeDatabaseWriteable();
		Uri insertUri = null;
		long rowID = -1;
		switch(getUriMatcher().match(uri)){
			// An item URI falls through to the collection case: any id in it is ignored and the
			// row id comes from the upsert.
			case 2:
			case 1:	
							rowID = insertFreemessageWithoutNotify(uri, values, database);
							// The returned id may belong to an existing message updated through
							// the uri key rather than a new row.
							insertUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
							
							// The helper has already removed "uri" and "sms_thread_id" from values
							// but leaves thread_id, so thread 7 notifies freemessages/thread/7.
							if(values.containsKey("thread_id")){
								Uri uriForThread = ContentUris.withAppendedId(CONTENT_URI_THREAD, values.getAsLong("thread_id"));
								getContext().getContentResolver().notifyChange(uriForThread, null);
							}
									
							break;
			case ONE_MESSAGESTATE:
						rowID = insertStateWithoutNotify(uri, values, database);
						// The result is the states URI plus the state's uri value, e.g. "12/34"
						// gives freemessageStates/12/34, which matches the single-state pattern.
						insertUri = Uri.withAppendedPath(CONTENT_URI_MESSAGESTATES, values.getAsString("uri"));
									break;
			case MANY_MESSAGESTATES:	
					String _id = uri.getLastPathSegment();
					// The message id from the path overrides any freemessage_id the caller
					// supplied.
					values.put("freemessage_id", _id);
					rowID = insertStateWithoutNotify(uri, values, database);
					insertUri = Uri.withAppendedPath(CONTENT_URI_MESSAGESTATES, values.getAsString("uri"));
								break;
			case MANY_SMS_THREAD_MAPPINGS:	
					// REPLACE resolves a unique-constraint conflict by replacing the old row; the
					// row id is not used and the table URI is returned.
					database.insertWithOnConflict(TABLE_NAME_SMS_THREAD_MAPPING, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					insertUri = CONTENT_URI_SMS_THREAD_MAPPING;
							break;
			case MANY_SMS_MAPPINGS:	
					database.insertWithOnConflict(TABLE_NAME_SMS_MAPPING, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					insertUri = CONTENT_URI_SMS_MAPPING;
							break;
			default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		
		
		// Reached by every supported branch, since the default branch throws first.
		getContext().getContentResolver().notifyChange(uri, null);
		return insertUri;
		
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		makeDatabaseWriteable();
		int count = 0;
		database.beginTransaction();
		try{
			switch(getUriMatcher().match(uri)){
				case 1:	
								for (ContentValues cv : values)
				                {
									try{
										// Same upsert-by-uri logic as insert, but without
										// per-thread notifications.
										insertFreemessageWithoutNotify(uri, cv, database);
									
										count++;
									}catch (SQLException e) {
										// A row that fails is logged and skipped, so the result
										// counts only stored rows and the other rows still commit.
										Log.w("AbstractProvider",e.getMessage());
									}
				                }
								break;
				case MANY_SMS_THREAD_MAPPINGS:
					for (ContentValues cv : values)
	                {
						try{
							database.insertWithOnConflict(TABLE_NAME_SMS_THREAD_MAPPING, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
							count++;
						}catch (SQLException e) {
							Log.w("AbstractProvider",e.getMessage());
						}
	                }
					break;
				case MANY_SMS_MAPPINGS:
					for (ContentValues cv : values)
	                {
						try{
							database.insertWithOnConflict(TABLE_NAME_SMS_MAPPING, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
							count++;
						}catch (SQLException e) {
							Log.w("AbstractProvider",e.getMessage());
						}
	                }
					break;
				default:
	                throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
			// Reached only when the switch finished, which marks the transaction for commit.
			database.setTransactionSuccessful();
		}catch (Exception e) {
			// Any other exception, including the unsupported-URI one, is logged and thrown on;
			// setTransactionSuccessful was skipped, so the transaction is rolled back.
			Log.w("AbstractProvider",uri.toString()+" "+e.getMessage());
			throw e;
		}finally{
			// Commits when marked successful and rolls back otherwise; observers of the URI are
			// notified in both cases.
			database.endTransaction();
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}
	
	/**
	 * Upserts a state row with REPLACE; a non-positive row id becomes an SQLException that insert
	 * passes on to the caller.
	 */
	private long insertStateWithoutNotify(Uri uri, ContentValues values, SQLiteDatabase database){
		Log.d("AbstractProvider","state insert "+values.toString());
		long rowID = -1;
		rowID = database.insertWithOnConflict(TABLE_NAME_STATES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			
		if (rowID <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		return rowID;
	}
	
	/**
	 * Inserts a message or, when values carry a "uri" key, updates the message already linked to a
	 * state with that uri; it mutates the caller's values by removing "uri" and "sms_thread_id".
	 */
	private long insertFreemessageWithoutNotify(Uri uri, ContentValues values, SQLiteDatabase database){
		Log.d("AbstractProvider","Freemessage insert "+values.toString());
		long rowID = -1;
		
		//Look for a row _id for the supplied uri key
		if (values.containsKey("uri")) {
			Cursor cur=null;
			String[] proj = { TABLE_NAME_FREEMESSAGES+"._id" };
			String where = TABLE_NAME_STATES+".uri=?";
			String[] args = { values.getAsString("uri") };

			// The filter on the states table turns the LEFT JOIN into a match on existing state
			// rows; only the first match is used.
			cur = database.query(TABLE_NAME_FREEMESSAGES + " LEFT JOIN " + TABLE_NAME_STATES + " ON (" + TABLE_NAME_FREEMESSAGES + "._id=" + TABLE_NAME_STATES + ".freemessage_id)" , proj, where, args, null, null, null);
			try {
				if (cur.moveToFirst()) {
					rowID = cur.getInt(cur.getColumnIndex("_id"));
				}
			} finally {
				cur.close();
			}
			// Removed so the key is not written into the message row.
			values.remove("uri");
		}
		
		// Runs before the write so values no longer carry sms_thread_id when they reach the
		// messages table.
		addSmsThreadMapping(values);
		if(rowID != -1){
			int updatedRows = database.update(TABLE_NAME_FREEMESSAGES, values, TABLE_NAME_FREEMESSAGES+"._id=?", new String[]{Long.toString(rowID)});
			// Anything but exactly one updated row is treated as failure and ends in the exception
			// below.
			if(updatedRows != 1){
				rowID = -1;
			}
			
		}else{
			rowID = database.insert(TABLE_NAME_FREEMESSAGES, null, values);
		}

		// insert returns -1 on failure, which this check turns into an SQLException.
		if (rowID <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		return rowID;
	}
	
	/**
	 * Builds the FROM clause, default projection, filter and order for each code; query and
	 * queryJoinAttachments share it through the builder they pass.
	 */
	private Cursor query(SQLiteQueryBuilder qb, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		Log.d("AbstractProvider","Freemessage query "+uri.toString());
		// Cursors observe the requested URI unless a branch widens this to a collection URI.
		Uri contentUri	= uri;
		String groupBy = null;
		// Set for codes whose default sort must not use freemessages.send_timestamp; the mapping
		// tables do not join freemessages at all.
		boolean minorOrder = false;

		
		switch(getUriMatcher().match(uri)){
			case 1:	
					// LEFT JOIN keeps messages whose thread has no SMS mapping, with sms_thread_id
					// null.
					qb.setTables(TABLE_NAME_FREEMESSAGES + " LEFT JOIN " + TABLE_NAME_SMS_THREAD_MAPPING + " ON (" + TABLE_NAME_FREEMESSAGES + ".thread_id=" + TABLE_NAME_SMS_THREAD_MAPPING + ".freemessage_thread_id)");	
					if (projection == null) {
						projection = PROJECTION_MESSAGES;
					}
							contentUri	= CONTENT_URI;
							break;
			case 2:
					// SQLiteQueryBuilder ANDs this clause with the caller's selection.
					qb.appendWhere( TABLE_NAME_FREEMESSAGES + "._id=" + uri.getPathSegments().get(1) );
					qb.setTables(TABLE_NAME_FREEMESSAGES + " LEFT JOIN " + TABLE_NAME_SMS_THREAD_MAPPING + " ON (" + TABLE_NAME_FREEMESSAGES + ".thread_id=" + TABLE_NAME_SMS_THREAD_MAPPING + ".freemessage_thread_id)");	
					if (projection == null) {
						projection = PROJECTION_MESSAGES;
					}
					contentUri	= CONTENT_URI;
					break;
			case ONE_MESSAGESTATE:
							qb.setTables(TABLE_NAME_STATES + " LEFT JOIN " + TABLE_NAME_FREEMESSAGES + " ON (" + TABLE_NAME_FREEMESSAGES + "._id=" + TABLE_NAME_STATES + ".freemessage_id) " +
									"LEFT JOIN " + TABLE_NAME_SMS_THREAD_MAPPING + " ON (" + TABLE_NAME_FREEMESSAGES + ".thread_id=" + TABLE_NAME_SMS_THREAD_MAPPING + ".freemessage_thread_id)");
							if (projection == null) {
								projection = PROJECTION_STATE_AND_MESSAGE;
							}
							// The state is matched by the "a/b" value made from the last two path
							// segments.
							qb.appendWhere( "uri" + "='"+getLastTwoPathSegements(uri)+"'");
							break;
			case MANY_MESSAGESTATES:
							qb.setTables(TABLE_NAME_STATES+ " LEFT JOIN "+TABLE_NAME_FREEMESSAGES+ " ON ("+TABLE_NAME_FREEMESSAGES+"._id="+TABLE_NAME_STATES+".freemessage_id)");
							if (projection == null) {
								projection = PROJECTION_STATE;
							}
									// Filters on the joined message id taken from
									// freemessageStates/<id>.
									qb.appendWhere( TABLE_NAME_FREEMESSAGES+"._id" + "="+uri.getLastPathSegment() );
									minorOrder 		= true;
									contentUri 	= CONTENT_URI_MESSAGESTATES;
									break;
			case ONE_THREAD:
					// Segment 2 is the thread id in freemessages/thread/<id>.
					Log.d("AbstractProvider","   threadid "+uri.getPathSegments().get(2));
					qb.setTables(TABLE_NAME_FREEMESSAGES + " LEFT JOIN " + TABLE_NAME_SMS_THREAD_MAPPING + " ON (" + TABLE_NAME_FREEMESSAGES + ".thread_id=" + TABLE_NAME_SMS_THREAD_MAPPING + ".freemessage_thread_id)");
					qb.appendWhere( TABLE_NAME_FREEMESSAGES+".thread_id" +"="+uri.getPathSegments().get(2));
					if (projection == null) {
						projection = PROJECTION_MESSAGES;
					}
					break;
			case MANY_THREADS:
					qb.setTables(TABLE_NAME_FREEMESSAGES + " LEFT JOIN " + TABLE_NAME_SMS_THREAD_MAPPING + " ON (" + TABLE_NAME_FREEMESSAGES + ".thread_id=" + TABLE_NAME_SMS_THREAD_MAPPING + ".freemessage_thread_id)");
					if (projection == null) {
						projection = PROJECTION_THREADS;
					}
					// Replaces any caller sort; grouping gives one row per thread, newest first,
					// and SQLite fills the non-aggregated columns from some row of each group.
					sortOrder = TABLE_NAME_FREEMESSAGES+".send_timestamp DESC";
					groupBy = TABLE_NAME_FREEMESSAGES+".thread_id";
					
					// Copies into a new list so neither the caller's array nor the static default
					// projection is changed.
					ArrayList<String> list = new ArrayList<String>(Arrays.asList(projection));
					list.add("COUNT(*) as message_count");
					projection = list.toArray(new String[list.size()]);
							break;
			case MANY_SMS_THREAD_MAPPINGS:
					qb.setTables(TABLE_NAME_SMS_THREAD_MAPPING);
					if (projection == null) {
						projection = PROJECTION_SMS_THREAD_MAPPING;
					}
					minorOrder 		= true;		
					break;
			case MANY_SMS_MAPPINGS:
					qb.setTables(TABLE_NAME_SMS_MAPPING);
					if (projection == null) {
						projection = PROJECTION_SMS_MAPPING;
					}
					minorOrder 		= true;		
					break;
			default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		String orderBy = sortOrder;
		// Without a sort order and a minor-order code, rows come oldest first by send time.
		if (TextUtils.isEmpty(sortOrder) && !minorOrder) {
		     orderBy = TABLE_NAME_FREEMESSAGES+".send_timestamp";
		}
			
		// The shared database field is prepared the same way for reads as for writes.
		makeDatabaseWriteable();
		Cursor c = qb.query(database, projection, selection, selectionArgs, groupBy, null, orderBy);
		    	
		// Lets the cursor refresh when changes are announced on this URI.
		c.setNotificationUri(getContext().getContentResolver(), contentUri);
		return c;
	}
	

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Plain builder, so the tables set by the shared query are used unchanged.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();	
		return query(qb, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Same result as query but with attachment rows LEFT JOINed by message id, so a message with N
	 * attachments yields N rows; default projections contain no attachment columns.
	 */
	public Cursor queryJoinAttachments(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String joinFreemessagesAndAttachments = " LEFT JOIN attachments ON (" + TABLE_NAME_FREEMESSAGES + "._id=attachments.freemessage_id)";
		// the shared query sets the tables of each URI; the attachments are joined onto them
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder() {
			@Override
			public void setTables(String inTables) {
				super.setTables(inTables + joinFreemessagesAndAttachments);
			}
		};
		return query(qb, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		makeDatabaseWriteable();
		int count;
		String update = null;
		
		switch(getUriMatcher().match(uri)){
			case 1:	
								// Bulk update with the caller's filter; only the "uri" key is
								// dropped, and sms_thread_id gets no mapping treatment here.
								if(values.containsKey("uri")){
									values.remove("uri");
								}
								count = database.update(TABLE_NAME_FREEMESSAGES, values, where, whereArgs); 	
								break;
			case 2:
								// Segment 1 is the numeric message id, placed inline and ANDed
								// with the caller's filter.
								String _id = uri.getPathSegments().get(1);
								update = "_id" +"="+ _id;
								
								if (!TextUtils.isEmpty(where)) {
									update = update + " AND (" + where + ")";
					            }
								
								// Moves sms_thread_id into the mapping table, pairing it with
								// thread_id from the same values, which is null if absent.
								addSmsThreadMapping(values);
								
								if(values.containsKey("uri")){
									values.remove("uri");
								}
								
								count = database.update(TABLE_NAME_FREEMESSAGES, values, update,  whereArgs);					
								// Collection observers are notified in addition to the item URI
								// notified after the switch.
								getContext().getContentResolver().notifyChange(CONTENT_URI, null);
								break;
			case MANY_SMS_THREAD_MAPPINGS:	
								// REPLACE resolves unique-constraint conflicts during the update
								// by replacing the conflicting row.
								count = database.updateWithOnConflict(TABLE_NAME_SMS_THREAD_MAPPING, values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE); 	
								break;
			case MANY_SMS_MAPPINGS:	
								count = database.updateWithOnConflict(TABLE_NAME_SMS_MAPPING, values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE); 	
								break;
			case ONE_MESSAGESTATE:
									Log.d("AbstractProvider","update state "+values.toString());
									// Matches the state by its "a/b" uri value, then drops "uri"
									// from values so the key itself is not rewritten.
									update = "uri" +"='"+ getLastTwoPathSegements(uri)+"'";
						            if (!TextUtils.isEmpty(where)) {
						                update = update + " AND (" + where + ")";
						            }
									values.remove("uri");
									count 		= database.update(TABLE_NAME_STATES, values, update, whereArgs);						
									
									// After the update, looks up the state's message and thread so
									// observers of that message and of its thread are also
									// notified.
									String[] fields = {"A.thread_id","A._id"};
									String[] swhereArgs = {getLastTwoPathSegements(uri)};
									String leftJoinedFreemessageAndState = "freemessages AS A LEFT JOIN freemessageStates AS B ON ( A._id = B.freemessage_id )";
									
									Cursor cursor = null;
									try{
										// The final "1" limits the lookup to a single row.
										cursor = database.query(leftJoinedFreemessageAndState, fields, "B.uri=?", swhereArgs, null, null, null, "1");
										if(cursor.moveToFirst()){
											long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
											long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
											getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(CONTENT_URI_THREAD,threadId), null);
											getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(CONTENT_URI,messageId), null);
										}	
									}finally{
										if(cursor != null){
											cursor.close();
										}
									}
															
								
								break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Every supported branch ends by notifying the requested URI.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return count;
	}
	
	/**
	 * No-op without sms_thread_id; otherwise writes the pair (sms_thread_id,
	 * freemessage_thread_id) with REPLACE and removes the key from values.
	 */
	private void addSmsThreadMapping(ContentValues values){
		if(values.containsKey("sms_thread_id")){
			ContentValues mapping = new ContentValues();
			mapping.put("sms_thread_id", values.getAsLong("sms_thread_id"));
			mapping.put("freemessage_thread_id", values.getAsLong("thread_id"));
			database.insertWithOnConflict(TABLE_NAME_SMS_THREAD_MAPPING, null, mapping, SQLiteDatabase.CONFLICT_REPLACE);
			values.remove("sms_thread_id");
		}
		
	}
	
	/**
	 * Joins the last two decoded path segments with "/", dropping slashes that arrived encoded
	 * inside a segment; freemessageStates/12/34 gives "12/34".
	 */
	private String getLastTwoPathSegements(Uri uri){
		String returnvalue = null;
		List<String> list = uri.getPathSegments();
		try{
			returnvalue = list.get(list.size()-2).replace("/", "");
			returnvalue = returnvalue + "/" + list.get(list.size()-1).replace("/", "");
		}catch(Exception ex){
			// fewer than two segments: no value
			returnvalue = null;
		}
		return returnvalue; 
	}

}
