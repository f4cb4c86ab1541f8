/*
 * Base for per-site chapter fetchers. Subclasses turn a page's HTML into chapter text. This class
 * owns one lazily built HttpClient, sends GET requests whose headers a BaseRegulation fills in,
 * retries failed requests and writes chapter text into a zip file in the book's cache folder. A
 * paid-chapter counter, once started, is compared with the preload count.
 */
package cn.weldavo.android.doc;

import android.util.Log;

import cn.weldavo.android.rule.BaseRegulation;
import cn.weldavo.android.utils.Encoding;
import cn.weldavo.android.utils.IOUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public abstract class ChapterExtractor {	
	private static final int FAILURE_RETRY_COUNT = 3;	
	/**
	 * 抽取章节内容的执行状态
	 */
	public static final String EXTRACT_STATE_SUCCESSFUL = "success";
	
	/**
	 * 预读章节的数量
	 */
	private int preloadQuantify;
	
	/**
	 * 购买了多少次？只针对收费书籍
	 */
	protected int paidAmount = -1;
	
	public int getPreloadQuantify() {
		return preloadQuantify;
	}
	
	public void updatePreloadQuantify(int preloadQuantify) {
		this.preloadQuantify = preloadQuantify;
		this.paidAmount = -1;
	}
	
	public void startAutoPayment() {
		paidAmount = 0;
	}
	
	/**
	 * True only while the counter is on and below the preload count. With preloadQuantify 3,
	 * paidAmount 0, 1 and 2 give true, 3 gives false, and -1 always gives false.
	 */
	public boolean isNeedAutoPayment() {
		return paidAmount > -1 && paidAmount < preloadQuantify;
	}

	/**
	 * 抽取章节的真实内容
	 * @throws Exception 
	 */
	public abstract String extractChapterHtmlContent(String pageHtml) throws Exception;	

	private HttpClient mHttpClient;
	
	/**
	 * Builds the client once and reuses it, so cookies from one request stay in its state for the
	 * next. Connect, socket and connection-manager waits are all 6000 ms.
	 */
	protected HttpClient getHttpClient() {
		if(mHttpClient == null) {
			int timeout = 6000;
			mHttpClient = new HttpClient();
			mHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
			mHttpClient.getHttpConnectionManager().getParams().setSendBufferSize(1024);
			mHttpClient.getHttpConnectionManager().getParams().setSoTimeout(timeout);
			mHttpClient.getHttpConnectionManager().getParams().setTcpNoDelay(true);
			mHttpClient.getParams().setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);
			mHttpClient.getParams().setContentCharset(Encoding.UTF8.getName());
			mHttpClient.getParams().setConnectionManagerTimeout(timeout);
			mHttpClient.getParams().setVersion(HttpVersion.HTTP_1_1);
			mHttpClient.getParams().setSoTimeout(timeout);
		}
		return mHttpClient;
	}
	
	/**
	 * Makes at most three attempts. A 200 reply returns the body, decoded with the platform
	 * default charset. A non-200 status or a socket timeout moves on to the next attempt, and any
	 * other exception propagates. The connection is released after every attempt, and null means
	 * all three attempts failed.
	 */
	protected String executeMethod(HttpMethodBase httpMethod) throws Exception {
		for (int i = 0; i < FAILURE_RETRY_COUNT; i++) {
			try {
				if (getHttpClient().executeMethod(httpMethod) == HttpStatus.SC_OK) {
					return new String(IOUtil.toByteArray(httpMethod.getResponseBodyAsStream()));
				}
			} catch (SocketTimeoutException e) {
				// 连接超时时再次尝试
			} finally {
				httpMethod.releaseConnection();
			}
		}
		return null;
	}

	public void printAllCookies() {
		Cookie[] cookies = getHttpClient().getState().getCookies();
		for (Cookie cookie : cookies) {
			Log.e("COOKIE", "name : " + cookie.getName() + " value : " + cookie.getValue());
		}
	}
	
	/**
	 * Clears the client's cookies first, so the cookies kept afterwards come from this response
	 * alone. Returns true only if a 200 body arrived, and any exception yields false.
	 */
	protected boolean obtainMerchantSessionID(String url,BaseRegulation regulation) {
		boolean success = false;
		GetMethod getMethod = null;
		try {
			getMethod = new GetMethod(url);
			regulation.buildHttpRequestMethod(getMethod);
			getHttpClient().getState().clearCookies();
			String content = executeMethod(getMethod);
			if (content != null) {
				success = true;
			}
		} catch (Exception e) {
		} finally {
			if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}
		return success;
	}
	
	public String obtainChapterContent(String url,BaseRegulation regulation) throws Exception {
		GetMethod getMethod = null;
		try {
			getMethod = new GetMethod(url);
			regulation.buildHttpRequestMethod(getMethod);
			return executeMethod(getMethod);
		} finally {
			getMethod.releaseConnection();
		}
			
	}
	
	/**
	 * Stores the text GBK-encoded as the single entry of a zip archive; the entry and the file
	 * both take the name derived from the chapter index, which ChapterPreloader also uses to find
	 * chapter files.
	 */
	protected void persistChapterRealContent(int bookId, int chapterIndex, String content) throws Exception {
		String fileName = StringUtil.intToLessthanLength(chapterIndex, 3);
		File chapterFile = new File(Paths.getCacheDirectorySubFolder(bookId),fileName);
		FileOutputStream contentOutput = new FileOutputStream(chapterFile);
		ZipOutputStream zops = new ZipOutputStream(contentOutput);
		ZipEntry ze = new ZipEntry(fileName);
		zops.putNextEntry(ze);
		zops.write(content.getBytes(Encoding.GBK.getName()));
		zops.close();
		contentOutput.close();
	}
}
