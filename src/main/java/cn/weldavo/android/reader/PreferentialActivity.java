/*
 * Shows one offer and the books it covers. onCreate builds the list with an empty adapter and a
 * header text view, then fetches the notice on the loading executor. The background task stores
 * the result in the notice field before sending message 0, and the handler reads that field to
 * fill the header and the book rows.
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.weldavo.android.adapters.OnlineNoticeInfoListAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;

import org.apache.http.client.methods.HttpGet;

/**
 * Details of one offer, started with "noticeId" from the offers list: its title and text as the
 * list header, then the books it covers.
 */
public class PreferentialActivity extends BaseActivity {

	MbookReaderApplication app = null;
	private NetService netService = null;
	ProgressBar loadNoticeInfoBar;
	ListView noticeInfoList;
	TextView intro;
	OnlineNoticeInfoListAdapter adapter;
	/**
	 * Written by the background task and read only in the handler once message 0 arrives. It stays
	 * null until then, and also when the fetch fails.
	 */
	MbookCmreadProtobuf.Notice notice;

	/**
	 * Message 0: the notice has been fetched (null when that failed).
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadNoticeInfoBar.setVisibility(View.GONE);
				noticeInfoList.setVisibility(View.VISIBLE);
				// On failure the header keeps its layout text and the list has no book rows.
				if (notice != null) {
					// The string is parsed as HTML, so any markup in the details is rendered too.
					intro.setText(Html.fromHtml("<b>" + notice.getTitle() + "</b><br/>" + notice.getDetails()));
					adapter.updateData(notice.getBooklist().getBookListItemList());
				} else {
					app.showToastMsg("数据加载失败，请稍后再试！");
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_preferential_info);
		app = getMBookApplication();
		netService = NetService.get();
		loadNoticeInfoBar = (ProgressBar) findViewById(R.id.load_notice_info_bar);
		noticeInfoList = (ListView) findViewById(R.id.online_recommend_notice_info_ListView);
		// The view is inflated with the list as parent but not attached, so the header gets the
		// list's layout params.
		View headView = getLayoutInflater().inflate(R.layout.online_preferential_info_head, noticeInfoList, false);
		intro = (TextView) headView.findViewById(R.id.recommend_notice_info_intro);
		// The header is added before setAdapter, because older Android releases require that
		// order.
		noticeInfoList.addHeaderView(headView);
		// The adapter starts with null data, so only the header shows until message 0 fills the
		// rows.
		adapter = new OnlineNoticeInfoListAdapter(getLayoutInflater(), app, null, netService);
		noticeInfoList.setAdapter(adapter);
		noticeInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header row has no tag.
				if (view.getTag() instanceof OnlineNoticeInfoListAdapter.ViewHolder) {
					Intent in = new Intent();
					in.setClass(getApplicationContext(), BookInfoActivity.class);
					in.putExtra("bookNo", ((OnlineNoticeInfoListAdapter.ViewHolder) view.getTag()).bookInfo.getNo());
					startActivity(in);
				}
			}
		});
		findViewById(R.id.noticeInfoBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// If the extra is missing, noticeId is 0 and the request is still sent.
		final int noticeId = getIntent().getIntExtra("noticeId", 0);
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				notice = netService.getNoticeInfo(noticeId, new HttpGet(), app.getOnlineSetting().sourceFlag);
				// The handler was created on the UI thread, so message 0 is handled there after
				// notice has been written.
				handler.sendEmptyMessage(0);
			}
		});
	}
}
