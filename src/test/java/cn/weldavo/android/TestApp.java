package cn.weldavo.android;

import cn.weldavo.android.db.MbookAppDAO;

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
		ReflectionHelpers.setStaticField(MbookAppDAO.class, "mInstance", null);
	}
}
