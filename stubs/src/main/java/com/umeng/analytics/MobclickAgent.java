// Stand-in for the umeng analytics SDK, which is not served here: the called members only, doing nothing.
package com.umeng.analytics;

public class MobclickAgent {
	public static void setSessionContinueMillis(long millis) {
	}
}
