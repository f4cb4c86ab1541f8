package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.adapters.BookCatalogAdapter;
import cn.weldavo.android.adapters.OnlineSortInfoListAdapter;
import cn.weldavo.android.adapters.OnlineTopAdapter;
import cn.weldavo.stub.ReaderServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OnlineStoreTest {

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Idles the main looper until the condition holds (background loads post back to it). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	static String startedClass(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** Lays the list out tall enough to show every row, so footers and lazy loads run as on screen. */
	static void layOut(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 20000);
	}

	static View row(ListView list, int position) {
		layOut(list);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void onlineScreenEntriesOpenTheirActivities() {
		// A start from a notification skips the welcome animation and builds the three screens.
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
				new Intent().putExtra("open", "notice")).setup().get();
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the first-run guide and services
		}
		View online = home.onlineView.view;
		int[] entries = { R.id.online_recommend_layout, R.id.online_sort_layout, R.id.online_monthly_layout,
				R.id.online_preferential_layout, R.id.online_search_layout, R.id.online_top_layout };
		Class<?>[] opened = { OnlineRecommendActivity.class, OnlineSortActivity.class, OnlineMonthlyActivity.class,
				OnlinePreferentialActivity.class, OnlineSearchHomeActivity.class, OnlineTopActivity.class };
		for (int i = 0; i < entries.length; i++) {
			assertTrue(online.findViewById(entries[i]).performClick());
			assertEquals(opened[i].getName(), startedClass(home));
		}
	}

	@Test
	public void aCategoryOpensItsBooksAndABookItsDetails() throws Exception {
		OnlineSortActivity sorts = Robolectric.buildActivity(OnlineSortActivity.class).setup().get();
		ListView sortList = (ListView) sorts.findViewById(R.id.online_sort_list_view);
		// Row 3 is 浪漫青春, category 3.
		sortList.performItemClick(row(sortList, 2), 2, 0);
		Intent in = shadowOf(sorts).getNextStartedActivity();
		assertEquals(SortInfoActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("浪漫青春", in.getStringExtra("categoryName"));
		assertEquals(3, in.getIntExtra("categoryId", 0));

		final SortInfoActivity info = Robolectric.buildActivity(SortInfoActivity.class, in).setup().get();
		assertEquals("浪漫青春", ((TextView) info.findViewById(R.id.head_title_text)).getText().toString());
		final ListView books = (ListView) info.findViewById(R.id.online_sort_info_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return books.getVisibility() == View.VISIBLE;
			}
		});
		// The seed has two books in category 3, then the list's end footer.
		assertEquals(3, books.getAdapter().getCount());
		View first = row(books, 0);
		OnlineSortInfoListAdapter.ViewHolder holder = (OnlineSortInfoListAdapter.ViewHolder) first.getTag();
		assertEquals("无欢成爱", holder.bookInfo.getName());
		assertEquals("网络资源加载完毕啦。",
				((TextView) row(books, 2).findViewById(R.id.search_footer_text)).getText().toString());
		books.performItemClick(first, 0, 0);
		in = shadowOf(info).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(573589, in.getIntExtra("bookNo", 0));
	}

	@Test
	public void anOfferOpensItsDetails() throws Exception {
		OnlinePreferentialActivity offers = Robolectric.buildActivity(OnlinePreferentialActivity.class).setup().get();
		final ListView offerList = (ListView) offers.findViewById(R.id.online_recommend_notice_ListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return offerList.getVisibility() == View.VISIBLE && offerList.getAdapter().getCount() == 3;
			}
		});
		// The third notice is news, not a book offer, so it opens the details screen.
		assertTrue(row(offerList, 2).performClick());
		Intent in = shadowOf(offers).getNextStartedActivity();
		assertEquals(PreferentialActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(3, in.getIntExtra("noticeId", 0));

		PreferentialActivity details = Robolectric.buildActivity(PreferentialActivity.class, in).setup().get();
		final ListView list = (ListView) details.findViewById(R.id.online_recommend_notice_info_ListView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getVisibility() == View.VISIBLE;
			}
		});
		String intro = ((TextView) details.findViewById(R.id.recommend_notice_info_intro)).getText().toString();
		assertTrue(intro, intro.startsWith("阅读器新版本发布"));
		assertTrue(intro, intro.contains("新版支持语音评论回复"));
	}

	@Test
	public void theRankingListPagesToItsEndAndSwitchesKind() throws Exception {
		OnlineTopActivity top = Robolectric.buildActivity(OnlineTopActivity.class).setup().get();
		final ListView list = (ListView) top.findViewById(R.id.online_top_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		// Showing the footer loads the next page, until all ten seeded books are listed
		// (header + 10 books + footer).
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				layOut(list);
				return list.getAdapter().getCount() == 12;
			}
		});
		View footer = row(list, 11);
		assertEquals("网络资源加载完毕啦。", ((TextView) footer.findViewById(R.id.search_footer_text)).getText().toString());
		View second = row(list, 2);
		assertEquals("2 .", ((TextView) second.findViewById(R.id.online_top_order)).getText().toString());

		// Another kind (downloads) lists the same books in another order; its rows open book details.
		final String firstByClicks = ((OnlineTopAdapter.ViewHolder) row(list, 1).getTag()).bookInfo.getName();
		top.findViewById(R.id.radio_top_button2).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View r = row(list, 1);
				return !firstByClicks.equals(((OnlineTopAdapter.ViewHolder) r.getTag()).bookInfo.getName());
			}
		});
		View r = row(list, 1);
		list.performItemClick(r, 1, 0);
		Intent in = shadowOf(top).getNextStartedActivity();
		assertEquals(BookInfoActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(((OnlineTopAdapter.ViewHolder) r.getTag()).bookInfo.getNo(), in.getIntExtra("bookNo", 0));
	}

	@Test
	public void bookDetailsShowTheCatalogueAndAChapterOpensTheReader() throws Exception {
		final BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class,
				new Intent().putExtra("bookNo", 1001)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info.bookInfoScrollView.getVisibility() == View.VISIBLE;
			}
		});
		info.findViewById(R.id.bookCatalogBut).performClick();
		final ListView catalog = (ListView) info.findViewById(R.id.bookCatalogList);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return catalog.getAdapter().getCount() > 1;
			}
		});
		ListAdapter adapter = catalog.getAdapter();
		View chapter2 = row(catalog, 2);
		assertNotNull(chapter2.getTag());
		assertTrue(chapter2.getTag() instanceof BookCatalogAdapter.ViewHolder);
		String title = ((TextView) chapter2.findViewById(R.id.catalog_item_text)).getText().toString();
		assertTrue(title, title.startsWith("第二章"));
		assertTrue(adapter.getCount() > 2);
		catalog.performItemClick(chapter2, 2, 0);
		Intent in = shadowOf(info).getNextStartedActivity();
		assertEquals(MbookReaderActivity.class.getName(), in.getComponent().getClassName());
	}
}
