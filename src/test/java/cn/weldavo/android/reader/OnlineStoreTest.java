/*
 * Drives the online store's screens under Robolectric against the stub ReaderServer: categories,
 * offers, the ranking list, search, book details, friend recommendations, downloads and monthly
 * packs. Each test builds an activity and waits with UiWait for data fetched off the main thread.
 * It then clicks rows or buttons, checks the intent that gets started, and often builds the next
 * activity from that intent. The helpers row and endAgain lay a ListView out so its rows exist or
 * its footer is bound again, and downloaded finds a book's local copy on the shelf through
 * MbookAppDAO. setUp starts the server and mounts external storage; releaseDao frees the DAO and
 * calls ReaderServer.failNext with null.
 */
package cn.weldavo.android.reader;

import static cn.weldavo.android.reader.UiWait.layOut;
import static cn.weldavo.android.reader.UiWait.shown;
import static cn.weldavo.android.reader.UiWait.signIn;
import static cn.weldavo.android.reader.UiWait.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.BookCatalogAdapter;
import cn.weldavo.android.adapters.OnlineSearchAdapter;
import cn.weldavo.android.adapters.OnlineSortInfoListAdapter;
import cn.weldavo.android.adapters.OnlineTopAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.view.FeeLoginPopupWindow;
import cn.weldavo.android.view.FeePasswordSettingPopupWindow;
import cn.weldavo.android.view.dialog.cmread.CmreadOrderChatDialog;
import cn.weldavo.stub.CarrierSite;
import cn.weldavo.stub.ReaderServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OnlineStoreTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
		// One test arms failNext with a request pattern, so it is given null here after every
		// test.
		ReaderServer.failNext(null);
	}

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The view of a list row (header rows count). */
	private static View row(ListView list, int position) {
		// Lays the list out at 480 px wide first, so its child views exist for the current data.
		// Children are indexed from the first visible position: with row 0 on top, position 2 is
		// child 2. A position outside the laid-out children gives null.
		layOut(list, 480);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The user scrolls the list's end out of sight and back, so its footer row is bound again. */
	private static void endAgain(ListView list) {
		// Measuring and laying out at 100 px tall shrinks the list, so the end row leaves the
		// children. The layOut that follows lays it out again, and the footer is rebound.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 100);
		layOut(list, 480);
	}

	@Test
	public void onlineScreenEntriesOpenTheirActivities() {
		TestApp.notFirstStart();
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		View online = home.onlineView.view;
		// The two arrays are paired by index: clicking entries[i] must start opened[i].
		int[] entries = { R.id.online_recommend_layout, R.id.online_sort_layout, R.id.online_monthly_layout,
				R.id.online_preferential_layout, R.id.online_search_layout, R.id.online_top_layout };
		Class<?>[] opened = { OnlineRecommendActivity.class, OnlineSortActivity.class, OnlineMonthlyActivity.class,
				OnlinePreferentialActivity.class, OnlineSearchHomeActivity.class, OnlineTopActivity.class };
		for (int i = 0; i < entries.length; i++) {
			// performClick returns true only when a click listener is set, so each entry must have
			// one.
			assertTrue(online.findViewById(entries[i]).performClick());
			assertEquals(opened[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aCategoryListsItsBooksAndABookOpensItsDetails() throws Exception {
		OnlineSortActivity sorts = Robolectric.buildActivity(OnlineSortActivity.class).setup().get();
		ListView sortList = (ListView) sorts.findViewById(R.id.online_sort_list_view);
		// The third category is 浪漫青春, id 3.
		sortList.performItemClick(row(sortList, 2), 2, 0);
		// The category click must start SortInfoActivity with the name and id of the clicked row.
		Intent in = shadowOf(sorts).getNextStartedActivity();
		assertEquals(SortInfoActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("浪漫青春", in.getStringExtra("categoryName"));
		assertEquals(3, in.getIntExtra("categoryId", 0));

		// The started intent is fed back in, so the next screen gets exactly the extras the list
		// sent.
		SortInfoActivity info = Robolectric.buildActivity(SortInfoActivity.class, in).setup().get();
		assertEquals("浪漫青春", text(info.getWindow().getDecorView(), R.id.head_title_text));
		ListView books = (ListView) info.findViewById(R.id.online_sort_info_view);
		// The list stays hidden until the category's books arrive.
		UiWait.until("the category's books", () -> books.getVisibility() == View.VISIBLE);
		// The seed has two books in category 3, then the list's end footer.
		assertEquals(3, books.getAdapter().getCount());
		View first = row(books, 0);
		assertEquals("无欢成爱", ((OnlineSortInfoListAdapter.ViewHolder) first.getTag()).bookInfo.getName());
		// Position 2 is the footer, which shows the end-of-results text once no more pages remain.
		assertEquals("网络资源加载完毕啦。", text(row(books, 2), R.id.search_footer_text));
		// Clicking the first book row must open BookInfoActivity with that book's number.
		books.performItemClick(first, 0, 0);
		in = shadowOf(info).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(573589, in.getIntExtra("bookNo", 0));
	}

	@Test
	public void anOfferThatIsNoBookOfferOpensItsDetails() throws Exception {
		OnlinePreferentialActivity offers = Robolectric.buildActivity(OnlinePreferentialActivity.class).setup().get();
		ListView offerList = (ListView) offers.findViewById(R.id.online_recommend_notice_ListView);
		// Waits both for the list to show and for all three notices to be in it.
		UiWait.until("the offers", () -> offerList.getVisibility() == View.VISIBLE && offerList.getAdapter().getCount() == 3);
		// The third notice is news, not a book offer, so it opens the details screen.
		assertTrue(row(offerList, 2).performClick());
		Intent in = shadowOf(offers).getNextStartedActivity();
		assertEquals(PreferentialActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(3, in.getIntExtra("noticeId", 0));

		// The details screen is built from the notice id carried by the intent.
		PreferentialActivity details = Robolectric.buildActivity(PreferentialActivity.class, in).setup().get();
		ListView list = (ListView) details.findViewById(R.id.online_recommend_notice_info_ListView);
		UiWait.until("the offer's details", () -> list.getVisibility() == View.VISIBLE);
		String intro = text(row(list, 0), R.id.recommend_notice_info_intro);
		assertTrue(intro, intro.startsWith("阅读器新版本发布"));
		assertTrue(intro, intro.contains("新版支持语音评论回复"));
	}

	@Test
	public void theRankingListPagesToItsEndAndSwitchesKind() throws Exception {
		OnlineTopActivity top = Robolectric.buildActivity(OnlineTopActivity.class).setup().get();
		ListView list = (ListView) top.findViewById(R.id.online_top_view);
		// The adapter is set only once the first page has come in.
		UiWait.until("the first page", () -> list.getAdapter() != null);
		// Showing the footer loads the next page, until all ten seeded books are listed
		// (header + 10 books + footer). A page comes into the list on the main thread: a layout
		// pass of the list while the page waits for the main looper finds what it was told of.
		layOut(list, 480);
		// The list wraps its adapter in a HeaderViewListAdapter because of the header and footer
		// rows; the inner adapter's private handler is read through reflection.
		Handler pages = ReflectionHelpers.getField(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter(), "handler");
		// Spins until the next page has been posted to that handler but has not yet run on the
		// main looper.
		while (!(boolean) ReflectionHelpers.callInstanceMethod(pages, "hasMessagesOrCallbacks")) {
			Thread.sleep(10);
		}
		// Lays out the children right then, while the page still waits in the queue.
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
		UiWait.until("all pages", () -> {
			layOut(list, 480);
			// 12 rows are the header, ten books and the footer.
			return list.getAdapter().getCount() == 12;
		});
		assertEquals("网络资源加载完毕啦。", text(row(list, 11), R.id.search_footer_text));
		// Row 0 is the header, so the tenth book sits at row 10 and shows rank "10 .".
		assertEquals("10 .", text(row(list, 10), R.id.online_top_order));

		// Another kind (downloads) lists the books in another order; its rows open book details.
		String firstByClicks = ((OnlineTopAdapter.ViewHolder) row(list, 1).getTag()).bookInfo.getName();
		top.findViewById(R.id.radio_top_button2).performClick();
		// Waits until row 1 shows a different book, meaning the download ranking has replaced the
		// old one.
		UiWait.until("the download ranking",
				() -> !firstByClicks.equals(((OnlineTopAdapter.ViewHolder) row(list, 1).getTag()).bookInfo.getName()));
		View r = row(list, 1);
		list.performItemClick(r, 1, 0);
		Intent in = shadowOf(top).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), in.getComponent().getClassName());
		// The bookNo extra must match the book held by the clicked row's holder.
		assertEquals(((OnlineTopAdapter.ViewHolder) r.getTag()).bookInfo.getNo(), in.getIntExtra("bookNo", 0));
	}

	@Test
	public void aNextPageThatFailedToLoadLoadsWhenTheListsEndShowsAgain() throws Exception {
		// The first request for the second page fails, as when the network drops: search results,
		// then the ranking list.
		ReaderServer.failNext("page_no=2&action=searchSPBook");
		OnlineSearchActivity search = Robolectric.buildActivity(OnlineSearchActivity.class,
				new Intent().putExtra("key", "故事")).setup().get();
		ListView results = (ListView) search.findViewById(R.id.remote_search_exList);
		// Keeps scrolling the end away and back until the reload lands: six books plus the footer
		// make 7 rows.
		UiWait.until("the results' second page", () -> {
			endAgain(results);
			return results.getAdapter().getCount() == 7;
		});
		ReaderServer.failNext("page_no=2&action=topList");
		OnlineTopActivity top = Robolectric.buildActivity(OnlineTopActivity.class).setup().get();
		ListView list = (ListView) top.findViewById(R.id.online_top_view);
		UiWait.until("the ranking's second page", () -> {
			// Before the first page arrives the adapter is null, so the list is not laid out yet.
			if (list.getAdapter() != null) {
				endAgain(list);
			}
			// The ranking is done at 12 rows: the header, ten books and the footer.
			return list.getAdapter() != null && list.getAdapter().getCount() == 12;
		});
	}

	@Test
	public void bookDetailsShowTheCatalogueAndAChapterOpensTheReader() throws Exception {
		BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class,
				new Intent().putExtra("bookNo", 1001)).setup().get();
		// The details scroll view stays hidden until the book has loaded.
		UiWait.until("the book's details", () -> info.bookInfoScrollView.getVisibility() == View.VISIBLE);
		// The catalogue button shows the chapter list, which then fills in asynchronously.
		info.findViewById(R.id.bookCatalogBut).performClick();
		ListView catalog = (ListView) info.findViewById(R.id.bookCatalogList);
		UiWait.until("the catalogue", () -> catalog.getAdapter().getCount() > 2);
		// Row 0 is the catalogue's header; chapter rows carry the adapter's holder.
		View chapter2 = row(catalog, 2);
		assertTrue(chapter2.getTag() instanceof BookCatalogAdapter.ViewHolder);
		assertTrue(text(chapter2, R.id.catalog_item_text).startsWith("第二章"));
		// Clicking a chapter row must start the reader.
		catalog.performItemClick(chapter2, 2, 0);
		Intent in = shadowOf(info).getNextStartedActivity();
		assertEquals(MbookReaderActivity.class.getName(), in.getComponent().getClassName());
	}

	@Test
	public void friendRecommendationsShowCardsWithCoversAndACoverOpensTheBook() throws Exception {
		OnlineRecommendActivity recommend = Robolectric.buildActivity(OnlineRecommendActivity.class).setup().get();
		ViewGroup left = (ViewGroup) recommend.findViewById(R.id.re_lift_layout);
		// The recommendation cards are built into the two columns only after the fetch returns.
		UiWait.until("the recommendations", () -> left.getChildCount() > 0);
		// Cards fill the left and right columns in turn; each shows its friends' comments.
		ViewGroup right = (ViewGroup) recommend.findViewById(R.id.re_right_layout);
		assertTrue(right.getChildCount() > 0);
		View card = left.getChildAt(0);
		String name = text(card, R.id.online_recommend_book_name);
		assertTrue(text(card, R.id.online_recommend_book_author).startsWith("作者:"));
		assertTrue(((ViewGroup) card.findViewById(R.id.online_recommend_comment_layout)).getChildCount() > 0);
		// The cover is downloaded and shown.
		ImageView cover = (ImageView) card.findViewById(R.id.online_recommend_corve);
		// Once downloaded, the cover is set as a BitmapDrawable; until then the ImageView holds
		// something else.
		UiWait.until("the cover", () -> cover.getDrawable() instanceof BitmapDrawable);
		cover.performClick();
		Intent in = shadowOf(recommend).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), in.getComponent().getClassName());
		BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, in).setup().get();
		UiWait.until("the book's details", () -> info.bookInfoScrollView.getVisibility() == View.VISIBLE);
		// The details screen must show the same title as the card that was clicked.
		assertEquals(name, text(info.getWindow().getDecorView(), R.id.bookName));
	}

	@Test
	public void searchHomeShowsHotKeywordsAndAKeywordSearchPagesInItsResults() throws Exception {
		OnlineSearchHomeActivity home = Robolectric.buildActivity(OnlineSearchHomeActivity.class).setup().get();
		// The first visit shows the built-in keywords (unless the fetch is quicker) while the
		// server's are fetched and kept for the next one.
		MbookReaderApplication app = (MbookReaderApplication) RuntimeEnvironment.getApplication();
		// Waits until the server's hot keywords have been stored in the app's online settings.
		UiWait.until("the server's hot keywords", () -> app.getOnlineSetting().HotKeyword.length() > 0);
		// A second visit reads the keywords kept by the first one.
		home = Robolectric.buildActivity(OnlineSearchHomeActivity.class).setup().get();
		ListView hot = (ListView) home.findViewById(R.id.online_hot_key_ListView);
		View first = row(hot, 0);
		assertEquals("1.", text(first, R.id.online_search_hot_order_text));
		assertEquals("总裁", text(first, R.id.online_search_hot_key_text));
		hot.performItemClick(first, 0, 0);
		// Clicking a hot keyword passes it as the "key" extra for the search.
		assertEquals("总裁", shadowOf(home).getNextStartedActivity().getStringExtra("key"));

		// A typed keyword: six books tell a story in their intro, five to a page.
		((EditText) home.findViewById(R.id.online_search_edit)).setText("故事");
		home.findViewById(R.id.online_search_but).performClick();
		Intent in = shadowOf(home).getNextStartedActivity();
		assertEquals(OnlineSearchActivity.class.getName(), in.getComponent().getClassName());
		OnlineSearchActivity search = Robolectric.buildActivity(OnlineSearchActivity.class, in).setup().get();
		assertEquals("搜索“故事”", text(search.getWindow().getDecorView(), R.id.head_title_text));
		ListView results = (ListView) search.findViewById(R.id.remote_search_exList);
		// Five results of the first page plus the footer make 6 rows.
		UiWait.until("the first page", () -> results.getAdapter().getCount() == 6);
		// Showing the footer loads the second page. It comes into the list on the main thread: a
		// layout pass of the list while the page waits for the main looper finds what it was told of.
		shadowOf(Looper.getMainLooper()).idle();
		layOut(results, 480);
		// Here the handler is the activity's own field; the wait is the same as in the ranking
		// test.
		while (!(boolean) ReflectionHelpers.callInstanceMethod(search.handler, "hasMessagesOrCallbacks")) {
			Thread.sleep(10);
		}
		ReflectionHelpers.callInstanceMethod(results, "layoutChildren");
		// The sixth book plus the footer make 7 rows, and the footer at position 6 must be laid
		// out.
		UiWait.until("the second page", () -> results.getAdapter().getCount() == 7 && row(results, 6) != null);
		assertEquals("网络资源加载完毕啦。", text(row(results, 6), R.id.search_footer_text));
		// Row 5 is the sixth book, the only one on the second page.
		View r = row(results, 5);
		String name = text(r, R.id.resource_book_name);
		assertTrue(r.performClick());
		in = shadowOf(search).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(((OnlineSearchAdapter.ViewHolder) r.getTag()).bookInfo.getNo(), in.getIntExtra("bookNo", 0));
		assertEquals(name, ((OnlineSearchAdapter.ViewHolder) r.getTag()).bookInfo.getName());
	}

	@Test
	public void theDownloadButtonsOfTwoResultsPutBothBooksOnTheShelfAndEachOpensInTheReader() throws Exception {
		OnlineSearchActivity search = Robolectric.buildActivity(OnlineSearchActivity.class,
				new Intent().putExtra("key", "故事")).setup().get();
		ListView results = (ListView) search.findViewById(R.id.remote_search_exList);
		UiWait.until("the results", () -> results.getAdapter().getCount() == 6);
		List<BookInfo> books = new ArrayList<BookInfo>();
		for (int i = 0; i < 2; i++) {
			ImageButton download = (ImageButton) row(results, i).findViewById(R.id.resource_book_download);
			download.performClick();
			// A clicked download button is disabled while its book downloads.
			assertFalse(download.isEnabled());
			// The holder is read again through row, which lays the list out after the click.
			books.add(((OnlineSearchAdapter.ViewHolder) row(results, i).getTag()).bookInfo);
		}
		// a row that downloads shows so when it is bound again
		assertFalse(row(results, 0).findViewById(R.id.resource_book_download).isEnabled());
		assertTrue(row(results, 2).findViewById(R.id.resource_book_download).isEnabled());

		for (BookInfo book : books) {
			// Each download ends up as a shelf entry with a local file; the wait covers both books
			// in turn.
			UiWait.until(book.getName() + " on the shelf", () -> downloaded(book.getNo()) != null);
			// The reader takes the shelf entry's id as its intent action.
			Intent open = new Intent(search, MbookReaderActivity.class).setAction(String.valueOf(downloaded(book.getNo()).id));
			MbookReaderActivity reader = Robolectric.buildActivity(MbookReaderActivity.class, open).setup().get();
			View screen = reader.getWindow().getDecorView();
			UiWait.until(book.getName() + " in the reader", () -> {
				// Draws the whole screen into a 480 by 800 bitmap on each try, so the reader lays
				// out and renders its reading board.
				screen.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.RGB_565)));
				return reader.getReadingBoard() != null && reader.getReadingBoard().bookIsReadable();
			});
			assertEquals(book.getName(), text(screen, R.id.chapterTitle)); // the file opens with its title
		}
	}

	/** The shelf's downloaded copy of the book, a local file (an online copy may share its number). */
	private static Bookcase downloaded(int bookNo) {
		// Returns the first shelf entry with the book's number whose path names an existing
		// regular file, or null when none has one yet. An entry with no path, or one whose file is
		// missing, is skipped.
		for (Bookcase b : MbookAppDAO.get().getAllBookcase("")) {
			if (b.bookNo == bookNo && b.filePath != null && new File(b.filePath).isFile()) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void aMonthlyPackShowsItsDetailsAndItsOrderAsksSignInThenTheCarriersPage() throws Exception {
		OnlineMonthlyActivity packs = Robolectric.buildActivity(OnlineMonthlyActivity.class).setup().get();
		ListView packList = (ListView) packs.findViewById(R.id.online_recommend_monthly_list);
		// header + three packs
		UiWait.until("the packs", () -> packList.getAdapter().getCount() == 4);
		View second = row(packList, 2);
		assertEquals("02 .", text(second, R.id.recommend_monthly_order));
		assertEquals("幻想武侠包月", text(second, R.id.recommend_monthly_name));
		packList.performItemClick(second, 2, 0);
		Intent in = shadowOf(packs).getNextStartedActivity();
		assertEquals(MonthlyInfoActivity.class.getName(), in.getComponent().getClassName());
		// The pack's id travels as the string extra "monthlyId".
		assertEquals("m02", in.getStringExtra("monthlyId"));

		MonthlyInfoActivity info = Robolectric.buildActivity(MonthlyInfoActivity.class, in).setup().get();
		ListView books = (ListView) info.findViewById(R.id.online_recommend_monthly_info_view);
		UiWait.until("the pack's details", () -> books.getVisibility() == View.VISIBLE);
		// header + the pack's three books
		assertEquals(4, books.getAdapter().getCount());
		String intro = text(row(books, 0), R.id.monthlyIntro);
		assertTrue(intro, intro.startsWith("星辰大海与快意江湖"));
		assertTrue(intro, intro.contains("资费：3元/月"));
		View book = row(books, 1);
		books.performItemClick(book, 1, 0);
		// Row 1 is the pack's first book, so its click must start the details of that book.
		assertEquals(1001, shadowOf(info).getNextStartedActivity().getIntExtra("bookNo", 0));

		// The order asks the member to sign in, then to sign in to the carrier's account.
		row(books, 0).findViewById(R.id.sendMonthlyOrder).performClick();
		// The order first needs the member signed in; signIn fills in the member's sign-in form.
		signIn("lin@reader.example", "lin123");
		// After sign-in the carrier's password screen opens, with a button to switch to the
		// carrier's account sign-in.
		UiWait.until("the carrier password screen", () -> shown(FeePasswordSettingPopupWindow.class) != null);
		shown(FeePasswordSettingPopupWindow.class).findViewById(R.id.btnShowFeeAccountLogin).performClick();
		UiWait.until("the carrier sign-in", () -> shown(FeeLoginPopupWindow.class) != null);
		Dialog feeLogin = shown(FeeLoginPopupWindow.class);
		((EditText) feeLogin.findViewById(R.id.etxFeeLoginMobile)).setText("13800138000");
		((EditText) feeLogin.findViewById(R.id.etxFeeLoginPasswd)).setText("1234");
		// Submitting the carrier credentials leads to the order dialog with its WebView.
		feeLogin.findViewById(R.id.btnSubmitFeeAccountLogin).performClick();
		UiWait.until("the order page", () -> shown(CmreadOrderChatDialog.class) != null);
		Dialog order = shown(CmreadOrderChatDialog.class);
		WebView web = (WebView) order.findViewById(R.id.cmreadWebView);
		// The order page is loaded as data into the WebView; this waits until it holds the confirm
		// text.
		UiWait.until("the pack's order page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains("确认包月"));

		// Confirming: the carrier answers unpaid, and the page says so.
		String confirm = "http://wap.cmread.com:8881/cmread/monthly?bid=m02&confirm=1";
		// Calls the WebView client directly, as if the page had followed the confirm link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, confirm);
		// While unpaid, the carrier's answer is shown in the page and the dialog stays open.
		UiWait.until("the carrier's answer", () -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("余额不足"));
		assertTrue(order.isShowing());
		// Paid, the pack is ordered and the dialog closes.
		CarrierSite.setPaid(true);
		// The finally block puts the carrier back to unpaid even when an assertion fails, so later
		// tests start unpaid.
		try {
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, confirm);
			// A paid confirm closes the dialog and shows the success toast.
			UiWait.until("the order done", () -> !order.isShowing());
			assertEquals("包月订购成功", ShadowToast.getTextOfLatestToast());
		} finally {
			CarrierSite.setPaid(false);
		}
	}
}
