/*
 * Runs the share service's login page in a WebView and turns the URL it finishes on into a stored
 * share token. When a finished page's URL contains "access_token", a background task cuts the
 * token and its "expires_in" value out of that URL, saves them through MbookAppDAO, and then hands
 * the result back to the calling screen. The result code is AUTH_OK with the token as an extra,
 * AUTH_FAILED, or 3 when the user presses back.
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.ShareUserToken;
import cn.weldavo.android.share.RenRenShareUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 人人网用户授权
 *
 */
public class RenRenAuthWeb extends BaseActivity {

    private WebView webAuth;

	private RenRenShareUtils shareUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_auth_web);
        shareUtils = new RenRenShareUtils();
        this.webAuth = (WebView) findViewById(R.id.web_weibo_auth);
        WebSettings webSettings = webAuth.getSettings();
        // The login page needs JavaScript to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Skipping the cache makes each visit fetch a fresh login page rather than a stored one.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webAuth.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling on any certificate error stops the load instead of showing the page.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the view's current URL is checked; a URL containing "access_token" starts
                // the extraction task.
                String returnUrl = view.getUrl();
                if (returnUrl != null && returnUrl.indexOf("access_token") != -1) {
                	new GetRenRenAccessToken().execute(returnUrl);
                }
            }
        });

        webAuth.loadUrl(shareUtils.getAuthenticationURL());
        
    }
    
    /**
     * Parses the token in the background and finishes the activity with a result once parsing is
     * done.
     */
    class GetRenRenAccessToken extends AsyncTask<String, Integer, ShareUserToken> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ShareUserToken doInBackground(String... params) {
			String returnUrl = params[0];
			ShareUserToken userToken = null;
	        if (returnUrl != null && returnUrl.indexOf("access_token") != -1) {
	        	// Adding 6 skips "token=". The value runs to the next "&" or to the end of the
	        	// URL. For example, "…access_token=ab%2Fc&expires_in=3600" gives "ab%2Fc".
	        	int t_startPos = returnUrl.indexOf("token=") + 6;
	        	int t_endPos = returnUrl.indexOf("&", t_startPos);
	        	if (t_endPos == -1)
	        		t_endPos = returnUrl.length();
	        	String accessToken = returnUrl.substring(t_startPos, t_endPos);
	        	try {
	        		// URL decoding turns "ab%2Fc" into "ab/c". If decoding fails, the raw,
	        		// still-encoded text is kept.
	        		accessToken = URLDecoder.decode(accessToken, "utf-8");
	        	} catch (UnsupportedEncodingException e) {
	        		Log.e("===Mbook-Reader===", "Decode the Renren AccessToken Exception.");
	        		e.printStackTrace();
	        	}
	        	// Uses the same slicing as the token: for the example URL, expireIn becomes
	        	// "3600".
	        	int e_startPos = returnUrl.indexOf("expires_in=") + "expires_in=".length();
	        	int e_endPos = returnUrl.indexOf("&", e_startPos);
	        	if (e_endPos == -1)
	        		e_endPos = returnUrl.length();
	        	String expireIn = returnUrl.substring(e_startPos, e_endPos);
	        	userToken = new ShareUserToken();
	        	userToken.setShareTo("RENREN");
	        	userToken.setAccessToken(accessToken);
	        	userToken.setExpiresIn(expireIn);
	        	// The flow provides no refresh token, so an empty one is stored.
	        	userToken.setRefreshToken("");
	        	MbookAppDAO.get().saveOrUpdateShareUserToken(userToken);//保存至数据库
	        }
	        return userToken;
		}
		@Override
		protected void onPostExecute(ShareUserToken userToken) {
			super.onPostExecute(userToken);
			Intent intent = new Intent(RenRenAuthWeb.this, ShareMenuActivity.class);
			if (userToken != null) {
				intent.putExtra("ACCESS_TOKEN", userToken.getAccessToken());
				setResult(ShareMenuActivity.AUTH_OK, intent);
			}
			else
				setResult(ShareMenuActivity.AUTH_FAILED, intent);
			finish();
		}
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back leaves the login flow with result code 3 instead of navigating back inside the
        // WebView.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回到分享菜单
            Intent intent = new Intent(this, ShareMenuActivity.class);
            setResult(3, intent);
            finish();
            ret = true;
        }
        else{
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
