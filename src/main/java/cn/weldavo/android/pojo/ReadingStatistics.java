package cn.weldavo.android.pojo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reading collected in memory while a book is open (time per hour, words and pages per day). The
 * reader feeds it on page turns; MbookAppDAO.persistReadingStatistics adds it to the database and
 * empties the lists.
 */
public class ReadingStatistics {
	/**
	 * A longer pause between two page turns counts as not reading.
	 */
	private static final long MAX_READING_GAP_MILLIS = 5 * 60 * 1000L;

	public List<StatisticHourItem> statTimeMillisList = new ArrayList<StatisticHourItem>();
	public List<StatisticDayItem> statDayList = new ArrayList<StatisticDayItem>();

	private final SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
	private long lastTimeMillis;

	/**
	 * Adds the time since the previous call to the current hour of today.
	 */
	public void appendTimeMillis() {
		long now = System.currentTimeMillis();
		long gap = now - lastTimeMillis;
		lastTimeMillis = now;
		if (gap <= 0 || gap > MAX_READING_GAP_MILLIS) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		String date = dfDate.format(cal.getTime());
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		for (StatisticHourItem item : statTimeMillisList) {
			if (item.hour == hour && item.date.equals(date)) {
				item.timeMillis += gap;
				return;
			}
		}
		StatisticHourItem item = new StatisticHourItem();
		item.date = date;
		item.hour = hour;
		item.timeMillis = gap;
		statTimeMillisList.add(item);
	}

	public void appendReadWordAmount(int wordAmount) {
		getTodayItem().wordAmount += wordAmount;
	}

	public void appendTurnPageAmount() {
		getTodayItem().pageAmount++;
	}

	/**
	 * Marks the book as read through today.
	 */
	public void setAlreadyReadBook(int bookId) {
		getTodayItem().bookId = bookId;
	}

	private StatisticDayItem getTodayItem() {
		String date = dfDate.format(Calendar.getInstance().getTime());
		for (StatisticDayItem item : statDayList) {
			if (item.date.equals(date)) {
				return item;
			}
		}
		StatisticDayItem item = new StatisticDayItem();
		item.date = date;
		statDayList.add(item);
		return item;
	}

	public static class StatisticHourItem {
		/** yyyy-MM-dd */
		public String date;
		public int hour;
		public long timeMillis;
	}

	public static class StatisticDayItem {
		/** yyyy-MM-dd */
		public String date;
		public int wordAmount;
		public int pageAmount;
		/** a book read through this day, 0 if none */
		public int bookId;
	}

	/**
	 * One row of mbook_read_time_lines, sent to the server.
	 */
	public static class StatisticOnlineTime {
		public String readDate;
		public int readHour;
		public int timeMillis;

		public StatisticOnlineTime(String readDate, int readHour, int timeMillis) {
			this.readDate = readDate;
			this.readHour = readHour;
			this.timeMillis = timeMillis;
		}
	}

	/**
	 * One row of mbook_reading_statistics, sent to the server.
	 */
	public static class StatisticRead {
		public String readDate;
		public int wordAmount;
		public int pageAmount;

		public StatisticRead(String readDate, int wordAmount, int pageAmount) {
			this.readDate = readDate;
			this.wordAmount = wordAmount;
			this.pageAmount = pageAmount;
		}
	}

	/**
	 * The local statistics as they are sent to the server.
	 */
	public static class StatisticDataSet {
		public List<StatisticOnlineTime> statOnlineList = new ArrayList<StatisticOnlineTime>();
		public List<StatisticRead> statReadList = new ArrayList<StatisticRead>();
		public int alreadReadBookAmount;
		public int storedBookAmount;
		public int memberId;
		public String imeiNum;
	}

	/**
	 * Totals and averages of the local statistics; the time lines are in minutes.
	 */
	public static class StatisticResult {
		public int timeLinesMinuteAmount;
		public int readDayAmount;
		public int timeLinesMinutePerDay;
		public int timeLinesMinutePerWeek;
		public List<Integer> hourDistributionTimeLines;
		public long wordAmount;
		public int pageAmount;
		public int wordAmountPerDay;
		public int pageAmountPerDay;
		public int wordAmountPerWeek;
		public int pageAmountPerWeek;
		public int alreadyReadBookAmount;
		public int storedBookAmount;
		public int downloadBookAmount;
	}
}
