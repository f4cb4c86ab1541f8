/*
 * Small window helpers for full-screen setup and for hiding the soft keyboard from the focused
 * view.
 */
package cn.weldavo.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class ViewUtil {
	public static void setFullScreen(Activity activity) {
		// requestWindowFeature() must run before the activity's content view is set, so this
		// belongs before setContentView().
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public static boolean hideKeyboard(Activity activity) {
		return hideKeyboard(activity.getCurrentFocus());
	}
	public static boolean hideKeyboard(View curFocus) {
		if (curFocus == null) {
			// With no focused view there is no window token to hide against, so the method returns
			// false.
			return false;
		} else {
			InputMethodManager inputManager =
				(InputMethodManager) curFocus.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			return inputManager.hideSoftInputFromWindow(curFocus.getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
