/*
 * Checks paging in the reply list of NewReplyCommentsActivity against the stub ReaderServer. Each
 * test posts a comment and twelve replies through NetService, opens the activity on that comment's
 * id, and drives its ListView with UiWait until the second page lands. setUp starts the server and
 * mounts external storage before each test, and releaseDao runs after it.
 */
package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterComment;
import cn.weldavo.stub.ReaderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewReplyCommentsActivityTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void moreThanAPageOfRepliesPagesInAtTheEndOfTheList() throws Exception {
		NetService net = NetService.get();
		// The nanoTime suffix gives each run a comment text of its own. The returned id is passed
		// as the fourth argument of each reply posted below.
		int comment = net.postTextComment(1004, 0, 1, 0, "长安的春天写得真美。" + System.nanoTime());
		for (int i = 1; i <= 12; i++) {
			assertTrue(net.postTextComment(1004, 0, 2 + i % 2, comment, "第" + i + "条回复，同感。") > 0);
		}
		NewReplyCommentsActivity replies = Robolectric.buildActivity(NewReplyCommentsActivity.class,
				new Intent().putExtra("COMMENT_ID", comment)).setup().get();
		ListView list = (ListView) replies.findViewById(R.id.lvNewReplyCommentsList);
		// A first page holds ten replies, so ten or more rows means it has landed.
		UiWait.until("the first page", () -> list.getAdapter().getCount() >= 10);
		// Scrolled to the end, the next page comes in.
		UiWait.until("the second page", () -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			UiWait.drag(list, 300);
			return list.getAdapter().getCount() > 11 && list.getAdapter().getItem(11) != null;
		});
		// newest first: the second page holds the two first replies
		assertEquals("第1条回复，同感。", ((ChapterComment) list.getAdapter().getItem(11)).getContent());
		// The footer's spinner shows only while a page loads.
		UiWait.until("the spinner hidden", () -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	@Test
	public void twoScrollsToTheEndBeforeThePageArrivesShowEachReplyOnceInItsOwnRow() throws Exception {
		NetService net = NetService.get();
		int comment = net.postTextComment(1004, 0, 2, 0, "边城的渡船写得真静。" + System.nanoTime());
		for (int i = 1; i <= 12; i++) {
			assertTrue(net.postTextComment(1004, 0, 2 + i % 2, comment, "回复" + i) > 0);
		}
		NewReplyCommentsActivity replies = Robolectric.buildActivity(NewReplyCommentsActivity.class,
				new Intent().putExtra("COMMENT_ID", comment)).setup().get();
		ListView list = (ListView) replies.findViewById(R.id.lvNewReplyCommentsList);
		UiWait.until("the first page at the end of the list", () -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			// Eleven rows are the ten replies of the first page plus the footer at position 10.
			// Seeing position 10 last means the list sits at its end.
			return list.getAdapter().getCount() == 11 && list.getLastVisiblePosition() == 10;
		});
		// Two drags in a row reach the end twice before the second page can come back.
		UiWait.drag(list, 300);
		UiWait.drag(list, 300);
		UiWait.until("the second page", () -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// Lets the looper run about half a second more, so a page loaded a second time would show
		// up in the count below.
		for (int i = 0; i < 25; i++) {
			UiWait.until("a while", () -> true);
			Thread.sleep(20);
		}
		// Twelve replies, each listed once, plus the footer row make thirteen rows.
		assertEquals(12, list.getAdapter().getCount() - 1);
		// down at the end, the rows taken over from the top show their own replies
		UiWait.until("the end", () -> {
			list.setSelection(12);
			return list.getLastVisiblePosition() == 12;
		});
		// Compares each visible reply row's text with the adapter item at its position, so a
		// recycled row must show its own reply and not the one it held before.
		for (int i = 0, at = list.getFirstVisiblePosition(); at + i < 12; i++) {
			assertEquals(((ChapterComment) list.getAdapter().getItem(at + i)).getContent(),
					((TextView) list.getChildAt(i).findViewById(R.id.txtReplyContent)).getText().toString());
		}
	}
}
