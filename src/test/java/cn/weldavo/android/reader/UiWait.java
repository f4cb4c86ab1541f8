package cn.weldavo.android.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for work of the app's thread pools, and finds views in popup windows. */
public class UiWait {

	/** Idles the main looper until the condition holds (10 s at most). */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** The view with this id in the newest window of the activity (popups included) that has one. */
	public static View inWindows(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		for (int i = views.size() - 1; i >= 0; i--) {
			View found = views.get(i).findViewById(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
