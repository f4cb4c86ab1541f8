// Stand-in for the app's own server (NetService.API, http://meta.reader.example:8881/braisedporkrice),
// which cannot be had here: one small JDK HttpServer on 127.0.0.1:8881, reached through stubs/hosts.
// It answers the actions NetService calls in the forms NetService reads (gzip protobuf, little-endian
// int, first byte, plain text) from the seed in ReaderSeed, keeps what the app posts (comments,
// thumbs-up, feedback, accounts, reading statistics) in memory, and serves the files its
// answers point at under /files/ (covers, portraits, voice files, gzipped books, update package).
// The M-coin order (downloadOrder) answers unpaid unless a test calls setDownloadOrderPaid(true).
package cn.weldavo.stub;

import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.CMReadBookMatchRequest;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.CMReadBookMatchResult;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.CMReadBookMatchResultList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.Catalog;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.CatalogList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterComment;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterCommentPage;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterCommentType;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.DownloadOrder;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsg;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgType;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackSession;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackSessionList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FriendRecommend;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FriendRecommendList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.Monthly;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.MonthlyList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.NewMessage;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.Notice;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticDataSet;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticOnlineTime;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticRead;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticResult;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.RecommendApps;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.RecommendAppsList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.SPNoticeList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.UpdateInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.UserInfo;
import cn.weldavo.stub.ReaderSeed.App;
import cn.weldavo.stub.ReaderSeed.Book;
import cn.weldavo.stub.ReaderSeed.Chapter;
import cn.weldavo.stub.ReaderSeed.Comment;
import cn.weldavo.stub.ReaderSeed.User;

import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ReaderServer {

	public static final int PORT = 8881;
	static final String BASE = "http://meta.reader.example:" + PORT;
	/** a system property, so the flag reaches the running server from any class loader */
	private static final String PAID_PROPERTY = "cn.weldavo.stub.downloadOrderPaid";
	private static final String FAIL_PROPERTY = "cn.weldavo.stub.failNext";
	private static final int BOOK_PAGE_SIZE = 5;
	private static final int PAGE_SIZE = 10;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private static HttpServer server;

	// the state, guarded by LOCK
	private static final Object LOCK = new Object();
	private static final List<Book> books = ReaderSeed.books();
	private static final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private static final List<Comment> comments = new ArrayList<Comment>();
	private static final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
	private static final Map<String, Integer> hotKeywords = ReaderSeed.hotKeywords();
	private static final List<ReaderSeed.Monthly> monthlies = ReaderSeed.monthlies();
	private static final List<ReaderSeed.Notice> notices = ReaderSeed.notices();
	private static final List<App> apps = ReaderSeed.apps();
	private static final Map<Integer, Stats> stats = new HashMap<Integer, Stats>();
	private static final Map<String, byte[]> voices = new ConcurrentHashMap<String, byte[]>();
	private static int nextUserNo = 100, nextCommentId = 1, nextSessionId = 1, nextMsgId = 1;

	static final class Session {
		int id;
		String imei;
		final List<FeedBackMsg> msgs = new ArrayList<FeedBackMsg>();
	}

	static final class Stats {
		/** date → {millis, words, pages} */
		final Map<String, long[]> days = new HashMap<String, long[]>();
		final long[] hourMillis = new long[24];
		int storedBooks, readBooks, downloads;
	}

	static {
		for (User u : ReaderSeed.users()) {
			users.put(u.no, u);
		}
		LocalDateTime now = LocalDateTime.now();
		for (Object[] c : ReaderSeed.COMMENTS) {
			Comment m = newComment((Integer) c[0], (Long) c[1], (Integer) c[2], (Integer) c[5], (String) c[6]);
			m.goodCount = (Integer) c[3];
			m.createTime = now.minusHours((Integer) c[4]).format(TIME);
			m.replyRead = true;
		}
		for (int[] a : ReaderSeed.ACHIEVEMENTS) {
			Stats s = stats(a[0]);
			for (int d = 0; d < 7; d++) {
				s.days.put(LocalDate.now().minusDays(d).toString(), new long[] { a[1] * 60000L, a[2], a[3] });
				s.hourMillis[21] += a[1] * 60000L;
			}
			s.storedBooks = 12;
			s.readBooks = 5;
		}
	}

	/** Runs the server until the process is stopped. */
	public static void main(String[] args) {
		start();
		System.out.println("ReaderServer: " + BASE + "/braisedporkrice (127.0.0.1:" + PORT + ")");
	}

	/**
	 * Starts the server once. A second call is harmless, also from another class loader (a test
	 * sandbox), where the port is already taken by the running copy.
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			// orders start unpaid whatever the command line says: only a test's own call pays them
			setDownloadOrderPaid(false);
			CarrierSite.setPaid(false);
			s.createContext("/braisedporkrice", ReaderServer::api);
			s.createContext("/files/", ReaderServer::file);
			CarrierSite.register(s, new CarrierSite.ChapterSource() {
				public String chapterText(String carrierBookId, String chapterId) {
					return ReaderServer.chapterText(carrierBookId, chapterId);
				}

				public boolean isPaidChapter(String carrierBookId, String chapterId) {
					return ReaderServer.isPaidChapter(carrierBookId, chapterId);
				}
			});
			RenRenAuthPage.register(s);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "ReaderServer");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (BindException e) {
			// already served by a copy of this class in another class loader
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** For tests only: makes the M-coin order (downloadOrder) answer paid or unpaid. */
	public static void setDownloadOrderPaid(boolean paid) {
		System.setProperty(PAID_PROPERTY, String.valueOf(paid));
	}

	/**
	 * For tests only: the next API request whose query holds this text fails (503), as when the
	 * network drops; null clears it.
	 */
	public static void failNext(String queryPart) {
		if (queryPart == null) {
			System.clearProperty(FAIL_PROPERTY);
		} else {
			System.setProperty(FAIL_PROPERTY, queryPart);
		}
	}

	// ---- the API ----

	private static void api(HttpExchange ex) throws IOException {
		try {
			String fail = System.getProperty(FAIL_PROPERTY);
			if (fail != null && String.valueOf(ex.getRequestURI().getRawQuery()).contains(fail)) {
				System.clearProperty(FAIL_PROPERTY);
				send(ex, 503, "text/plain", new byte[0]);
				return;
			}
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String action = q.get("action");
			synchronized (LOCK) {
				if (!answer(ex, action == null ? "" : action, q, body)) {
					send(ex, 404, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static boolean answer(HttpExchange ex, String action, Map<String, String> q, byte[] body)
			throws Exception {
		switch (action) {
		// books
		case "misc_get_book_info": {
			Book b = book(num(q, "bookNo"));
			if (b == null) {
				send(ex, 404, null, new byte[0]);
			} else {
				b.clicks[0]++;
				b.clicks[1]++;
				b.clicks[2]++;
				pb(ex, bookInfo(b));
			}
			return true;
		}
		case "misc_get_catalog_list": {
			Book b = book(num(q, "bookNo"));
			CatalogList.Builder list = CatalogList.newBuilder();
			if (b != null) {
				long last = lnum(q, "lastCatalogNo");
				boolean after = last == 0;
				for (int i = 0; i < b.chapters.size(); i++) {
					Chapter c = b.chapters.get(i);
					if (after) {
						list.addCatalogList(Catalog.newBuilder().setCatalogNo(String.valueOf(c.id))
								.setSequenceNo(i + 1).setTitle(c.title));
					}
					after |= c.id == last;
				}
			}
			pb(ex, list.build());
			return true;
		}
		case "searchSPBook": {
			String key = q.getOrDefault("key", "").trim();
			List<Book> found = new ArrayList<Book>();
			for (Book b : books(num(q, "source_flag"))) {
				if (key.length() > 0 && (b.name.contains(key) || b.author.contains(key) || category(b).contains(key)
						|| b.intro.contains(key))) {
					found.add(b);
				}
			}
			if (!found.isEmpty() && num(q, "page_no") <= 1) {
				hotKeywords.merge(key, 1, Integer::sum);
			}
			pb(ex, bookList(found, num(q, "page_no")));
			return true;
		}
		case "getCategoryBookList": {
			List<Book> found = new ArrayList<Book>();
			for (Book b : books(num(q, "source_flag"))) {
				if (b.category == num(q, "category_id")) {
					found.add(b);
				}
			}
			pb(ex, bookList(found, num(q, "page_no")));
			return true;
		}
		case "topList": {
			final int type = num(q, "type");
			int date = num(q, "date");
			final int span = date == 1 || date == 7 ? 0 : date == 2 || date == 30 ? 1 : 2;
			List<Book> ranked = books(num(q, "source_flag"));
			Collections.sort(ranked, new Comparator<Book>() {
				public int compare(Book a, Book b) {
					if (type == 2) {
						return b.downloads - a.downloads;
					}
					if (type == 3) {
						return b.updateTime.compareTo(a.updateTime);
					}
					return b.clicks[span] - a.clicks[span];
				}
			});
			pb(ex, bookList(ranked, num(q, "page_no")));
			return true;
		}
		case "hotKey": {
			List<Map.Entry<String, Integer>> keys = new ArrayList<Map.Entry<String, Integer>>(hotKeywords.entrySet());
			keys.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < keys.size() && i < 8; i++) {
				sb.append(i > 0 ? "_" : "").append(keys.get(i).getKey());
			}
			send(ex, 200, "text/plain; charset=GBK", sb.append('\n').toString().getBytes("GBK"));
			return true;
		}
		case "segment_book_match_match_book":
			pb(ex, match(CMReadBookMatchRequest.parseFrom(body), num(q, "n"), num(q, "greedy") == 1,
					num(q, "source_flag")));
			return true;
		case "segment_book_match_search_books_by_kwds":
			pb(ex, searchByKeywords(q.getOrDefault("kws", ""), num(q, "n"), num(q, "source_flag")));
			return true;
		case "monthlyList": {
			MonthlyList.Builder list = MonthlyList.newBuilder();
			for (ReaderSeed.Monthly m : page(monthlies, num(q, "page_no"), PAGE_SIZE)) {
				list.addMonthlyList(monthly(m));
			}
			pb(ex, list.build());
			return true;
		}
		case "monthlyInfo": {
			for (ReaderSeed.Monthly m : monthlies) {
				if (m.id.equals(q.get("id"))) {
					pb(ex, monthly(m));
					return true;
				}
			}
			send(ex, 404, null, new byte[0]);
			return true;
		}
		case "noticeList": {
			SPNoticeList.Builder list = SPNoticeList.newBuilder();
			for (ReaderSeed.Notice n : page(notices, num(q, "page_no"), PAGE_SIZE)) {
				list.addNoticeList(notice(n));
			}
			pb(ex, list.build());
			return true;
		}
		case "noticeInfo": {
			for (ReaderSeed.Notice n : notices) {
				if (n.id == num(q, "id")) {
					pb(ex, notice(n));
					return true;
				}
			}
			send(ex, 404, null, new byte[0]);
			return true;
		}
		case "onlinebook_friend_recommend_list":
			pb(ex, friendRecommends(num(q, "page_no")));
			return true;
		case "spread_app_list": {
			RecommendAppsList.Builder list = RecommendAppsList.newBuilder();
			for (App a : apps) {
				list.addRecommendApps(RecommendApps.newBuilder().setId(a.id).setName(a.name).setComment(a.comment)
						.setDownloadUrl(BASE + "/files/app/" + a.id + ".apk").setIconUrl(BASE + "/files/app/" + a.id + ".png"));
			}
			pb(ex, list.build());
			return true;
		}
		case "spread_app_download":
			text(ex, "ok");
			return true;
		case "update":
			pb(ex, UpdateInfo.newBuilder().setVersion(ReaderSeed.UPDATE_VERSION).setUpdateMsg(ReaderSeed.UPDATE_MSG)
					.setUrl(BASE + "/files/upgrade/mbook_reader_" + ReaderSeed.UPDATE_VERSION + ".apk").build());
			return true;
		case "misc_getCmreadLatestRegulation":
			// the carrier site's rule text, when it is newer than the app's
			text(ex, q.getOrDefault("updateTime", "").compareTo(CarrierSite.regulationUpdateTime()) < 0
					? CarrierSite.regulation() : "");
			return true;
		// orders
		case "downloadOrder": {
			DownloadOrder order = DownloadOrder.parseFrom(body);
			boolean paid = Boolean.getBoolean(PAID_PROPERTY) && book(order.getNo()) != null;
			if (paid) {
				stats(order.getMemberNo()).downloads++;
			}
			send(ex, 200, null, new byte[] { (byte) (paid ? 1 : 0) });
			return true;
		}
		case "add_user_order_log":
			text(ex, "ok");
			return true;
		case "check_in":
			text(ex, "ok");
			return true;
		// accounts
		case "mbookReaderLogin": {
			UserInfo in = UserInfo.parseFrom(body);
			User u = findUser(in.getLoginName());
			pb(ex, u != null && u.password.equals(in.getLoginpwd()) ? userInfo(u) : UserInfo.newBuilder().setResult(0).build());
			return true;
		}
		case "mbookReaderEmailRegiste": {
			UserInfo in = UserInfo.parseFrom(body);
			int result;
			if (!EMAIL.matcher(in.getEmail()).matches()) {
				result = 1;
			} else if (findUser(in.getEmail()) != null) {
				result = 2;
			} else if (!validNickname(in.getNickname())) {
				result = 3;
			} else if (findUser(in.getNickname()) != null) {
				result = 4;
			} else {
				User u = new User();
				u.no = nextUserNo++;
				u.email = in.getEmail();
				u.password = in.getLoginpwd();
				u.nickname = in.getNickname();
				u.color = 0x404040 + (u.no * 0x251D3) % 0xA0A0A0;
				users.put(u.no, u);
				result = 5;
			}
			send(ex, 200, null, new byte[] { (byte) result });
			return true;
		}
		case "emailResetPwd": {
			User u = findUser(q.getOrDefault("email", ""));
			send(ex, 200, null, new byte[] { (byte) (u != null && u.email != null ? 1 : 0) });
			return true;
		}
		case "recordUserFeeMobile": {
			Map<String, String> f = form(new String(body, StandardCharsets.ISO_8859_1));
			User u = users.get(num(f, "user_no"));
			send(ex, 200, null, new byte[] { (byte) (u != null ? 1 : 0) });
			return true;
		}
		// comments
		case "chaptercomment_submit_text_comment": {
			String content = q.getOrDefault("content", "").trim();
			int creator = num(q, "creatorNo");
			int id = 0;
			if (users.containsKey(creator) && content.length() > 0) {
				id = newComment(num(q, "bookNo"), lnum(q, "chapterId"), creator, num(q, "referencedCommentId"), content).id;
			}
			leInt(ex, id);
			return true;
		}
		case "chaptercomment_submit_audio_comment": {
			Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
			int creator = num(parts, "creatorNo");
			byte[] audio = parts.get("audioFile");
			int id = 0;
			if (users.containsKey(creator) && audio != null && audio.length > 0) {
				Comment c = newComment(num(parts, "bookNo"), Long.parseLong(str(parts, "chapterId", "0")), creator,
						num(parts, "referencedCommentId"), "");
				String name = c.id + "_" + str(parts, "audioName", "voice.spx").replaceAll("[^\\w.-]", "");
				voices.put(name, audio);
				c.audio = true;
				c.audioUrl = BASE + "/files/voice/" + name;
				c.audioDuration = num(parts, "audioDuration");
				id = c.id;
			}
			leInt(ex, id);
			return true;
		}
		case "chaptercomment_get_chapter_comment_page": {
			final int bookNo = num(q, "bookNo");
			long chapterId = lnum(q, "chapterId");
			List<Comment> found = new ArrayList<Comment>();
			for (Comment c : comments) {
				if (c.bookNo == bookNo && (chapterId == 0 || c.chapterId == chapterId)) {
					found.add(c);
				}
			}
			if (num(q, "sortType") == 3) {
				// hot: most thumbs-up first
				found.sort((a, b) -> a.goodCount != b.goodCount ? b.goodCount - a.goodCount : b.id - a.id);
			} else {
				found.sort((a, b) -> b.id - a.id);
			}
			pb(ex, commentPage(found, num(q, "page_no"), Math.max(1, num(q, "page_size"))));
			return true;
		}
		case "chaptercomment_do_operation": {
			Comment c = comment(num(q, "commentId"));
			int creator = num(q, "creatorNo");
			int result = 0;
			if (c != null && users.containsKey(creator)) {
				boolean thumbUp = num(q, "operationType") == 1;
				if ((thumbUp ? c.thumbUps : c.reports).add(creator)) {
					if (thumbUp) {
						c.goodCount++;
					}
					result = 1;
				} else {
					result = 2;
				}
			}
			leInt(ex, result);
			return true;
		}
		case "chaptercomment_get_own_chapter_comment_page": {
			int member = num(q, "creatorNo");
			List<Comment> own = new ArrayList<Comment>();
			for (Comment c : comments) {
				if (c.creatorNo == member) {
					own.add(0, c);
				}
			}
			pb(ex, commentPage(own, num(q, "page_no"), PAGE_SIZE));
			return true;
		}
		case "chaptercomment_get_unread_reply_chapter_comment_page": {
			List<Comment> replies = new ArrayList<Comment>();
			for (Comment c : comments) {
				if (c.refId == num(q, "commentId")) {
					replies.add(0, c);
				}
			}
			ChapterCommentPage page = commentPage(replies, num(q, "page_no"), PAGE_SIZE);
			for (Comment c : replies) {
				c.replyRead = true;
			}
			pb(ex, page);
			return true;
		}
		case "check_unread_msg": {
			String since = q.getOrDefault("time", "");
			int newNotices = 0;
			String content = "";
			for (ReaderSeed.Notice n : notices) {
				if (n.time.compareTo(since) > 0) {
					newNotices++;
					content = n.title;
				}
			}
			int replies = 0;
			for (Comment c : comments) {
				Comment ref = comment(c.refId);
				if (ref != null && ref.creatorNo == num(q, "member_no") && ref.creatorNo != 0 && !c.replyRead) {
					replies++;
				}
			}
			if (replies > 0) {
				content = "您的评论有" + replies + "条新回复";
			}
			pb(ex, NewMessage.newBuilder().setNoticeCount(newNotices).setReplyCount(replies).setTime(now())
					.setContent(content).build());
			return true;
		}
		// feedback
		case "feed_back_create_new_session": {
			FeedBackMsg in = FeedBackMsg.parseFrom(body);
			int id = 0;
			if (in.getContent().trim().length() > 0) {
				Session s = new Session();
				s.id = id = nextSessionId++;
				s.imei = q.getOrDefault("imei", "");
				sessions.put(s.id, s);
				s.msgs.add(feedbackMsg(s.id, in));
			}
			leInt(ex, id);
			return true;
		}
		case "feed_back_post_msg": {
			FeedBackMsg in = FeedBackMsg.parseFrom(body);
			Session s = sessions.get(in.getFeedBackSessionId());
			int id = 0;
			if (s != null && in.getContent().trim().length() > 0) {
				s.msgs.add(feedbackMsg(s.id, in));
				id = nextMsgId - 1;
			}
			leInt(ex, id);
			return true;
		}
		case "feed_back_get_session_list": {
			List<Session> own = new ArrayList<Session>();
			for (Session s : sessions.values()) {
				if (s.imei.equals(q.getOrDefault("imei", ""))) {
					own.add(0, s);
				}
			}
			FeedBackSessionList.Builder list = FeedBackSessionList.newBuilder();
			for (Session s : page(own, num(q, "page_no"), PAGE_SIZE)) {
				list.addSession(FeedBackSession.newBuilder().setFeedBackSessionId(s.id).addAllMsg(s.msgs));
				if (s.msgs.get(s.msgs.size() - 1).getType() == FeedBackMsgType.STAFF) {
					list.addUnreadSessionId(s.id);
				}
			}
			pb(ex, list.build());
			return true;
		}
		case "feed_back_get_session_detail": {
			Session s = sessions.get(num(q, "session_id"));
			List<FeedBackMsg> msgs = s == null ? new ArrayList<FeedBackMsg>() : s.msgs;
			int pageNo = Math.max(1, num(q, "page_no"));
			pb(ex, FeedBackMsgList.newBuilder().addAllMsg(page(msgs, pageNo, PAGE_SIZE)).setPageNo(pageNo)
					.setTotalPageCount(pageCount(msgs.size(), PAGE_SIZE)).build());
			return true;
		}
		// achievements
		case "updateAchievement": {
			ProStatisticDataSet in = ProStatisticDataSet.parseFrom(body);
			if (!users.containsKey(in.getMemberId())) {
				send(ex, 403, null, new byte[0]);
				return true;
			}
			Stats s = stats(in.getMemberId());
			for (ProStatisticOnlineTime t : in.getOnlineTimeListList()) {
				day(s, t.getReadDate())[0] += t.getTimeMillis();
				s.hourMillis[Math.floorMod(t.getReadHour(), 24)] += t.getTimeMillis();
			}
			for (ProStatisticRead r : in.getReadListList()) {
				long[] d = day(s, r.getReadDate());
				d[1] += r.getWordAmount();
				d[2] += r.getPageAmount();
			}
			s.storedBooks = in.getStoredBookAmount();
			s.readBooks += in.getAlreadReadBookAmount();
			pb(ex, achievement(in.getMemberId()));
			return true;
		}
		default:
			return false;
		}
	}

	// ---- answers built from the state ----

	private static BookInfo bookInfo(Book b) {
		return BookInfo.newBuilder().setNo(b.no).setName(b.name).setAuthor(b.author).setType(category(b))
				.setStatus(b.status).setComment(b.intro).setLength(b.length()).setCoverPath(coverUrl(b)).setCmNo(b.cmNo)
				.setSourceFlag(1).setChargeType(b.chargeType).setCharge(b.charge)
				.setLatestChapter(b.chapters.get(b.chapters.size() - 1).title).setUpdateTime(b.updateTime)
				.setPriceMticket(b.priceMticket).setTxtPath(BASE + "/files/book?no=" + b.no).build();
	}

	private static String coverUrl(Book b) {
		return BASE + "/files/cover/" + b.no + ".png";
	}

	private static BookList bookList(List<Book> all, int pageNo) {
		pageNo = Math.max(1, pageNo);
		BookList.Builder list = BookList.newBuilder().setPageNo(pageNo)
				.setPageCount(pageCount(all.size(), BOOK_PAGE_SIZE)).setItemCount(all.size());
		for (Book b : page(all, pageNo, BOOK_PAGE_SIZE)) {
			list.addBookListItem(bookInfo(b));
		}
		return list.build();
	}

	private static BookList bookList(int[] nos) {
		BookList.Builder list = BookList.newBuilder().setPageNo(1).setPageCount(1).setItemCount(nos.length);
		for (int no : nos) {
			list.addBookListItem(bookInfo(book(no)));
		}
		return list.build();
	}

	private static Monthly monthly(ReaderSeed.Monthly m) {
		return Monthly.newBuilder().setId(m.id).setTitle(m.title).setCover(BASE + "/files/monthly/" + m.id + ".png")
				.setIntro(m.intro).setOrderUrl(CARRIER_MONTHLY_ORDER + m.id).setBooklist(bookList(m.books)).build();
	}

	/** the monthly order page of the carrier site, for the pack */
	private static final String CARRIER_MONTHLY_ORDER = "http://wap.cmread.com:" + PORT + "/cmread/monthly?bid=";

	private static Notice notice(ReaderSeed.Notice n) {
		return Notice.newBuilder().setId(n.id).setType(n.type).setTitle(n.title).setDetails(n.details)
				.setCoverImg(BASE + "/files/notice/" + n.id + ".png").setBooklist(bookList(n.books)).build();
	}

	/** Books whose comments got the most thumbs-up, each with its best comments. */
	private static FriendRecommendList friendRecommends(int pageNo) {
		final Map<Integer, Integer> score = new LinkedHashMap<Integer, Integer>();
		for (Comment c : comments) {
			score.merge(c.bookNo, c.goodCount + 1, Integer::sum);
		}
		List<Integer> nos = new ArrayList<Integer>(score.keySet());
		nos.removeIf(no -> book(no) == null);
		nos.sort((a, b) -> score.get(b) - score.get(a));
		FriendRecommendList.Builder list = FriendRecommendList.newBuilder();
		for (int no : page(nos, pageNo, PAGE_SIZE)) {
			List<Comment> best = new ArrayList<Comment>();
			for (Comment c : comments) {
				if (c.bookNo == no) {
					best.add(c);
				}
			}
			best.sort((a, b) -> b.goodCount - a.goodCount);
			list.addFriendRecommend(FriendRecommend.newBuilder().setId(no).setBookInfo(bookInfo(book(no)))
					.setCoverImgUrl(coverUrl(book(no))).setBookComment(commentPage(best, 1, 3)));
		}
		return list.build();
	}

	private static CMReadBookMatchResultList match(CMReadBookMatchRequest req, int n, boolean greedy, int sourceFlag) {
		final Map<Book, Integer> score = new HashMap<Book, Integer>();
		for (Book b : books(sourceFlag)) {
			int s = 0;
			String name = req.getBookName().trim();
			if (name.equals(b.name)) {
				s += 100;
			} else if (greedy && name.length() > 0 && (b.name.contains(name) || name.contains(b.name))) {
				s += 50;
			}
			if (req.getAuthor().trim().equals(b.author)) {
				s += 30;
			}
			for (String chapterName : req.getChapterNameList()) {
				for (Chapter c : b.chapters) {
					if (chapterName.trim().length() > 0 && c.title.endsWith(chapterName.trim())) {
						s += 5;
						break;
					}
				}
			}
			if (s >= (greedy ? 30 : 100)) {
				score.put(b, s);
			}
		}
		return matchResult(score, n);
	}

	private static CMReadBookMatchResultList searchByKeywords(String kws, int n, int sourceFlag) {
		Map<Book, Integer> score = new HashMap<Book, Integer>();
		for (Book b : books(sourceFlag)) {
			int s = 0;
			for (String k : kws.split("[\\s,，]+")) {
				if (k.length() > 0 && (b.name.contains(k) || b.author.contains(k))) {
					s++;
				}
			}
			if (s > 0) {
				score.put(b, s);
			}
		}
		return matchResult(score, n);
	}

	private static CMReadBookMatchResultList matchResult(final Map<Book, Integer> score, int n) {
		List<Book> found = new ArrayList<Book>(score.keySet());
		found.sort((a, b) -> score.get(b) - score.get(a));
		if (n > 0 && found.size() > n) {
			found = found.subList(0, n);
		}
		CMReadBookMatchResultList.Builder list = CMReadBookMatchResultList.newBuilder().setFoundResultCount(found.size());
		for (Book b : found) {
			list.addResult(CMReadBookMatchResult.newBuilder().setBookName(b.name).setAuthor(b.author).setBookNo(b.no)
					.setCmreadBookNo(Integer.parseInt(b.cmNo)).setSourceFlag(1));
		}
		return list.build();
	}

	private static Comment newComment(int bookNo, long chapterId, int creatorNo, int refId, String content) {
		Comment c = new Comment();
		c.id = nextCommentId++;
		c.bookNo = bookNo;
		c.chapterId = chapterId;
		c.creatorNo = creatorNo;
		c.refId = refId;
		c.content = content;
		c.createTime = now();
		comments.add(c);
		return c;
	}

	private static Comment comment(int id) {
		for (Comment c : comments) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	private static ChapterComment.Builder chapterComment(Comment c, boolean withReference) {
		User u = users.get(c.creatorNo);
		Book b = book(c.bookNo);
		ChapterComment.Builder m = ChapterComment.newBuilder().setId(c.id)
				.setType(c.audio ? ChapterCommentType.AUDIO : ChapterCommentType.TXT).setContent(c.content)
				.setCreatorName(u == null ? "书友" : u.nickname).setHeadPhotoUrl(u == null ? "" : portraitUrl(u))
				.setCreateTime(c.createTime).setGoodCount(c.goodCount).setBookNo(c.bookNo)
				.setBookName(b == null ? "" : b.name).setChapterName(chapterName(b, c.chapterId));
		if (c.audio) {
			m.setAudioUrl(c.audioUrl).setAudioDuration(c.audioDuration);
		}
		int newReplies = 0;
		for (Comment r : comments) {
			if (r.refId == c.id && !r.replyRead) {
				newReplies++;
			}
		}
		m.setNewReplyCount(newReplies);
		Comment ref = comment(c.refId);
		if (withReference && ref != null) {
			m.setReferencedComment(chapterComment(ref, false));
		}
		return m;
	}

	private static String chapterName(Book b, long chapterId) {
		if (b != null) {
			for (Chapter ch : b.chapters) {
				if (ch.id == chapterId) {
					return ch.title;
				}
			}
		}
		return "";
	}

	private static ChapterCommentPage commentPage(List<Comment> all, int pageNo, int size) {
		pageNo = Math.max(1, pageNo);
		ChapterCommentPage.Builder page = ChapterCommentPage.newBuilder().setPageNo(pageNo)
				.setTotalPageCount(pageCount(all.size(), size));
		for (Comment c : page(all, pageNo, size)) {
			page.addComment(chapterComment(c, true).setRank(rank(c)));
		}
		return page.build();
	}

	/** a comment's place among its book's comments by thumbs-up */
	private static int rank(Comment c) {
		int rank = 1;
		for (Comment other : comments) {
			if (other.bookNo == c.bookNo && other.goodCount > c.goodCount) {
				rank++;
			}
		}
		return rank;
	}

	private static FeedBackMsg feedbackMsg(int sessionId, FeedBackMsg in) {
		nextMsgId++;
		return FeedBackMsg.newBuilder().setFeedBackSessionId(sessionId)
				.setType(in.hasType() ? in.getType() : FeedBackMsgType.MEMBER).setContent(in.getContent())
				.setCreateTime(now()).build();
	}

	private static User findUser(String name) {
		if (name == null || name.trim().isEmpty()) {
			return null;
		}
		for (User u : users.values()) {
			if (name.equalsIgnoreCase(u.email) || name.equals(u.nickname)) {
				return u;
			}
		}
		return null;
	}

	private static boolean validNickname(String nickname) {
		return nickname != null && nickname.trim().length() > 0 && nickname.length() <= 16
				&& !nickname.matches(".*[\\s<>'\"&/\\\\%].*");
	}

	private static UserInfo userInfo(User u) {
		UserInfo.Builder m = UserInfo.newBuilder().setResult(1).setUserNo(u.no).setNickname(u.nickname)
				.setGender(u.gender).setPortraitUrl(portraitUrl(u));
		if (u.email != null) {
			m.setEmail(u.email).setLoginName(u.email);
		}
		return m.build();
	}

	private static String portraitUrl(User u) {
		return BASE + "/files/portrait/" + u.no + ".png";
	}

	private static Stats stats(int member) {
		return stats.computeIfAbsent(member, k -> new Stats());
	}

	private static long[] day(Stats s, String date) {
		return s.days.computeIfAbsent(date, k -> new long[3]);
	}

	/** totals, daily and weekly means, and the member's rank by reading score among all members */
	private static ProStatisticResult achievement(int member) {
		Stats s = stats(member);
		long[] all = sum(s, null), week = sum(s, LocalDate.now().minusDays(6).toString());
		int days = Math.max(1, s.days.size());
		int rankAll = 1, rankWeek = 1;
		for (Map.Entry<Integer, Stats> e : stats.entrySet()) {
			if (e.getKey() != member && users.containsKey(e.getKey())) {
				rankAll += score(sum(e.getValue(), null)) > score(all) ? 1 : 0;
				rankWeek += score(sum(e.getValue(), LocalDate.now().minusDays(6).toString())) > score(week) ? 1 : 0;
			}
		}
		ProStatisticResult.Builder r = ProStatisticResult.newBuilder()
				.setTimeLinesMinuteAmount((int) (all[0] / 60000)).setTimeLinesMinutePerDay((int) (all[0] / 60000 / days))
				.setTimeLinesMinutePerWeek((int) (week[0] / 60000)).setWordAmount(all[1])
				.setWordAmountPerDay((int) (all[1] / days)).setWordAmountPerWeek((int) week[1])
				.setPageAmount((int) all[2]).setPageAmountPerDay((int) (all[2] / days)).setPageAmountPerWeek((int) week[2])
				.setStoredBookAmount(s.storedBooks).setDownloadBookAmount(s.downloads).setAlreadReadBookAmount(s.readBooks)
				.setFightingCapacityPerAll(score(all)).setFightingCapacityPerWeek(score(week)).setRankingPerAll(rankAll)
				.setRankingPerWeek(rankWeek);
		for (long m : s.hourMillis) {
			r.addHourDistributionTimeLines((int) (m / 60000));
		}
		return r.build();
	}

	/** {millis, words, pages} of the days from the given date on (all days for null) */
	private static long[] sum(Stats s, String from) {
		long[] t = new long[3];
		for (Map.Entry<String, long[]> e : s.days.entrySet()) {
			if (from == null || e.getKey().compareTo(from) >= 0) {
				for (int i = 0; i < 3; i++) {
					t[i] += e.getValue()[i];
				}
			}
		}
		return t;
	}

	/** one point per minute read, per thousand words and per ten pages */
	private static int score(long[] t) {
		return (int) (t[0] / 60000 + t[1] / 1000 + t[2] / 10);
	}

	// ---- the carrier site's chapters of the seeded books ----

	static String chapterText(String carrierBookId, String chapterId) {
		Book b = carrierBook(carrierBookId);
		if (b != null) {
			for (Chapter c : b.chapters) {
				if (String.valueOf(c.id).equals(chapterId)) {
					return c.title + "\n" + c.text;
				}
			}
		}
		return null;
	}

	static boolean isPaidChapter(String carrierBookId, String chapterId) {
		Book b = carrierBook(carrierBookId);
		if (b != null) {
			for (int i = 0; i < b.chapters.size(); i++) {
				if (String.valueOf(b.chapters.get(i).id).equals(chapterId)) {
					return i >= b.freeChapters();
				}
			}
		}
		return false;
	}

	private static Book carrierBook(String cmNo) {
		for (Book b : books) {
			if (b.cmNo.equals(cmNo)) {
				return b;
			}
		}
		return null;
	}

	// ---- files ----

	private static void file(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/files/".length());
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			String dir = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
			String name = path.substring(dir.length()).replaceFirst("^/", "");
			String id = name.replaceFirst("\\.[^.]*$", "");
			byte[] data = null;
			String type = "image/png";
			synchronized (LOCK) {
				if (dir.equals("book")) {
					Book b = book(num(q, "no"));
					if (b != null) {
						data = bookFile(b);
						type = "application/x-gzip";
						if (ex.getRequestMethod().equals("GET") && !ex.getRequestHeaders().containsKey("Range")) {
							b.downloads++;
						}
					}
				} else if (dir.equals("cover") && book(intOf(id)) != null) {
					data = png(120, 160, book(intOf(id)).color);
				} else if (dir.equals("portrait") && users.containsKey(intOf(id))) {
					data = png(96, 96, users.get(intOf(id)).color);
				} else if (dir.equals("voice")) {
					data = voices.get(name);
					type = "application/octet-stream";
				} else if (dir.equals("notice")) {
					for (ReaderSeed.Notice n : notices) {
						data = n.id == intOf(id) ? png(160, 120, n.color) : data;
					}
				} else if (dir.equals("monthly")) {
					for (ReaderSeed.Monthly m : monthlies) {
						data = m.id.equals(id) ? png(120, 160, m.color) : data;
					}
				} else if (dir.equals("app")) {
					for (App a : apps) {
						if (a.id == intOf(id)) {
							data = name.endsWith(".png") ? png(72, 72, a.color) : pack(a.name, a.comment);
						}
					}
					type = name.endsWith(".png") ? type : "application/vnd.android.package-archive";
				} else if (dir.equals("upgrade") && name.equals("mbook_reader_" + ReaderSeed.UPDATE_VERSION + ".apk")) {
					data = pack("mbook reader " + ReaderSeed.UPDATE_VERSION, ReaderSeed.UPDATE_MSG);
					type = "application/vnd.android.package-archive";
				}
			}
			if (data == null) {
				send(ex, 404, null, new byte[0]);
				return;
			}
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
			if (m != null && m.matches() && Long.parseLong(m.group(1)) < data.length) {
				int from = Integer.parseInt(m.group(1));
				int to = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(data.length - 1, Long.parseLong(m.group(2)));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
				send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
			} else {
				send(ex, 200, type, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, new byte[0]);
		}
	}

	/** the book as a GBK text file, gzipped, with one heading line per chapter */
	private static byte[] bookFile(Book b) throws IOException {
		StringBuilder sb = new StringBuilder(b.name).append("\n作者：").append(b.author).append("\n\n");
		for (Chapter c : b.chapters) {
			sb.append(c.title).append('\n').append(c.text).append('\n');
		}
		return gzip(sb.toString().getBytes("GBK"));
	}

	/** a package file: a zip holding a short description */
	private static byte[] pack(String name, String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("README.txt"));
			zip.write((name + "\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	/** a PNG of one solid colour */
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, rgb);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- helpers ----

	private static Book book(int no) {
		for (Book b : books) {
			if (b.no == no) {
				return b;
			}
		}
		return null;
	}

	/** the seed books of a source (all of them are the carrier's, source 1); 0 means any source */
	private static List<Book> books(int sourceFlag) {
		return new ArrayList<Book>(sourceFlag > 1 ? Collections.<Book>emptyList() : books);
	}

	private static String category(Book b) {
		return ReaderSeed.CATEGORIES[b.category - 1];
	}

	static <T> List<T> page(List<T> all, int pageNo, int size) {
		int from = (Math.max(1, pageNo) - 1) * size;
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	private static int pageCount(int count, int size) {
		return (count + size - 1) / size;
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = decode(eq < 0 ? pair : pair.substring(0, eq));
				if (!k.isEmpty() && !map.containsKey(k)) {
					map.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static int num(Map<String, ?> q, String key) {
		return (int) lnum(q, key);
	}

	private static long lnum(Map<String, ?> q, String key) {
		try {
			return Long.parseLong(str(q, key, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String str(Map<String, ?> q, String key, String dflt) {
		Object v = q.get(key);
		return v == null ? dflt : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
	}

	private static int intOf(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** the parts of a multipart/form-data body by name */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (!b.find()) {
			return parts;
		}
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headersEnd < 0 ? -1 : indexOf(body, delim, headersEnd + 4);
			if (next < 0) {
				break;
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"")
					.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
			if (name.find()) {
				parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void pb(HttpExchange ex, MessageLite message) throws IOException {
		send(ex, 200, "application/x-protobuf", gzip(message.toByteArray()));
	}

	/** a little-endian int32, gzipped */
	private static void leInt(HttpExchange ex, int v) throws IOException {
		send(ex, 200, null, gzip(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) }));
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		}
		return out.toByteArray();
	}

	private static void text(HttpExchange ex, String s) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", (s + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}
}
