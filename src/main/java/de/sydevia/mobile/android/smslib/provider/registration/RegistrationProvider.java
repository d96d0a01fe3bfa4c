/*
 * Keeps a table of registered phone numbers behind a content provider, reached by four URI shapes:
 * the whole table, one row by _id, the rows flagged new, and rows matching a phone number. Static
 * helpers normalize a number and go through a ContentResolver to look it up, add it or remove it.
 * Inserting through the "new" URI stores isNew as 1, while deleting through it clears that flag on
 * every flagged row instead of removing rows. The authority, content URIs and MIME types are
 * static fields filled by initConstants, which the constructor calls; the matcher and the helpers
 * read these fields.
 */
package de.sydevia.mobile.android.smslib.provider.registration;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.provider.AbstractProvider;
import de.sydevia.mobile.android.smslib.util.Log;
import de.sydevia.mobile.android.smslib.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;

@Deprecated
public class RegistrationProvider extends AbstractProvider {
	
	public static final String TABLE_NAME = "registrations";
	
	private static final String NEW = "new"; // supplied by the URI
	private static final String NUMBER = "number"; // supplied by the URI
	/**
	 * Codes 1 and 2 are used as literals throughout for the whole table and for one row by _id.
	 */
	private static final int MANY_ITEMS_NEW = 3; // used by URI code switch
	private static final int ONE_ITEM_NUMBER = 4; // used by URI code switch
	private static String AUTH = ".registration.RegistrationProvider";
	public static String AUTHORITY;
	public static Uri CONTENT_URI;
	public static Uri CONTENT_URI_BYNUMBER;
	public static Uri CONTENT_URI_NEW;
	
	public static String CONTENT_TYPE_DIR = TABLE_NAME;
	public static String CONTENT_TYPE_ITEM = TABLE_NAME;
	
	private static final String TAG = "RegistrationProvider";
	
	
	// Constructor
	
	public RegistrationProvider() {
		initConstants();
	}
	
	/**
	 * Public and static so the URIs can be filled without an instance; until it runs,
	 * CONTENT_URI_BYNUMBER and CONTENT_URI_NEW are null and the static helpers have no URI to
	 * build on.
	 */
	public static void initConstants() {
		ApplicationConstants appConst = ApplicationConstants.getInstance();
		AUTHORITY = appConst.getProviderAuthBase() + AUTH;
		CONTENT_URI = getProviderContentUri(AUTHORITY, TABLE_NAME);
		CONTENT_URI_BYNUMBER = getProviderContentUri(AUTHORITY, TABLE_NAME + "/" + NUMBER);
		CONTENT_URI_NEW = getProviderContentUri(AUTHORITY, TABLE_NAME + "/" + NEW);
		CONTENT_TYPE_DIR = appConst.getProviderMimeTypeDirBase() + TABLE_NAME;
		CONTENT_TYPE_ITEM = appConst.getProviderMimeItemTypeBase() + TABLE_NAME;
	}
	
	
	// Implementations
	
	@Override
	protected void onPrepareUriMatcher(UriMatcher uriMatcher) {
		// The matcher reads AUTHORITY, so initConstants must have run first; "#" matches only a
		// segment of digits, so registrations/number/4915 gives ONE_ITEM_NUMBER.
		uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/" + NEW, MANY_ITEMS_NEW);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME, 1);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", 2);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/" + NUMBER + "/#", ONE_ITEM_NUMBER);
	}
	
	@Override
	public String getType(Uri uri) {
		// setup method level vars
		String type;
		
		// which type is needed
		switch (getUriMatcher().match(uri)) {
			case 1:
			case MANY_ITEMS_NEW: { // list
				type = CONTENT_TYPE_DIR;
				break;
			}
			case 2:
			case ONE_ITEM_NUMBER: { // entry
				type = CONTENT_TYPE_ITEM;
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		}
		
		return type;
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// open the db for writing
		makeDatabaseWriteable();
		// setup method level vars
		int count;
		
		// which query is required
		switch (getUriMatcher().match(uri)) {
			case 1: { // delete full list
				count = database.delete(TABLE_NAME, where, whereArgs);
				break;
			}
			case 2: { // delete single entry
				
				ArrayList<String> myWhereArgs = new ArrayList<String>();
				if (whereArgs != null) {
					myWhereArgs.addAll(Arrays.asList(whereArgs));
				}
				
				String myWhere = "_id=?";
				// The URI value goes to index 0 because "_id=?" comes before the caller's clause;
				// for .../registrations/7 with where "x=?" and args {"a"} the delete runs "_id=?
				// AND (x=?)" with {"7","a"}.
				myWhereArgs.add(0, uri.getLastPathSegment());
				
				if (!TextUtils.isEmpty(where)) {
					myWhere += " AND (" + where + ")";
				}
				
				count = database.delete(TABLE_NAME, myWhere, myWhereArgs.toArray(new String[]{}));
				break;
			}
			// An update rather than a delete, so count is the number of rows whose flag went from
			// 1 to 0; CONTENT_URI_NEW is notified here and CONTENT_URI below.
			case MANY_ITEMS_NEW: { // reset the "new" flag of all entries
				ContentValues values = new ContentValues();
				values.put("isNew", 0);
				String myWhere = "isNew=?";
				String[] myWhereArgs = new String[]{"1"};
				count = database.update(TABLE_NAME, values, myWhere, myWhereArgs);
				getContext().getContentResolver().notifyChange(CONTENT_URI_NEW, null);
				break;
			}
			case ONE_ITEM_NUMBER: {
				
				ArrayList<String> myWhereArgs = new ArrayList<String>();
				if (whereArgs != null) {
					myWhereArgs.addAll(Arrays.asList(whereArgs));
				}
				
				String myWhere = "phonenumber=?";
				// Prepended for the same reason as in the _id case, keeping "phonenumber=?" bound
				// to the URI's last segment.
				myWhereArgs.add(0, uri.getLastPathSegment());
				
				if (!TextUtils.isEmpty(where)) {
					myWhere += " AND (" + where + ")";
				}
				
				count = database.delete(TABLE_NAME, myWhere, myWhereArgs.toArray(new String[]{}));
				
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		}
		
		// Reached by every matched case, so each delete notifies observers of the whole table.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// open the db for writing
		makeDatabaseWriteable();
		
		// which query is required
		switch (getUriMatcher().match(uri)) {
			// Only the table and the "new" URI accept inserts; row and number URIs throw.
			case 1: { // full list
				break;
			}
			case MANY_ITEMS_NEW: {
				values.put("isNew", 1);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		}
		
		Log.d(TAG, "insert " + uri.toString() + " " + values.toString());
		
		// create database entry
		long rowID = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		
		// With CONFLICT_IGNORE a row that breaks a constraint gives -1; the caller then gets its
		// own URI back and no change is notified.
		Uri result;
		
		// if the row was successfully added to the database
		if (rowID >= 0) {
			// generate a URI for the new row and notify the content resolver of the change
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			result = ContentUris.withAppendedId(CONTENT_URI, rowID);
		} else {
			result = uri;
		}
		
		return result;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int count = 0;
		// open the db for writing
		makeDatabaseWriteable();
		
		// Unlike insert, any URI other than "new", even an unmatched one, is accepted and stores
		// isNew as 0.
		int isNew;
		// which query is required
		switch (getUriMatcher().match(uri)) {
			case MANY_ITEMS_NEW: {
				isNew = 1;
				break;
			}
			default: {
				isNew = 0;
				break;
			}
		}
		// All inserts commit together; if one throws, endTransaction runs without
		// setTransactionSuccessful and the whole batch rolls back.
		database.beginTransaction();
		try {
			for (ContentValues newVal : values) {
				// Writes into the caller's ContentValues objects, overriding any isNew they held.
				newVal.put("isNew", isNew);
				// Ignored rows return -1 and are not counted, so the result can be less than
				// values.length.
				if (database.insertWithOnConflict(TABLE_NAME, null, newVal, SQLiteDatabase.CONFLICT_IGNORE) > 0) {
					++count;
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// setup method level vars
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// prepare query
		qb.setTables(TABLE_NAME);
		
		// The caller's arguments are copied into a list so a URI value can be put at index 0,
		// matching the appendWhere clause that the builder places before the caller's selection.
		ArrayList<String> myWhereArgs = new ArrayList<String>();
		if (selectionArgs != null) {
			myWhereArgs.addAll(Arrays.asList(selectionArgs));
		}
		
		// which query is required
		switch (getUriMatcher().match(uri)) {
			case 1: { // full list
				break;
			}
			case 2: { // single entry
				qb.appendWhere("_id=?");
				myWhereArgs.add(0, uri.getPathSegments().get(1));
				break;
			}
			case MANY_ITEMS_NEW: {
				qb.appendWhere("isNew=?");
				myWhereArgs.add(0, "1");
				break;
			}
			case ONE_ITEM_NUMBER: {
				qb.appendWhere("phonenumber=?");
				myWhereArgs.add(0, uri.getLastPathSegment());
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		}
		
		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// Default order is by _id, that is, the order in which rows were inserted.
			orderBy = "_id";
		} else {
			orderBy = sortOrder;
		}
		
		// execute query
		makeDatabaseWriteable();
		Cursor cur = qb.query(database, projection, selection, myWhereArgs.toArray(new String[]{}), null, null, orderBy);
		
		// setup notification listener
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cur;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	
	// Class specific functions
	
	public static boolean isNumberRegistered(ContentResolver contentResolver, String number) {
		boolean result = false;
		try {
			// A number that cannot be normalized is logged and reported as not registered.
			String normNumber = NumberUtil.normalizeNumber(number);
			Uri uri = Uri.withAppendedPath(CONTENT_URI_BYNUMBER, normNumber);
			Cursor cursor = contentResolver.query(uri, null, null, null, null);
			try {
				// True when at least one row matches the normalized number.
				result = cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		} catch (NumberFormatException error) {
			Log.w(TAG, error);
		}
		return result;
	}
	
	public static void insertNewNumber(ContentResolver contentResolver, String number) {
		try {
			ContentValues values = new ContentValues();
			String normNumber = NumberUtil.normalizeNumber(number);
			values.put("phonenumber", normNumber);
			// Goes through CONTENT_URI_NEW, so the row is stored with isNew set to 1.
			contentResolver.insert(CONTENT_URI_NEW, values);
		} catch (NumberFormatException error) {
			Log.w(TAG, error);
		}
	}
	
	public static void insertNumberIfNew(ContentResolver contentResolver, String number) {
		// The lookup and the insert are two separate resolver calls, each normalizing the number
		// on its own.
		if( ! isNumberRegistered(contentResolver, number) ) {
			insertNewNumber(contentResolver, number);
		}
	}
	
	public static void deleteNumber(ContentResolver contentResolver, String number) {
		try {
			String normNumber = NumberUtil.normalizeNumber(number);
			Uri uri = Uri.withAppendedPath(CONTENT_URI_BYNUMBER, normNumber);
			// Routed to the ONE_ITEM_NUMBER case, which removes every row with that phonenumber.
			contentResolver.delete(uri, null, null);
		} catch (NumberFormatException error) {
			Log.w(TAG, error);
		}
	}
	
}
