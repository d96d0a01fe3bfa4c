package de.sydevia.mobile.android.smslib.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.sydevia.mobile.android.smslib.R;

/**
 * Offers to recommend the app: opens the new-message screen with the recommendation text, to be
 * sent as a recommendation SMS.
 */
public abstract class RecommendLibActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);

		findViewById(R.id.recommendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(NewMessageLibActivity.EXTRA_TEXT, getString(R.string.recommend_text));
				intent.putExtra(NewMessageLibActivity.EXTRA_RECOMMENDATION, true);
				onStartNewMessageActivity(intent);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Points the intent at the app's new-message activity.
	 */
	protected abstract void onStartNewMessageActivity(Intent intent);
}
