package de.sydevia.mobile.android.smslib.provider.attachment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.provider.AbstractProvider;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Serves the "attachments" table; each row's "_data" column holds the path of the stored file, and
 * two URI forms are served: the whole table and one row by id.
 */
public class AttachmentProvider extends AbstractProvider {
	
	public static final String TABLE_NAME = "attachments";
	
	private static String AUTH = ".attachment.AttachmentProvider";
	public static String AUTHORITY;
	public static Uri CONTENT_URI = null;
	
	public static String CONTENT_TYPE_DIR = TABLE_NAME;
	public static String CONTENT_TYPE_ITEM = TABLE_NAME;
	
	private static final String TAG = "AttachmentProvider";
	
	
	// Constructor
	
	public AttachmentProvider() {
		// The static URI and type fields are only filled here, so CONTENT_URI stays null until an
		// instance of this provider has been constructed.
		AUTHORITY = ApplicationConstants.getInstance().getProviderAuthBase() + AUTH;
		CONTENT_URI = getProviderContentUri(AUTHORITY, TABLE_NAME);
		CONTENT_TYPE_DIR = ApplicationConstants.getInstance().getProviderMimeTypeDirBase() + CONTENT_TYPE_DIR;
		CONTENT_TYPE_ITEM = ApplicationConstants.getInstance().getProviderMimeItemTypeBase() + CONTENT_TYPE_ITEM;
	}
	
	
	// Implementations
	
	@Override
	protected void onPrepareUriMatcher(UriMatcher uriMatcher) {
		// Code 1 is the whole table and code 2 a single row; "#" matches only a numeric segment.
		uriMatcher.addURI(AUTHORITY, TABLE_NAME, 1);
		uriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", 2);
	}
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// setup method level vars
		int count;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// prepare query
		qb.setTables(TABLE_NAME);
		
		// which query is required
		switch (getUriMatcher().match(uri)) {
			case 1: { // delete full list
				Log.e(TAG, "not implemented!!");
				// the stored files of the rows go with them
				Cursor files = database.query(TABLE_NAME, new String[] {"_data"}, where, whereArgs, null, null, null);
				while (files.moveToNext()) {
					new File(files.getString(0)).delete();
				}
				files.close();
				count = database.delete(TABLE_NAME, where, whereArgs);
				break;
			}
			case 2: { // delete single entry
				// Segment 0 is the table name and segment 1 the numeric id matched by "#".
				String attID = uri.getPathSegments().get(1);
				qb.appendWhere("_id=" + attID);
				// remove the stored file of the attachment
				Cursor cur = qb.query(database, new String[] {"_data"}, null, null, null, null, null);
				// The file is removed before the row while its path can still be read; if it
				// cannot be deleted now, it is scheduled for removal at VM exit and the row is
				// deleted anyway.
				if (cur.moveToFirst()) {
					File att = new File(cur.getString(0));
					if (!att.delete()) {
						att.deleteOnExit();
					}
				}
				cur.close();
				// The caller's clause is wrapped in parentheses so an OR inside it cannot reach
				// rows beyond this id.
				String whereClause = TextUtils.isEmpty(where) ? "" : " AND (" + where + ")";
				count = database.delete(TABLE_NAME, "_id=" + attID + whereClause, whereArgs);
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		}
		
		return count;
	}
	
	@Override
	public String getType(Uri uri) {
		// setup method level vars
		String type;
		
		// which type is needed
		switch (getUriMatcher().match(uri)) {
			case 1: { // list
				type = CONTENT_TYPE_DIR;
				break;
			}
			case 2: { // entry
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
	public Uri insert(Uri uri, ContentValues values) throws IllegalArgumentException {
		// check input
		if (!values.containsKey("filename")) {
			throw new IllegalArgumentException("KEY_FILENAME must be supplied.");
		}
		// Exactly one owner id is accepted; both or neither are rejected.
		if (!(values.containsKey("freemessage_id") || values.containsKey("mms_id")) || (values.containsKey("freemessage_id") && values.containsKey("mms_id"))) {
			throw new IllegalArgumentException("Either KEY_FREEMESSAGE_ID or KEY_MMS_ID must be supplied.");
		}
		
		// determine real file name and path
		String path = generatePathForFile(values.getAsString("filename"), values.getAsInteger("freemessage_id"), values.getAsInteger("mms_id"));
		// Creating the empty file reserves the name, because the next generated path skips every
		// name that already exists, and it gives openFile something to open.
		File file = new File(path);
		// create the file if it does not exist yet
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try {
				// A failure here is only logged; the row is still inserted.
				file.createNewFile();
			} catch (IOException ioex) {
				Log.w(TAG, ioex.getMessage());
			}
		}
		
		// create database entry
		values.put("_data", path);
		// Stores the final name, which may carry a "_N" suffix, not the name the caller supplied.
		values.put("filename", new File(path).getName());
		long rowID;
		try {
			rowID = database.insertOrThrow(TABLE_NAME, null, values);
		} catch (SQLException ex) {
			Log.e(TAG, ex.getMessage());
			// A failed insert is mapped to -1 so it reaches the SQLException branch below; a valid
			// row id is at least 1.
			rowID = -1;
		}
		
		// if the row was successfully added to the database
		if (rowID > 0) {
			
			// generate a URI for the new row and notify the content resolver of the change
			Uri newUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(newUri, null);
			return newUri;
		}
		// else, if the row was not added to the database
		else {
			throw new SQLException("Failed to insert row into " + uri);
		}
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// setup method level vars
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// prepare query
		qb.setTables(TABLE_NAME);
		
		// which query is required
		switch (getUriMatcher().match(uri)) {
			case 1: { // full list
				break;
			}
			case 2: { // single entry
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
		}
		
		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// Without a caller sort order, rows are ordered by file name.
			orderBy = "filename";
		} else {
			orderBy = sortOrder;
		}
		
		// execute query
		Cursor cur = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);
		
		// setup notification listener
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cur;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	
	// Overrides for file
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// openFileHelper opens the path stored in the "_data" column of the row the URI names.
		return openFileHelper(uri, mode);
	}
	
	
	// Class specific functions
	
	private String generatePathForFile(String filename, Integer freemessageId, Integer mmsId) {
		// Layout is <attachments folder>/<sender>/<formatted date>/<filename>; with no matching
		// free message, sender stays empty and the date folder sits directly under the attachments
		// folder.
		String sender = "";
		
		// check data
		if ((freemessageId == null) && (mmsId == null)) {
			throw new IllegalArgumentException("Either freemessageId or mmsId needs to be set to a value other than null.");
		}
		// Only free-message attachments are handled; any mms id ends in
		// UnsupportedOperationException.
		if ((freemessageId == null) || (mmsId != null)) {
			throw new UnsupportedOperationException("MMS not yet implemented.");
		}
		
		// get sender number
		String[] proj = new String[] {"sender"};
		String sel = "_id=?";
		String[] selArg = new String[] {Integer.toString(freemessageId)};
		Cursor cur = getContext().getContentResolver().query(FreeMessageProvider.CONTENT_URI, proj, sel, selArg, null);
		if (cur.moveToFirst()) {
			sender = cur.getString(cur.getColumnIndex("sender"));
		}
		cur.close();
		
		// get real file name
		String folder = ApplicationConstants.getInstance().getPathFolderAttachments();
		String path = folder + File.separator + sender + File.separator + DateFormat.getDateFormat(getContext()).format(new Date()) + File.separator + filename;
		File check = new File(path);
		// Rejects a filename (or sender) that resolves outside the attachments folder, e.g. one
		// climbing out with "..".
		if (!isInsideFolder(new File(folder + File.separator), check)) {
			throw new IllegalArgumentException("Invalid file name: " + filename);
		}
		if (check.exists()) {
			// For an existing ".../photo.jpg" this tries ".../photo_1.jpg", then
			// ".../photo_2.jpg", and so on; a dot found before the last separator belongs to a
			// folder, so ".../v1.2/readme" becomes ".../v1.2/readme_1".
			int extPos = path.lastIndexOf("."); // determine position of file extension
			if (extPos <= path.lastIndexOf(File.separator)) {
				extPos = path.length(); // file name has no extension
			}
			String ext = path.substring(extPos); // get string with extension
			String noExt = path.substring(0, extPos); // get string with everything before extension
			int counter = 0;
			do {
				++counter;
				check = new File(noExt + "_" + counter + ext);
			} while (check.exists()); // search for non-existing filename iteratively
		}
		
		return check.getAbsolutePath();
	}
	
	/**
	 * The folder prefix always ends in a separator, so "/x/att" does not accept "/x/attx/f"; an
	 * IOException from path resolution counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException ioex) {
			return false;
		}
	}
	
}
