/*
 * Appends timestamped lines to a debug log file in the app's root folder on external storage.
 * log(Exception) turns an exception and its cause chain into text shaped like a Java stack trace,
 * then hands it to log(String). Write errors are swallowed, so logging never throws to its caller.
 */
package cn.weldavo.android.utils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

/**
 * 持久化Log，将异常、日志写入到文件中。
 *
 */
public class PersistenceLog {
	
	public static void log(String message) {
		if (StringUtil.isEmpty(message)) {
			return;
		}
		
		BufferedWriter writer = null;
		try {
			// The file opens in append mode, so each call adds to it. The writer is closed only
			// when both writes succeed.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(Paths.cardDirectory() + "debug_log_v1.4.2", true)));
			writer.write(MiscUtil.dfDateTime.format(new Date()) + " ");
			writer.write(message + "\n");
			writer.close();
		} catch (Exception ex) {
		}
	}
	
	public static void log(Exception ex) {
		if (ex == null) {
			return;
		}
		StringBuilder message = new StringBuilder(ex.toString());
		StackTraceElement[] causedTrace = ex.getStackTrace();
		for (int i = 0; i < causedTrace.length; i++) {
			message.append("\n\tat ").append(causedTrace[i]);
		}
		Throwable ourCause = ex.getCause();
        if (ourCause != null) {
        	message =  printStackTraceAsCause(message, ourCause, causedTrace);
        }
        log(message.toString());
	}

	private static StringBuilder printStackTraceAsCause(StringBuilder message, Throwable ex, StackTraceElement[] causedTrace) {
		StackTraceElement[] trace = ex.getStackTrace();

		// Locate the first frame shared with "our cause".
		int m = trace.length - 1, n = causedTrace.length - 1;
		while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
			m--;
			n--;
		}
		// Frames that match when counting from the bottom up are shared with the enclosing trace.
		// For example, with 5 frames here and 8 there, and the last 3 equal, m ends at 1: frames 0
		// and 1 print, then "... 3 more".
		int framesInCommon = trace.length - 1 - m;

		message.append("\nCaused by: ").append(ex.toString());
		for (int i = 0; i <= m; i++) {
			message.append("\n\tat ").append(trace[i]);
		}

		if (framesInCommon != 0) {
			message.append("\n\t... ").append(framesInCommon).append(" more");
		}

		// Recurse if we have a cause.
		Throwable ourCause = ex.getCause();
		if (ourCause != null) {
			printStackTraceAsCause(message, ourCause, trace);
		}
		return message;
	}

}
