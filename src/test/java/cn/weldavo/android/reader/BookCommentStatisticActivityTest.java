package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.CommentPageAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.view.PullToRefreshListView;
import cn.weldavo.stub.ReaderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookCommentStatisticActivityTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static CommentPageAdapter comments(PullToRefreshListView list) {
		return (CommentPageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** A finger pulling the list down by this many pixels. */
	private static void pull(View list, float by) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 20 + by * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 20 + by, 0));
	}

	@Test
	public void latestCommentsPageInWhileScrollingAndPullingDownReloadsThem() throws Exception {
		// More than a page (10) of comments on a book; the list opens on the latest ones.
		for (int i = 1; i <= 12; i++) {
			assertTrue(NetService.get().postTextComment(1003, 0, 1 + i % 3, 0, "第" + i + "条：古镇的雨写得真好。") > 0);
		}
		BookCommentStatisticActivity activity = Robolectric.buildActivity(BookCommentStatisticActivity.class,
				new Intent().putExtra("bookId", 1003)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.list_comment_book_statistic_latest);
		UiWait.until("the first page", () -> list.getAdapter() != null && comments(list).getCount() >= 10);

		// Scrolling to the end reaches the activity's own scroll listener, which loads page 2.
		list.setSelection(list.getAdapter().getCount() - 1);
		UiWait.until("the second page", () -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			return comments(list).getCount() > 10;
		});

		// A comment posted meanwhile shows on top after pulling the list down.
		String fresh = "刚刚读完，结尾的反转很妙。" + System.nanoTime();
		assertTrue(NetService.get().postTextComment(1003, 0, 2, 0, fresh) > 0);
		// Back at the top, as after a fling.
		UiWait.until("the top of the list", () -> {
			list.scrollListBy(-100000);
			return list.getFirstVisiblePosition() == 0;
		});
		View header = list.findViewById(R.id.pull_to_refresh_header);
		pull(list, 800);
		assertEquals(0, header.getPaddingTop());
		UiWait.until("the reloaded comments", () -> fresh.equals(comments(list).getItem(0).getContent()));
		// The header hides again when the reload is done.
		assertTrue(header.getPaddingTop() < 0);
	}
}
