/*
 * Lists the feedback sessions this device has sent and lets the user open one or start a new one.
 * loadSessions fetches the list on the loading executor and posts the result back to the UI
 * thread. There it replaces the sessions builder and hands that builder to the adapter. The item
 * click handler reads sessions by row position, so clicks rely on a finished load.
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.weldavo.android.adapters.SuggesionFeedbackSessionListAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.FeedBackSessionList;
import cn.weldavo.android.utils.SysUtils;
import cn.weldavo.android.view.SuggestionPopupWindow;

/**
 * 意见反馈：本机提交过的反馈会话列表，点击进入会话详情，也可提交新的反馈
 */
public class SuggestionFeedbackSessionListActivity extends BaseActivity {
	private SuggesionFeedbackSessionListAdapter adapter;
	/**
	 * This is the same builder the adapter shows. It is null until the first load succeeds.
	 */
	private FeedBackSessionList.Builder sessions;
	private ListView sessionList;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.suggestion_feedback_session_list);
		sessionList = (ListView) findViewById(R.id.lvSuggestionFeedbackSessions);
		// With null data the list is empty until the first load finishes.
		adapter = new SuggesionFeedbackSessionListAdapter(null, this);
		sessionList.setAdapter(adapter);
		sessionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SuggestionFeedbackSessionListActivity.this,
						SuggestionFeedbackSessionDetailActivity.class);
				// The list has no header, so a row's position indexes sessions directly.
				intent.putExtra("Feedback_Session_ID", sessions.getSession(position).getFeedBackSessionId());
				startActivity(intent);
			}
		});
		findViewById(R.id.btnCancleSuggestion).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnAddNewSuggestion).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopupWindow pop = new SuggestionPopupWindow(SuggestionFeedbackSessionListActivity.this,
						getLayoutInflater(), getMBookApplication(), NetService.get()).getPopupWindow();
				// 关闭反馈窗口后刷新列表，显示新提交的反馈
				pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
					// This reloads on every dismissal, whether or not anything was submitted.
					public void onDismiss() {
						loadSessions();
					}
				});
				pop.showAtLocation(sessionList, Gravity.CENTER, 0, 0);
			}
		});
		loadSessions();
	}

	private void loadSessions() {
		getMBookApplication().getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				// The device IMEI selects the sessions. The call runs on the executor thread, not
				// the UI thread.
				final FeedBackSessionList list = NetService.get().getFeedbackSessionsByIMEI(
						SysUtils.getIMEI(SuggestionFeedbackSessionListActivity.this), 1);
				// handler was made as the activity was built on the UI thread, so this runnable
				// runs there and may touch the adapter.
				handler.post(new Runnable() {
					public void run() {
						if (list != null) {
							sessions = list.toBuilder();
							adapter.updateData(sessions);
						} else {
							getMBookApplication().showToastMsg("网络异常，获取反馈列表失败");
						}
					}
				});
			}
		});
	}
}
