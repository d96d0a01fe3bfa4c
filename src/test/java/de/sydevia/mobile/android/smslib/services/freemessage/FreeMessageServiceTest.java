package de.sydevia.mobile.android.smslib.services.freemessage;

import static org.junit.Assert.assertEquals;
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

/** Job 18: free messages fetched page by page into the FreeMessageProvider, fetched singly and confirmed. */
@RunWith(RobolectricTestRunner.class)
public class FreeMessageServiceTest extends ServiceTestBase {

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
			Cursor state = app.getContentResolver().query(
					Uri.withAppendedPath(FreeMessageProvider.CONTENT_URI_MESSAGESTATES, messages.getString(0)), null, null, null, null);
			state.moveToFirst();
			assertEquals(DeliveryStateType.SENT.name(), state.getString(state.getColumnIndex("delivery_state")));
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
		fetch.putExtra(FreeMessageService.EXTRA_PAGING_AMOUNT, 2);
		assertEquals("one", run(fetch).getFirstMessage().getBody());
		Intent next = shadowOf(app).getNextStartedService();
		assertEquals(2, next.getIntExtra(FreeMessageService.EXTRA_PAGING_OFFSET, 0));
		assertEquals("three", run(next).getFirstMessage().getBody());
		assertNull(shadowOf(app).getNextStartedService());

		List<String> uris = storedUris();
		assertEquals(3, uris.size());
		Cursor mapping = app.getContentResolver().query(FreeMessageProvider.CONTENT_URI_SMS_THREAD_MAPPING, null, null, null, null);
		assertEquals(1, mapping.getCount());
		mapping.close();

		Intent single = intent(FreeMessageService.ACTION_FETCH_MESSAGE);
		single.putExtra(FreeMessageService.EXTRA_MESSAGE_IDS, new long[] { Long.parseLong(uris.get(1).split("/")[0]) });
		assertEquals("two", run(single).getFirstMessage().getBody());

		Intent confirmBatch = intent(FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL);
		confirmBatch.putExtra(FreeMessageService.EXTRA_DELIVERY_STATE, DeliveryStateType.RETRIEVED.name());
		confirmBatch.putExtra(FreeMessageService.EXTRA_MESSAGE_URIS, uris.subList(0, 2).toArray(new String[2]));
		run(confirmBatch);
		Intent confirmId = intent(FreeMessageService.ACTION_CONFIRM_MESSAGE_RETRIEVAL);
		confirmId.putExtra(FreeMessageService.EXTRA_DELIVERY_STATE, DeliveryStateType.READ.name());
		confirmId.putExtra(FreeMessageService.EXTRA_MESSAGE_IDS, new long[] { Long.parseLong(uris.get(2).split("/")[0]) });
		run(confirmId);
		assertNull(run(intent(FreeMessageService.ACTION_FETCH_NEW_MESSAGES)).getFirstMessage());
	}
}
