package de.melvovel.stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.melvovel.mobile.android.sms.activities.Splashscreen;
import de.melvovel.stubs.device.DeviceStandIns;
import de.melvovel.stubs.server.ServiceStandIn;
import de.sydevia.mobile.android.smslib.util.PreferencesHelper;

/**
 * Stands in for the host's part of a start (README's start command; the name keeps it out of the
 * test run): starts the service stand-in, registers the device stand-ins, points the app at the
 * stand-in with "serviceHost", launches the launcher activity and follows the activities it
 * starts, then prints the last screen's texts and saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Real time to wait for the next activity before the current screen counts as shown. */
	private static final long SETTLE_MILLIS = 3000;

	@Test
	public void start() throws Exception {
		ServiceStandIn server = ServiceStandIn.start(0, "user@example.org", "secret");
		server.setUpdateInfo(1000, "New version", "A new version of the app is available.", false);
		try {
			DeviceStandIns.register();
			Application app = RuntimeEnvironment.getApplication();
			PreferencesHelper.putIntoDefault(app, "serviceHost", server.getHostAndPort());

			Activity screen = Robolectric.buildActivity(Splashscreen.class).setup().get();
			System.out.println("start: " + screen.getClass().getName());
			Intent next;
			while ((next = nextStartedActivity(app)) != null) {
				if (next.getComponent() == null
						|| !next.getComponent().getPackageName().equals(app.getPackageName())) {
					System.out.println("start: leaves the app with " + next);
					break;
				}
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
						next.getComponent().getClassName());
				screen = Robolectric.buildActivity(cls, next).setup().get();
				System.out.println("start: " + cls.getName());
			}

			View root = screen.getWindow().getDecorView();
			System.out.println("screen texts of " + screen.getClass().getSimpleName() + ":");
			printTexts(root);
			File png = new File("target", "start-screen.png");
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper (and waits for background work) until an activity is started. */
	private static Intent nextStartedActivity(Application app) throws InterruptedException {
		long end = System.currentTimeMillis() + SETTLE_MILLIS;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (!TextUtils.isEmpty(text.getText())) {
				System.out.println("  " + text.getText());
			} else if (!TextUtils.isEmpty(text.getHint())) {
				System.out.println("  [" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
