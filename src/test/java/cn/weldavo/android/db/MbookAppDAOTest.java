/*
 * Drives MbookAppDAO against a fresh Robolectric database in each test. The tests cover renaming
 * and deleting books along with their bookmarks, apostrophes in names and chapter titles, bookmark
 * and favourite-folder lookups, and refusing a duplicate category name. One test feeds reading
 * statistics over two sessions while advancing the clock with ShadowSystemClock. The DAO singleton
 * is released after each test.
 */
package cn.weldavo.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.BookSort;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.ReadingStatistics;
import cn.weldavo.android.pojo.ReadingStatistics.StatisticResult;
import cn.weldavo.android.reader.MbookReaderApplication;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives the local store the way the shelf, the reader and the import screen do.
 */
@RunWith(RobolectricTestRunner.class)
// instrumented, so that ReadingStatistics reads Robolectric's clock
@Config(instrumentedPackages = "cn.weldavo.android.pojo")
public class MbookAppDAOTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}
	private MbookReaderApplication app;
	private MbookAppDAO dao;

	@Before
	public void setUp() throws Exception {
		app = (MbookReaderApplication) RuntimeEnvironment.getApplication();
		dao = MbookAppDAO.get();
	}

	/** as LocalFileAdapter adds a ticked file */
	private int addLocalBook(String name) {
		return dao.addBookcase(new Bookcase("/sdcard/books/" + name + ".txt", 0, name, "佚名", 0));
	}

	@Test
	public void aRenamedBookKeepsAQuoteInItsNameAndItsBookmarksGoWithIt() {
		int id = addLocalBook("alpha");
		// as BookcaseMenuView renames: new name, file path cleared
		Bookcase book = dao.getBookcaseById(id);
		book.bookName = "Delta's";
		book.filePath = "";
		// The rename returns true and changes only the name: the stored file path survives
		// although the passed book carries an empty one.
		assertTrue(dao.renameBookcase(book));
		assertEquals("Delta's", dao.getBookcaseById(id).bookName);
		assertEquals("/sdcard/books/alpha.txt", dao.getBookcaseById(id).filePath);

		// Deleting the book must also remove its bookmarks, so the list read afterwards is empty.
		dao.addBookmark(id, 10, 0, "summary", 1);
		assertTrue(dao.delBookcase(id));
		assertTrue(dao.getBookmarkList(id).isEmpty());
	}

	@Test
	public void aChapterTitleKeepsItsQuote() {
		int id = addLocalBook("book");
		// as TxtDocument saves the chapters it found
		assertTrue(dao.saveBookChapterList(id, Arrays.asList(new BookChapter("Chapter 1: Tom's Day", 0))));
		assertEquals("Chapter 1: Tom's Day", dao.getBookAllChapterList(id).get(0).title);
	}

	@Test
	public void aBookmarkOrFavouriteFolderIsKnownUntilItIsRemoved() {
		int id = addLocalBook("book");
		assertTrue(dao.addBookmark(id, 1234L, 3, "第三章 开头", 42));
		// bookmarkExists is asked with the same book id and the same first two values that
		// addBookmark was given.
		assertTrue(dao.bookmarkExists(id, 1234L, 3));
		assertTrue(dao.deleteBookmark(dao.getBookmarkList(id).get(0)));
		assertFalse(dao.bookmarkExists(id, 1234L, 3));

		assertTrue(dao.addFavoriteFolder("/sdcard/Download", "Download"));
		assertTrue(dao.checkingFavoriteFolder("/sdcard/Download"));
		assertTrue(dao.delFavoriteFolder("/sdcard/Download"));
		assertFalse(dao.checkingFavoriteFolder("/sdcard/Download"));
	}

	@Test
	public void readingStatisticsOfADayComeBackSummed() {
		int id = addLocalBook("book");
		Bookcase book = dao.getBookcaseById(id);
		ReadingStatistics stat = new ReadingStatistics();

		// first session: the reader turns two pages, two minutes apart, as ReadingBoard feeds it
		stat.appendTimeMillis();
		// Session one: three time marks two minutes apart span 4 minutes, with 600 words and 2
		// page turns.
		for (int i = 0; i < 2; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
			stat.appendReadWordAmount(300);
			stat.appendTimeMillis();
			stat.appendTurnPageAmount();
		}
		dao.persistReadingStatistics(book, stat);
		// The same stat object is reused, and its day list is empty after persisting, so the
		// second call carries only the new session.
		assertTrue(stat.statDayList.isEmpty());

		// second session after a long break, which is not reading time; the book is finished
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		stat.appendTimeMillis();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		stat.appendReadWordAmount(200);
		stat.appendTimeMillis();
		stat.appendTurnPageAmount();
		stat.setAlreadyReadBook(id);
		dao.persistReadingStatistics(book, stat);

		// Expected sums: words 600 + 200 = 800, pages 2 + 1 = 3, minutes 4 + 1 = 5; the hour-long
		// gap adds none.
		StatisticResult result = dao.getLocalReadingStatisticResult(app);
		assertEquals(800, result.wordAmount);
		assertEquals(3, result.pageAmount);
		assertEquals(5, result.timeLinesMinuteAmount);
		assertEquals(1, result.alreadyReadBookAmount);
		// setAlreadyReadBook is expected to set the bookcase row's read state to READ_STATE_GOT.
		assertEquals(Bookcase.READ_STATE_GOT, dao.getBookcaseById(id).readState);
	}

	@Test
	public void duplicateCategoryNameIsRefused() {
		// A second add with the same name returns false and leaves only one row.
		assertTrue(dao.addBookSort("武侠"));
		assertFalse(dao.addBookSort("武侠"));
		List<BookSort> sorts = dao.getAllBookSort();
		assertEquals(1, sorts.size());
		assertEquals("武侠", sorts.get(0).name);
	}
}
