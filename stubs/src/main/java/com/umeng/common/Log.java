// Stand-in for the umeng SDK's log class, which is not served here: the called members only, doing nothing.
package com.umeng.common;

public class Log {
	public static void e(String tag, String msg) {
	}
}
