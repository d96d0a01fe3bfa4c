package de.sydevia.mobile.android.smslib.services.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.sydevia.mobile.android.smslib.model.BlacklistEntry;
import de.sydevia.mobile.android.smslib.services.AbstractService;
import de.sydevia.mobile.android.smslib.services.ServiceTestBase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Blacklist entries added, listed and removed; responses broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistServiceTest extends ServiceTestBase {

	/**
	 * The extra is a string array, an Integer, or left out when value is null; every call must
	 * succeed and returns the response's entries.
	 */
	private List<BlacklistEntry> run(String action, String extra, Object value) throws Exception {
		Intent intent = new Intent(action);
		intent.putExtra(AbstractService.EXTRA_OWNER_PHONE_NUMBER, OWNER);
		if (value instanceof String[]) {
			intent.putExtra(extra, (String[]) value);
		} else if (value != null) {
			intent.putExtra(extra, (Integer) value);
		}
		BlacklistServiceResponse response = new BlacklistServiceResponse(broadcast(BlacklistService.class, intent,
				BlacklistService.BROADCAST_SERVICE_RESPONSE));
		assertTrue(response.isSuccess());
		return response.getEntries();
	}

	@Test
	public void entriesAreAddedFetchedAndRemoved() throws Exception {
		// Sets the service's constants before the actions below are read.
		BlacklistService.initConstants();
		// Added in national form, the entry is listed in E.164 form.
		run(BlacklistService.ACTION_ADD_ENTRY, BlacklistService.EXTRA_PHONE_NUMBERS, new String[] { "01701234567" });
		List<BlacklistEntry> entries = run(BlacklistService.ACTION_FETCH_LIST, null, null);
		assertEquals(1, entries.size());
		assertEquals(ANNA, entries.get(0).getNumber());

		// Removed by the id the list gave; afterwards the list is empty.
		run(BlacklistService.ACTION_REMOVE_ENTRY, BlacklistService.EXTRA_BLACKLIST_ENTRY_ID, entries.get(0).getId());
		assertTrue(run(BlacklistService.ACTION_FETCH_LIST, null, null).isEmpty());
	}
}
