package cn.weldavo.android.share;

import android.content.Context;

import cn.weldavo.android.reader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * RenRen sign-in (OAuth 2 with the token handed back in the redirect URL, as RenRenAuthWeb reads
 * it) and posting a status. The service address is the renren_server setting, read by init().
 */
public class RenRenShareUtils {

	public static final int PUBLISH_OK = 1;
	public static final int PUBLISH_FAILED = 0;

	private static final String CLIENT_ID = "mbook_reader";
	/**
	 * Null until init runs, and every URL built below starts with it.
	 */
	private static String sServer;

	public static void init(Context context) {
		sServer = context.getString(R.string.renren_server);
	}

	/**
	 * The redirect address is encoded because it sits inside the query. response_type=token makes
	 * the token come back in the redirect URL.
	 */
	public String getAuthenticationURL() {
		try {
			return sServer + "/oauth/authorize?client_id=" + CLIENT_ID
					+ "&redirect_uri=" + URLEncoder.encode(sServer + "/oauth/login_success.html", "UTF-8")
					+ "&response_type=token&display=touch&scope=status_update";
		} catch (IOException e) {
			// UTF-8 is always supported, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Posts the text as the signed-in user's status (call it off the UI thread).
	 */
	public int publishStatus(String accessToken, String status) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(sServer + "/restserver.do").openConnection();
			// 15 seconds each for connecting and for reading.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Form body. Both values are URL-encoded so that "&" or "=" in the status cannot split
			// fields.
			String body = "method=status.set&v=1.0&format=JSON&access_token=" + URLEncoder.encode(accessToken, "UTF-8")
					+ "&status=" + URLEncoder.encode(status, "UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return PUBLISH_FAILED;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String answer = in.readLine();
			in.close();
			// Only the first line is read. Spaces are removed so that {"result": 1} also counts as
			// success.
			return answer != null && answer.replace(" ", "").contains("\"result\":1") ? PUBLISH_OK : PUBLISH_FAILED;
		} catch (IOException e) {
			// Any network failure is reported as PUBLISH_FAILED and never thrown.
			e.printStackTrace();
			return PUBLISH_FAILED;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
