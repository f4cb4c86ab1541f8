/*
 * Tests the feedback session list and chat screens against ReaderServer. Submitting a suggestion
 * through the popup must add a session row whose text matches, and clicking the row must open the
 * detail activity with that session's id. A session holding 12 messages must show 10 at first and
 * page in the other 2 when the chat list is dragged at its end.
 */
package cn.weldavo.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsg;
import cn.weldavo.stub.ReaderServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuggestionFeedbackSessionListActivityTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	@Test
	public void aNewSuggestionShowsInTheSessionListAndOpensItsChat() throws Exception {
		ReaderServer.start();
		SuggestionFeedbackSessionListActivity list = Robolectric.buildActivity(SuggestionFeedbackSessionListActivity.class)
				.setup().get();
		ListView sessions = (ListView) list.findViewById(R.id.lvSuggestionFeedbackSessions);

		list.findViewById(R.id.btnAddNewSuggestion).performClick();
		((EditText) UiWait.inWindows(list, R.id.txtSuggestionContent)).setText("书架的封面加载太慢了");
		// The popup is a separate window, so its views are found through UiWait.inWindows, which
		// searches the newest window first.
		UiWait.inWindows(list, R.id.btnSubmitSuggestion).performClick();
		TextView result = (TextView) UiWait.inWindows(list, R.id.txtSubmitSuggestionMessage);
		UiWait.until("the suggestion sent", () -> result.getText().toString().equals("提交意见反馈成功！"));
		UiWait.inWindows(list, R.id.btnCloseSignPop).performClick();
		// The list fills only after the popup closes and its reload finishes, so the test waits
		// for a row.
		UiWait.until("the new session listed", () -> sessions.getAdapter().getCount() > 0);

		View row = sessions.getAdapter().getView(0, null, sessions); // the newest first
		assertEquals("书架的封面加载太慢了",
				((TextView) row.findViewById(R.id.tvSuggestionFeedbackSessionUserLastMessage)).getText().toString());
		sessions.performItemClick(row, 0, 0);
		Intent chat = shadowOf(list).getNextStartedActivity();
		assertEquals(SuggestionFeedbackSessionDetailActivity.class.getName(), chat.getComponent().getClassName());
		// The id must be positive; 0 is the default returned when the extra is missing.
		assertTrue(chat.getIntExtra("Feedback_Session_ID", 0) > 0);
	}

	@Test
	public void aSessionsChatPagesInItsNextMessagesWhenScrolledToItsEnd() throws Exception {
		ReaderServer.start();
		NetService net = NetService.get();
		// One new message plus 11 replies (i from 2 to 12) gives the session 12 messages.
		int session = net.addNewFeedback("860000000000001", FeedBackMsg.newBuilder().setContent("第1条：翻页时偶尔卡住"));
		for (int i = 2; i <= 12; i++) {
			assertTrue(net.replyFeedback(FeedBackMsg.newBuilder().setFeedBackSessionId(session).setContent("第" + i + "条：补充说明")) > 0);
		}
		SuggestionFeedbackSessionDetailActivity chat = Robolectric.buildActivity(SuggestionFeedbackSessionDetailActivity.class,
				new Intent().putExtra("Feedback_Session_ID", session)).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.lvSuggestionFeedbackDetailMessages);
		UiWait.until("the first page", () -> chat.feedbackSessionDetailListAdapter.getCount() == 10);
		// Each attempt selects the last row and drags 300 px up, and it repeats until the count
		// reaches 12 (10 + 2) because a single drag may not start the page load.
		UiWait.until("the second page", () -> {
			list.setSelection(list.getAdapter().getCount() - 1);
			UiWait.drag(list, 300);
			return chat.feedbackSessionDetailListAdapter.getCount() == 12;
		});
	}
}
