/*
 * Checks the attachment provider's file handling for one free message: inserting a row makes a
 * file under the attachments folder, a repeated name gets a new file, the file can be written and
 * read through the resolver, and deleting the row deletes the file. attach() inserts a row and
 * fileOf() reads back its path and stored name.
 */
package de.sydevia.mobile.android.smslib.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.sydevia.mobile.android.smslib.app.ApplicationConstants;
import de.sydevia.mobile.android.smslib.provider.attachment.AttachmentProvider;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A free message's attachment file through the AttachmentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentProviderTest {

	/**
	 * Resolver of the Robolectric application, taken when the test instance is made.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private Uri attach(long messageId, String filename) {
		ContentValues values = new ContentValues();
		values.put("filename", filename);
		values.put("freemessage_id", messageId);
		return resolver.insert(AttachmentProvider.CONTENT_URI, values);
	}

	private File fileOf(Uri attachment) {
		Cursor c = resolver.query(attachment, new String[] { "_data", "filename" }, null, null, null);
		assertTrue(c.moveToFirst());
		File file = new File(c.getString(0));
		// The stored filename must match the file actually made, so a renamed duplicate shows its
		// new name here too.
		assertEquals(file.getName(), c.getString(1));
		c.close();
		return file;
	}

	@Test
	public void fileIsMadeDeduplicatedOpenedAndDeletedWithItsRow() throws Exception {
		ContentValues message = new ContentValues();
		message.put("thread_id", 1L);
		message.put("sender", "+491701111111");
		message.put("body", "see the picture");
		// The attachment rows refer to this message by the id taken from the last segment of the
		// returned URI.
		long messageId = Long.parseLong(resolver.insert(FreeMessageProvider.CONTENT_URI, message).getLastPathSegment());

		Uri first = attach(messageId, "photo.jpg");
		Uri second = attach(messageId, "photo.jpg");
		File firstFile = fileOf(first);
		File secondFile = fileOf(second);
		// Files go into a subfolder named after the message's sender, compared by canonical path
		// so relative parts cannot hide a different place.
		String folder = new File(ApplicationConstants.getInstance().getPathFolderAttachments(), "+491701111111")
				.getCanonicalPath();
		assertTrue(firstFile.getCanonicalPath().startsWith(folder));
		assertTrue(firstFile.exists());
		assertEquals("photo.jpg", firstFile.getName());
		// The second file with the same name gets _1 before the extension instead of replacing the
		// first.
		assertEquals("photo_1.jpg", secondFile.getName());

		OutputStream out = resolver.openOutputStream(first);
		out.write("picture".getBytes("UTF-8"));
		out.close();
		InputStream in = resolver.openInputStream(first);
		// Exactly the seven bytes written above are read back.
		byte[] read = new byte[7];
		assertEquals(7, in.read(read));
		in.close();
		assertEquals("picture", new String(read, "UTF-8"));

		try {
			// A name with parent-directory steps is refused with IllegalArgumentException, and no
			// row is left from it: the count at the end is one.
			attach(messageId, "../../../../../../outside.txt");
			fail("a name climbing out of the folder was accepted");
		} catch (IllegalArgumentException expected) {
		}

		// Deleting the row removes its file; only the second attachment row is left.
		assertEquals(1, resolver.delete(first, null, null));
		assertFalse(firstFile.exists());
		Cursor c = resolver.query(AttachmentProvider.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}
}
