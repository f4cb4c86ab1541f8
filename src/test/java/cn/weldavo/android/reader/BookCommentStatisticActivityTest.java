/*
 * Drives BookCommentStatisticActivity against ReaderServer with Robolectric. The tests post
 * comments directly through NetService, open the activity for a book id, and wait with UiWait
 * until the latest or hot list shows them. They cover paging on scroll and reload on pull-down; a
 * tab switch while the loading executor is held up; signing in to post, replying, thumbs-up and
 * reporting; and a voice comment whose download keeps failing. Rows are read back from the
 * laid-out list through their CommentHolder tags.
 */
package cn.weldavo.android.reader;

import static cn.weldavo.android.reader.UiWait.layOut;
import static cn.weldavo.android.reader.UiWait.pull;
import static cn.weldavo.android.reader.UiWait.signIn;
import static cn.weldavo.android.reader.UiWait.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.CommentPageAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.CommentHolder;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.view.LoginPopupWindow;
import cn.weldavo.android.view.PullToRefreshListView;
import cn.weldavo.stub.ReaderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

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

	/**
	 * The list's adapter wraps the comment adapter in a HeaderViewListAdapter because of the
	 * pull-to-refresh header, so the wrapped adapter is unwrapped here.
	 */
	private static CommentPageAdapter comments(PullToRefreshListView list) {
		return (CommentPageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void latestCommentsPageInWhileScrollingAndPullingDownReloadsThem() throws Exception {
		// More than a page (10) of comments on a book; the list opens on the latest ones.
		for (int i = 1; i <= 12; i++) {
			// Twelve comments on book 1003, with the creator number cycling 2, 3, 1 for i = 1, 2,
			// 3. Twelve is more than one page of 10.
			assertTrue(NetService.get().postTextComment(1003, 0, 1 + i % 3, 0, "第" + i + "条：古镇的雨写得真好。") > 0);
		}
		BookCommentStatisticActivity activity = Robolectric.buildActivity(BookCommentStatisticActivity.class,
				new Intent().putExtra("bookId", 1003)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.list_comment_book_statistic_latest);
		// The first page is in once the adapter holds at least 10 comments.
		UiWait.until("the first page", () -> list.getAdapter() != null && comments(list).getCount() >= 10);

		// Scrolling to the end reaches the activity's own scroll listener, which loads page 2.
		list.setSelection(list.getAdapter().getCount() - 1);
		UiWait.until("the second page", () -> {
			// Re-selects the last row on every poll, because the adapter's count changes as pages
			// arrive.
			list.setSelection(list.getAdapter().getCount() - 1);
			return comments(list).getCount() > 10;
		});

		// A comment posted meanwhile shows on top after pulling the list down.
		String fresh = "刚刚读完，结尾的反转很妙。" + System.nanoTime();
		assertTrue(NetService.get().postTextComment(1003, 0, 2, 0, fresh) > 0);
		// Back at the top, as after a fling.
		UiWait.until("the top of the list", () -> {
			// Scrolls far up on every poll until the first visible position is 0. Pulling down
			// only refreshes from the top.
			list.scrollListBy(-100000);
			return list.getFirstVisiblePosition() == 0;
		});
		View header = list.findViewById(R.id.pull_to_refresh_header);
		// A pull of 800 px leaves the header at zero top padding, that is fully shown while the
		// reload runs.
		pull(list, 800);
		assertEquals(0, header.getPaddingTop());
		// The reload puts the newest comment first. The header's top padding goes negative again
		// afterwards.
		UiWait.until("the reloaded comments", () -> fresh.equals(comments(list).getItem(0).getContent()));
		// The header hides again when the reload is done.
		assertTrue(header.getPaddingTop() < 0);
	}

	@Test
	public void aTabSwitchWhileAPageLoadsLeavesEachTabItsOwnComments() throws Exception {
		// the loading threads are busy, so the latest tab's first load is still waiting at the switch
		CountDownLatch busy = new CountDownLatch(1);
		// Ten tasks blocked on the latch are queued on the application's loading executor first,
		// so the latest tab's first load cannot run yet.
		for (int i = 0; i < 10; i++) {
			((MbookReaderApplication) RuntimeEnvironment.getApplication()).getLoadingDataTaskExecutor().executeTask(() -> {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			});
		}
		BookCommentStatisticActivity activity = Robolectric.buildActivity(BookCommentStatisticActivity.class,
				new Intent().putExtra("bookId", 1002)).setup().get();
		PullToRefreshListView hot = (PullToRefreshListView) activity.findViewById(R.id.list_comment_book_statistic_host);
		PullToRefreshListView latest = (PullToRefreshListView) activity.findViewById(R.id.list_comment_book_statistic_latest);
		((RadioButton) activity.findViewById(R.id.radioBtn_host)).setChecked(true);
		busy.countDown();
		UiWait.until("the hot comments", () -> comments(hot).getCount() > 0);
		((RadioButton) activity.findViewById(R.id.radioBtn_latest)).setChecked(true);
		UiWait.until("the latest comments", () -> comments(latest).getCount() > 0);
		// Both tabs hold the same comments of book 1002 in different orders, so once each has
		// loaded its own list the counts match.
		assertEquals(comments(latest).getCount(), comments(hot).getCount());
	}

	/** The row of the list showing the comment at this adapter position, laid out as on screen. */
	private static View rowOf(PullToRefreshListView list, int position) {
		// Lays the list out 480 px high, so only on-screen rows exist as children. A position off
		// screen throws.
		layOut(list, 480);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof CommentHolder && ((CommentHolder) tag).position == position) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + position);
	}

	@Test
	public void signingInToPostThenReplyingThumbingUpAndReportingAComment() throws Exception {
		BookCommentStatisticActivity activity = Robolectric.buildActivity(BookCommentStatisticActivity.class,
				new Intent().putExtra("bookId", 1002)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.list_comment_book_statistic_latest);
		UiWait.until("the comments", () -> list.getAdapter() != null && comments(list).getCount() > 0);
		// The last adapter item is the oldest comment, seeded on the server.
		int seeded = comments(list).getCount() - 1; // the oldest, by 青柠
		assertEquals("文笔干净，打斗不拖沓。", comments(list).getItem(seeded).getContent());

		// Posting asks a signed-out user to sign in, then posts.
		EditText editor = (EditText) activity.findViewById(R.id.editor_comment_book_statistic_text);
		String mine = "江湖很大，夜雨很长，写得真好。" + System.nanoTime();
		editor.setText(mine);
		// Committing while signed out shows LoginPopupWindow. Signing in completes the post with
		// the editor's text.
		activity.findViewById(R.id.btn_comment_book_statistic_commit).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginPopupWindow);
		signIn("lin@reader.example", "lin123");
		UiWait.until("the posted comment on top", () -> mine.equals(comments(list).getItem(0).getContent()));
		assertEquals("书友小林", comments(list).getItem(0).getCreatorName());
		// A successful post clears the editor.
		assertEquals("", editor.getText().toString());

		// A reply to 青柠's comment quotes it.
		seeded = comments(list).getCount() - 1;
		View row = rowOf(list, seeded);
		// Tapping the replies area opens the row's reply panel. The row is fetched again, since
		// the layout may rebuild it.
		row.findViewById(R.id.relative_reading_comment_item_comment_replys).performClick();
		row = rowOf(list, seeded);
		assertEquals(View.VISIBLE, row.findViewById(R.id.linear_reading_comment_item_subView_reply).getVisibility());
		// Choosing reply makes the next commit a reply. The posted reply shows on top, quoting the
		// seeded comment and its author.
		row.findViewById(R.id.btn_reading_comment_item_reply_reply).performClick();
		String reply = "同意，打斗写得干脆利落。" + System.nanoTime();
		editor.setText(reply);
		activity.findViewById(R.id.btn_comment_book_statistic_commit).performClick();
		UiWait.until("the reply on top", () -> reply.equals(comments(list).getItem(0).getContent()));
		View top = rowOf(list, 0);
		assertEquals(reply, text(top, R.id.txt_reading_comment_item_comment_reply));
		assertEquals("文笔干净，打斗不拖沓。", text(top, R.id.txt_reading_comment_item_comment_host));
		assertEquals("青柠", text(top, R.id.txt_reading_comment_item_name_host));

		// A thumbs-up counts once.
		int last = comments(list).getCount() - 1;
		TextView up = (TextView) rowOf(list, last).findViewById(R.id.btn_reading_comment_item_reply_up);
		// The seeded comment starts with 3 thumbs-up. The first tap raises it to 4, and a second
		// tap only brings the refusal toast.
		assertEquals("3", up.getText().toString());
		up.performClick();
		UiWait.until("the count", () -> "4".equals(up.getText().toString()));
		up.performClick();
		UiWait.until("the refusal", () -> "重复打分无效.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("4", up.getText().toString());
		// A report is taken.
		rowOf(list, last).findViewById(R.id.btn_reading_comment_item_reply_report).performClick();
		UiWait.until("the report", () -> "城管已出动,请稍安勿躁.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aVoiceThatFailedToDownloadIsFetchedAgainOnTheNextTap() throws Exception {
		// A 3-byte file posted as a voice comment on book 1005, by creator 2 and 4 seconds long.
		File clip = new File(Paths.getVoiceCommentDirectoryPath() + "clip.spx");
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		Map<String, String> param = new HashMap<String, String>();
		param.put("bookNo", "1005");
		param.put("chapterId", "0");
		param.put("creatorNo", "2");
		param.put("audioName", "clip.spx");
		param.put("audioDuration", "4");
		param.put("referencedCommentId", "0");
		assertTrue(NetService.get().postVoiceComment(param, clip.getPath()) > 0);
		// the voice folder cannot take the download: a file stands in its place
		File voices = Paths.getVoiceCommentDirectory();
		// The clip and the voice directory are deleted, and a plain file takes the directory's
		// path, so the voice download cannot be written.
		clip.delete();
		voices.delete();
		assertTrue(voices.createNewFile());
		BookCommentStatisticActivity activity = Robolectric.buildActivity(BookCommentStatisticActivity.class,
				new Intent().putExtra("bookId", 1005)).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.list_comment_book_statistic_latest);
		UiWait.until("the voice comment", () -> list.getAdapter() != null && comments(list).getCount() > 0);
		// Each of two taps must raise the toast count with the failure text. The second tap tries
		// the download again rather than treating the first attempt as done.
		for (int tap = 1; tap <= 2; tap++) {
			int toasts = ShadowToast.shownToastCount();
			rowOf(list, 0).findViewById(R.id.btn_reading_comment_item_play_reply).performClick();
			UiWait.until("the failure", () -> ShadowToast.shownToastCount() > toasts);
			assertEquals("提取语音失败，请稍后再试！", ShadowToast.getTextOfLatestToast());
		}
	}
}
