/*
 * Sends the reader app's requests to its backend server and downloads files. init creates a single
 * instance, installs one retry handler shared by every HttpClient, and reads the active network
 * once; get returns that instance and is null before init. Most request methods append an action
 * query to API and pick the direct or proxy client from mShouldUseProxy. For most endpoints they
 * then decode a gzip-compressed protobuf message from a 200 response. Failures are caught, printed
 * or logged, and turned into null, 0, false or a sentinel string. Several decoded results are also
 * handed to MbookFileService for local storage, and updateNetworkInfo must run again after
 * connectivity changes because client choice reads the flags it sets.
 */
package cn.weldavo.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import cn.weldavo.android.io.MbookFileService;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.MUpdateInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookTypeList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.CMReadBookMatchRequest;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.CMReadBookMatchResultList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.Catalog;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.CatalogList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterCommentPage;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterOrderList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.DownloadOrder;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsg;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackSessionList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FriendRecommendList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.Monthly;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.MonthlyList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.NewMessage;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.Notice;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.PresetPortraitList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticDataSet;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticResult;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.RecommendAppsList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.SPNoticeList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.UpdateInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.UserInfo;
import cn.weldavo.android.utils.FileUtil;
import cn.weldavo.android.utils.IOUtil;
import cn.weldavo.android.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class NetService {

	/**
	 * Base for every request built by makeHttpPost and both makeHttpGet variants. Each action
	 * string, which starts with a question mark, is appended directly, so query values must
	 * already be fit for a URL when callers pass them. Because this URL names its own port, the
	 * default ports registered in the client scheme registries do not apply to these requests.
	 */
	public static final String API = "http://meta.reader.example:8881/braisedporkrice";

    /**
     * Access point names compared case-sensitively against NetworkInfo.getExtraInfo() in
     * updateNetworkInfo; a mobile connection on any one of the three makes shouldUseProxy true.
     */
    public static final String CMWAP = "cmwap";
    public static final String UNIWAP = "uniwap";
    public static final String CTWAP = "ctwap";
    /**
     * Offered to any auth scope, and only when the proxy client is first built while mIsUseCtwap
     * is true.
     */
    public static final String CTWAP_USERNAME = "ctwap@mycdma.cn";
    public static final String CTWAP_PASSWORD = "vnet.mobi";
    /**
     * Action names accepted by getBookList that also decide local caching: a PLACARD result is
     * stored for any page, while FREEBOOK and YUANBOOK results are stored only for page 1.
     */
    public static final String FREEBOOK = "freeBooks";
    public static final String PLACARD = "placardBooks";
    public static final String YUANBOOK = "1yuanBooks";

    /**
     * Package id given to init; many queries append it as pkg_id.
     */
    private int pkg_id;
    
	
	//interface download file
	public interface OnProgressUpdateListener {
		/**
		 * Called after each buffer is written by downloadFileByUrl, with bytes so far divided by
		 * the reported content length, e.g. 0.5 after 8192 of 16384 bytes; the value is negative
		 * when the server reports no length.
		 */
		public void onProgressUpdate(float rate);
	}
	
    private static final String TAG = "NetService";
    /**
     * Set once by init and returned by get; the client getters store their lazily built clients on
     * this instance rather than on this.
     */
    private static NetService mInstance;
    /**
     * One handler shared by all three clients. It reads downloadRetryCount on every call, so the
     * raised limit set by downloadFileByUrl also applies to any request that fails on any client
     * while a download runs.
     */
    private HttpRequestRetryHandler retryHandler;
    /**
     * Zero selects the default limit of five retries; downloadFileByUrl sets it to 6 for its
     * duration and resets it to 0 in finally.
     */
    private int downloadRetryCount = 0;
    /**
     * Written by updateNetworkInfo; isNetworkAvailable returns it as stored, while
     * testNetworkIsAvailable refreshes it first.
     */
    private boolean mNetworkAvailable;
    private boolean mIsUseCmwap;
    private boolean mIsUseUniwap;
    /**
     * True when the active mobile APN is CMWAP, CTWAP or UNIWAP. Each request sent through
     * HttpClient reads it directly to choose getHttpClientProxy over getHttpClientGeneral.
     */
    private boolean mShouldUseProxy;
    private boolean mIsUseCtwap;

    //正常使用
    private DefaultHttpClient httpClient;
    //代理使用
    private DefaultHttpClient httpClientProxy;
    /**
     * Built on the first call to getHttpClientPort80. It is set up like the general client, but
     * uses a 1024-byte socket buffer and has port 80 as the scheme default.
     */
    private DefaultHttpClient httpClientPort80;

    /**
     * Private, so instances come only from init, which fills in the retry handler and the network
     * flags after construction.
     */
    private NetService(int pkg_id) {
    	this.pkg_id = pkg_id;
    }

    /**
     * Only the first call has an effect. Later calls, even with a different pkg_id or context,
     * return without changes, so network flags must be refreshed through updateNetworkInfo or
     * testNetworkIsAvailable instead.
     */
    public synchronized static void init(int pkg_id, Context context) {
        if (mInstance == null) {
        	mInstance = new NetService(pkg_id);
            mInstance.retryHandler = new HttpRequestRetryHandler() {
                // HttpClient passes the number of attempts made so far; returning true makes the
                // same client send the request again.
                public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                    // With downloadRetryCount 6, a request is retried while executionCount is at
                    // most 6, so up to seven attempts run in all. With 0, the limit of 5 allows up
                    // to six attempts.
                    if (mInstance.downloadRetryCount > 0) {
                        if (executionCount > mInstance.downloadRetryCount)
                            return false;
                    } else {
                        if (executionCount > 5)
                            return false;
                    }
                    // A request with a body (a form or message POST) that went out may have been
                    // processed by the server, so it is not sent again.
                    if (context.getAttribute(ExecutionContext.HTTP_REQUEST) instanceof HttpEntityEnclosingRequest
                            && Boolean.TRUE.equals(context.getAttribute(ExecutionContext.HTTP_REQ_SENT))) {
                        return false;
                    }
                    // Only timeouts, an empty server response and socket errors are retried. Any
                    // other IOException, such as UnknownHostException, fails at once.
                    if (exception instanceof SocketTimeoutException
                            || exception instanceof ConnectTimeoutException
                            || exception instanceof NoHttpResponseException
                            || exception instanceof SocketException) {
                        return true;
                    }
                    return false;
                }
            };
            // Reads connectivity immediately so that mShouldUseProxy is set before the first
            // request picks a client.
            mInstance.updateNetworkInfo(context);
        }
    }

    /**
     * Returns null until init has run; the instance methods reach the shared clients and retry
     * handler through mInstance.
     */
    public static NetService get() {
        return mInstance;
    }

    /**
     * Builds the client on first call and caches it; later calls return the same object, and later
     * network changes do not rebuild it.
     */
    public HttpClient getHttpClientPort80() {
        if (mInstance.httpClientPort80 == null) {
            HttpParams params = new BasicHttpParams();
            // Thirty-second connect and read timeouts. A timeout surfaces as
            // ConnectTimeoutException or SocketTimeoutException, and the shared retry handler
            // retries both.
            HttpConnectionParams.setConnectionTimeout(params, 30*1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            HttpConnectionParams.setSocketBufferSize(params, 1024);
            HttpConnectionParams.setTcpNoDelay(params, true);

            HttpParams mangrParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(mangrParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(mangrParams, "GBK");
            HttpProtocolParams.setUseExpectContinue(mangrParams, true);

            SchemeRegistry registry = new SchemeRegistry();
            // Only plain http is registered, so this client cannot route a request for any other
            // scheme.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            ClientConnectionManager cm = new ThreadSafeClientConnManager(mangrParams, registry);
            mInstance.httpClientPort80 = new DefaultHttpClient(cm, params);
            mInstance.httpClientPort80.setHttpRequestRetryHandler(mInstance.retryHandler);
        }

        return mInstance.httpClientPort80;
    }

    /**
     * Client used whenever mShouldUseProxy is false. It is built on first use with an 8192-byte
     * socket buffer and then reused; nothing here rebuilds it.
     */
    public HttpClient getHttpClientGeneral() {
        if (mInstance.httpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30*1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setTcpNoDelay(params, true);

            HttpParams mangrParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(mangrParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(mangrParams, "GBK");
            HttpProtocolParams.setUseExpectContinue(mangrParams, true);

            SchemeRegistry registry = new SchemeRegistry();
            // 8998 is only the default port for http URLs that name none; URLs built on API carry
            // their own port.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8998));

            ClientConnectionManager cm = new ThreadSafeClientConnManager(mangrParams, registry);
            mInstance.httpClient = new DefaultHttpClient(cm, params);
            mInstance.httpClient.setHttpRequestRetryHandler(mInstance.retryHandler);
        }

        return mInstance.httpClient;
    }

    /**
     * Client for WAP access points that routes each request through an HTTP proxy. Host, port and
     * credentials are fixed when it is first built, so a later switch between carriers keeps the
     * first settings.
     */
    public HttpClient getHttpClientProxy() {
    	
        if (mInstance.httpClientProxy == null) {

            // Proxy.getDefaultHost gives the system's configured mobile proxy. Only when it is
            // empty does the code fall back to a built-in host, one for CTWAP and another for the
            // other carriers.
            String proxyHost = Proxy.getDefaultHost();
            if (StringUtil.isEmpty(proxyHost)) {
                if (mIsUseCtwap) {
                    proxyHost = "10.0.0.200";
                } else {
                    proxyHost = "10.0.0.172";
                }
            }

            // A port of zero or below, as returned when no proxy is configured, falls back to 80.
            int proxyPort = Proxy.getDefaultPort();
            if (proxyPort <= 0) {
                proxyPort = 80;
            }

            HttpParams params = new BasicHttpParams();
            // DEFAULT_PROXY sends every request of this client to the chosen host, whatever host
            // the request URL names.
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxyHost, proxyPort));

            HttpConnectionParams.setConnectionTimeout(params, 30*1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setTcpNoDelay(params, true);

            HttpParams mangrParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(mangrParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(mangrParams, "GBK");
            HttpProtocolParams.setUseExpectContinue(mangrParams, true);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            ClientConnectionManager cm = new ThreadSafeClientConnManager(mangrParams, registry);
            mInstance.httpClientProxy = new DefaultHttpClient(cm, params);
            mInstance.httpClientProxy.setHttpRequestRetryHandler(retryHandler);
            // For CTWAP, the username and password constants are offered to any auth scope; other
            // carriers get no credentials.
            if (mIsUseCtwap) {
                UsernamePasswordCredentials cred = new UsernamePasswordCredentials(CTWAP_USERNAME, CTWAP_PASSWORD);
                mInstance.httpClientProxy.getCredentialsProvider().setCredentials(AuthScope.ANY, cred);
            }
        }

        return mInstance.httpClientProxy;
    }

    /**
     * Runs at init and whenever a caller asks for a refresh. It overwrites the shared flags in
     * place, and clients already built are not rebuilt.
     */
    public void updateNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // A network counts as available if it is connected or roaming, so a roaming network that
        // is not connected still sets mNetworkAvailable true. On the unavailable path the proxy
        // flags keep their previous values.
        if (networkInfo == null || (!networkInfo.isConnected() && !networkInfo.isRoaming())) {
            mNetworkAvailable = false;
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // For mobile networks getExtraInfo holds the APN name. A null or differently
                // spelled value matches none of the three constants, which leaves mShouldUseProxy
                // false.
                mIsUseCmwap = CMWAP.equals(networkInfo.getExtraInfo());
                mIsUseCtwap = CTWAP.equals(networkInfo.getExtraInfo());
                mIsUseUniwap = UNIWAP.equals(networkInfo.getExtraInfo());
                mShouldUseProxy = mIsUseCmwap || mIsUseCtwap || mIsUseUniwap;
            } else {
                // Wi-Fi and every other non-mobile type clear all four flags, so requests go
                // through the general client.
                mShouldUseProxy = mIsUseCmwap = mIsUseCtwap = mIsUseUniwap = false;
            }
            mNetworkAvailable = true;
        }
    }

    /**
     * Returns the flag from the last updateNetworkInfo without querying the system;
     * testNetworkIsAvailable gives a fresh answer.
     */
    public synchronized boolean isNetworkAvailable() {
        return mNetworkAvailable;
    }

    public synchronized boolean shouldUseProxy() {
        return mShouldUseProxy;
    }

    public synchronized boolean isUseUniwap() {
        return mIsUseUniwap;
    }

    public synchronized boolean isUseCmwap() {
        return mIsUseCmwap;
    }

    public synchronized boolean isUseCtwap() {
        return mIsUseCtwap;
    }

    /**
     * Only builds the request. Callers attach a body and execute it themselves on the client
     * chosen by mShouldUseProxy.
     */
    public HttpPost makeHttpPost(String actionString) {
        return new HttpPost(API + actionString);
    }

    /**
     * Points the caller's request object at API plus the action and executes it, so the caller
     * keeps a reference to the same HttpGet. Exceptions from execute propagate to the caller.
     */
    public HttpResponse makeHttpGet(HttpGet httpget, String actionString) throws Exception {
        httpget.setURI(URI.create(API + actionString));
        if (!mShouldUseProxy) {
            return mInstance.getHttpClientGeneral().execute(httpget);
        }

        return mInstance.getHttpClientProxy().execute(httpget);
    }
    
    /**
     * Same as the other overload, but creates its own HttpGet, so the caller has no handle on the
     * request.
     */
    public HttpResponse makeHttpGet(String actionString) throws Exception {
    	HttpGet httpget = new HttpGet(API + actionString);
        if (!mShouldUseProxy) {
            return mInstance.getHttpClientGeneral().execute(httpget);
        }

        return mInstance.getHttpClientProxy().execute(httpget);
    }
    
    /**
     * Refreshes the flags under the instance lock before answering, unlike isNetworkAvailable.
     */
    public synchronized boolean testNetworkIsAvailable(Context ctx)
    {
    	updateNetworkInfo(ctx);
    	return mNetworkAvailable;
    }

    /**
     * consumeContent reads any unread remainder of the body, which lets the pooled connection be
     * reused. An IOException here is only printed, so the caller's result is kept.
     */
    private void closeEntity(HttpEntity httpEntity) {
        if (httpEntity != null) {
        	try {
            	httpEntity.consumeContent();
			} catch (IOException e) {
            	e.printStackTrace();
			}
        }
    }
    
    /**
     * Fetches one book's details. A bookNo of zero or below skips the request and returns null. A
     * non-200 status, or any failure in transport, gzip decoding or protobuf parsing, also yields
     * null.
     */
    public BookInfo getBookInfo(HttpGet httpget, int bookNo) {
    	GZIPInputStream gzipis = null;
    	BookInfo bookInfo = null;

        if (bookNo > 0) {
        	HttpEntity entity = null;
            try {
            	HttpResponse response = makeHttpGet(httpget, "?action="
            			+ "misc_get_book_info" + "&bookNo="
            			+ bookNo + "&pkg_id=" + pkg_id);
            	entity = response.getEntity();
	            if (response
			            .getStatusLine().getStatusCode() == 200) {
		            // GZIPInputStream reads the header in its constructor, so a body that is not
		            // gzip throws here, and the catch turns that into a null result.
		            gzipis = new GZIPInputStream(
				            entity.getContent());
			        bookInfo = BookInfo
					            .parseFrom(gzipis);
		        }
	            
            } catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The gzip stream is closed first, then the entity drained. closeEntity skips a
				// null entity, so this also runs when the request failed before either was set.
				FileUtil.closeCloseable(gzipis);
				closeEntity(entity);
            }
        }

        return bookInfo;
    }
    
    /**
     * Only bookNo 0 is skipped, so negative numbers are still sent to the server; lastCatalog goes
     * out as lastCatalogNo.
     */
    public CatalogList getBookCatalog(HttpGet httpget, int bookNo, long lastCatalog) {
    	GZIPInputStream gzipis = null;
    	CatalogList catalogList = null;

        if (bookNo != 0) {
        	HttpEntity entity = null;
            try {
            	HttpResponse response = makeHttpGet(httpget,
            			"?action=" + "misc_get_catalog_list" + "&bookNo="
            			+ bookNo + "&lastCatalogNo=" + lastCatalog + "&pkg_id=" + pkg_id);
            	entity = response.getEntity();
                if (response
			            .getStatusLine().getStatusCode() == 200) {
		            gzipis = new GZIPInputStream(
				            entity.getContent());
	                catalogList = CatalogList.parseFrom(gzipis);
		        }          
	        } catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtil.closeCloseable(gzipis);
				closeEntity(entity);
	        }
        }

        return catalogList;
    }
    
    /**
     * Returns a builder rather than a message, so the caller can modify the list. The one-argument
     * URLEncoder.encode uses the platform default charset; a null key throws inside the try, and
     * the method returns null.
     */
    public BookList.Builder getSearchBookList(HttpGet httpget, String key, int source_flag, int page_no) {
    	GZIPInputStream gzipis = null;
    	BookList.Builder b = null;
    	HttpEntity entity = null;
        try {
        	HttpResponse response = makeHttpGet(httpget, "?key=" + URLEncoder.encode(key)
        			+ "&page_no=" + page_no
        			+ "&action=" + "searchSPBook"
        			+ "&pkg_id=" + pkg_id + "&source_flag=" + source_flag);
        	entity = response.getEntity();
            if (response
		            .getStatusLine().getStatusCode() == 200) {
	            gzipis = new GZIPInputStream(
			            entity.getContent());
		        b = BookList.parseFrom(gzipis).toBuilder();
            }          
	    } catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			FileUtil.closeCloseable(gzipis);
			closeEntity(entity);
		}

        return b;
    }
    
    /**
     * The order is built inside writeTo, so its content is taken when HttpClient writes the body,
     * not when this method is called. The result is the first byte of the response: 0 to 255, or
     * -1 for an empty body, and 0 for a non-200 status or any exception.
     */
    public int addDownloadOrder(final DownloadOrder.Builder order){
    	
    	HttpEntity entity = null;
    	InputStream is = null;
    	
    	try{
    		HttpPost httpPost = makeHttpPost("?action=" + "downloadOrder");
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					order.build().writeTo(outstream);
					outstream.close();
				}
			};
			// EntityTemplate streams the body instead of buffering it. Because the request carries
			// a body, the retry handler will not resend it once it has been sent.
			httpPost.setEntity(new EntityTemplate(cp));
			
			HttpResponse response = null;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            }
            else {
            	response = getHttpClientProxy().execute(httpPost);
            }
          
        	entity = response.getEntity();
            if (response
		            .getStatusLine().getStatusCode() == 200) {
	            is = entity.getContent();
		        // Returning from inside try still runs finally, which drains the entity and closes
		        // the stream.
		        return is.read();
		    }   
        
    	} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}
		
		return 0;
    }
    
    /**
     * 更新成就值
     * @param proStatisticDataSet
     * @return
     */
    public ProStatisticResult updateAchievement(final ProStatisticDataSet.Builder proStatisticDataSet){
    	
    	HttpEntity entity = null;
    	InputStream is = null;
    	ProStatisticResult statisticResult = null;
    	
    	try {
    		HttpPost httpPost = makeHttpPost("?action=" + "updateAchievement");
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					
					proStatisticDataSet.build().writeTo(outstream);
					outstream.close();
				}
			};
			httpPost.setEntity(new EntityTemplate(cp));
			
			HttpResponse response = null;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            }
            else {
            	response = getHttpClientProxy().execute(httpPost);
            }
          
        	entity = response.getEntity();
            if (response
		            .getStatusLine().getStatusCode() == 200) {
	            GZIPInputStream gzipIn = new GZIPInputStream(
			            entity.getContent());
	            
	            if(gzipIn != null){
	            	statisticResult = ProStatisticResult.parseFrom(gzipIn);
	            }
            }
            if(statisticResult != null){
            	// Runs only after a successful parse, so a failed request never reaches the
            	// writer. An exception thrown while writing is caught below, but the parsed result
            	// is still returned.
            	MbookFileService.writeProStatisticResult(statisticResult);
            }
        
    	} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}
    	
    	return statisticResult;
    }
    
    /**
     * 图书匹配
     */
    public CMReadBookMatchResultList matchBook(final CMReadBookMatchRequest req, int topX, boolean greedy, int sourceFlag) {
        HttpEntity entity = null;
        GZIPInputStream gzipIn = null;
        CMReadBookMatchResultList list = null;

        try {
            HttpPost httpPost = makeHttpPost("?action=segment_book_match_match_book&n=" + topX
                    + "&greedy=" + (greedy ? "1" : "0")
                    + "&source_flag=" + sourceFlag);
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outstream) throws IOException {
                    req.writeTo(outstream);
                    outstream.close();
                }
            };
            httpPost.setEntity(new EntityTemplate(cp));

            HttpResponse response = null;
            if (!mShouldUseProxy) {
                response = getHttpClientGeneral().execute(httpPost);
            } else {
                response = getHttpClientProxy().execute(httpPost);
            }

            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
                gzipIn = new GZIPInputStream(entity.getContent());
                if (gzipIn != null) {
                    list = CMReadBookMatchResultList.parseFrom(gzipIn);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }

        return list;
    }

    /**
     * 按关键词搜索图书
     */
    public CMReadBookMatchResultList searchBookByKeywords(HttpGet httpget, String keywords, int topX, int sourceFlag) {
        HttpEntity entity = null;
        GZIPInputStream gzipIn = null;
        CMReadBookMatchResultList list = null;

        try {
            HttpResponse response = makeHttpGet(httpget, "?action=segment_book_match_search_books_by_kwds&kws="
                    + URLEncoder.encode(keywords, "utf-8")
                    + "&n=" + topX
                    + "&source_flag=" + sourceFlag);
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
                gzipIn = new GZIPInputStream(entity.getContent());
                if (gzipIn != null) {
                    list = CMReadBookMatchResultList.parseFrom(gzipIn);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }

        return list;
    }

    /**
     * 检查更新
     */
    public MUpdateInfo getMUpdateInfo(HttpGet httpget, float version) {
        GZIPInputStream gzipIn = null;
        MUpdateInfo mUpdateInfo = null;
        UpdateInfo updateinfo = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = makeHttpGet(httpget, "?action=update"
                    + "&version=" + version
                    + "&pkg_id=" + pkg_id);
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
                gzipIn = new GZIPInputStream(entity.getContent());
                updateinfo = UpdateInfo.parseFrom(gzipIn);
            }
            if (updateinfo != null) {
                mUpdateInfo = new MUpdateInfo();
                mUpdateInfo.updateMsg = updateinfo.getUpdateMsg();
                mUpdateInfo.url = updateinfo.getUrl();
                mUpdateInfo.version = updateinfo.getVersion();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }

        return mUpdateInfo;
    }

	/**
	 * 意见反馈新建会话
	 * 
	 * @param imei
	 * @param msg
	 * @return sessionID
	 */
	public int addNewFeedback(String imei, final FeedBackMsg.Builder msg) {
		HttpEntity entity = null;
		GZIPInputStream gzipIn = null;
		int sessionID = 0;

		try {
			HttpPost httpPost = makeHttpPost("?action=feed_back_create_new_session&imei=" + imei);
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					msg.build().writeTo(outstream);
					outstream.close();
				}
			};
			httpPost.setEntity(new EntityTemplate(cp));
			HttpResponse response = null;

			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {

				gzipIn = new GZIPInputStream(entity.getContent());
				if (gzipIn != null) {
					byte[] buffer = new byte[4];
					int value;
					// A single read can return fewer than four bytes; positions it did not fill
					// stay zero.
					gzipIn.read(buffer);

					// 小端序的 4 字节整数
					for (int i = 0; i < 4; i++) {
						// Byte i is masked to 0..255 and shifted by 8*i bits; for example, bytes
						// 2A 01 00 00 give 42 + 256 = 298.
						value = buffer[i] & 0xff;
						value = value << (8 * i);
						sessionID += value;
					}
				}
			}

		} catch (IOException e) {
			Log.e(TAG, "IOException " + e.getMessage() + ", " + e.getClass().toString());
		} catch (Exception e) {
			Log.e(TAG, "add feedback error: " + e.getMessage());
		} finally {
			closeEntity(entity);
			FileUtil.closeCloseable(gzipIn);
		}
		return sessionID;
	}

    /**
     * 签到
     */
    public boolean addCheckIn(String IMEI, String SDK, String Firmware, String MODEL, float reader_version, int pkg_Id,
            String networkOperator, String networkOperatorName) {

    	HttpEntity entity = null;

    	try{
    		HttpPost httpPost = makeHttpPost("?action=check_in");
    		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
    		pairs.add(new BasicNameValuePair("IMEI", IMEI));
    		pairs.add(new BasicNameValuePair("SDK", SDK));
    		pairs.add(new BasicNameValuePair("Firmware", Firmware));
    		pairs.add(new BasicNameValuePair("MODEL", MODEL));
    		pairs.add(new BasicNameValuePair("reader_version", String.valueOf(reader_version)));
    		pairs.add(new BasicNameValuePair("pkg_Id", String.valueOf(pkg_Id)));
    		pairs.add(new BasicNameValuePair("NetworkOperator", networkOperator));
    		pairs.add(new BasicNameValuePair("NetworkOperatorName", networkOperatorName));
    		httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

			HttpResponse response = null;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            }
            else {
            	response = getHttpClientProxy().execute(httpPost);
            }

        	entity = response.getEntity();
            if (response
		            .getStatusLine().getStatusCode() == 200) {
	            InputStream is = entity.getContent();
            	if (is != null){
					// InputStreamReader without a charset decodes with the platform default.
					// readLine drops the line ending, so ok followed by a newline still counts as
					// success.
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
					String line = bufferedReader.readLine();
					if (line != null && line.equals("ok")){
						return true;
					}
				}
		    }

    	} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeEntity(entity);
		}

		return false;
    }

    /**
     * 用户登录
     */
    public UserInfo signIn(final String loginName, final String passWd, final String imei) {
        HttpEntity httpEntity = null;
        InputStream is = null;
        UserInfo returnUserInfo =  null;
        GZIPInputStream gzipIn = null;

        try {
            HttpPost httpPost = makeHttpPost("?action=login");
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outStream) throws IOException {
                    UserInfo.Builder request = UserInfo.newBuilder();
                    request.setImei(imei);
                    request.setLoginpwd(passWd);
                    request.setLoginName(loginName);
                    request.build().writeTo(outStream);
                }
            };

            httpPost.setEntity(new EntityTemplate(cp));
            HttpResponse response;
            if (!mShouldUseProxy) {
                response = getHttpClientGeneral().execute(httpPost);
            } else {
                response = getHttpClientProxy().execute(httpPost);
            }
            if (!(response.getStatusLine().getStatusCode() == 200)) {
            	return null;
            }
            httpEntity = response.getEntity();
            is = httpEntity.getContent();

            gzipIn = new GZIPInputStream(is);

            returnUserInfo = UserInfo.parseFrom(gzipIn);

        } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
        	closeEntity(httpEntity);
	        FileUtil.closeCloseable(is);
	        FileUtil.closeCloseable(gzipIn);
        }

        return returnUserInfo;
    }

    /**
     * 手机号与服务器上的用户信息关联
     */
    public UserInfo accountRelevance(final String phoneNumber) {
        HttpEntity httpEntity = null;
        InputStream is = null;
        UserInfo returnUserInfo =  null;
        GZIPInputStream gzipIn = null;

        try {
            HttpPost httpPost = makeHttpPost("?action=" + "accountRelevance" + "&type=" + 0);
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outStream) throws IOException {
                    UserInfo.Builder request = UserInfo.newBuilder();
                    request.setPhoneNumber(phoneNumber);
                    request.build().writeTo(outStream);
                }
            };

            httpPost.setEntity(new EntityTemplate(cp));
            HttpResponse response;
            if (!mShouldUseProxy) {
                response = getHttpClientGeneral().execute(httpPost);
            } else {
                response = getHttpClientProxy().execute(httpPost);
            }
            if (!(response.getStatusLine().getStatusCode() == 200)) {
            	return returnUserInfo;
            }
            httpEntity = response.getEntity();
            is = httpEntity.getContent();

            gzipIn = new GZIPInputStream(is);

            returnUserInfo = UserInfo.parseFrom(gzipIn);

        } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
        	closeEntity(httpEntity);
	        FileUtil.closeCloseable(is);
        }

        return returnUserInfo;
    }

    /**
     * 与服务器上传公共评论
     */
    public  int postTextComment(int bookNo, long chapterId, int creatorNo, int referencedCommentId, String content) {
    	
        HttpEntity httpEntity = null;
        InputStream is = null;
        int result = 0;
        try {
            HttpPost httpPost = makeHttpPost("?action=" + "chaptercomment_submit_text_comment" + "&bookNo=" + bookNo + "&chapterId=" + chapterId + "&creatorNo=" + creatorNo +"&referencedCommentId=" + referencedCommentId + "&content=" + URLEncoder.encode(content, "UTF-8"));

            HttpResponse response;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            } else {
            	response = getHttpClientProxy().execute(httpPost);
            }
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
	            is = new GZIPInputStream(httpEntity.getContent());
	            // Shifts bind tighter than |, and the four reads run left to right, so bytes 05 01
	            // 00 00 give 5 | 256 = 261. If the body ends early, a read returns -1, whose bits
	            // are all set, so the result becomes -1.
	            result = is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
	        }

        } catch (Exception e) {
            e.printStackTrace();
	    } finally {
        	closeEntity(httpEntity);
            FileUtil.closeCloseable(is);
	    }

        return result;
    }
    
    /**
     * 获取公共评论
     */
    public ChapterCommentPage getReadBoardCommentPage(int bookNo, long chapterId, int sortType, int pageNo, int pageSize) {
        HttpEntity httpEntity = null;
        ChapterCommentPage chapterCommentPage = null;
        GZIPInputStream gzipIn = null;
        try {
            HttpPost httpPost = makeHttpPost("?action=" + "chaptercomment_get_chapter_comment_page" + "&bookNo=" + bookNo + "&chapterId=" + chapterId+ "&sortType=" + sortType +"&page_no=" + pageNo + "&page_size=" + pageSize);

            HttpResponse response;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            } else {
            	response = getHttpClientProxy().execute(httpPost);
            }
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
		        gzipIn = new GZIPInputStream(httpEntity.getContent());
		        if(gzipIn != null){
		        	chapterCommentPage = ChapterCommentPage.parseFrom(gzipIn);
		        }
	        }

        } catch (Exception e) {
            e.printStackTrace();
	    } finally {
        	closeEntity(httpEntity);
            FileUtil.closeCloseable(gzipIn);
	    }

        return chapterCommentPage;

    }
    
    /**
     * 给评论点赞或举报评论
     */
    public  int thumUpReportComment(int commentId, int creatorNo, int operationType) {
    	
        HttpEntity httpEntity = null;
        InputStream is = null;
        int result = 0;
        try {
            HttpPost httpPost = makeHttpPost("?action=" + "chaptercomment_do_operation" + "&commentId=" + commentId + "&creatorNo=" + creatorNo +"&operationType=" + operationType);

            HttpResponse response;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            } else {
            	response = getHttpClientProxy().execute(httpPost);
            }
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
	            is = new GZIPInputStream(httpEntity.getContent());
	            result = is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
	        }

        } catch (Exception e) {
            e.printStackTrace();
	    } finally {
        	closeEntity(httpEntity);
            FileUtil.closeCloseable(is);
	    }

        return result;
    }
    
    /**
     * 获取对一本书的统计评论
     */
    public ChapterCommentPage getBookCommentStatisticPage(int bookNo, int sortType, int pageNo, int pageSize) {
        HttpEntity httpEntity = null;
        ChapterCommentPage chapterCommentPage = null;
        GZIPInputStream gzipIn = null;
        try {
        	//chapterId 填0即可
            HttpPost httpPost = makeHttpPost("?action=" + "chaptercomment_get_chapter_comment_page" + "&bookNo=" + bookNo + "&chapterId=0&sortType=" + sortType +"&page_no=" + pageNo + "&page_size=" + pageSize);

            HttpResponse response;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            } else {
            	response = getHttpClientProxy().execute(httpPost);
            }
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
		        gzipIn = new GZIPInputStream(httpEntity.getContent());
		        if(gzipIn != null){
		        	chapterCommentPage = ChapterCommentPage.parseFrom(gzipIn);
		        }
	        }

        } catch (Exception e) {
            e.printStackTrace();
	    } finally {
        	closeEntity(httpEntity);
            FileUtil.closeCloseable(gzipIn);
	    }

        return chapterCommentPage;

    }
    
    /**
     * 上传用户信息
     */
    
    public String updateUserInfo(final String newNickname, final int gender, final int UserNo){
    	HttpEntity entity = null;
    	InputStream is = null;
		try {
			HttpPost httpPost = makeHttpPost("?action=" + "userinfo_update_info");
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outStream) throws IOException {
					UserInfo.Builder request = UserInfo.newBuilder();
					if (!newNickname.equals("")) {
						request.setNickname(newNickname);
					}
					if (gender != 1) {
						request.setGender(gender);
					}
					request.setUserNo(UserNo);
					request.build().writeTo(outStream);
				}
			};

			httpPost.setEntity(new EntityTemplate(cp));

			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			is = response.getEntity().getContent();
            StringBuilder myString = new StringBuilder();
            BufferedReader br =new BufferedReader( new InputStreamReader(is,"gbk"));
            String data = null;  
            while((data = br.readLine()) != null ) {  
                myString.append(data);  
            }
            return myString.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}

		return null;
    	
    }
    
    /**
     * 头像
     */
    public PresetPortraitList networkHeadPortrait(){
    	HttpEntity entity = null;
    	InputStream is = null;
    	PresetPortraitList portraitList = null;
    	try {
			HttpPost httpPost = makeHttpPost("?action=" + "userinfo_get_presetportrait_list");
			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}
			if (!(response.getStatusLine().getStatusCode() == 200)) {
				return null;
			}
			
			entity = response.getEntity();
			is = entity.getContent();
			portraitList = PresetPortraitList.parseFrom(is);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}
    	
    	return portraitList;
    }
    
    
    /**
     * 上传用户昵称
     */
    public boolean updateNickname(final String newNickname, final int UserNo) {
		HttpEntity entity = null;
		InputStream is = null;
		try {
			HttpPost httpPost = makeHttpPost("?action=" + "updateNickname");
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outStream) throws IOException {
					UserInfo.Builder request = UserInfo.newBuilder();
					request.setNickname(newNickname);
					request.setUserNo(UserNo);
					request.build().writeTo(outStream);
				}
			};

			httpPost.setEntity(new EntityTemplate(cp));

			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			entity = response.getEntity();
			is = entity.getContent();
			if (is.read() == 1)
				return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}

		return false;
	}
    
    /**
     * 修改用户密码
     */
    public boolean updatePassword(final String oldPassword, final String newPassword, final int userNo){
		HttpEntity entity = null;
		InputStream is = null;
		try {
			HttpPost httpPost = makeHttpPost("?action=" + "updatePassword");
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outStream) throws IOException {
					UserInfo.Builder request = UserInfo.newBuilder();
					request.setLoginpwd(oldPassword);
					request.setNewPassword(newPassword);
					request.setUserNo(userNo);
					request.build().writeTo(outStream);
				}
			};

			httpPost.setEntity(new EntityTemplate(cp));

			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			entity = response.getEntity();
			is = entity.getContent();
			if (is.read() == 1)
				return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}

		return false;
    	
    }
    
    /**
     * 邮件忘记密码  	
     */
    public boolean emailResetPassword(String email){
    	
    	HttpEntity entity = null;
    	InputStream is = null;

    	try{

    		HttpPost httpPost = makeHttpPost("?action=" + "emailResetPwd" + "&email=" + URLEncoder.encode(email, "UTF-8"));
            HttpResponse response = null;
            
            if(!mShouldUseProxy){
            	response = getHttpClientGeneral().execute(httpPost);
            }else{
            	response = getHttpClientProxy().execute(httpPost);
            }
            
			entity = response.getEntity();
			is = entity.getContent();
			if (is.read() == 1)
				return true;

    	}catch(Exception ex){
    		ex.printStackTrace();
    	} finally {
    		closeEntity(entity);
			FileUtil.closeCloseable(is);
    	}
    	return false;
    
    }
    /**
     * 一键开通的结果通知
     * @param imei
     * @return  
     */
    
    public String getOneKeySignUpResult(String imei){

		HttpEntity entity = null;
		InputStream ins = null;
    	try{
    		HttpResponse response = makeHttpGet("?action=" + "sms12114check" + "&imei=" + imei);
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
            	return null;
            }
			
			ins = entity.getContent();
			String res = new String(IOUtil.toByteArray(ins));  
            return res;
		
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}finally{
    		closeEntity(entity);
            FileUtil.closeCloseable(ins);
    	}
 
    	return null;
    }
    
    /**
     * 短信充值
     */
    public int smsRecharge(int memberId,int pkgId,String phoneNum,int operator,int amount){
    	
    	HttpEntity entity = null;
    	InputStream is = null;
    	
    	try{
    		
    		HttpPost httpPost = makeHttpPost("?action=" + "smsRecharge");
    		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
    		pairs.add(new BasicNameValuePair("memberId",String.valueOf(memberId)));
    		pairs.add(new BasicNameValuePair("operator",String.valueOf(operator)));
    		pairs.add(new BasicNameValuePair("amount",String.valueOf(amount)));
    		pairs.add(new BasicNameValuePair("pkgId",String.valueOf(pkgId)));
    		pairs.add(new BasicNameValuePair("phoneNum",phoneNum));
    		httpPost.setEntity(new UrlEncodedFormEntity(pairs,"UTF-8"));
    		
    		HttpResponse response = null;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            } else {
            	response = getHttpClientProxy().execute(httpPost);
            }
           
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
            	return 2;
            }
			
			is = entity.getContent();
			String res = new String(IOUtil.toByteArray(is));
            // parseInt accepts no surrounding whitespace, so a body of 1 followed by a newline
            // throws, and the method returns 2 instead of 1.
            int f = Integer.parseInt(res);  
            return f;
    		
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}finally{
    		closeEntity(entity);
			FileUtil.closeCloseable(is);
    	}
    	return 2;
    }
    
    //公告信息
    public Notice getNoticeInfo(int id, HttpGet httpget, int source_flag) {
    	GZIPInputStream gzipis = null;
    	Notice n = null;
    	HttpEntity entity = null;
        try {
        	HttpResponse response = makeHttpGet(httpget, "?action=" + "noticeInfo"
        			+ "&pkg_id=" + pkg_id
        			+ "&id=" + id
        			+ "&source_flag=" + source_flag);
        	entity = response.getEntity();
            if (response
		            .getStatusLine().getStatusCode() == 200) {
	            gzipis = new GZIPInputStream(
			            entity.getContent());
		        n = Notice.parseFrom(gzipis);
            }
        } catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.closeCloseable(gzipis);
			closeEntity(entity);
		}

        return n;
    }
    
    // 包月列表
    public MonthlyList getMonthlyList(HttpGet httpget, int sourceFlag, int page_no){
        GZIPInputStream gzipIn = null;
        MonthlyList monthlyList = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = makeHttpGet(httpget, "?page_no=" + page_no
                    + "&action=" + "monthlyList"
                    + "&pkg_id=" + pkg_id
                    + "&source_flag=" + sourceFlag);
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
                gzipIn = new GZIPInputStream(entity.getContent());
                monthlyList = MonthlyList.parseFrom(gzipIn);
            }
            if (monthlyList != null) {
            	 MbookFileService.writeMonthlyList(monthlyList, sourceFlag);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }

        return monthlyList;
    }
    
    //包月信息
    public Monthly getMonthlyInfo(String ids,HttpGet httpget) {
    	GZIPInputStream gzipis = null;
    	Monthly monthly = null;
    	HttpEntity entity = null;
        try {
        	HttpResponse response = makeHttpGet(httpget, "?action=" + "monthlyInfo"
        			+ "&pkg_id=" + pkg_id
        			+ "&id=" + ids);
        	entity = response.getEntity();
            if (response
		            .getStatusLine().getStatusCode() == 200) {
	            gzipis = new GZIPInputStream(
			            entity.getContent());
		        monthly = Monthly.parseFrom(gzipis);
            }
        } catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			FileUtil.closeCloseable(gzipis);
			closeEntity(entity);
		}

        return monthly;
    }
    
    //图书分类列表
    public BookTypeList getBookTypeList(HttpGet httpget){
    	GZIPInputStream gzipis = null;
    	BookTypeList btlist = null;
    	HttpEntity entity = null;
        try {
        	HttpResponse response = makeHttpGet(httpget, "?action=" + "bookTypeList"
        			+ "&pkg_id=" + pkg_id);
        	entity = response.getEntity();
            if (response
		            .getStatusLine().getStatusCode() == 200) {
	            gzipis = new GZIPInputStream(
			            entity.getContent());
	            btlist = BookTypeList.parseFrom(gzipis);
            }
        } catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			FileUtil.closeCloseable(gzipis);
			closeEntity(entity);
		}

        return btlist;
    }

    /**
     * 
     * 书单
     * 公告书单及免费、一元书单的第一页会缓存到本地
     */
    public BookList getBookList(String action, HttpGet httpget, int page_no) {
        GZIPInputStream gzipIn = null;
        BookList bookList = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = makeHttpGet(httpget, "?page_no=" + page_no
                    + "&action=" + action
                    + "&pkg_id=" + pkg_id);

            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
	            gzipIn = new GZIPInputStream(entity.getContent());
	            bookList = BookList.parseFrom(gzipIn);
            }
            // Caching follows the action. A PLACARD result is stored for any page, FREEBOOK and
            // YUANBOOK only for page 1, and other actions are never stored; a failed request
            // reaches no write call.
            if ( bookList != null) {
				if( action.equals(PLACARD)){
					MbookFileService.writeBookList("placard_list.dat", bookList);
				}
				else if( action.equals(FREEBOOK) && page_no == 1){
					MbookFileService.writeBookList("free_list.dat", bookList);
				}
				else if( action.equals(YUANBOOK) && page_no == 1){
					MbookFileService.writeBookList("yuan_list.dat", bookList);
				}
			}
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }
        return bookList;
    }

    /**
     * Each successfully decoded page is handed to writeSPNoticeList, whatever pageNo is.
     */
    public SPNoticeList getSPNoticeList(HttpGet httpget, int source_flag, int pageNo) {
        GZIPInputStream gzipIn = null;
        SPNoticeList spNoticeList = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = makeHttpGet(httpget, "?page_no=" + pageNo
            		+ "&action=" + "noticeList"
                    + "&source_flag=" + source_flag
                    + "&pkg_id=" + pkg_id);
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
	            gzipIn = new GZIPInputStream(entity.getContent());
	            spNoticeList = SPNoticeList.parseFrom(gzipIn);
            }
            if (spNoticeList != null) {
				MbookFileService.writeSPNoticeList(spNoticeList);
			}
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }

        return spNoticeList;
    }
    
    // 分类图书列表
    public BookList getSortBookList(HttpGet httpget, int category_id, int source_flag, int page_no) {
        GZIPInputStream gzipIn = null;
        BookList bookList = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = makeHttpGet(httpget, "?category_id=" + category_id
            		+ "&source_flag=" + source_flag
                    + "&page_no=" + page_no
                    + "&action=getCategoryBookList"
                    + "&pkg_id=" + pkg_id);
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
	            gzipIn = new GZIPInputStream(entity.getContent());
	            bookList = BookList.parseFrom(gzipIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }

        return bookList;
    }

    // 排行榜
    public BookList getBookListByTop(HttpGet httpget, int type, int date, int sourceFlag, int page_no) {
        GZIPInputStream gzipIn = null;
        BookList bookList = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = makeHttpGet(httpget, "?type=" + type
            		+ "&date=" + date
                    + "&page_no=" + page_no
                    + "&action=" + "topList"
                    + "&pkg_id=" + pkg_id
                    + "&source_flag=" + sourceFlag
                    + "&type=" + type);

            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
	            gzipIn = new GZIPInputStream(entity.getContent());
	            bookList = BookList.parseFrom(gzipIn);
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }

        return bookList;
        
    }
    
    /**
     * Returns the first line of the body decoded as GBK. It stays an empty string on a non-200
     * status or an exception, but an empty 200 body makes readLine return null, so the result can
     * also be null.
     */
    public String getHotKeyList(HttpGet httpget){
    	
    	String hotKeys = "";
    	HttpEntity entity = null;
    	InputStream is = null;
        try {
            HttpResponse response = makeHttpGet(httpget, "?action=" + "hotKey"
            		+ "&pkg_id=" + pkg_id);
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
	            is = entity.getContent();
	
		        if (is != null) {
		            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is,"gbk"));
		            hotKeys = bufferedReader.readLine();
		        }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            FileUtil.closeCloseable(is);
    		closeEntity(entity);
        }
        return hotKeys;
    }
    
    /**
     * 获取某本图书目录
     * @param bookId 图书id
     * @param lastChapterId 从锚点处开始获取
     * @return 章节列表
     */
    public List<BookChapter> getBookChapterList(final int bookId, final long lastChapterId) {
        CatalogList catalogList = getBookCatalog(new HttpGet(), bookId, lastChapterId);
        return chapterPopToPojo(catalogList);
    }
    
    /**
     * 目录交换
     */
    
    public List<BookChapter> chapterPopToPojo(CatalogList chapterPopList) {
        List<BookChapter> cmreadChapterList = null;

        if (chapterPopList != null) {
        	cmreadChapterList = new ArrayList<BookChapter>(chapterPopList.getCatalogListCount());
            for (int i = 0, l = chapterPopList.getCatalogListCount(); i < l; i++) {
                Catalog chapterPop = chapterPopList.getCatalogList(i);
                if (chapterPop != null) {
                	cmreadChapterList.add(new BookChapter(
                			chapterPop.getCatalogNo(),
                			chapterPop.getSequenceNo(),
                			chapterPop.getTitle()));
                }
            }
        }

        return cmreadChapterList;
    }
    
	/**
	 * 指定我的评论
	 * 
	 * @param member_id
	 * @param pageNo
	 * @return ChapterCommentPage
	 */

	public  ChapterCommentPage getCommentPageByMemberNo(final int member_id,
			final int pageNo) {
  
		HttpEntity httpEntity = null;
		InputStream is = null;
		GZIPInputStream gzipIn = null;
		ChapterCommentPage commentPage = null;
		try {
			HttpPost httpPost = makeHttpPost("?action="
					+ "chapter_comment_get_self_comment"
					+ "&member_no=" + member_id + "&page_no=" + pageNo);
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					// Closing without writing yields a zero-length body; the other query-only
					// POSTs below use the same pattern.
					outstream.close();
				}
			};
			httpPost.setEntity(new EntityTemplate(cp));
			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			httpEntity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {
				gzipIn = new GZIPInputStream(httpEntity.getContent());
				if (gzipIn != null) {
					commentPage = ChapterCommentPage.parseFrom(gzipIn);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeEntity(httpEntity);
			FileUtil.closeCloseable(is);
		}
		return commentPage;
	}
	
	/**
	 * 意见反馈会话列表
	 * 
	 * @param imei
	 * @param pageNo
	 * @return FeedBackSessionList
	 */

	public FeedBackSessionList getFeedbackSessionsByIMEI(final String imei,
			final int pageNo) {

		HttpEntity httpEntity = null;
		InputStream is = null;
		GZIPInputStream gzipIn = null;
		FeedBackSessionList fbSessionList = null;
		try {
			HttpPost httpPost = makeHttpPost("?action="
					+ "feed_back_get_session_list"
					+ "&imei=" + imei + "&page_no=" + pageNo);
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					outstream.close();
				}
			};
			httpPost.setEntity(new EntityTemplate(cp));
			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			httpEntity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {
				gzipIn = new GZIPInputStream(httpEntity.getContent());
				if (gzipIn != null) {

					fbSessionList = FeedBackSessionList.parseFrom(gzipIn);
				}
				if (fbSessionList != null) {
					MbookFileService.writeFeedbackSessions(fbSessionList);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeEntity(httpEntity);
			FileUtil.closeCloseable(is);
		}
		return fbSessionList;
	}

	/**
	 * 意见反馈回话详情
	 * 
	 * @param sessionID
	 * @param pageNo
	 * @return FeedBackMsgList
	 */

	public FeedBackMsgList getFeedbackSessionDeatilsBySessionID(
			final int sessionID, final int pageNo) {

		HttpEntity httpEntity = null;
		InputStream is = null;
		GZIPInputStream gzipIn = null;
		FeedBackMsgList fbSessionDetail = null;
		try {
			HttpPost httpPost = makeHttpPost("?action="
					+ "feed_back_get_session_detail"
					+ "&session_id=" + sessionID + "&page_no=" + pageNo);
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					outstream.close();
				}
			};
			httpPost.setEntity(new EntityTemplate(cp));
			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			httpEntity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {
				gzipIn = new GZIPInputStream(httpEntity.getContent());

				if (gzipIn != null) {
					fbSessionDetail = FeedBackMsgList.parseFrom(gzipIn);
				}
				if (fbSessionDetail != null) {
					MbookFileService.writeFeedbackSessionDetails(fbSessionDetail);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeEntity(httpEntity);
			FileUtil.closeCloseable(is);
		}
		return fbSessionDetail;
	}
	
	/**
	 * 意见反馈回复
	 * 
	 * @param msg
	 * @return msgId, 0 on failure
	 */

	public int replyFeedback(final FeedBackMsg.Builder msg) {
		HttpEntity entity = null;
		GZIPInputStream gzipIn = null;
		int msgId = 0;

		try {
			HttpPost httpPost = makeHttpPost("?action="
					+ "feed_back_post_msg");
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					msg.build().writeTo(outstream);
					outstream.close();
				}
			};
			httpPost.setEntity(new EntityTemplate(cp));
			HttpResponse response = null;

			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {

				gzipIn = new GZIPInputStream(entity.getContent());
				if (gzipIn != null) {
					byte[] buffer = new byte[4];
					int value;
					gzipIn.read(buffer);

					for (int i = 0; i < 4; i++) {
						value = buffer[i] & 0xff;
						value = value << (8 * i);
						msgId += value;
					}
				}
			}

		} catch (IOException e) {
			Log.e(TAG, IOException.class.getSimpleName() + " " + e.getMessage() + ", " + e.getClass().toString());
			msgId = 0;
		} catch (Exception e) {
			Log.e(TAG, "add feedback error: " + e.getMessage());
			msgId = 0;
		} finally {
			closeEntity(entity);
			FileUtil.closeCloseable(gzipIn);
		}
		return msgId;
	}

	/**
	 * check if there are un-read messages
	 * @param httpget
	 * @param imei
	 * @param lastTime
	 * @param member_no
	 * @return NewMessage
	 */
	public NewMessage checkUnreadMsg(HttpGet httpget, String imei, String lastTime, int member_no) {
        GZIPInputStream gzipIn = null;
        NewMessage newMsg = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = makeHttpGet(httpget, "?action=" + "check_unread_msg"
                    + "&imei=" + imei + "&time=" + URLEncoder.encode(lastTime)
                    + "&member_no=" + member_no
                    + "&pkg_id=" + pkg_id);
                    
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
            	gzipIn = new GZIPInputStream(entity.getContent());
            	newMsg = NewMessage.parseFrom(gzipIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeCloseable(gzipIn);
            closeEntity(entity);
        }

        return newMsg;
    }
	
	 /*upload chapter order list to server*/

    public boolean addChapterOrder(final ChapterOrderList order){
    	
    	HttpEntity entity = null;
    	InputStream is = null;
    	
    	try{
    		HttpPost httpPost = makeHttpPost("?action=" + "add_user_order_log");
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					order.writeTo(outstream);
					outstream.close();
				}
			};
			httpPost.setEntity(new EntityTemplate(cp));
			
			HttpResponse response = null;
            if (!mShouldUseProxy) {
            	response = getHttpClientGeneral().execute(httpPost);
            }
            else {
            	response = getHttpClientProxy().execute(httpPost);
            }
          
        	entity = response.getEntity();
            if (response
		            .getStatusLine().getStatusCode() == 200) {
	            is = entity.getContent();
            	if (is != null){
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
					String line = bufferedReader.readLine();
					if (line != null && line.equals("ok")){
						return true;
					}
				}
		    }
        
    	} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}
		
		return false;
    
    }
    
    /**
     * upload voice comment to server
     */
    public int postVoiceComment(Map<String, String> param, String voiceFilePath) {
		
		HttpEntity httpEntity = null;
		InputStream is = null;
		int result = 0;
		try {
			HttpPost httpPost = makeHttpPost("?action="
					+ "chaptercomment_submit_audio_comment");
			
			MultipartEntity multiEntity = new MultipartEntity();
			if (param != null && !param.isEmpty()) {
				Set<Map.Entry<String, String>> entries = param.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					multiEntity.addPart(entry.getKey(), new StringBody(entry
							.getValue()));
				}
			}
			File voiceFile = new File(voiceFilePath);
			if (voiceFile != null && voiceFile.exists()) {
				multiEntity.addPart("audioFile", new FileBody(voiceFile));
			}
			httpPost.setEntity(multiEntity);

			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}

			httpEntity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {
				is = new GZIPInputStream(httpEntity.getContent());
				result = is.read() | is.read() << 8 | is.read() << 16
						| is.read() << 24;
			}

		} catch (Exception e) {
			Log.e(TAG, "Post Voice Comment Error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			closeEntity(httpEntity);
			FileUtil.closeCloseable(is);
		}

		return result;
	}
    
    /**
	* load voice comment file
	* @param httpget
	* @param audioUrl
	* @param fileSavePath
	* @return saved file path, "-1" on failure
	*/
	
	public String loadVioceCommentFile(final HttpGet httpget,
			String audioUrl, String fileSavePath) {
		String filePath;

		InputStream is = null;
		OutputStream os = null;
		HttpEntity entity = null;
		try {
			httpget.setURI(URI.create(audioUrl));
			
			HttpResponse response = null;
            if (!mShouldUseProxy) {
                response = getHttpClientGeneral().execute(httpget);
            } else {
                response = getHttpClientProxy().execute(httpget);
            }
            
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
	            is = entity.getContent();
	            if (is != null) {
	                os = new FileOutputStream(new File(fileSavePath));
	                int lenRead = 0;
	                byte[] buf = new byte[8192];
	                // Copies in 8192-byte chunks until read returns -1. An existing file at
	                // fileSavePath is overwritten, because FileOutputStream truncates it on open.
	                while ((lenRead = is.read(buf)) != -1) {
	                    os.write(buf, 0, lenRead);
	                }
	                filePath = fileSavePath;
	            } else {
	            	filePath = "-1";
	            }
            } else {
            	filePath = "-1";
            }
        } catch (Exception e) {
			Log.e(TAG, "Load Voice Comment Error: " + e.getMessage());
            filePath = "-1";
        } finally {
	        closeEntity(entity);
            FileUtil.closeCloseable(os);
            FileUtil.closeCloseable(is);
        }

        return filePath;
    }
    
    /**
     * 个人评论
     */

	public ChapterCommentPage getPersonalComments(int member_id,
			int pageNo) {
    	HttpEntity httpEntity = null;
        ChapterCommentPage cmcPage = null;
        GZIPInputStream gzipIn = null;
        InputStream is = null;

        try {
            HttpPost httpPost = makeHttpPost("?action=" + "chaptercomment_get_own_chapter_comment_page" + "&creatorNo=" + member_id + "&page_no=" + pageNo);
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outstream) throws IOException {
                    outstream.close();
                }
            };
            httpPost.setEntity(new EntityTemplate(cp));
            
            HttpResponse response = null;
            if (!mShouldUseProxy) {
       			response = getHttpClientGeneral().execute(httpPost);
       		} else {
       			response = getHttpClientProxy().execute(httpPost);
       		}
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
		        gzipIn = new GZIPInputStream(httpEntity.getContent());
		        if(gzipIn != null){
		        	cmcPage = ChapterCommentPage.parseFrom(gzipIn);
		        }
	        }
            
            if(cmcPage != null){
            	MbookFileService.writePersonalComments(cmcPage);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	closeEntity(httpEntity);
            FileUtil.closeCloseable(is);
        }

        return cmcPage;
    }
	/**
	 * Fetches unread replies to one comment, with the same empty-body POST and gzip decoding as
	 * getPersonalComments but with no local storage.
	 */
	public ChapterCommentPage getNewReplyMessages(int commentId,int pageNo){
		HttpEntity httpEntity = null;
        ChapterCommentPage cmcPage = null;
        GZIPInputStream gzipIn = null;
        InputStream is = null;
        try {
            HttpPost httpPost = makeHttpPost("?action=" + "chaptercomment_get_unread_reply_chapter_comment_page" + "&commentId=" + commentId + "&page_no=" + pageNo);
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outstream) throws IOException {
                    outstream.close();
                }
            };
            httpPost.setEntity(new EntityTemplate(cp));
            
            HttpResponse response = null;
            if (!mShouldUseProxy) {
       			response = getHttpClientGeneral().execute(httpPost);
       		} else {
       			response = getHttpClientProxy().execute(httpPost);
       		}
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
		        gzipIn = new GZIPInputStream(httpEntity.getContent());
		        if(gzipIn != null){
		        	cmcPage = ChapterCommentPage.parseFrom(gzipIn);
		        }
	        }
            
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	closeEntity(httpEntity);
            FileUtil.closeCloseable(is);
        }
        return cmcPage;
	}

	/**
     * get commentRegulation from server by updatetime.
     */
    public String getCmreadLatestRegulation(String updateTime) {
        HttpEntity httpEntity = null;
        InputStream is = null;

        try {
            // Only the first space is encoded, so a b c is sent as a%20b c, and any other reserved
            // character passes through unchanged. A null updateTime throws inside the try, giving
            // null.
            HttpResponse response = makeHttpGet(new StringBuffer()
            	.append("?action=")
			    .append("misc_getCmreadLatestRegulation")
			    .append("&updateTime=")
			    .append(updateTime.replaceFirst(" ", "%20")).toString());
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
            	return null;
            }
			
			is = httpEntity.getContent();
			return new String(IOUtil.toByteArray(is));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	FileUtil.closeCloseable(is);
        	closeEntity(httpEntity);
        }
        
        return null;
    }
    
    /**
     * Like signIn, but sends only the login name and password under a different action. The gzip
     * UserInfo is returned, or null on a non-200 status or failure.
     */
    public UserInfo userLogin(final String loginName, final String loginPwd) {
        HttpEntity httpEntity = null;
        InputStream is = null;
        UserInfo returnUserInfo =  null;
        GZIPInputStream gzipIn = null;

        try {
            HttpPost httpPost = makeHttpPost(new StringBuffer()
			    .append("?action=").append("mbookReaderLogin")
			    .toString());
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outStream) throws IOException {
                    UserInfo.Builder request = UserInfo.newBuilder();
                    request.setLoginName(loginName);
                    request.setLoginpwd(loginPwd);
                    request.build().writeTo(outStream);
                }
            };

            httpPost.setEntity(new EntityTemplate(cp));
            HttpResponse response = null;
            if (!mShouldUseProxy) {
                response = getHttpClientGeneral().execute(httpPost);
            } else {
                response = getHttpClientProxy().execute(httpPost);
            }
            
            if (!(response.getStatusLine().getStatusCode() == 200)) {
            	return null;
            }
			
			httpEntity = response.getEntity();
			is = httpEntity.getContent();
			
			gzipIn = new GZIPInputStream(is);
			
			returnUserInfo = UserInfo.parseFrom(gzipIn);

        } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
        	closeEntity(httpEntity);
	        FileUtil.closeCloseable(is);
        }
        
        return returnUserInfo;
	}
    
    /**
     *register an email account
     */
    public int emailRegiste(final String email, final String initPassword, final String nickname) {
		HttpEntity entity = null;
		InputStream is = null;
		try {
			HttpPost httpPost = makeHttpPost(new StringBuffer()
				.append("?action=")
				.append("mbookReaderEmailRegiste")
				.toString());
			ContentProducer cp = new ContentProducer() {
				public void writeTo(OutputStream outStream) throws IOException {
					UserInfo.Builder request = UserInfo.newBuilder();
					request.setEmail(email);
					request.setLoginpwd(initPassword);
					request.setNickname(nickname);
					request.build().writeTo(outStream);
				}
			};

			httpPost.setEntity(new EntityTemplate(cp));

			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}
			entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
            	return 0;
            }
			
			is = entity.getContent();
			return is.read();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}

		return 0;
	}
	
	/**
	 * Sends the user number, SP flag and phone as a UTF-8 form and returns the first body byte;
	 * the result stays 0 on a non-200 status or failure.
	 */
	public int saveFeeMobileToServer(int userNo, String feeMobile, int spFlag) {
		HttpEntity entity = null;
		InputStream is = null;
		int result = 0;
		try {
			HttpPost httpPost = makeHttpPost("?action=" + "recordUserFeeMobile");
			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair("user_no", String.valueOf(userNo)));
			pairs.add(new BasicNameValuePair("sp_flag", String.valueOf(spFlag)));
			pairs.add(new BasicNameValuePair("fee_mobile", feeMobile));
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			
			HttpResponse response = null;
			if (!mShouldUseProxy) {
				response = getHttpClientGeneral().execute(httpPost);
			} else {
				response = getHttpClientProxy().execute(httpPost);
			}
			entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
				is = entity.getContent();
				result = is.read();
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeEntity(entity);
			FileUtil.closeCloseable(is);
		}

		return result;
	}

    /**
     * 获取好友推荐列表
     */
    public FriendRecommendList getFriendRecommendList(int source_flag, int pageNo) {
        HttpEntity httpEntity = null;
        InputStream is = null;
        FriendRecommendList frList = null;
        GZIPInputStream gzipIn = null;

        try {
            HttpPost httpPost = makeHttpPost("?action=" + "onlinebook_friend_recommend_list" + "&source_flag=" + source_flag + "&page_no=" + pageNo + "&pkg_id=" + pkg_id);
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outstream) throws IOException {
                    outstream.close();
                }
            };
            httpPost.setEntity(new EntityTemplate(cp));
            
            HttpResponse response = null;
            if (!mShouldUseProxy) {
       			response = getHttpClientGeneral().execute(httpPost);
       		} else {
       			response = getHttpClientProxy().execute(httpPost);
       		}
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
		        gzipIn = new GZIPInputStream(httpEntity.getContent());
		        if(gzipIn != null){
		        	frList = FriendRecommendList.parseFrom(gzipIn);
		        }
	        }
            
            if (frList != null) {
            	MbookFileService.writeFriendRecommendList(frList);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	closeEntity(httpEntity);
            FileUtil.closeCloseable(is);
        }

        return frList;
    }
	
    /**
     * 获取应用推荐列表
     */
    public RecommendAppsList getRecommendAppsList() {
        HttpEntity httpEntity = null;
        InputStream is = null;
        RecommendAppsList appsList = null;
        GZIPInputStream gzipIn = null;

        try {
            HttpPost httpPost = makeHttpPost("?action=" + "spread_app_list" + "&pkg_id=" + pkg_id);
            ContentProducer cp = new ContentProducer() {
                public void writeTo(OutputStream outstream) throws IOException {
                    outstream.close();
                }
            };
            httpPost.setEntity(new EntityTemplate(cp));
            
            HttpResponse response = null;
            if (!mShouldUseProxy) {
       			response = getHttpClientGeneral().execute(httpPost);
       		} else {
       			response = getHttpClientProxy().execute(httpPost);
       		}
            
            httpEntity = response.getEntity();
            if (response.getStatusLine().getStatusCode() == 200) {
		        gzipIn = new GZIPInputStream(httpEntity.getContent());
		        if(gzipIn != null){
		        	appsList = RecommendAppsList.parseFrom(gzipIn);
		        }
	        }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	closeEntity(httpEntity);
            FileUtil.closeCloseable(is);
        }

        return appsList;
    }
    /**
     * 添加应用下载记录
     */
    public String addAppsDownloadLog(int aid, String imei) {
        HttpEntity entity = null;
        InputStream ins = null;
        String s = null;
        
        try {
    	    HttpResponse response = makeHttpGet("?action=" + "spread_app_download" + "&aid=" + aid + "&pkg_id=" + pkg_id + "&imei=" +imei);
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
            	return null;
            }
			
			ins = entity.getContent();
			s = new String(IOUtil.toByteArray(ins));  
    	  
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	closeEntity(entity);
            FileUtil.closeCloseable(ins);
        }
		
		return s;
    }
    
    /**
     * 下载文件
     * @param httpget
     * @param url
     * @param f
     * @param listener
     * @return is downloaded success or not
     */
    public boolean downloadFileByUrl(HttpGet httpget, String url, File f, OnProgressUpdateListener listener) {
        InputStream is = null;
        OutputStream os = null;
        HttpEntity entity = null;
        boolean result;

        try {
        	// Raises the retry limit of the shared handler until finally resets it to 0. Only
        	// failures inside execute are retried; an error while copying the body ends the method
        	// with false.
        	downloadRetryCount = 6;
        	httpget.setURI(URI.create(url));
            HttpResponse response = null;
            if (!mShouldUseProxy) {
                response = getHttpClientGeneral().execute(httpget);
            } else {
                response = getHttpClientProxy().execute(httpget);
            }
            
            entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200) {
            	return false;
            }
            
            // getContentLength is -1 when the server sends no length, which makes every reported
            // rate negative.
            long fileLength = entity.getContentLength();
            is = entity.getContent();
            os = new FileOutputStream(f);
            int lenRead = 0;
            int readed = 0;
            byte[] buf = new byte[8192];        
            while ((lenRead = is.read(buf)) != -1) {
                readed += lenRead;
                if (listener != null) 
                	listener.onProgressUpdate(readed / (float)fileLength);
                os.write(buf, 0, lenRead);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            FileUtil.closeCloseable(is);
            FileUtil.closeCloseable(os);
            closeEntity(entity);

            // Reset in finally, so even the early return for a non-200 status restores the default
            // limit.
            downloadRetryCount = 0;
        }

        return result;
    }

    /**
     * @return is downloaded success or not; a failed download leaves no file behind
     */
    public boolean downFile(String url, File f){
    	
		URL Url;
		FileOutputStream fos = null;
		InputStream is = null; 
		int numread = 0;

		try {
			Url = new URL(url);
			URLConnection conn = Url.openConnection();
			conn.connect();
			is =  conn.getInputStream();
			
			// A missing or zero Content-Length counts as failure, and it is detected before any
			// output file is opened.
			if(conn.getContentLength()<=0)
	        {
	            throw new RuntimeException("无法获知文件大小 ");  
	        }
	         
	        if (is == null)
	        { 
	        	throw new RuntimeException("无法获取文件");
	         }
	         
	        fos = new FileOutputStream(f);
	                    
	        byte[] buf = new byte[1024]; 
	      
	         while ((numread = is.read(buf)) != -1)
	         { 
	                fos.write(buf, 0, numread); 
	         } 
	        return true;
		}catch (Exception e) {
			// f is deleted only when the output stream had been opened. A failure before that,
			// such as an unknown length, leaves any existing file at f as it was.
			if (fos != null) f.delete();
			return false;
		}finally{
			try{
				if(is!= null)is.close();
				if(fos != null)fos.close();
			}catch(Exception e){}
		}
    }
    
}
