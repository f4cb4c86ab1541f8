// Stand-in for the China Mobile WAP reading site (wap.cmread.com, reached on this machine's port
// 8881) that the online reader scrapes through CmreadRegulation: a merchant session, the handset
// login that sets the auth cookie, chapter pages (text from a ChapterSource), order pages for paid
// chapters and their order links, and monthly packs. Billing is a plain stand-in: every order
// answers "balance too low" (unpaid) unless a test's own call to setPaid(true) says otherwise.
package cn.weldavo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CarrierSite {

	/** Books of the site: the text of a chapter (paragraphs split by '\n', null if there is no such chapter). */
	public interface ChapterSource {
		String chapterText(String carrierBookId, String chapterId);

		boolean isPaidChapter(String carrierBookId, String chapterId);
	}

	private static final String PREFIX = "/cmread/";
	private static final String AUTH_COOKIE = "cmread_auth";
	private static final String SESSION_COOKIE = "JSESSIONID";
	private static final String UPDATE_TIME = "2012-06-01 00:00:00";

	/** a system property, so the flag reaches the running site from any class loader (a test sandbox) */
	private static final String PAID_PROPERTY = "cn.weldavo.stub.carrierOrderPaid";
	private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
	/** auth cookie value -> phone number signed in with it */
	private static final Map<String, String> SIGNED_IN = new ConcurrentHashMap<>();
	/** phone/book/chapter bought, or phone/book for a monthly pack */
	private static final Set<String> ORDERS = ConcurrentHashMap.newKeySet();

	/** Orders answer unpaid unless this is set (by a test). */
	public static void setPaid(boolean isPaid) {
		System.setProperty(PAID_PROPERTY, String.valueOf(isPaid));
	}

	public static String regulationUpdateTime() {
		return UPDATE_TIME;
	}

	/** The site's rule file as CmreadRegulation reads it (properties text, UTF-8). */
	public static String regulation() {
		return """
				# Rules of wap.cmread.com for the reader's chapter extractor (properties, UTF-8).
				# Page tests list marks separated by ',' that a page must all contain; URL tests
				# are parts of the address.
				updateTime=%s
				host=http://wap.cmread.com:8881/
				merchantUrl=http://wap.cmread.com:8881/cmread/merchant
				loginUrl=http://wap.cmread.com:8881/cmread/login
				loginEncryptField=cmread_auth
				# chapter page address; the reader appends &bid=<book>&cid=<chapter>
				contentUrl=http://wap.cmread.com:8881/cmread/read?page=chapter
				chapterContentSelector=div class='chapter_content'
				# lines of the site's own promotion removed from chapter text (regular expression)
				chapterContentRemoval=(?m)^.*wap[.]cmread[.]com.*$
				# order link: its text has the first word, and the one for this chapter only the second
				orderLink=订购,本章
				orderPageContent=<title>订购</title>,收费章节
				loginPageContent=<title>登录</title>,phoneNo
				buyMonthlyDonePageContent=包月成功
				notChargePageContent=余额不足
				buyMonthlyPageUrl=/cmread/monthly
				orderPageUrl=/cmread/order
				""".formatted(UPDATE_TIME);
	}

	public static void register(HttpServer server, ChapterSource source) {
		server.createContext(PREFIX, exchange -> {
			try {
				handle(exchange, source);
			} catch (RuntimeException e) {
				send(exchange, 500, page("错误", e.toString()), null);
			}
		});
	}

	private static void handle(HttpExchange exchange, ChapterSource source) throws IOException {
		String action = exchange.getRequestURI().getPath().substring(PREFIX.length());
		Map<String, String> query = ReaderServer.form(exchange.getRequestURI().getRawQuery());
		Map<String, String> cookies = cookies(exchange);
		String phone = cookies.containsKey(AUTH_COOKIE) ? SIGNED_IN.get(cookies.get(AUTH_COOKIE)) : null;
		String bid = query.getOrDefault("bid", "");
		String cid = query.getOrDefault("cid", "");
		switch (action) {
		case "merchant": {
			String session = UUID.randomUUID().toString().replace("-", "");
			SESSIONS.add(session);
			send(exchange, 200, page("手机阅读", "欢迎来到手机阅读"), SESSION_COOKIE + "=" + session);
			break;
		}
		case "login": {
			Map<String, String> form = ReaderServer.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String phoneNo = form.getOrDefault("phoneNo", "");
			String password = form.getOrDefault("password", "");
			String session = cookies.get(SESSION_COOKIE);
			if (session == null || !SESSIONS.contains(session) || !phoneNo.matches("1\\d{10}")
					|| password.length() < 4 || password.length() > 8) {
				send(exchange, 200, loginPage(), null);
				break;
			}
			String auth = sha256(session + "/" + phoneNo + "/" + password);
			SIGNED_IN.put(auth, phoneNo);
			send(exchange, 200, page("手机阅读", "登录成功"), AUTH_COOKIE + "=" + auth);
			break;
		}
		case "read": {
			String text = source.chapterText(bid, cid);
			if (text == null) {
				send(exchange, 404, page("手机阅读", "章节不存在"), null);
			} else if (!source.isPaidChapter(bid, cid) || bought(phone, bid, cid)) {
				send(exchange, 200, chapterPage(text), null);
			} else if (phone == null) {
				send(exchange, 200, loginPage(), null);
			} else {
				send(exchange, 200, page("订购", "本章为收费章节，订购后即可阅读。<br/><a href=\"cmread/order?bid=" + bid + "&amp;cid=" + cid
						+ "\">确认订购本章</a><br/><a href=\"cmread/monthly?bid=" + bid + "\">包月订购</a>"), null);
			}
			break;
		}
		case "order":
		case "monthly": {
			boolean monthly = action.equals("monthly");
			if (phone == null) {
				send(exchange, 200, loginPage(), null);
			} else if (monthly && !query.containsKey("confirm")) {
				send(exchange, 200, page("包月", "包月后本书所有章节免费阅读。<br/><a href=\"cmread/monthly?bid=" + bid
						+ "&amp;confirm=1\">确认包月</a>"), null);
			} else if (!Boolean.getBoolean(PAID_PROPERTY)) {
				send(exchange, 200, page("订购失败", "订购失败：您的话费余额不足。"), null);
			} else if (monthly) {
				ORDERS.add(phone + "/" + bid);
				send(exchange, 200, page("包月", "包月成功，本书所有章节免费阅读。"), null);
			} else {
				ORDERS.add(phone + "/" + bid + "/" + cid);
				String text = source.chapterText(bid, cid);
				send(exchange, 200, text == null ? page("手机阅读", "章节不存在") : chapterPage(text), null);
			}
			break;
		}
		default:
			send(exchange, 404, page("手机阅读", "页面不存在"), null);
		}
	}

	private static boolean bought(String phone, String bid, String cid) {
		return phone != null && (ORDERS.contains(phone + "/" + bid) || ORDERS.contains(phone + "/" + bid + "/" + cid));
	}

	private static String loginPage() {
		return page("登录", "请先登录<form action=\"cmread/login\" method=\"post\">手机号<input name=\"phoneNo\"/>"
				+ "密码<input name=\"password\" type=\"password\"/><input type=\"submit\" value=\"登录\"/></form>");
	}

	private static String chapterPage(String text) {
		StringBuilder body = new StringBuilder("<div class=\"nav\"><a href=\"cmread/merchant\">书城首页</a></div><div class=\"chapter_content\">");
		for (String paragraph : text.split("\n")) {
			body.append("<p>").append(escape(paragraph)).append("</p>");
		}
		body.append("<p>更多精彩内容，请访问 wap.cmread.com</p></div>");
		return page("手机阅读", body.toString());
	}

	private static String page(String title, String body) {
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><title>" + title
				+ "</title></head><body>" + body + "</body></html>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String html, String cookie) throws IOException {
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		if (cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> cookies(HttpExchange exchange) {
		Map<String, String> cookies = new HashMap<>();
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
			for (String cookie : header.split(";")) {
				int eq = cookie.indexOf('=');
				if (eq > 0) {
					cookies.put(cookie.substring(0, eq).trim().replace("$", ""), cookie.substring(eq + 1).trim().replace("\"", ""));
				}
			}
		}
		return cookies;
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
