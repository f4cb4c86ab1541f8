/*
 * Tests ShareMenuActivity with ReaderServer started before each test. Sharing to RenRen opens
 * RenRenAuthWeb for a result, and signIn acts as the user there. The web activity's result is fed
 * back to the menu, which must then post and finish. A second share must reuse the stored sign-in
 * without opening the auth page again. The SMS share must hand the content to an ACTION_SENDTO
 * intent.
 */
package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import cn.weldavo.android.TestApp;
import cn.weldavo.stub.ReaderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ShareMenuActivityTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}

	/**
	 * The text that openMenu passes in and the SMS test expects back unchanged as sms_body.
	 */
	private static final String CONTENT = "我在麦壳阅读上看到的《星河旅人》 这本书还不错哦，http://wap.reader.example/wap/sid/SID_PLACEHOLDER/reading.info2.jsp?info_no=1001";

	@Before
	public void setUp() {
		ReaderServer.start();
	}

	/**
	 * Each call builds a new menu with SHARE_TYPE 1 and the content under the key SHRAE_CONTENT,
	 * spelled as it stands.
	 */
	private ShareMenuActivity openMenu() {
		return Robolectric.buildActivity(ShareMenuActivity.class,
				new Intent().putExtra("SHARE_TYPE", 1).putExtra("SHRAE_CONTENT", CONTENT)).setup().get();
	}

	/** What the user does on the RenRen sign-in page: press 授权, which redirects with a token. */
	private static String signIn(String authUrl) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
		// The \A delimiter makes the whole response body a single token.
		String html = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
		Matcher redirect = Pattern.compile("name=\"redirect_uri\" value=\"([^\"]+)\"").matcher(html);
		assertTrue(action.find() && redirect.find());
		// The form action is resolved against authUrl, so a relative path works. The redirect_uri
		// value is HTML-escaped, so &amp; is turned back into & before it is URL-encoded.
		URL grant = new URL(new URL(authUrl), action.group(1) + "?redirect_uri="
				+ java.net.URLEncoder.encode(redirect.group(1).replace("&amp;", "&"), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) grant.openConnection();
		// Redirects are not followed, so the 302's Location header, the redirect URL carrying the
		// token, can be returned.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private static ShadowActivity.IntentForResult awaitAuthPage(final ShareMenuActivity menu) throws Exception {
		// The menu starts the auth activity asynchronously, so the test waits until one is
		// recorded and only then takes it.
		UiWait.until("the RenRen sign-in", () -> shadowOf(menu).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult auth = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(RenRenAuthWeb.class.getName(), auth.intent.getComponent().getClassName());
		return auth;
	}

	@Test
	public void renRenSignsInThroughTheAuthPageThenPostsTheShare() throws Exception {
		final ShareMenuActivity menu = openMenu();
		menu.findViewById(R.id.btnShareToRenren).performClick();
		ShadowActivity.IntentForResult auth = awaitAuthPage(menu);

		// The sign-in page comes from the stand-in on this machine; its redirect carries the token.
		final RenRenAuthWeb web = Robolectric.buildActivity(RenRenAuthWeb.class, auth.intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.web_weibo_auth);
		// The last loaded URL is the sign-in page the auth activity opened.
		String redirected = signIn(shadowOf(webView).getLastLoadedUrl());
		webView.loadUrl(redirected);
		// Robolectric's WebView neither loads pages nor calls its client, so onPageFinished is
		// called by hand with the redirect URL for the activity to read the token.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, redirected);
		UiWait.until("the token handed back", () -> web.isFinishing());
		assertEquals(1, shadowOf(web).getResultCode());
		Intent result = shadowOf(web).getResultIntent();

		// This delivers the auth result to the menu as the system would when the auth activity
		// returns.
		shadowOf(menu).receiveResult(auth.intent, shadowOf(web).getResultCode(), result);
		UiWait.until("the post", () -> menu.isFinishing());
		assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());

		// Next time the stored sign-in is used without the auth page.
		final ShareMenuActivity again = openMenu();
		again.findViewById(R.id.btnShareToRenren).performClick();
		UiWait.until("the post with the stored token", () -> again.isFinishing());
		// No activity started for a result means the auth page was skipped.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void smsHandsTheTextToTheMessagingApp() {
		ShareMenuActivity menu = openMenu();
		menu.findViewById(R.id.btnShareBySms).performClick();
		Intent sms = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:"), sms.getData());
		assertEquals(CONTENT, sms.getStringExtra("sms_body"));
	}
}
