/*
 * Checks the summary that getLocalProReadingStatisticResult builds from two stored days of reading
 * statistics. It covers totals, per-day means, finished books, the stored-book count taken from
 * the app's int setting and a 24-slot hour distribution. The DAO is released after each test so
 * that the next test binds it to a fresh database.
 */
package cn.weldavo.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.ReadingStatistics;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticResult;
import cn.weldavo.android.reader.MbookReaderApplication;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The achievement screen, signed out, shows the ProStatisticResult the DAO builds from the local
 * statistics tables.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAchievementProtobufTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	private static ReadingStatistics.StatisticDayItem day(String date, int words, int pages, int bookId) {
		ReadingStatistics.StatisticDayItem d = new ReadingStatistics.StatisticDayItem();
		d.date = date;
		d.wordAmount = words;
		d.pageAmount = pages;
		d.bookId = bookId;
		return d;
	}

	private static ReadingStatistics.StatisticHourItem hour(String date, int hour, int minutes) {
		ReadingStatistics.StatisticHourItem h = new ReadingStatistics.StatisticHourItem();
		h.date = date;
		h.hour = hour;
		// The long literal keeps the product a long, so 30 minutes become 1,800,000 ms.
		h.timeMillis = minutes * 60000L;
		return h;
	}

	@Test
	public void localStatisticsOfTwoDaysBecomeTheAchievementMessage() {
		MbookReaderApplication app = (MbookReaderApplication) RuntimeEnvironment.getApplication();
		MbookAppDAO dao = MbookAppDAO.get();

		int id = dao.addBookcase(new Bookcase("/sdcard/books/a.txt", 0, "a", "佚名", 0));
		ReadingStatistics stat = new ReadingStatistics();
		stat.statDayList.add(day("2024-03-01", 3000, 10, 0));
		stat.statDayList.add(day("2024-03-02", 1000, 4, id));
		stat.statTimeMillisList.add(hour("2024-03-01", 21, 30));
		stat.statTimeMillisList.add(hour("2024-03-02", 8, 10));
		dao.persistReadingStatistics(dao.getBookcaseById(id), stat);
		app.putIntSetting("storedBookAmount", 7);

		ProStatisticResult r = dao.getLocalProReadingStatisticResult(app);

		// Trace: 30 + 10 minutes make 40 in all, or 20 per day over two days; words 3000 + 1000
		// make 4000, or 2000 per day; pages 10 + 4 make 14, or 7 per day.
		assertEquals(40, r.getTimeLinesMinuteAmount());
		assertEquals(20, r.getTimeLinesMinutePerDay());
		assertEquals(0, r.getTimeLinesMinutePerWeek()); // fewer than seven days read
		assertEquals(4000L, r.getWordAmount());
		assertEquals(14, r.getPageAmount());
		assertEquals(2000, r.getWordAmountPerDay());
		assertEquals(7, r.getPageAmountPerDay());
		assertEquals(1, r.getAlreadReadBookAmount());
		assertEquals(7, r.getStoredBookAmount());
		// One slot for each hour of the day: hour 21 got 30 minutes, hour 8 got 10 and hour 0
		// none, which gives the expected order.
		assertEquals(24, r.getHourDistributionTimeLinesCount());
		assertTrue(r.getHourDistributionTimeLines(21) > r.getHourDistributionTimeLines(8));
		assertTrue(r.getHourDistributionTimeLines(8) > 0);
		assertEquals(0, r.getHourDistributionTimeLines(0));
	}
}
