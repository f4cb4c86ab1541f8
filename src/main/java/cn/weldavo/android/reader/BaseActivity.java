package cn.weldavo.android.reader;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Base of the app's activities: each one is kept in the application's activity list while it
 * lives, so that doForceQuit can finish them all.
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getMBookApplication().getActivityList().add(this);
	}

	@Override
	protected void onDestroy() {
		getMBookApplication().getActivityList().remove(this);
		super.onDestroy();
	}

	public MbookReaderApplication getMBookApplication() {
		return (MbookReaderApplication) getApplication();
	}

	/**
	 * Finishes every activity of the application. The application and its thread pools stay,
	 * because the process may go on (the reader's exit button leaves it running).
	 */
	public void doForceQuit() {
		for (Activity activity : new ArrayList<Activity>(getMBookApplication().getActivityList())) {
			activity.finish();
		}
	}
}
