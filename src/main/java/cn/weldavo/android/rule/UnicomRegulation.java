/*
 * Rules for a site whose only variable part is a fixed root address.
 */
package cn.weldavo.android.rule;

/**
 * 联通沃阅读(iread.wo.com.cn)的抓取规则；其页面地址写在抽取器中。
 */
public class UnicomRegulation extends BaseRegulation {
	private static UnicomRegulation mInstance;

	/**
	 * The single instance is created lazily on the first call.
	 */
	public static synchronized UnicomRegulation get() {
		if (mInstance == null) {
			mInstance = new UnicomRegulation();
		}
		return mInstance;
	}

	@Override
	public String getHost() {
		return "http://iread.wo.com.cn/";
	}
}
