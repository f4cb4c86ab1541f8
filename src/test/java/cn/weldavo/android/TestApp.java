package cn.weldavo.android;

import android.content.Context;
import android.content.SharedPreferences;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.reader.MbookReaderApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What Robolectric's fresh application per test needs beside it. */
public final class TestApp {

	/**
	 * The DAO singleton outlives a test's application, and with it its database; after each test
	 * it is let go, so that the next test's application binds it to its own database in onCreate,
	 * as the one application of a phone does. Every test class that starts the app calls this
	 * after each test.
	 */
	public static void releaseDao() {
		// The field is found by name when the test runs, so renaming it in MbookAppDAO breaks
		// every test that calls this.
		ReflectionHelpers.setStaticField(MbookAppDAO.class, "mInstance", null);
	}

	/**
	 * The app used before: its settings say the data is seeded and the guide and welcome were
	 * seen, with no update check, notice polling or check-in at start. Returns those settings.
	 */
	public static SharedPreferences notFirstStart() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MbookReaderApplication.PREFS_NAME,
				Context.MODE_PRIVATE);
		// commit() writes before returning, so the app sees these values when it starts.
		prefs.edit().putBoolean("init_data", false).putBoolean("enchiridion", false).putBoolean("welcome_animation", false)
				.putBoolean("versionChecking", false).putBoolean("msg_push", false).putBoolean("check_in", false).commit();
		return prefs;
	}
}
