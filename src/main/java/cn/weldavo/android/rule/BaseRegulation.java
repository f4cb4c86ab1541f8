/*
 * Base for carrier reading-site rules: each site gives its root address, and every request gets
 * phone-browser headers built from it.
 */
package cn.weldavo.android.rule;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * 运营商阅读站点的抓取规则：站点地址，以及让站点按手机页面应答的请求头。
 */
public abstract class BaseRegulation {
	/**
	 * An Android browser identity, so the site answers with its handset pages.
	 */
	private static final String HANDSET_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; zh-cn) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

	/**
	 * 站点根地址，以"/"结尾；也是对话框中页面的基准地址。
	 */
	public abstract String getHost();

	/**
	 * Subclasses may override this to send a different identity.
	 */
	protected String getUserAgent() {
		return HANDSET_USER_AGENT;
	}

	public void buildHttpRequestMethod(HttpMethodBase method) {
		method.setRequestHeader("User-Agent", getUserAgent());
		method.setRequestHeader("Accept", "text/html,application/xhtml+xml,application/vnd.wap.xhtml+xml,*/*;q=0.8");
		method.setRequestHeader("Accept-Charset", "utf-8");
		method.setRequestHeader("Accept-Language", "zh-cn");
		// The Referer is always the site root from getHost.
		method.setRequestHeader("Referer", getHost());
	}
}
