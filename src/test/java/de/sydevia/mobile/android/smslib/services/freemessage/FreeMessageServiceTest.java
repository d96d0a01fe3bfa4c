package de.sydevia.mobile.android.smslib.services.freemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import de.sydevia.mobile.android.smslib.model.DeliveryStateType;
import de.sydevia.mobile.android.smslib.provider.freemessage.FreeMessageProvider;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Free messages fetched page by page into the FreeMessageProvider, fetched singly and confirmed. */
@RunWith(RobolectricTestRunner.class)
public class FreeMessageServiceTest extends ServiceTestBase {

	/**
	 * Every request carries the owner number.
	 */
	private Intent intent(String action) {
		Intent intent = new Intent(action);
		intent.putExtra(AbstractService.EXTRA_OWNER_PHONE_NUMBER, OWNER);
		return intent;
	}

	private FreemessageServiceResponse run(Intent intent) throws Exception {
		return new FreemessageServiceResponse(reply(FreeMessageService.class, intent));
	}

	/** The stored messages' state uris (xmsURI). */
	private List<String> storedUris() {
		List<String> uris = new ArrayList<String>();
		Cursor messages = app.getContentResolver().query(FreeMessageProvider.CONTENT_URI, null, null, null, null);
		while (messages.moveToNext()) {
			// Column 0 of a message row is taken as its id to address its state row under the
			// message-states URI.
			Cursor state = app.getContentResolver().query(
					Uri.withAppendedPath(FreeMessageProvider.CONTENT_URI_MESSAGESTATES, messages.getString(0)), null, null, null, null);
			state.moveToFirst();
			// Each stored state must parse to a known delivery state.
			assertNotNull(DeliveryStateType.fromString(state.getString(state.getColumnIndex("delivery_state"))));
			uris.add(state.getString(state.getColumnIndex("uri")));
			state.close();
		}
		messages.close();
		return uris;
	}

	@Test
	public void messagesAreFetchedStoredAndConfirmed() throws Exception {
		FreeMessageService.initConstants();
		server.addFreeMessage(ANNA, OWNER, "one");
		server.addFreeMessage(ANNA, OWNER, "two");
		server.addFreeMessage(ANNA, OWNER, "three");
		Intent fetch = intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES);
		// Pages of two over three messages: the first run returns the first page.
		fetch.putExtra(FreeMessageService.EXTRA_PAGING_AMOUNT, 2);
		assertEquals("one", run(fetch).getFirstMessage().getBody());
		// the page's retrieval is confirmed in one batch, then the next page is fetched
		Intent confirm = shadowOf(app).getNextStartedService();
		assertEquals(FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL, confirm.getAction());
		assertEquals(DeliveryStateType.RETRIEVED.name(), confirm.getStringExtra(FreeMessageService.EXTRA_DELIVERY_STATE));
		assertEquals(2, confirm.getStringArrayExtra(FreeMessageService.EXTRA_MESSAGE_URIS).length);
		// Started services come out in order: the confirmation first, then the fetch of the next
		// page.
		Intent next = shadowOf(app).getNextStartedService();
		run(confirm);
		// The second page holds only the third message.
		assertEquals("three", run(next).getFirstMessage().getBody());
		// The second page's confirmation; after it nothing more is queued.
		run(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedService());
		// confirmed: the service does not return them again
		assertNull(run(intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES)).getFirstMessage());

		List<String> uris = storedUris();
		// All three messages are stored, with one SMS thread mapping row since they share one
		// sender.
		assertEquals(3, uris.size());
		Cursor mapping = app.getContentResolver().query(FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING, null, null, null, null);
		assertEquals(1, mapping.getCount());
		mapping.close();

		Intent single = intent(FreeMessageService.ACTION_FETCH_MESSAGE);
		// The id is the part of the stored uri before the slash.
		single.putExtra(FreeMessageService.EXTRA_MESSAGE_IDS, new long[] { Long.parseLong(uris.get(1).split("/")[0]) });
		assertEquals("two", run(single).getFirstMessage().getBody());

		// a message confirmed by its id is not returned either
		server.addFreeMessage(ANNA, OWNER, "four");
		Intent peek = intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES);
		// With autofetch off, this fetch is followed by the test's own confirmation by id.
		peek.putExtra(FreeMessageService.EXTRA_AUTOFETCH_ALL, false);
		assertEquals("four", run(peek).getFirstMessage().getBody());
		List<String> four = storedUris();
		// Removing the known uris leaves only the new message's uri.
		four.removeAll(uris);
		Intent confirmId = intent(FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL);
		// Confirmed as READ by id rather than by uri.
		confirmId.putExtra(FreeMessageService.EXTRA_DELIVERY_STATE, DeliveryStateType.READ.name());
		confirmId.putExtra(FreeMessageService.EXTRA_MESSAGE_IDS, new long[] { Long.parseLong(four.get(0).split("/")[0]) });
		run(confirmId);
		assertNull(run(intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES)).getFirstMessage());
	}
}
