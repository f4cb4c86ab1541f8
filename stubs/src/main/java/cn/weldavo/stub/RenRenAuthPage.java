// Stand-in for the RenRen sign-in and status service the share menu uses (a sign-in service, not
// rebuilt): registered by ReaderServer under /renren.
package cn.weldavo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the RenRen sign-in and status service that the share menu uses (the real service
 * is not rebuilt). Under /renren: oauth/authorize shows a plain sign-in page whose button goes to
 * oauth/grant, which issues a new access token and redirects to the app's redirect_uri with
 * "#access_token=...&expires_in=..."; oauth/login_success.html is that redirect target;
 * restserver.do accepts method=status.set with a status text from a holder of an issued token
 * (401 otherwise).
 */
public final class RenRenAuthPage {

	private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<String>());

	private RenRenAuthPage() {
	}

	public static void register(HttpServer server) {
		server.createContext("/renren/oauth/authorize", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> q = ReaderServer.form(ex.getRequestURI().getRawQuery());
				String redirect = q.get("redirect_uri");
				if (redirect == null) {
					send(ex, 400, "text/plain", "redirect_uri missing");
					return;
				}
				send(ex, 200, "text/html", "<html><body><h3>人人网登录授权（替身）</h3>"
						+ "<p>应用 " + escape(String.valueOf(q.get("client_id"))) + " 请求发布状态。</p>"
						+ "<form method=\"get\" action=\"/renren/oauth/grant\">"
						+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\"/>"
						+ "<input type=\"submit\" value=\"授权\"/></form></body></html>");
			}
		});
		server.createContext("/renren/oauth/grant", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String redirect = ReaderServer.form(ex.getRequestURI().getRawQuery()).get("redirect_uri");
				if (redirect == null) {
					send(ex, 400, "text/plain", "redirect_uri missing");
					return;
				}
				String token = UUID.randomUUID().toString();
				// Tokens stay valid until the server stops, and no expiry is ever checked,
				// although expires_in below announces 2592000 seconds (30 days).
				TOKENS.add(token);
				ex.getResponseHeaders().set("Location",
						redirect + "#access_token=" + URLEncoder.encode(token, "UTF-8") + "&expires_in=2592000");
				ex.sendResponseHeaders(302, -1);
				ex.close();
			}
		});
		server.createContext("/renren/oauth/login_success.html", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, 200, "text/html", "<html><body>授权成功</body></html>");
			}
		});
		server.createContext("/renren/restserver.do", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> form = ReaderServer.form(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
				if (!TOKENS.contains(form.get("access_token"))) {
					send(ex, 401, "application/json", "{\"error_code\":2002,\"error_msg\":\"invalid access_token\"}");
				} else if (!"status.set".equals(form.get("method")) || form.get("status") == null
						|| form.get("status").length() == 0) {
					send(ex, 200, "application/json", "{\"error_code\":3,\"error_msg\":\"bad request\"}");
				} else {
					send(ex, 200, "application/json", "{\"result\":1}");
				}
			}
		});
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
