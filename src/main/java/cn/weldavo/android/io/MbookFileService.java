package cn.weldavo.android.io;

import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterCommentPage;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackSessionList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FriendRecommendList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.MonthlyList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticResult;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.SPNoticeList;
import cn.weldavo.android.utils.FileUtil;
import cn.weldavo.android.utils.Paths;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 服务器数据的本地缓存：每类数据一个 protobuf 文件，存放在 Paths.getDataDirectoryPath() 下。
 * 读取时文件不存在或无法解析则返回 null。
 */
public class MbookFileService {

	private static final String PRO_STATISTIC_RESULT = "pro_statistic_result.dat";
	private static final String MONTHLY_LIST = "monthly_list_";
	private static final String SP_NOTICE_LIST = "sp_notice_list.dat";
	private static final String FEEDBACK_SESSIONS = "feedback_sessions.dat";
	private static final String FEEDBACK_SESSION_DETAILS = "feedback_session_";
	private static final String PERSONAL_COMMENTS = "personal_comments.dat";
	private static final String FRIEND_RECOMMEND_LIST = "friend_recommend_list.dat";

	public static void writeProStatisticResult(ProStatisticResult result) {
		write(PRO_STATISTIC_RESULT, result);
	}

	public static ProStatisticResult readProStatisticResult() {
		return read(PRO_STATISTIC_RESULT, ProStatisticResult.parser());
	}

	public static void writeMonthlyList(MonthlyList list, int sourceFlag) {
		write(MONTHLY_LIST + sourceFlag + ".dat", list);
	}

	public static MonthlyList readMonthlyList(int sourceFlag) {
		return read(MONTHLY_LIST + sourceFlag + ".dat", MonthlyList.parser());
	}

	public static void writeBookList(String fileName, BookList list) {
		write(fileName, list);
	}

	public static void writeSPNoticeList(SPNoticeList list) {
		write(SP_NOTICE_LIST, list);
	}

	public static void writeFeedbackSessions(FeedBackSessionList list) {
		write(FEEDBACK_SESSIONS, list);
	}

	/**
	 * 按会话ID保存，ID取自列表中的消息；没有消息的列表无从得知会话，不保存。
	 */
	public static void writeFeedbackSessionDetails(FeedBackMsgList list) {
		if (list.getMsgCount() > 0) {
			write(FEEDBACK_SESSION_DETAILS + list.getMsg(0).getFeedBackSessionId() + ".dat", list);
		}
	}

	public static FeedBackMsgList readFeedbackSessionDetails(int sessionId) {
		return read(FEEDBACK_SESSION_DETAILS + sessionId + ".dat", FeedBackMsgList.parser());
	}

	public static void writePersonalComments(ChapterCommentPage page) {
		write(PERSONAL_COMMENTS, page);
	}

	public static ChapterCommentPage readPersonalComments() {
		return read(PERSONAL_COMMENTS, ChapterCommentPage.parser());
	}

	public static void writeFriendRecommendList(FriendRecommendList list) {
		write(FRIEND_RECOMMEND_LIST, list);
	}

	public static FriendRecommendList readFriendRecommendList() {
		return read(FRIEND_RECOMMEND_LIST, FriendRecommendList.parser());
	}

	private static void write(String fileName, MessageLite message) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(Paths.getDataDirectoryPath() + fileName);
			message.writeTo(os);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.closeCloseable(os);
		}
	}

	private static <T> T read(String fileName, Parser<T> parser) {
		File file = new File(Paths.getDataDirectoryPath() + fileName);
		if (!file.exists()) {
			return null;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			return parser.parseFrom(is);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.closeCloseable(is);
		}
	}
}
