package cn.weldavo.android.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import cn.weldavo.android.adapters.OnlineTopAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList;

import org.apache.http.client.methods.HttpGet;

/**
 * 排行榜: the ranking kind (type 1 clicks, 2 downloads, 3 latest update) is chosen on top, the
 * period (date 1 week, 2 month, 3 all time) in the list header. A ranking already fetched is
 * shown again from the adapter's dataMap; the adapter pages in the rest when its footer shows.
 */
public class OnlineTopActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
		AdapterView.OnItemClickListener {

	MbookReaderApplication app = null;
	private NetService netService = null;
	ProgressBar loadTopBar;
	ListView topListView;
	OnlineTopAdapter adapter;
	/**
	 * Together these name the ranking on screen. Both start at 1, which is what onCreate fetches
	 * first.
	 */
	int type = 1;
	int date = 1;

	/**
	 * Message 0 carries a fetched first page in obj (null when the fetch failed), with its type in
	 * arg1 and date in arg2; a page for a choice the user has left is dropped.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// t and d are copied when a fetch starts, so a slow answer for an earlier choice fails
			// this test and never replaces the current list.
			if (msg.what != 0 || msg.arg1 != type || msg.arg2 != date) {
				return;
			}
			loadTopBar.setVisibility(View.GONE);
			if (msg.obj == null) {
				app.showToastMsg("数据加载失败，请稍后再试！");
				return;
			}
			BookList.Builder data = ((BookList) msg.obj).toBuilder();
			// The adapter needs a list to draw its footer, so it is set with the first page.
			if (adapter == null) {
				// Made only once. Every later ranking, cached or fetched, goes through updateData.
				adapter = new OnlineTopAdapter(getLayoutInflater(), app, data, netService, date, type);
				topListView.setAdapter(adapter);
			}
			adapter.updateData(data, type, date);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_top);
		app = getMBookApplication();
		netService = NetService.get();
		loadTopBar = (ProgressBar) findViewById(R.id.load_online_top_bar);
		topListView = (ListView) findViewById(R.id.online_top_view);
		View head = getLayoutInflater().inflate(R.layout.online_top_head, topListView, false);
		topListView.addHeaderView(head);
		((RadioGroup) findViewById(R.id.online_top_radio)).setOnCheckedChangeListener(this);
		((RadioGroup) head.findViewById(R.id.online_top_menu_radio)).setOnCheckedChangeListener(this);
		topListView.setOnItemClickListener(this);
		findViewById(R.id.online_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadTop();
	}

	/**
	 * Shared by the kind group and the period group in the header. Any other id returns without
	 * loading.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_top_button1: type = 1; break;
		case R.id.radio_top_button2: type = 2; break;
		case R.id.radio_top_button3: type = 3; break;
		case R.id.radio_top_menu_button1: date = 1; break;
		case R.id.radio_top_menu_button2: date = 2; break;
		case R.id.radio_top_menu_button3: date = 3; break;
		default: return;
		}
		loadTop();
	}

	private void loadTop() {
		// The cache key is type and date joined by "_", e.g. downloads by month is "2_2". Until
		// the first page arrives there is no adapter, so nothing is cached.
		BookList.Builder cached = adapter == null ? null : adapter.dataMap.get(type + "_" + date);
		if (cached != null) {
			adapter.updateData(cached, type, date);
			return;
		}
		loadTopBar.setVisibility(View.VISIBLE);
		// Copied so the message reports the choice this fetch was made for, even if the user
		// switches in the meantime.
		final int t = type;
		final int d = date;
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				// This always asks for page 1; the adapter fetches the pages after it.
				BookList list = netService.getBookListByTop(new HttpGet(), t, d, app.getOnlineSetting().sourceFlag, 1);
				handler.sendMessage(handler.obtainMessage(0, t, d, list));
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header has no tag and the footer is tagged "footer"; only book rows hold a ViewHolder.
		if (view.getTag() instanceof OnlineTopAdapter.ViewHolder) {
			Intent in = new Intent();
			in.setClass(getApplicationContext(), BookInfoActivity.class);
			in.putExtra("bookNo", ((OnlineTopAdapter.ViewHolder) view.getTag()).bookInfo.getNo());
			startActivity(in);
		}
	}
}
