/*
 * Holds the rules for one reading site in a single Properties set. Built-in values sit underneath
 * as defaults, and a saved UTF-8 rule file overrides them. get creates the single instance and
 * loads the rules once. saveRegulationFile only writes the file, so updateRegulation must run
 * afterwards before the getters see the new rules. Every getter reads mRules through rule, so a
 * key found nowhere yields "".
 */
package cn.weldavo.android.rule;

import android.util.Log;

import cn.weldavo.android.utils.Encoding;
import cn.weldavo.android.utils.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * 中国移动手机阅读(wap.cmread.com)的抓取规则。规则文件是 UTF-8 的 properties 文本，由服务器下发后保存在
 * 数据目录；没有规则文件或文件中缺少的项使用内置默认值。页面判断项可列出多个以","分隔的标记，页面须全部包含。
 */
public class CmreadRegulation extends BaseRegulation {
	private static final String REGULATION_FILE_NAME = "cmread_regulation.properties";
	private static CmreadRegulation mInstance;
	/**
	 * The whole set is swapped in at once by updateRegulation, and volatile lets reader threads
	 * see the new set.
	 */
	private volatile Properties mRules;

	public static synchronized CmreadRegulation get() {
		if (mInstance == null) {
			mInstance = new CmreadRegulation();
			// The rules are loaded before the instance is returned, so mRules is never null for
			// callers.
			mInstance.updateRegulation(true);
		}
		return mInstance;
	}

	private static Properties builtInRules() {
		Properties rules = new Properties();
		rules.setProperty("updateTime", "2012-01-01 00:00:00");
		rules.setProperty("host", "http://wap.cmread.com:8881/");
		rules.setProperty("merchantUrl", "http://wap.cmread.com:8881/cmread/merchant");
		rules.setProperty("loginUrl", "http://wap.cmread.com:8881/cmread/login");
		rules.setProperty("loginEncryptField", "cmread_auth");
		rules.setProperty("contentUrl", "http://wap.cmread.com:8881/cmread/read?page=chapter");
		rules.setProperty("chapterContentSelector", "div class='chapter_content'");
		rules.setProperty("chapterContentRemoval", "(?m)^.*wap[.]cmread[.]com.*$");
		rules.setProperty("orderLink", "订购,本章");
		rules.setProperty("orderPageContent", "<title>订购</title>,收费章节");
		rules.setProperty("loginPageContent", "<title>登录</title>,phoneNo");
		rules.setProperty("buyMonthlyDonePageContent", "包月成功");
		rules.setProperty("notChargePageContent", "余额不足");
		rules.setProperty("buyMonthlyPageUrl", "/cmread/monthly");
		rules.setProperty("orderPageUrl", "/cmread/order");
		return rules;
	}

	private File getRegulationFile() {
		return new File(Paths.getDataDirectoryPath() + REGULATION_FILE_NAME);
	}

	/**
	 * 重新读取保存的规则文件。
	 */
	public void updateRegulation(boolean force) {
		// Passing the built-ins as defaults means keys missing from the file fall back to the
		// built-in value.
		Properties rules = new Properties(builtInRules());
		File file = getRegulationFile();
		// With no file, only the built-in rules apply.
		if (file.isFile()) {
			try {
				Reader reader = new InputStreamReader(new FileInputStream(file), Encoding.UTF8.getName());
				try {
					rules.load(reader);
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				Log.e("CmreadRegulation", "rule file unreadable, built-in rules used", e);
				// Keys that were partly loaded before the error are dropped, and only the
				// built-ins remain.
				rules = new Properties(builtInRules());
			}
		}
		mRules = rules;
	}

	public void saveRegulationFile(String content) {
		try {
			// This replaces any earlier file completely.
			FileOutputStream out = new FileOutputStream(getRegulationFile());
			try {
				out.write(content.getBytes(Encoding.UTF8.getName()));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("CmreadRegulation", "rule file not saved", e);
		}
	}

	private String rule(String name) {
		// A key that is neither in the file nor among the built-ins yields "".
		return mRules.getProperty(name, "");
	}

	/**
	 * For "<title>订购</title>,收费章节" the page must contain both marks. An empty rule splits to [""],
	 * which matches any non-null text.
	 */
	private boolean containsAllMarks(String text, String name) {
		if (text == null) {
			return false;
		}
		for (String mark : rule(name).split(",")) {
			if (!text.contains(mark)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 规则的时间，格式 yyyy-MM-dd HH:mm:ss。
	 */
	public String getUpdateTime() {
		return rule("updateTime");
	}

	@Override
	public String getHost() {
		return rule("host");
	}

	public String getMerchantUrl() {
		return rule("merchantUrl");
	}

	public String getLoginUrl() {
		return rule("loginUrl");
	}

	/**
	 * 登录成功时站点设置的认证 Cookie 的名称。
	 */
	public String getLoginEncryptField() {
		return rule("loginEncryptField");
	}

	/**
	 * 章节页地址，已含"?"，调用者再接上书号与章节号参数。
	 */
	public String getContentUrl() {
		return rule("contentUrl");
	}

	public String getChapterContentSelector() {
		return rule("chapterContentSelector");
	}

	/**
	 * 去掉正文中站点加入的推广文字。
	 */
	public String handleChapterContent(String content) {
		// (?m) makes ^ and $ match per line, so every line that mentions wap.cmread.com is
		// removed, and then the ends are trimmed.
		return content.replaceAll(rule("chapterContentRemoval"), "").trim();
	}

	/**
	 * [0] 订购链接文字中的词，[1] 只订购本章的链接还须包含的词。
	 */
	public String[] getOrderLink() {
		// "订购,本章" gives ["订购", "本章"].
		return rule("orderLink").split(",");
	}

	public boolean isOrderPageContent(String html) {
		return containsAllMarks(html, "orderPageContent");
	}

	public boolean isLoginPageContent(String html) {
		return containsAllMarks(html, "loginPageContent");
	}

	public boolean isBuyMonthlyDonePageContent(String html) {
		return containsAllMarks(html, "buyMonthlyDonePageContent");
	}

	public boolean isNotChargePageContent(String html) {
		return containsAllMarks(html, "notChargePageContent");
	}

	public boolean isBuyMonthlyPageUrl(String url) {
		// This is a plain substring test, so the path may appear anywhere in the URL.
		return url != null && url.contains(rule("buyMonthlyPageUrl"));
	}

	public boolean isOrderPageUrl(String url) {
		return url != null && url.contains(rule("orderPageUrl"));
	}
}
