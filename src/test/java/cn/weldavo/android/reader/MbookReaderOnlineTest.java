/*
 * Robolectric tests of online books in the reader against the ReaderServer and CarrierSite stubs:
 * the shelf is seeded through HomeScreenActivity, chapters are fetched and preloaded, a paid
 * chapter is ordered after sign-in, a finished local book is matched to an online one,
 * BookInfoActivity shelves a book, and the comment panel posts, pages, rates and plays comments.
 * open keeps the controller in started so @After runs the reader through pause, stop and destroy
 * before the paid flag, audio stubs and DAO are reset. Waits poll through UiWait.until, and
 * pageText draws a frame before reading the page.
 */
package cn.weldavo.android.reader;

import static cn.weldavo.android.reader.UiWait.dialog;
import static cn.weldavo.android.reader.UiWait.layOut;
import static cn.weldavo.android.reader.UiWait.pull;
import static cn.weldavo.android.reader.UiWait.shown;
import static cn.weldavo.android.reader.UiWait.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.BookshelfBaseAdapter;
import cn.weldavo.android.adapters.CommentPageAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.Document;
import cn.weldavo.android.doc.cmread.CmreadChapterExtractor;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.view.FeeLoginPopupWindow;
import cn.weldavo.android.view.FeePasswordSettingPopupWindow;
import cn.weldavo.android.view.dialog.MatchedBookInfoDialog;
import cn.weldavo.android.view.dialog.RemoteBookMatchDialog;
import cn.weldavo.android.view.dialog.cmread.CmreadOnlineChatDialog;
import cn.weldavo.stub.CarrierSite;
import cn.weldavo.stub.ReaderServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Online books (source 1) in the reader: chapters from the carrier site, sign-in and orders. */
@RunWith(RobolectricTestRunner.class)
public class MbookReaderOnlineTest {

	@Before
	public void setUp() {
		// a new start of the app has a new carrier session, not signed in by another test's
		ReflectionHelpers.setStaticField(CmreadChapterExtractor.class, "mInstance", null);
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Bytes written to audio tracks; the listener and the playback check both lock on it.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Added in the voice test and removed in releaseDao.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	private ActivityController<MbookReaderActivity> started;

	/** Starts the reader; the test's end closes it, which stops its chapter preloader. */
	private MbookReaderActivity open(Intent intent) {
		// setup runs create, start and resume without waiting; callers poll for the board and the
		// page text themselves.
		started = Robolectric.buildActivity(MbookReaderActivity.class, intent).setup();
		return started.get();
	}

	/** Leaves the reader, sets the site back to unpaid and the device's audio back, then lets the DAO go. */
	@After
	public void releaseDao() {
		// A test that never opened a reader leaves started null.
		if (started != null) {
			started.pause().stop().destroy();
		}
		// Resets so the next test starts unpaid, with no microphone source or speaker listener.
		CarrierSite.setPaid(false);
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(speaker);
		TestApp.releaseDao();
	}

	/**
	 * The first start seeds the shelf (guide, welcome and the start's other calls left out); a tap on a
	 * book opens the reader as the shelf does.
	 */
	private MbookReaderActivity openSeededBook(String name) throws Exception {
		// With init_data removed the home screen seeds the shelf again on this build.
		TestApp.notFirstStart().edit().remove("init_data").commit();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.bookcase_all_grid);
		BookshelfBaseAdapter shelf = (BookshelfBaseAdapter) grid.getAdapter();
		UiWait.until("the seeded books", () -> shelf.getCount() > 3);
		int position = 0;
		// Searches the adapter by bookName from position 0 upward; the found position is then
		// clicked in the grid.
		while (!name.equals(shelf.getItem(position).bookName)) {
			position++;
		}
		grid.performItemClick(null, position, position);
		// The grid click starts the reader; its intent is taken from the home activity and used to
		// build the reader.
		Intent in = shadowOf(home).getNextStartedActivity();
		assertEquals(MbookReaderActivity.class.getName(), in.getComponent().getClassName());
		return open(in);
	}

	private static Document doc(MbookReaderActivity reader) {
		// mDoc is the board's private document, read by reflection; it is null until the book has
		// loaded, so waits check it first.
		return ReflectionHelpers.getField(reader.getReadingBoard(), "mDoc");
	}

	private static void key(MbookReaderActivity reader, int code) {
		reader.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Opens the chapter list from the reading menu and taps the chapter. */
	private static void tapChapter(MbookReaderActivity reader, int index) {
		// index is zero-based, so 9 opens the tenth chapter; the list is the latest dialog shown.
		key(reader, KeyEvent.KEYCODE_MENU);
		reader.findViewById(R.id.mainMenuBtnCatalog).performClick();
		reader.findViewById(R.id.subMenuBtnCatalog).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		ListView chapters = (ListView) list.findViewById(R.id.chapterListView);
		chapters.performItemClick(null, index, index);
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Draws a frame of the reader as the display does; then the page's text as it shows. */
	private static String pageText(MbookReaderActivity reader) {
		// A fresh RGB_565 bitmap each call, at least 1×1 because Bitmap.createBitmap rejects zero
		// sizes before layout.
		View root = reader.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.RGB_565)));
		// Drawing first brings the board's current page up to date before its front text is taken.
		return doc(reader).getCurrentPageFrontText(200);
	}

	private static String chapterTitle(MbookReaderActivity reader) {
		return ((TextView) reader.findViewById(R.id.chapterTitle)).getText().toString();
	}

	@Test
	public void aSeededBookReadsFromTheCarrierSitePreloadsAndOrdersAPaidChapterAfterSignIn() throws Exception {
		MbookReaderActivity reader = openSeededBook("老板别惹我");
		UiWait.until("the reading board", () -> reader.getReadingBoard() != null && doc(reader) != null);
		UiWait.until("the first chapter's text", () -> doc(reader).getCurrentReadingChapter() != null
				&& pageText(reader).contains("加班到深夜的办公室里"));
		assertEquals("第一章", chapterTitle(reader));
		// the next free chapters are preloaded into the book's cache
		File cache = Paths.getCacheDirectorySubFolder(reader.getBookCase().id);
		// Cached chapters are files named by three-digit zero-based index: 008 is the ninth, and
		// 009, the paid tenth, is not preloaded.
		UiWait.until("preloaded chapters", () -> new File(cache, "008").exists());
		assertFalse(new File(cache, "009").exists());

		// the tenth chapter is paid: the site asks to sign in first
		tapChapter(reader, 9);
		// The reader account sign-in comes first; then the fee-password popup leads to the fee
		// account login.
		signIn("lin@reader.example", "lin123");
		Dialog feeSetting = dialog(FeePasswordSettingPopupWindow.class);
		feeSetting.findViewById(R.id.btnShowFeeAccountLogin).performClick();
		Dialog feeLogin = dialog(FeeLoginPopupWindow.class);
		type(feeLogin, R.id.etxFeeLoginMobile, "13800138000");
		type(feeLogin, R.id.etxFeeLoginPasswd, "1234");
		feeLogin.findViewById(R.id.btnSubmitFeeAccountLogin).performClick();

		// signed in, the chapter's order page shows; the order answers unpaid
		Dialog order = dialog(CmreadOnlineChatDialog.class);
		// The order page is HTML loaded into the WebView; its order link is found, its &amp;
		// unescaped and the base URL put in front.
		WebView web = (WebView) order.findViewById(R.id.cmreadWebView);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		Matcher link = Pattern.compile("href=\"([^\"]*order[^\"]*)\"").matcher(page.data);
		assertTrue(page.data, link.find());
		String orderUrl = page.baseUrl + link.group(1).replace("&amp;", "&");
		// Calling the WebViewClient directly stands for a tap on the link; unpaid, the site
		// answers with a toast and the order dialog stays.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, orderUrl);
		UiWait.until("the unpaid answer", () -> "订购失败，帐户余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(order.isShowing());

		CarrierSite.setPaid(true);
		// Paid, the same order closes the dialog, shows chapter index 9 and writes its 009 cache
		// file.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, orderUrl);
		UiWait.until("the paid chapter", () -> !order.isShowing() && doc(reader).getReadingChapterIndex() == 9
				&& pageText(reader).contains("会议室里的争吵停了下来"));
		assertEquals("第十章", chapterTitle(reader));
		assertTrue(new File(cache, "009").exists());
	}

	@Test
	public void onlineReadingGoesOnIntoTheNextChapterAfterHomeAndBack() throws Exception {
		MbookReaderActivity reader = openSeededBook("老板别惹我");
		UiWait.until("the first chapter's text", () -> doc(reader) != null && doc(reader).getCurrentReadingChapter() != null
				&& pageText(reader).contains("加班到深夜的办公室里"));
		// Runs the Home-and-back lifecycle by hand on the same activity, which must still switch
		// chapters afterwards.
		started.pause().stop().restart().start().resume(); // Home, then back to the reader
		tapChapter(reader, 1);
		UiWait.until("the second chapter", () -> "第二章".equals(chapterTitle(reader)));
	}

	/**
	 * Calls onTouchEvent directly, bypassing dispatch to child views; x and y are pixels, not
	 * fractions of the board.
	 */
	private static void tap(MbookReaderActivity reader, float x, float y) {
		long t = SystemClock.uptimeMillis();
		reader.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aFinishedLocalBookMatchesTheOnlineBookAndReadsOnFromAChapterOfIt() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "books/星河旅人.txt");
		file.getParentFile().mkdirs();
		// A two-chapter GBK text with CRLF line ends, named like an online book on the server.
		Files.write(file.toPath(), "第一章 出发\r\n舷窗外的星光。\r\n第二章 第七号舱\r\n船上的孩子们。\r\n".getBytes("GBK"));
		// a file manager's "open with" gives the file's address
		MbookReaderActivity reader = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		// The page shows the first chapter's line once the file-URI book has loaded.
		UiWait.until("the local book", () -> reader.getReadingBoard() != null && doc(reader) != null
				&& pageText(reader).contains("舷窗外的星光"));
		key(reader, KeyEvent.KEYCODE_BACK); // away with the first start's reading guide
		// past its last page the reader looks the book up on the server
		View board = reader.getReadingBoard();
		// Turns pages at the right edge, at most five times, until the match dialog shows; each
		// turn is drawn so the board reaches the book's end.
		for (int i = 0; i < 5 && !(shown(RemoteBookMatchDialog.class) != null); i++) {
			tap(reader, board.getWidth() * 0.9f, board.getHeight() / 2f);
			pageText(reader);
		}
		Dialog match = dialog(RemoteBookMatchDialog.class);
		ListView found = (ListView) match.findViewById(R.id.matchedBookListView);
		// The match list fills from the server; its first entry is the online book of the same
		// name.
		UiWait.until("the matched books", () -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
		assertEquals("星河旅人", ((Bookcase) found.getAdapter().getItem(0)).bookName);
		found.performItemClick(null, 0, 0);

		// the online book's details and catalogue; its second chapter goes on online
		Dialog info = dialog(MatchedBookInfoDialog.class);
		// The catalogue holds six chapters; the cover wait lets its loading finish before the
		// chapter is chosen.
		ListView catalogue = (ListView) info.findViewById(R.id.livChapterList);
		UiWait.until("the catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getCount() == 6);
		assertEquals("《星河旅人》", ((TextView) info.findViewById(R.id.txtBookName)).getText().toString());
		assertEquals("本地最后一章：第二章 第七号舱", ((TextView) info.findViewById(R.id.txtLastChapterTitle)).getText().toString());
		UiWait.until("the cover", () -> info.findViewById(R.id.prgLoadingCover).getVisibility() == View.GONE);
		catalogue.performItemClick(null, 1, 1);
		// Choosing catalogue item 1, the second chapter, asks for confirmation; its positive
		// button goes on online.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();

		UiWait.until("the online chapter", () -> pageText(reader).contains("船上的孩子们从没见过真正的天空"));
		assertEquals("第二章 第七号舱", chapterTitle(reader));
		// The shelf entry now carries the online bookNo 1001 and sourceFlag 1, the online source.
		Bookcase book = MbookAppDAO.get().getBookcaseById(reader.getBookCase().id);
		assertEquals(1001, book.bookNo);
		assertEquals(1, book.sourceFlag);
	}

	@Test
	public void readFromBookDetailsPutsTheOnlineBookOnTheShelfAndReadsItsFirstChapter() throws Exception {
		// Details load for bookNo 1001; the read button is clicked once the scroll view shows.
		BookInfoActivity details = Robolectric.buildActivity(BookInfoActivity.class, new Intent().putExtra("bookNo", 1001)).setup().get();
		UiWait.until("the book's details", () -> details.bookInfoScrollView.getVisibility() == View.VISIBLE);
		details.findViewById(R.id.readerBut).performClick();
		UiWait.until("the reader", () -> shadowOf(details).peekNextStartedActivity() != null);
		Intent in = shadowOf(details).getNextStartedActivity();
		assertEquals(MbookReaderActivity.class.getName(), in.getComponent().getClassName());
		// Before the reader starts, the book is on the shelf with all six chapters in the DAO, and
		// the intent's action is its shelf id, as from the shelf.
		Bookcase book = MbookAppDAO.get().getBookcaseByBookNo(1001);
		assertEquals(String.valueOf(book.id), in.getAction());
		assertEquals(6, MbookAppDAO.get().getBookAllChapterList(book.id).size());

		MbookReaderActivity reader = open(in);
		UiWait.until("the first chapter", () -> reader.getReadingBoard() != null && doc(reader) != null
				&& pageText(reader).contains("警报响起的时候，整艘船都暗了下来"));
		assertEquals("第一章 出发", chapterTitle(reader));
	}

	private static CommentPageAdapter comments(ListView list) {
		// The list wraps its CommentPageAdapter in a HeaderViewListAdapter, so list position 1 is
		// the first comment, getItem(0).
		return (CommentPageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Lays the list out tall enough for every row; then the view of a row (header rows count). */
	private static View row(ListView list, int position) {
		// Children are numbered from the first visible row, so the position is taken relative to
		// it.
		layOut(list, 320);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String commentText(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txt_reading_comment_item_comment_reply)).getText().toString();
	}

	@Test
	public void theCommentPanelPagesBookCommentsShowsTheChaptersPostsAfterSignInAndCountsAThumbsUp() throws Exception {
		// other readers' comments on the book, more than a page of them
		int bookNo = 1277756;
		for (int i = 1; i <= 11; i++) {
			// Eleven comments go straight to the server, more than one page of ten; total is then
			// fetched with a page size of 100.
			assertTrue(NetService.get().postTextComment(bookNo, 0, 2, 0, "第" + i + "位书友：顾言这个老板太有意思了。") > 0);
		}
		int total = NetService.get().getReadBoardCommentPage(bookNo, 0, 2, 1, 100).getCommentCount();
		MbookReaderActivity reader = openSeededBook("老板别惹我");
		UiWait.until("the first chapter", () -> reader.getReadingBoard() != null && doc(reader) != null
				&& pageText(reader).contains("加班到深夜的办公室里"));
		key(reader, KeyEvent.KEYCODE_MENU);
		reader.findViewById(R.id.mainMenuBtnComment).performClick();

		// the book's comments, latest first, a page at a time as the list scrolls to its end
		ListView book = (ListView) reader.findViewById(R.id.list_comment_book);
		// Only ten arrive at first, newest first, at list position 1.
		UiWait.until("the first page", () -> comments(book).getCount() == 10);
		assertEquals("第11位书友：顾言这个老板太有意思了。", commentText(book, 1));
		UiWait.until("the second page", () -> {
			// Selecting the last row on each poll asks for the next page until all total comments
			// are in.
			book.setSelection(book.getAdapter().getCount() - 1);
			return comments(book).getCount() == total;
		});

		// the chapter tab has the comments on the chapter being read
		reader.findViewById(R.id.btn_comment_tab_chapter).performClick();
		ListView chapter = (ListView) reader.findViewById(R.id.list_comment_chapter);
		// The chapter tab holds the single comment on the first chapter.
		UiWait.until("the chapter's comments", () -> comments(chapter).getCount() == 1);
		assertEquals("第一章就笑出声，打印机那段写得太真实了。", commentText(chapter, 1));

		// a comment needs the sign-in first, then it is posted and the book's list shows it on top
		reader.findViewById(R.id.btn_comment_tab_book).performClick();
		// nanoTime makes the text unique against comments left on the server by earlier runs.
		String mine = "顾言嘴硬心软，期待后面的故事。" + System.nanoTime();
		((EditText) reader.findViewById(R.id.editor_comment_text)).setText(mine);
		// Commit with no user asks for the sign-in, and the post goes on after it.
		reader.findViewById(R.id.btn_comment_commit).performClick();
		signIn("lin@reader.example", "lin123");
		UiWait.until("the posted comment", () -> comments(book).getCount() > 0 && mine.equals(commentText(book, 1)));
		assertEquals("发表评论成功", ShadowToast.getTextOfLatestToast());

		// a thumbs-up on it counts once, and the server keeps it for the next pull down
		row(book, 1).findViewById(R.id.relative_reading_comment_item_comment_replys).performClick();
		// Tapping the replies area opens the row's reply bar; the thumbs-up count starts at 0 and
		// rises once.
		Button up = (Button) row(book, 1).findViewById(R.id.btn_reading_comment_item_reply_up);
		assertEquals(View.VISIBLE, row(book, 1).findViewById(R.id.linear_reading_comment_item_subView_reply).getVisibility());
		assertEquals("0", up.getText().toString());
		up.performClick();
		UiWait.until("the count", () -> "1".equals(up.getText().toString()));
		up.performClick();
		UiWait.until("the repeat refused", () -> "重复打分无效.".equals(ShadowToast.getTextOfLatestToast()));
		// The refused repeat leaves the list at total + 1.
		assertEquals(total + 1, comments(book).getCount());
		book.setSelection(0);
		// A pull down reloads the first page; the server kept the new comment on top with one
		// thumbs-up.
		pull(book, 800);
		UiWait.until("the reloaded first page", () -> comments(book).getCount() == 10);
		assertEquals(mine, comments(book).getItem(0).getContent());
		assertEquals(1, comments(book).getItem(0).getGoodCount());

		// a reply to it, then, 15 seconds on, a comment of the reader's own, which is no reply
		String reply = "回复：我也最喜欢顾言。" + System.nanoTime(), own = "第二遍读还是笑出声。" + System.nanoTime();
		// The reply button makes the next post a reply to this comment.
		row(book, 1).findViewById(R.id.btn_reading_comment_item_reply_reply).performClick();
		// by another member, so 书友小林's own comments stay one page (HomeScreenActivityTest reads them)
		reader.mApp.setUser(NetService.get().userLogin("yedu@reader.example", "yedu123").toBuilder());
		// reply is posted first and refers to a comment; own, posted after it, does not.
		for (String text : new String[] { reply, own }) {
			// Zeroing the last-comment timestamp keeps the app's record of the previous post from
			// holding back this one.
			reader.mApp.mLastCommentInReadingBoardTimestamp = 0;
			((EditText) reader.findViewById(R.id.editor_comment_text)).setText(text);
			// Toasts are counted first, so the wait needs a new success toast, not the earlier
			// one.
			int toasts = ShadowToast.shownToastCount();
			reader.findViewById(R.id.btn_comment_commit).performClick();
			UiWait.until(text, () -> ShadowToast.shownToastCount() > toasts && "发表评论成功".equals(ShadowToast.getTextOfLatestToast()));
			// The server's newest comment must be the one just posted; text == reply compares the
			// same String objects from the array.
			MbookCmreadProtobuf.ChapterComment posted = NetService.get().getReadBoardCommentPage(bookNo, 0, 2, 1, 1).getComment(0);
			assertEquals(text, posted.getContent());
			assertEquals(text == reply, posted.hasReferencedComment());
		}
	}

	@Test
	public void aVoiceCommentRecordedInThePanelAfterSignInIsUploadedAndPlaysBack() throws Exception {
		// the microphone hears a tone, in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// n counts samples across calls, so the tone continues from one read to the next.
			int n;

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++, n++) {
					// 440 Hz at 8000 samples per second, amplitude 16000 within the 16-bit range.
					audioData[offsetInShorts + i] = (short) (16000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
				}
				// Sleeps one millisecond per 8 samples so reads take real time: 800 shorts take
				// 100 ms.
				SystemClock.sleep(sizeInShorts / 8);
				return sizeInShorts;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
		MbookReaderActivity reader = openSeededBook("无欢成爱");
		UiWait.until("the first chapter", () -> reader.getReadingBoard() != null && doc(reader) != null
				&& doc(reader).getCurrentReadingChapter() != null && pageText(reader).length() > 0);
		key(reader, KeyEvent.KEYCODE_MENU);
		reader.findViewById(R.id.mainMenuBtnComment).performClick();
		ListView book = (ListView) reader.findViewById(R.id.list_comment_book);
		UiWait.until("the book's comments", () -> comments(book).getCount() > 0);

		// the voice input; holding its button asks for the sign-in first
		reader.findViewById(R.id.image_comment_text).performClick();
		// The image button switches the panel to voice input; btn_comment_audio is the button held
		// to record.
		View hold = reader.findViewById(R.id.btn_comment_audio);
		long t = SystemClock.uptimeMillis();
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
		// A short press with no user only asks for the sign-in; signIn returns the login dialog,
		// which closes once signed in.
		Dialog login = signIn("yedu@reader.example", "yedu123");
		UiWait.until("the sign-in", () -> !login.isShowing());

		// held for four seconds, the recording is sent when the finger lifts
		t = SystemClock.uptimeMillis();
		hold.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Forty rounds of 100 ms on the looper plus 100 ms of real time, about four seconds, so
		// both the looper's timers and the real-time source advance.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Up keeps the press's down time and uses now as its event time.
		hold.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		UiWait.until("the upload", () -> "发表语音评论成功!".equals(ShadowToast.getTextOfLatestToast()));
		UiWait.until("the voice comment on top", () -> comments(book).getCount() > 0
				&& comments(book).getItem(0).getType() == MbookCmreadProtobuf.ChapterCommentType.AUDIO);
		MbookCmreadProtobuf.ChapterComment voice = comments(book).getItem(0);
		// The uploaded voice comment is on top, with an audio duration of at least 3.
		assertTrue(voice.getAudioDuration() >= 3);

		// a tap on its play button fetches the voice and plays it on the speaker
		row(book, 1).findViewById(R.id.btn_reading_comment_item_play_reply).performClick();
		UiWait.until("the played voice", () -> {
			synchronized (played) {
				// 48000 bytes, which at 16-bit mono and 8000 Hz is three seconds.
				return played.size() > 8000 * 2 * 3;
			}
		});
		// The fetched voice is stored in the voice comment directory as its comment id with .spx.
		assertTrue(new File(Paths.getVoiceCommentDirectoryPath() + voice.getId() + ".spx").exists());
	}
}
