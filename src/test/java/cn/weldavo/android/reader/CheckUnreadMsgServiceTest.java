/*
 * Starts CheckUnreadMsgService against ReaderServer and checks the notification it posts and where
 * that notification's intent leads. The service then stores the time of the newest message in the
 * shared preferences, and it must also be visible through the online setting.
 */
package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.weldavo.android.TestApp;
import cn.weldavo.stub.ReaderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckUnreadMsgServiceTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	@Test
	public void newNoticesAreNotifiedAndTheNotificationOpensHome() throws Exception {
		ReaderServer.start();
		MbookReaderApplication app = (MbookReaderApplication) RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs the service's start command once, with start id 1.
		Robolectric.buildService(CheckUnreadMsgService.class).create().startCommand(0, 1);
		UiWait.until("the notice notification", () -> shadowOf(nm).getNotification(1) != null);

		Notification notice = shadowOf(nm).getNotification(1);
		// The notification's PendingIntent must open HomeScreenActivity with the extra "open" set
		// to "notice".
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(HomeScreenActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("notice", open.getStringExtra("open"));
		// Saving the time happens after the notification, so the test waits for the preference to
		// become non-empty.
		UiWait.until("the time of the newest message saved",
				() -> app.getSharedPreferences().getString("last_notice_time", "").length() > 0);
		assertTrue(app.getOnlineSetting().last_notice_time.length() > 0);
	}
}
