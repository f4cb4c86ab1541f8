/*
 * Shows the messages of one feedback session in a pull-to-refresh list with paging, and lets the
 * user post a reply to it. Each network call runs as a task on the application's loading executor,
 * changes the shared sessionDetailList builder and the page fields, then posts a code to a
 * Handler, which updates the adapter on the main thread and shows or hides the "get more" footer.
 * With no network, a locally stored copy of the session is shown instead. After a reply succeeds,
 * page one is reloaded, so the new message shows up in the list.
 */
package cn.weldavo.android.reader;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.weldavo.android.adapters.SuggestionFeedbackSessionDetailListAadpter;
import cn.weldavo.android.io.MbookFileService;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsg;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackMsgType;
import cn.weldavo.android.view.PullToRefreshListView;
import cn.weldavo.android.view.PullToRefreshListView.OnRefreshListener;

public class SuggestionFeedbackSessionDetailActivity extends BaseActivity implements
		OnScrollListener {

	PullToRefreshListView feedbackSessionDetailListView;
	SuggestionFeedbackSessionDetailListAadpter feedbackSessionDetailListAdapter;
	/**
	 * Shared between the background tasks and the main thread: loading more pages appends to it,
	 * and a refresh replaces it with a new builder. This is why every update passes the current
	 * builder to updateData.
	 */
	MbookCmreadProtobuf.FeedBackMsgList.Builder sessionDetailList = MbookCmreadProtobuf.FeedBackMsgList.newBuilder();
	LayoutInflater inflater;

	private NetService netService = null;

	/**
	 * Before any response, pageNo 1 is below pageCount 2. So if the first load fails, the Handler
	 * still shows "get more" and the user can retry.
	 */
	int feedbackSessionId, pageCount = 2, loadPageNo = 1, pageNo = 1;

	MbookReaderApplication app;

	TextView feedbackSessionDetailGetMore;
	View feedbackSessionDetailFooter, feedbackSessionDetailGetMoreProgressbar;
	private ProgressDialog prgsDialog;

	Button submitUserSuggestionReply, backSuggestionSessionList;
	EditText userSuggestionReplyWords;

	/**
	 * Reports the result of a reply. 0x01 means the server returned a non-zero message id.
	 * Anything else is shown as a network failure.
	 */
	final Handler warnHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			prgsDialog.dismiss();

			app.showToastMsg(msg.what==0x01?"提交意见反馈成功！":"网络异常，提交意见反馈失败!");

			if (msg.what == 0x01) {
				// On success, page one is reloaded so the new reply appears, and the input box is
				// cleared so the same text is not sent again.
				refurbishPostData(feedbackSessionId);
				userSuggestionReplyWords.setText("");
			}

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.suggestion_feedback_session_detail);

		// If the intent has no session extra, the id is 0, and that 0 is sent to the server as is.
		feedbackSessionId=getIntent().getIntExtra("Feedback_Session_ID", 0);

		netService = NetService.get();

		inflater = LayoutInflater.from(this);
		app=getMBookApplication();
		prgsDialog = new ProgressDialog(this);
		prgsDialog.setMessage("意见反馈信息正在提交...");
		prgsDialog.setCancelable(true);
		initFeedbackSessionDeatilView();


	}

	/**
	 * 初始化意见反馈会话详情视图
	 */
	private void initFeedbackSessionDeatilView(){

		backSuggestionSessionList=(Button)findViewById(R.id.btnBackSuggestionSessionList);
		backSuggestionSessionList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Holds the last reply the server accepted. The click handler reads it and the background
		// task writes it.
		final StringBuilder contentCache = new StringBuilder();

		userSuggestionReplyWords=(EditText)findViewById(R.id.etUserSuggestionReplyWords);
		submitUserSuggestionReply=(Button)findViewById(R.id.btnSubmitUserSuggestionReply);
		submitUserSuggestionReply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final String userReplyWords=userSuggestionReplyWords.getText().toString();

				// length() counts UTF-16 units, so five Chinese characters meet this minimum.
				if (userReplyWords.length()<5) {
					app.showToastMsg("字数不能少于5个字");
				}else if (contentCache.length()>0&&contentCache.indexOf(userReplyWords)>=0) {
					app.showToastMsg("不能重复提交相同反馈意见");
				}else{

					prgsDialog.show();

					app.getLoadingDataTaskExecutor().executeTask(new Runnable() {

						@Override
						public void run() {

							FeedBackMsg.Builder msg=FeedBackMsg.newBuilder();
							msg.setContent(userReplyWords);
							msg.setFeedBackSessionId(feedbackSessionId);
							msg.setType(FeedBackMsgType.MEMBER);

							// A message id of 0 means the reply failed.
							int msgId = netService.replyFeedback(msg);

							// The cache changes only on success, so text that failed to send can
							// be sent again.
							if (msgId!=0) {
								contentCache.setLength(0);
								contentCache.append(userReplyWords);
							}
							warnHandler.sendEmptyMessage(msgId!=0?0x01:0x00);
						}
					});
				}
			}
		});

		feedbackSessionDetailListView = (PullToRefreshListView) findViewById(R.id.lvSuggestionFeedbackDetailMessages);

		// Inflated with no parent. It holds the "get more" text and a progress bar, and the two
		// are shown in turn.
		feedbackSessionDetailFooter = inflater.inflate(R.layout.common_list_footer_view, null);
		feedbackSessionDetailListView.addFooterView(feedbackSessionDetailFooter);

		feedbackSessionDetailGetMore=(TextView)feedbackSessionDetailFooter.findViewById(R.id.tvGetMore);
		feedbackSessionDetailGetMoreProgressbar=feedbackSessionDetailFooter.findViewById(R.id.flProgressBar);
		feedbackSessionDetailGetMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();

			}
		});

		feedbackSessionDetailListAdapter = new SuggestionFeedbackSessionDetailListAadpter(sessionDetailList,this);
		feedbackSessionDetailListView.setAdapter(feedbackSessionDetailListAdapter);
		feedbackSessionDetailListView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				refurbishPostData(feedbackSessionId);

			}
		});
		feedbackSessionDetailListView.setItemsCanFocus(false);
		feedbackSessionDetailListView.setOnScrollListener(this);

		// Online, page one is fetched. Offline, the local copy is used, and a toast is shown only
		// if it has no messages either.
		if(netService.testNetworkIsAvailable(this)){
			loadSugestionFeedbackSessionDetails(feedbackSessionId, 1);
		}else{

			FeedBackMsgList localSessionDetails = MbookFileService.readFeedbackSessionDetails(feedbackSessionId);

			// The empty builder is kept unless the local copy has at least one message.
			if(localSessionDetails!=null&&localSessionDetails.getMsgCount()>0){
				sessionDetailList = localSessionDetails.toBuilder();
			}

			if(sessionDetailList.getMsgCount() <= 0){
				app.showToastMsg("请检查手机网络是否开启!");
			}else{
				feedbackSessionDetailListAdapter.updateData(sessionDetailList);
				feedbackSessionDetailListView.setVisibility(View.VISIBLE);
				// Selects position 1, the first row after the header the list adds.
				feedbackSessionDetailListView.setSelection(1);
			}
		}
	}

	/**
	 * Appends the page to the existing messages. It sends 2 on success, so it does not close the
	 * pull-to-refresh state, and 3 on failure.
	 */
	private void loadSugestionFeedbackSessionDetails(final int session_id, final int page_no) {

		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {

			public void run() {
				FeedBackMsgList result = netService
						.getFeedbackSessionDeatilsBySessionID(session_id, page_no);
				if(result != null){
					// The page numbers come from the server's reply, not from the requested
					// page_no. So the next load asks for one past what the server reports.
					pageNo = result.getPageNo();
					pageCount = result.getTotalPageCount();
					sessionDetailList.addAllMsg(result.getMsgList());
					handler.sendEmptyMessage(2);
				}else{
					handler.sendEmptyMessage(3);
				}
			}
		});
	}

	/**
	 * Asks for the page after the last one the server reported. It then swaps the footer text for
	 * the spinner, and the Handler hides the spinner when the result arrives.
	 */
	private void loadMore(){

		loadPageNo++;
		loadSugestionFeedbackSessionDetails(feedbackSessionId, pageNo + 1);
		feedbackSessionDetailGetMore.setVisibility(View.GONE);
		feedbackSessionDetailGetMoreProgressbar.setVisibility(View.VISIBLE);

	}

	/**
	 * Always fetches page one and replaces the whole list. Paging starts again from the page
	 * number that page one reports.
	 */
	public void refurbishPostData(final int session_id){
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {

			public void run() {
				FeedBackMsgList sessions = netService.getFeedbackSessionDeatilsBySessionID(session_id, 1);
				if(sessions != null){
					pageNo = sessions.getPageNo();
					pageCount = sessions.getTotalPageCount();
					sessionDetailList = sessions.toBuilder();
					// Code 1 also ends the pull-to-refresh animation. A submitted reply triggers
					// this too.
					handler.sendEmptyMessage(1);
				}else{
					handler.sendEmptyMessage(3);
				}
			}
		});
	}

	/**
	 * Created while the activity is being built, so its messages are handled on the main thread.
	 * This is the only place where the background loads touch views.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				feedbackSessionDetailListAdapter.updateData(sessionDetailList);
				feedbackSessionDetailListView.setVisibility(View.VISIBLE);
				feedbackSessionDetailListView.onRefreshComplete();
				break;
			case 2:
				feedbackSessionDetailListAdapter.updateData(sessionDetailList);
				feedbackSessionDetailListView.setVisibility(View.VISIBLE);
				break;
			case 3:
				// A failed load hides the whole list, including messages that were already shown.
				feedbackSessionDetailListView.setVisibility(View.GONE);
				app.showToastMsg("数据加载失败！");
				break;
			default:
				break;
			}
			// Runs for every code. For example, with pageNo 3 and pageCount 3 the footer is
			// hidden, and with pageNo 1 and pageCount 4 it stays visible.
			if(pageNo<pageCount){
				feedbackSessionDetailGetMore.setVisibility(View.VISIBLE);
			}else{
				feedbackSessionDetailGetMore.setVisibility(View.GONE);
			}
			// The spinner is hidden whatever the outcome, which undoes what loadMore shows.
			feedbackSessionDetailGetMoreProgressbar.setVisibility(View.GONE);
		}
	};


	int lastVisibleIndex = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;// 有headview和footview,因此这里要减2
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading starts once the list is idle or being dragged at the bottom. For example,
		// firstVisibleItem 0 and visibleItemCount 12 give an index of 10. If the adapter holds 10
		// messages, the next page is requested.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			// 判断是否滚动到列表底部
			if (lastVisibleIndex == feedbackSessionDetailListAdapter.getCount()) {
				feedbackSessionDetailGetMoreProgressbar.setVisibility(View.VISIBLE);
				feedbackSessionDetailGetMore.setVisibility(View.VISIBLE);
				loadMore();
			}
		}
	}

}
