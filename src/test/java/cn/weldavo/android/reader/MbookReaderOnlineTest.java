package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.BookshelfBaseAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.Document;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.view.FeeLoginPopupWindow;
import cn.weldavo.android.view.FeePasswordSettingPopupWindow;
import cn.weldavo.android.view.LoginPopupWindow;
import cn.weldavo.android.view.dialog.MatchedBookInfoDialog;
import cn.weldavo.android.view.dialog.RemoteBookMatchDialog;
import cn.weldavo.android.view.dialog.cmread.CmreadOnlineChatDialog;
import cn.weldavo.stub.CarrierSite;
import cn.weldavo.stub.ReaderServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Online books (source 1) in the reader: chapters from the carrier site, sign-in and orders. */
@RunWith(RobolectricTestRunner.class)
public class MbookReaderOnlineTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void unpaid() {
		CarrierSite.setPaid(false);
	}

	/**
	 * The first start seeds the shelf (guide, welcome and the start's other calls left out); a tap on a
	 * book opens the reader as the shelf does.
	 */
	private static MbookReaderActivity openSeededBook(String name) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(MbookReaderApplication.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean("enchiridion", false).putBoolean("welcome_animation", false).putBoolean("versionChecking", false)
				.putBoolean("msg_push", false).putBoolean("check_in", false).commit();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		GridView grid = (GridView) home.findViewById(R.id.bookcase_all_grid);
		BookshelfBaseAdapter shelf = (BookshelfBaseAdapter) grid.getAdapter();
		UiWait.until("the seeded books", () -> shelf.getCount() > 3);
		int position = 0;
		while (!name.equals(shelf.getItem(position).bookName)) {
			position++;
		}
		grid.performItemClick(null, position, position);
		Intent in = shadowOf(home).getNextStartedActivity();
		assertEquals(MbookReaderActivity.class.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(MbookReaderActivity.class, in).setup().get();
	}

	private static Document doc(MbookReaderActivity reader) {
		return ReflectionHelpers.getField(reader.getReadingBoard(), "mDoc");
	}

	private static void key(MbookReaderActivity reader, int code) {
		reader.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Opens the chapter list from the reading menu and taps the chapter. */
	private static void tapChapter(MbookReaderActivity reader, int index) {
		key(reader, KeyEvent.KEYCODE_MENU);
		reader.findViewById(R.id.mainMenuBtnCatalog).performClick();
		reader.findViewById(R.id.subMenuBtnCatalog).performClick();
		Dialog list = ShadowDialog.getLatestDialog();
		ListView chapters = (ListView) list.findViewById(R.id.chapterListView);
		chapters.performItemClick(null, index, index);
	}

	/** The newest dialog of this type that shows (a progress dialog may show above it). */
	private static Dialog shown(Class<?> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	private static Dialog latestDialog(Class<?> type) throws InterruptedException {
		UiWait.until(type.getSimpleName(), () -> shown(type) != null);
		return shown(type);
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Draws a frame of the reader as the display does; then the page's text as it shows. */
	private static String pageText(MbookReaderActivity reader) {
		View root = reader.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.RGB_565)));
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
		UiWait.until("preloaded chapters", () -> new File(cache, "008").exists());
		assertFalse(new File(cache, "009").exists());

		// the tenth chapter is paid: the site asks to sign in first
		tapChapter(reader, 9);
		Dialog login = latestDialog(LoginPopupWindow.class);
		type(login, R.id.etxMbookLoginAccount, "lin@reader.example");
		type(login, R.id.etxMbookLoginPasswd, "lin123");
		login.findViewById(R.id.btnMbookLogin).performClick();
		Dialog feeSetting = latestDialog(FeePasswordSettingPopupWindow.class);
		feeSetting.findViewById(R.id.btnShowFeeAccountLogin).performClick();
		Dialog feeLogin = latestDialog(FeeLoginPopupWindow.class);
		type(feeLogin, R.id.etxFeeLoginMobile, "13800138000");
		type(feeLogin, R.id.etxFeeLoginPasswd, "1234");
		feeLogin.findViewById(R.id.btnSubmitFeeAccountLogin).performClick();

		// signed in, the chapter's order page shows; the order answers unpaid
		Dialog order = latestDialog(CmreadOnlineChatDialog.class);
		WebView web = (WebView) order.findViewById(R.id.cmreadWebView);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		Matcher link = Pattern.compile("href=\"([^\"]*order[^\"]*)\"").matcher(page.data);
		assertTrue(page.data, link.find());
		String orderUrl = page.baseUrl + link.group(1).replace("&amp;", "&");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, orderUrl);
		UiWait.until("the unpaid answer", () -> "订购失败，帐户余额不足".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(order.isShowing());

		CarrierSite.setPaid(true);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, orderUrl);
		UiWait.until("the paid chapter", () -> !order.isShowing() && doc(reader).getReadingChapterIndex() == 9
				&& pageText(reader).contains("会议室里的争吵停了下来"));
		assertEquals("第十章", chapterTitle(reader));
		assertTrue(new File(cache, "009").exists());
	}

	private static void tap(MbookReaderActivity reader, float x, float y) {
		long t = SystemClock.uptimeMillis();
		reader.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aFinishedLocalBookMatchesTheOnlineBookAndReadsOnFromAChapterOfIt() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "books/星河旅人.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "第一章 出发\r\n舷窗外的星光。\r\n第二章 第七号舱\r\n船上的孩子们。\r\n".getBytes("GBK"));
		// a file manager's "open with" gives the file's address
		MbookReaderActivity reader = Robolectric.buildActivity(MbookReaderActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		UiWait.until("the local book", () -> reader.getReadingBoard() != null && doc(reader) != null
				&& pageText(reader).contains("舷窗外的星光"));
		key(reader, KeyEvent.KEYCODE_BACK); // away with the first start's reading guide
		// past its last page the reader looks the book up on the server
		View board = reader.getReadingBoard();
		for (int i = 0; i < 5 && !(shown(RemoteBookMatchDialog.class) != null); i++) {
			tap(reader, board.getWidth() * 0.9f, board.getHeight() / 2f);
			pageText(reader);
		}
		Dialog match = latestDialog(RemoteBookMatchDialog.class);
		ListView found = (ListView) match.findViewById(R.id.matchedBookListView);
		UiWait.until("the matched books", () -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
		assertEquals("星河旅人", ((Bookcase) found.getAdapter().getItem(0)).bookName);
		found.performItemClick(null, 0, 0);

		// the online book's details and catalogue; its second chapter goes on online
		Dialog info = latestDialog(MatchedBookInfoDialog.class);
		ListView catalogue = (ListView) info.findViewById(R.id.livChapterList);
		UiWait.until("the catalogue", () -> catalogue.getAdapter() != null && catalogue.getAdapter().getCount() == 6);
		assertEquals("《星河旅人》", ((TextView) info.findViewById(R.id.txtBookName)).getText().toString());
		assertEquals("本地最后一章：第二章 第七号舱", ((TextView) info.findViewById(R.id.txtLastChapterTitle)).getText().toString());
		UiWait.until("the cover", () -> info.findViewById(R.id.prgLoadingCover).getVisibility() == View.GONE);
		catalogue.performItemClick(null, 1, 1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();

		UiWait.until("the online chapter", () -> pageText(reader).contains("船上的孩子们从没见过真正的天空"));
		assertEquals("第二章 第七号舱", chapterTitle(reader));
		Bookcase book = MbookAppDAO.get().getBookcaseById(reader.getBookCase().id);
		assertEquals(1001, book.bookNo);
		assertEquals(1, book.sourceFlag);
	}
}
