/*
 * Exercises NetService's calls against ReaderServer, which is started before each test. External
 * storage is marked mounted and NetService is initialised with the application first. The calls
 * cover book info, the chapter catalogue and the cover download; uploading reading statistics and
 * the cached ranking result; fetching carrier rules by update time; and feedback sessions with
 * their offline copy. The last test runs a raw socket server that never answers, to count how
 * often the shared HTTP client sends a form POST.
 */
package cn.weldavo.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import cn.weldavo.android.io.MbookFileService;
import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsg;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgType;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticDataSet;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticOnlineTime;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticRead;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticResult;
import cn.weldavo.stub.CarrierSite;
import cn.weldavo.stub.ReaderServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** NetService's calls of the store, comment, account and feedback jobs against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetServiceTest {

	private NetService net;

	@Before
	public void setUp() {
		ReaderServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NetService.init(1, RuntimeEnvironment.getApplication());
		net = NetService.get();
	}

	/**
	 * Registers the account, then logs in with the same password. Only the member number from the
	 * login reply is returned.
	 */
	private int signedInUser(String email, String nickname) {
		net.emailRegiste(email, "pw1234", nickname);
		return net.userLogin(email, "pw1234").getUserNo();
	}

	@Test
	public void bookInfoCatalogueAndCoverOfASeededBook() throws Exception {
		BookInfo book = net.getBookInfo(new HttpGet(), 1277756);
		assertEquals("老板别惹我", book.getName());
		assertEquals(359372266, (int) Integer.valueOf(book.getCmNo()));

		// the catalogue carries the carrier's chapter ids the first run stores for this book
		List<BookChapter> chapters = net.getBookChapterList(book.getNo(), 0);
		assertEquals(27, chapters.size());
		assertEquals(359372268L, chapters.get(0).chapterId);
		assertEquals(359372294L, chapters.get(26).chapterId);
		// fetching from an anchor gives only the chapters after it
		assertEquals(2, net.getBookChapterList(book.getNo(), 359372292L).size());

		File cover = File.createTempFile("cover", ".png");
		assertTrue(net.downloadFileByUrl(new HttpGet(), book.getCoverPath(), cover, null));
		assertTrue(cover.length() > 0);
	}

	@Test
	public void uploadedReadingRanksTheMemberAndIsCached() {
		int user = signedInUser("achiever@reader.example", "读书人");
		String today = LocalDate.now().toString();
		ProStatisticDataSet.Builder data = ProStatisticDataSet.newBuilder().setMemberId(user).setImeiNum("")
				.setStoredBookAmount(3).setAlreadReadBookAmount(1)
				.addOnlineTimeList(ProStatisticOnlineTime.newBuilder().setReadDate(today).setReadHour(20).setTimeMillis(30 * 60000L))
				.addReadList(ProStatisticRead.newBuilder().setReadDate(today).setWordAmount(9000).setPageAmount(40));
		// 30 * 60000 ms of online time comes back as 30 minutes, all at hour 20.
		ProStatisticResult first = net.updateAchievement(data);
		assertEquals(30, first.getTimeLinesMinuteAmount());
		assertEquals(9000, first.getWordAmount());
		assertEquals(30, first.getHourDistributionTimeLines(20));
		// more reading moves the member up the ranking
		data.clearOnlineTimeList().addOnlineTimeList(
				ProStatisticOnlineTime.newBuilder().setReadDate(today).setReadHour(21).setTimeMillis(3000 * 60000L));
		// The online time is replaced with 3000 minutes at hour 21. The reply's 3030 is 30 + 3000,
		// so the member's totals add up across uploads.
		ProStatisticResult second = net.updateAchievement(data);
		assertEquals(3030, second.getTimeLinesMinuteAmount());
		// A smaller ranking value means a better place, so more reading lowers it.
		assertTrue(second.getRankingPerAll() < first.getRankingPerAll());
		// The last reply is kept on disk and reads back equal.
		assertEquals(second, MbookFileService.readProStatisticResult());
	}

	@Test
	public void carrierRulesComeOnlyWhenNewerThanTheAppsOwn() {
		// An update time older than the server's rules gets the whole rule text.
		String rules = net.getCmreadLatestRegulation("2012-01-01 00:00:00");
		// the start saves only a rule text longer than 500 characters
		assertTrue(rules.length() > 500);
		assertTrue(rules.contains("contentUrl="));
		// Asking with the server's own update time gets only whitespace or nothing.
		assertTrue(net.getCmreadLatestRegulation(CarrierSite.regulationUpdateTime()).trim().isEmpty());
	}

	@Test
	public void feedbackSessionKeepsItsMessagesAndCachesThem() {
		FeedBackMsg.Builder msg = FeedBackMsg.newBuilder().setContent("书架封面加载太慢了").setType(FeedBackMsgType.MEMBER);
		// A new session starts with the member's first message and returns its id.
		int session = net.addNewFeedback("860000000000001", msg);
		assertTrue(session > 0);
		FeedBackMsg.Builder reply = FeedBackMsg.newBuilder().setContent("补充：是在列表模式下").setFeedBackSessionId(session)
				.setType(FeedBackMsgType.MEMBER);
		assertNotEquals(0, net.replyFeedback(reply));

		// Page 1 of the session holds both messages, oldest first.
		FeedBackMsgList detail = net.getFeedbackSessionDeatilsBySessionID(session, 1);
		assertEquals(2, detail.getMsgCount());
		assertEquals("书架封面加载太慢了", detail.getMsg(0).getContent());
		assertEquals("补充：是在列表模式下", detail.getMsg(1).getContent());
		// the offline copy is found under the session's id
		FeedBackMsgList cached = MbookFileService.readFeedbackSessionDetails(session);
		assertNotNull(cached);
		assertEquals(detail, cached);
	}

	/** A form POST (as the fee account records its mobile) whose answer does not come may have been processed: it is not sent again. */
	@Test
	public void aFormPostWithoutAnswerIsSentOnce() throws Exception {
		AtomicInteger received = new AtomicInteger();
		// Port 0 on loopback, with a backlog of 50. The try block closes the socket, which also
		// ends the accept loop below.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Each connection's headers are read up to the blank line, then the body by
			// Content-Length. The request is counted, and the socket is closed without writing any
			// response. Once the server socket closes, accept() throws and the thread returns.
			new Thread(() -> {
				while (true) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
						int length = 0;
						for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
							// substring(15) skips the 15 characters of "content-length:".
							length = line.toLowerCase().startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
						}
						in.read(new char[length]);
						received.incrementAndGet();
					} catch (IOException closed) {
						return;
					}
				}
			}).start();
			HttpPost post = new HttpPost("http://127.0.0.1:" + server.getLocalPort() + "/braisedporkrice?action=recordUserFeeMobile");
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("fee_mobile", "13800000000")), "UTF-8"));
			try {
				// The client sees the connection close with no status line, which surfaces as
				// NoHttpResponseException.
				net.getHttpClientGeneral().execute(post);
				fail("an answer came");
			} catch (NoHttpResponseException expected) {
			}
		}
		// Exactly one request arrived, so the client did not resend the POST after the missing
		// answer.
		assertEquals(1, received.get());
	}
}
