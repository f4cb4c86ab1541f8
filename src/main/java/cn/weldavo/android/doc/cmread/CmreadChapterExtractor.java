/*
 * Fetches chapters of a book from a mobile reading service over HTTP, logs in with a phone number
 * and password, and saves the extracted chapter body. One shared instance is created lazily by
 * get(), and every URL, selector and cookie name comes from CmreadRegulation.get(). extractChapter
 * fetches a page, extracts and saves its body, and records an order entry. If that fails on an
 * order page and auto-ordering is allowed, it follows the order link, counts the payment on
 * success and retries once with auto-ordering turned off.
 */
package cn.weldavo.android.doc.cmread;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.doc.ChapterExtractor;
import cn.weldavo.android.doc.epub.entity.EpubBook;
import cn.weldavo.android.rule.CmreadRegulation;
import cn.weldavo.android.utils.Encoding;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.methods.PostMethod;
import org.htmlparser.HtmlSelector;
import org.htmlparser.Parser;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;

/* @Description : 中国移动章节解析
 */

public class CmreadChapterExtractor extends ChapterExtractor {
	private  static CmreadChapterExtractor mInstance;

	private CmreadChapterExtractor(){
		
	}
	/**
	 * The first call creates the instance, and every later call returns that same one.
	 */
	public static CmreadChapterExtractor get(){
		if(null == mInstance){
			mInstance = new CmreadChapterExtractor();
		}
		return mInstance;
	}
	/**
	 * Returns true only when, after the form is posted, the client's cookie state holds a cookie
	 * named by the regulation's login encrypt field whose value is longer than 30 characters;
	 * cookies kept in that state from earlier requests count as well.
	 */
	public boolean login(String mobileNo, String passWd) throws Exception{
		
	    //输入用户名和密码请求登陆，检查返回的认证加密Cookie
	    PostMethod method = null;
	    try {
	        method = new PostMethod(CmreadRegulation.get().getLoginUrl());
	        CmreadRegulation.get().buildHttpRequestMethod(method);

	        method.addParameter("isRememberPhone", "on");
	        method.addParameter("phoneNo", mobileNo);
	        method.addParameter("password", passWd);

	        getHttpClient().executeMethod(method);
	        Cookie[] cokes = getHttpClient().getState().getCookies();              
	        for(Cookie cookie : cokes){
	            if(cookie.getValue().length() > 30
	                    && cookie.getName().equals(CmreadRegulation.get().getLoginEncryptField())){    
	                return true;
	            }
	        }
	        return false;
	    } finally {
	        // Releases the connection on both return paths and also when executeMethod throws.
	        method.releaseConnection();
	    }
	}
	
	/**
	 * 获取商家的SessionId。
	 */
	public boolean obtainMerchantSessionID() {
		return obtainMerchantSessionID(CmreadRegulation.get().getMerchantUrl(),
				CmreadRegulation.get());
	}
	
	/**
	 * Parameters are only appended with '&'. For example, book 12 and chapter 345 give the content
	 * URL followed by "&bid=12&cid=345".
	 */
	public String generateChapterContentUrl(int cmreadBookNo, long cmreadChapterId){
		return CmreadRegulation.get().getContentUrl() + "&bid=" + cmreadBookNo + "&cid=" + cmreadChapterId;
	}
	
	/**
	 * 根据章节内容的URL，将章节内容取出，分析出章节正文并保存；遇到订购页面时可自动订购后重新抓取。
	 * @return 成功时为"success"，否则为抓取到的页面内容或null
	 */
	public String extractChapter(String url, int cmreadBookNo, long cmreadChapterId, int bookId, int chapterIndex, boolean shouldAutoOrder){
		String fetchResult = null;
		String orderContent = null;

		try {
			// The order record with flag 0 is written only after extraction and saving succeed, so
			// any exception in those steps skips it and leaves fetchResult as the raw page.
			fetchResult = obtainChapterContent(url, CmreadRegulation.get());
			extractChapterRealContent(bookId, chapterIndex, fetchResult);
			MbookAppDAO.get().addChapterOrder(0, cmreadBookNo, cmreadChapterId, 0);
			fetchResult = "success";
		} catch (Exception e) {
			// A non-null fetchResult here means the page was fetched but extraction or saving
			// threw. A null one means the fetch itself failed, so no ordering is attempted.
			if(fetchResult != null && shouldAutoOrder
					//判断是否为自动订购页面
					&& CmreadRegulation.get().isOrderPageContent(fetchResult)){
				try{
					//查询订购按钮
					Parser parser = new Parser(fetchResult, Encoding.UTF8.getName());
					// The first entry of getOrderLink() is matched inside the anchor selector, and
					// the second is matched against the link text in the loop below.
					NodeList orderNodeList = HtmlSelector.getNodeList(parser, "a #'*" + CmreadRegulation.get().getOrderLink()[0] + "*'");
					//查询并点击订购按钮
					if(orderNodeList != null && orderNodeList.size() > 0){
						for (int i = 0; i < orderNodeList.size(); i++) {
							LinkTag linkTag = (LinkTag) orderNodeList.elementAt(i);
							if(linkTag != null && linkTag.getLinkText().contains(CmreadRegulation.get().getOrderLink()[1])){
								// Turns escaped "&amp;" in the href back into '&' before the path
								// is joined to the host.
								String orderUrl = CmreadRegulation.get().getHost()+ linkTag.getLink().replaceAll("&amp;", "&");
								// Ordering counts as successful when the order response contains
								// chapter content. The retry passes shouldAutoOrder as false, so
								// at most one order is placed per call.
								orderContent = obtainChapterContent(orderUrl, CmreadRegulation.get());
								//判断订购成功
								if(extractChapterHtmlContent(orderContent) != null){
									//订单金额+1
									paidAmount ++;
									//后台记录订购记录
									MbookAppDAO.get().addChapterOrder(0, cmreadBookNo, cmreadChapterId, 1);
									//重新抓取
									fetchResult = extractChapter(url, cmreadBookNo, cmreadChapterId, bookId, chapterIndex, false);
								}
								// Only the first link whose text matches is followed, whether or
								// not the order succeeded.
								break;
							}
						}
					}
				}catch(Exception e1){
				}
			}
		}

		// Returns "success", the raw page when extraction failed and no retry happened, null when
		// the fetch failed, or otherwise whatever the retry returned.
		return fetchResult;
	}
	
	@Override
	public String extractChapterHtmlContent(String result) throws Exception{
		Parser parser = new Parser(result, Encoding.UTF8.getName());
		return HtmlSelector.getHtml(parser, CmreadRegulation.get().getChapterContentSelector());
	}

	/**
	 * Selects the chapter HTML, normalises it through EpubBook, applies the regulation's content
	 * handling, then saves it under the local book id and chapter index.
	 */
	private void extractChapterRealContent(int bookId, int chapterIndex, String result) throws Exception {
		String content = extractChapterHtmlContent(result);
		content = EpubBook.processChapterContent(content);
		persistChapterRealContent(bookId, chapterIndex, CmreadRegulation.get().handleChapterContent(content));
	}

}
