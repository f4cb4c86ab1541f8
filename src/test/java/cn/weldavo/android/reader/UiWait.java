package cn.weldavo.android.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.view.LoginPopupWindow;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for work of the app's thread pools, finds views in popup windows and dialogs, and does the steps tests share. */
public class UiWait {

	/** Idles the main looper until the condition holds (10 s at most). */
	public static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// Each round idles the looper 20 ms and then sleeps 20 ms of real time so pool threads can
		// post back. There are 500 rounds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Checked only after idling, so even a condition that already holds idles the looper
			// once.
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** The view with this id in the newest window of the activity (popups included) that has one. */
	public static View inWindows(Activity activity, int id) {
		// Idles first, so windows whose show was posted are added before the search.
		shadowOf(Looper.getMainLooper()).idle();
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		// Searches from the end because the newest window is added last. A popup's view wins over
		// one with the same id underneath it.
		for (int i = views.size() - 1; i >= 0; i--) {
			View found = views.get(i).findViewById(id);
			if (found != null) {
				return found;
			}
		}
		// Callers cast the result directly, so a missing view shows up as a NullPointerException
		// where it is used.
		return null;
	}

	/** The newest dialog of this type that shows (another, such as a progress dialog, may show above it), or null. */
	public static Dialog shown(Class<?> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			// The shown-dialogs list keeps dialogs after they are dismissed, so isShowing filters
			// those out.
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** The newest dialog of this type that shows, once it is there. */
	public static Dialog dialog(Class<?> type) throws InterruptedException {
		until(type.getSimpleName(), () -> shown(type) != null);
		return shown(type);
	}

	/** Signs in through the sign-in dialog once it shows; returns the dialog. */
	public static Dialog signIn(String account, String password) throws InterruptedException {
		Dialog login = dialog(LoginPopupWindow.class);
		((EditText) login.findViewById(R.id.etxMbookLoginAccount)).setText(account);
		((EditText) login.findViewById(R.id.etxMbookLoginPasswd)).setText(password);
		login.findViewById(R.id.btnMbookLogin).performClick();
		return login;
	}

	/** Lays the list out this wide and tall enough for every row, so footers and their page loads run as on screen. */
	public static void layOut(ListView list, int width) {
		list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, width, 20000);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** A finger dragging the list up by this many pixels. */
	public static void drag(ListView list, float by) {
		long t = SystemClock.uptimeMillis();
		// The drag starts at (100, 400) and moves to 400 - by in ten steps 10 ms apart, then lifts
		// at 120 ms. With by = 300 the y values go 370, 340, …, 100.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 400 - by * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 400 - by, 0));
	}

	/** A finger pulling the list down by this many pixels. */
	public static void pull(View list, float by) {
		long t = SystemClock.uptimeMillis();
		// The pull starts near the top, at y 20, and moves down to 20 + by in ten steps.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 20 + by * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 20 + by, 0));
	}
}
