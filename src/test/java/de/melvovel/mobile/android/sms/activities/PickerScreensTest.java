/*
 * Robolectric tests that drive the contact selection, date picker, recommend and help screens
 * through their views. They check what each screen hands back: result intents, started activities
 * and loaded URLs. Activities are built with setup(), and results are read through shadows.
 */
package de.melvovel.mobile.android.sms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import de.melvovel.mobile.android.sms.R;
import de.melvovel.stubs.device.DeviceStandIns;
import de.sydevia.mobile.android.smslib.app.ContactSelectionLibActivity;
import de.sydevia.mobile.android.smslib.app.DatePickerLibActivity;
import de.sydevia.mobile.android.smslib.app.NewMessageLibActivity;
import de.sydevia.mobile.android.smslib.view.DateTimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Contact selection, date picker, recommend and help. */
@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {

	@Test
	public void pickedContactNumberGoesBackIntoNewMessage() {
		// Registered before the contacts are added, so the contact selection lists them.
		DeviceStandIns.register();
		DeviceStandIns.addContact("Anna", "+491701111111");
		DeviceStandIns.addContact("Bernd", "+491702222222");

		NewMessage newMessage = Robolectric.buildActivity(NewMessage.class).setup().get();
		newMessage.findViewById(R.id.newMessageContacts).performClick();
		// The contacts button starts a screen for a result; the request is kept so its intent can
		// open the picker and later carry the result back.
		ShadowActivity.IntentForResult request = shadowOf(newMessage).getNextStartedActivityForResult();
		assertEquals(ContactSelection.class.getName(), request.intent.getComponent().getClassName());

		ContactSelection selection = Robolectric.buildActivity(ContactSelection.class, request.intent).setup().get();
		ListView list = (ListView) selection.findViewById(R.id.contactList);
		// Both added contacts are listed, with the second at position 1, so clicking row 1 picks
		// the second contact.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(1).toString().startsWith("Bernd"));
		shadowOf(list).performItemClick(1);
		selection.findViewById(R.id.contactSelectionOk).performClick();

		// Confirming returns RESULT_OK with exactly the picked contact's number in EXTRA_NUMBERS.
		assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
		Intent result = shadowOf(selection).getResultIntent();
		String[] numbers = result.getStringArrayExtra(ContactSelectionLibActivity.EXTRA_NUMBERS);
		assertEquals(1, numbers.length);
		assertEquals("+491702222222", numbers[0]);

		// Delivering the result to the waiting screen has to put that number into the recipients
		// field.
		shadowOf(newMessage).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals("+491702222222", ((EditText) newMessage.findViewById(R.id.newMessageRecipients)).getText().toString());
	}

	@Test
	public void chosenDateAndTimeGoBack() {
		DatePicker picker = Robolectric.buildActivity(DatePicker.class).setup().get();
		((DateTimePicker) picker.findViewById(R.id.dateTimePicker)).updateDateTime(2030, Calendar.MARCH, 15, 18, 45);
		// Confirms the date set straight on the widget, without using its own controls; the month
		// is Calendar's zero-based constant.
		picker.findViewById(R.id.datePickerOk).performClick();

		Calendar expected = Calendar.getInstance();
		// clear() also zeroes seconds and milliseconds, so the expected value is a whole minute in
		// the default time zone.
		expected.clear();
		expected.set(2030, Calendar.MARCH, 15, 18, 45);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(expected.getTimeInMillis(),
				shadowOf(picker).getResultIntent().getLongExtra(DatePickerLibActivity.EXTRA_DATE, 0));
		// The picker finishes itself after returning the date.
		assertTrue(picker.isFinishing());
	}

	@Test
	public void recommendOpensNewMessageWithRecommendationText() {
		RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		recommend.findViewById(R.id.recommendButton).performClick();

		Intent next = shadowOf(recommend).getNextStartedActivity();
		assertEquals(NewMessage.class.getName(), next.getComponent().getClassName());
		// The flag is set, and the new-message screen opened with this intent shows recommend_text
		// as the message body.
		assertTrue(next.getBooleanExtra(NewMessageLibActivity.EXTRA_RECOMMENDATION, false));
		NewMessage newMessage = Robolectric.buildActivity(NewMessage.class, next).setup().get();
		assertEquals(recommend.getString(R.string.recommend_text),
				((EditText) newMessage.findViewById(R.id.newMessageText)).getText().toString());
	}

	@Test
	public void helpPageShownAndLinksHandled() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView web = (WebView) help.findViewById(R.id.helpWebView);
		// The help page is loaded from the app's bundled assets.
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());

		String own = "https://www.melvovel.de/help";
		// A link to the app's own help site is passed on through ACTION_VIEW with the same URI.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own));
		Intent browser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(own), browser.getData());

		String other = "https://example.org/faq";
		// Other links also count as handled, but they start nothing and load in the WebView
		// itself, and the help screen stays open.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other));
		assertNull(shadowOf(help).getNextStartedActivity());
		assertEquals(other, shadowOf(web).getLastLoadedUrl());
		assertFalse(help.isFinishing());
	}
}
