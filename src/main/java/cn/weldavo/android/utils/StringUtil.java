package cn.weldavo.android.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * 状态栏时钟; SimpleDateFormat is not thread-safe, use it on the UI thread only.
	 */
	public final static SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");

	/**
	 * This is one shared instance, and like dfTime a DecimalFormat is not thread-safe.
	 */
	public final static DecimalFormat TWO_DECIMAL_POINT_DF = new DecimalFormat("0.00");

	private final static Pattern EMAIL_PATTERN = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * Escapes a value for a quoted SQL literal: ' becomes ''. null gives "".
	 */
	public static String varcharEscape(String s) {
		return (s == null) ? "" : s.replace("'", "''");
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean endsWithIgnoreCase(String s, String suffix) {
		if (s == null || suffix == null || s.length() < suffix.length()) {
			return false;
		}
		// Only the tail is compared. For example, ("Book.TXT", ".txt") compares from index 4 and
		// gives true.
		return s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/**
	 * null gives "".
	 */
	public static String trim(String s) {
		return (s == null) ? "" : s.trim();
	}

	/**
	 * The text before the first separator, or the whole string when there is none.
	 */
	public static String substringBefore(String s, char separator) {
		if (s == null) {
			return null;
		}
		int pos = s.indexOf(separator);
		return (pos < 0) ? s : s.substring(0, pos);
	}

	/**
	 * Pads with leading zeros up to length, e.g. (7, 3) gives "007".
	 */
	public static String intToLessthanLength(int value, int length) {
		// Longer values are kept whole, so (1234, 3) gives "1234". A negative value gets zeros
		// before its sign: (-7, 3) gives "0-7".
		StringBuilder sb = new StringBuilder(String.valueOf(value));
		while (sb.length() < length) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	/**
	 * 0 for null or anything that is not an int.
	 */
	public static int getIntValue(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL_PATTERN.matcher(s.trim()).matches();
	}

	/**
	 * Drops every blank character, including the full-width space and line breaks.
	 */
	public static String removeEmptyChar(String s) {
		return (s == null) ? null : s.replaceAll("[\\s\u3000]", "");
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" gives "MM-dd HH:mm"; other text is returned as it is.
	 */
	public static String formatTime4FeedbackMsg(String createTime) {
		// Requiring 16 characters guarantees that substring(5, 16) cannot throw.
		if (createTime != null && createTime.length() >= 16 && createTime.charAt(4) == '-') {
			return createTime.substring(5, 16);
		}
		return createTime;
	}

	/**
	 * 分钟数转为"H小时M分钟".
	 */
	public static String formatTime(long minutes) {
		if (minutes < 60) {
			return minutes + "分钟";
		}
		// For example, 125 gives "2小时5分钟", and a whole hour still shows "0分钟".
		return (minutes / 60) + "小时" + (minutes % 60) + "分钟";
	}

	public static String formatNumber(long n) {
		// A new instance per call makes this usable from any thread. For example, 1234567 gives
		// "1,234,567".
		return new DecimalFormat("#,##0").format(n);
	}
}
