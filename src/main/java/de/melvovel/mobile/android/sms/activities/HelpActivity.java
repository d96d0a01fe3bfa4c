/*
 * Help screen that disables the popup while it is in front and opens links on its own domain in an
 * external viewer.
 */
package de.melvovel.mobile.android.sms.activities;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import de.sydevia.mobile.android.smslib.app.HelpLibActivity;

public class HelpActivity extends HelpLibActivity {

	@Override
	protected void onResume() {
		super.onResume();
		SMSInstantMessagePopupActivity.disable(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SMSInstantMessagePopupActivity.enable(this);
	}

	@Override
	protected boolean handleUrl(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();

		// Matching is by host suffix, so a bare domain and its subdomains both get an ACTION_VIEW
		// intent. A URL with an empty or missing host goes to the base handler.
		if (!TextUtils.isEmpty(host) && host.endsWith("melvovel.de")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

			return true;
		}

		return super.handleUrl(url);
	}

}
