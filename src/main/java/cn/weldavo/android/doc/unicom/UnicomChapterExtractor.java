/*
 * Scrapes chapters of books from the iread.wo.com.cn mobile site through one shared instance.
 * login() posts the phone number and password and reports success from the cookie the site
 * returns. For each book, setUrlParams() must run before generateChapterContentUrl(), because the
 * URL is built from the charge type, begin chapter, finish flag and encoded name that
 * setUrlParams() caches. extractChapter() fetches that URL, cuts out the chapter block and
 * persists it, while getOrderLink() and isRelogin() inspect a fetched page that is not a chapter.
 */
package cn.weldavo.android.doc.unicom;

import cn.weldavo.android.doc.ChapterExtractor;
import cn.weldavo.android.doc.epub.entity.EpubBook;
import cn.weldavo.android.rule.UnicomRegulation;
import cn.weldavo.android.utils.Encoding;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.methods.PostMethod;
import org.htmlparser.HtmlSelector;
import org.htmlparser.Parser;
import org.htmlparser.tags.LinkTag;

public class UnicomChapterExtractor extends ChapterExtractor {

	/**
	 * Chapter id and 1-based sequence number of the last URL built, overwritten by each
	 * generateChapterContentUrl() call.
	 */
	public long unicomChapterId;
	public int sequenceNo;
	/**
	 * The four fields below are per-book URL parameters, filled by setUrlParams() and reused until
	 * the book id changes.
	 */
	public String beginchapter = "";
	public String chargetype = "";
	public String cntname = "";
	/**
	 * Starts at 3 and is set to 1 by setUrlParams() when the detail page contains its marker text.
	 */
	public int finishflag = 3;
	
	/**
	 * 上次设置的电子书ID
	 */
	public int lastUnicomBookId = 0;
	
	private static UnicomChapterExtractor mInstance = null;

	private UnicomChapterExtractor() {
	}

	/**
	 * Lazily creates the single instance without locking, so every caller shares the cached book
	 * parameters above.
	 */
	public static UnicomChapterExtractor get() {
		if (mInstance == null) {
			mInstance = new UnicomChapterExtractor();
		}
		return mInstance;
	}

	public boolean login(String mobileNo, String passWd) throws Exception {
		PostMethod method = null;
		try {
			// Old cookies are dropped first, so the check below only sees cookies set by this
			// login response.
			getHttpClient().getState().clearCookies();
			method = new PostMethod("http://iread.wo.com.cn/pages/login.action");
			UnicomRegulation.get().buildHttpRequestMethod(method);
			method.addParameter("phoneNum", mobileNo);
			method.addParameter("password", passWd);
			this.getHttpClient().executeMethod(method);
			Cookie[] cokes = getHttpClient().getState().getCookies();
			// Login counts as successful only if the site set a cookie named phoneNumber4net whose
			// value is 11 characters long, as with a full mobile number.
			for (Cookie cookie : cokes) {
				if (cookie.getValue().length() == 11
						&& cookie.getName().equals("phoneNumber4net")) {
					return true;
				}
			}
			return false;
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * <h1>设置必要参数</h1>
	 * @param cntindex 电子书索引
	 * @param cntname 电子书名称
	 * @throws Exception 设置异常
	 */
	public void setUrlParams(int cntindex, String cntname) throws Exception {
		// The detail page is fetched only when a parameter is still empty or another book is
		// requested, so repeated chapters of one book cost no extra request.
		if (beginchapter == ""
				|| chargetype == ""
				|| this.lastUnicomBookId != cntindex) {
			this.lastUnicomBookId = cntindex;
			this.cntname = URLEncoder.encode(cntname, Encoding.UTF8.getName());
			String content = obtainChapterContent(
					"http://iread.wo.com.cn/pages/3g/detail20.jsp?cntindex=" + cntindex,
					UnicomRegulation.get());
			Parser parser = new Parser(content,
					Encoding.UTF8.getName());
			LinkTag bookLinkTag = (LinkTag) HtmlSelector.getNode(parser,
					"div class='tab_list*' a class='fbtn*'");
			// The value must be followed by another '&'. For a link containing
			// "&chargetype=2&beginchapter=5&", chargetype becomes "2" and beginchapter "5". A
			// value at the very end of the link is not matched, and the field keeps its earlier
			// value.
			Pattern pattern = Pattern.compile("[&]chargetype=([^&]+)[&]");
			Matcher matcher = pattern.matcher(bookLinkTag.getLink());
			if (matcher.find()) {
				this.chargetype = matcher.group(1);
			}
			pattern = Pattern.compile("[&]beginchapter=([^&]+)[&]");
			matcher = pattern.matcher(bookLinkTag.getLink());
			if (matcher.find()) {
				this.beginchapter = matcher.group(1);
			}
			finishflag = 3;
			if (content.contains("T/本")) {
				finishflag = 1;
			}
		}
	}

	/**
	 * Also records the chapter id and sequence number on this shared instance before concatenating
	 * them with the cached book parameters into the read URL.
	 */
	public String generateChapterContentUrl(final int unicomBookId,
			final long unicomChapterId, final int sequenceNo) {
		this.sequenceNo = sequenceNo;
		this.unicomChapterId = unicomChapterId;
		String url = "http://iread.wo.com.cn/pages/3g/contentReadTo.action" + 
		"?isorder=0&charpterflag=1&cnttypeflag=1&cntindex="
				+ unicomBookId
				+ "&chapterallindex="
				+ unicomChapterId
				+ "&chapterseno="
				+ sequenceNo
				+ "&beginchapter="
				+ beginchapter
				+ "&chargetype="
				+ chargetype
				+ "&finishflag="
				+ finishflag
				+ "&cntname=" + this.cntname;
		return url;
	}

	/**
	 * Returns "success" once the chapter is stored, and null if the fetch itself throws. If a
	 * later step throws, it returns whatever the page text was at that point, so callers can pass
	 * it to getOrderLink() or isRelogin().
	 */
	public String extractChapter(String url, int bookId, int chapterIndex) {
		String content = null;
		try {
			content = obtainChapterContent(url, UnicomRegulation.get());
			content = EpubBook.processChapterContent(extractChapterHtmlContent(content));
			persistChapterRealContent(bookId, chapterIndex, content);
			content = "success";
		} catch (Exception e) {
		}
		return content;
	}

	@Override
	public String extractChapterHtmlContent(final String content)
			throws Exception {
		Parser parser = new Parser(content, Encoding.UTF8.getName());
		return HtmlSelector.getHtml(parser,
				"div id='pct-content' div class='book_list' :1");
	}

	/** 获取订购地址
	 * 
	 * @return
	 */
	public static String getOrderLink(String content) {
		try {
			// Two order-page layouts are checked in turn. If the per-chapter payment choices are
			// present, the link for paying only this chapter is used. Otherwise, if the whole-book
			// option is present, its link is used. The relative href is prefixed with the site
			// root. Null is returned on no match or a parse error.
			if (content.contains("<title>订购</title>")
					&& content.contains("章节连续支付")
					&& content.contains("仅支付本章")) {
				Parser parser = new Parser(content, Encoding.UTF8.getName());
				LinkTag orderLink = (LinkTag) HtmlSelector.getNode(parser,
						"a #'*仅支付本章*'");
				if (orderLink != null) {
					return "http://iread.wo.com.cn/" + orderLink.getLink();
				}
			} else if (content.contains("<title>订购</title>")
					&& content.contains("全本订购")) {
				Parser parser = new Parser(content, Encoding.UTF8.getName());
				LinkTag orderLink = (LinkTag) HtmlSelector.getNode(parser,
						"a #'*全本订购*'");
				if (orderLink != null) {
					return "http://iread.wo.com.cn/" + orderLink.getLink();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 是否需要重新登录
	 * 
	 * @return
	 */
	public static boolean isRelogin(String content) {
		try {
			Parser parser = new Parser(content, Encoding.UTF8.getName());
			String orderContent = HtmlSelector.getHtml(parser,
					"div class='*book_list*'");
			// A page counts as asking for a new login only when it has the order title and its
			// book_list block contains both the login and cancel texts. Any parse error yields
			// false.
			if (orderContent != null && content.contains("<title>订购</title>")
					&& orderContent.contains("登录")
					&& orderContent.contains("取消")) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
