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
import android.widget.TextView;

import cn.weldavo.android.adapters.OnlineSortInfoListAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList;

import org.apache.http.client.methods.HttpGet;

/**
 * Books of one online category, started by OnlineSortActivity with "categoryName" and
 * "categoryId". The first page is fetched here; the adapter pages in the rest from its footer.
 */
public class SortInfoActivity extends BaseActivity {

	MbookReaderApplication app = null;
	private NetService netService = null;
	ProgressBar loadSortInfoBar;
	ListView sortInfoListView;
	OnlineSortInfoListAdapter adapter;
	/**
	 * Written by the worker thread and read by the handler once message 0 arrives.
	 */
	BookList bookList;
	/**
	 * 0 when the extra is missing.
	 */
	int categoryId;

	/**
	 * Message 0: the first page has been fetched (bookList is null when that failed, and the list
	 * then shows its "nothing found" footer).
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadSortInfoBar.setVisibility(View.GONE);
				sortInfoListView.setVisibility(View.VISIBLE);
				// A failed fetch passes null on as is, and the adapter shows its "nothing found"
				// footer for it.
				adapter.updateData(bookList == null ? null : bookList.toBuilder(), categoryId,
						app.getOnlineSetting().sourceFlag);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_sort_info);
		app = getMBookApplication();
		netService = NetService.get();
		categoryId = getIntent().getIntExtra("categoryId", 0);
		((TextView) findViewById(R.id.head_title_text)).setText(getIntent().getStringExtra("categoryName"));
		loadSortInfoBar = (ProgressBar) findViewById(R.id.load_online_sort_info_bar);
		sortInfoListView = (ListView) findViewById(R.id.online_sort_info_view);
		// Made with no data so the list exists while the first page loads. categoryId and
		// sourceFlag let it fetch later pages itself.
		adapter = new OnlineSortInfoListAdapter(getLayoutInflater(), app, null, netService, categoryId,
				app.getOnlineSetting().sourceFlag);
		sortInfoListView.setAdapter(adapter);
		sortInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row is tagged "footer"; book rows hold a ViewHolder.
				if (view.getTag() instanceof OnlineSortInfoListAdapter.ViewHolder) {
					Intent in = new Intent();
					in.setClass(getApplicationContext(), BookInfoActivity.class);
					in.putExtra("bookNo", ((OnlineSortInfoListAdapter.ViewHolder) view.getTag()).bookInfo.getNo());
					startActivity(in);
				}
			}
		});
		findViewById(R.id.online_sort_info_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				// Fetches page 1 only, off the UI thread.
				bookList = netService.getSortBookList(new HttpGet(), categoryId, app.getOnlineSetting().sourceFlag, 1);
				handler.sendEmptyMessage(0);
			}
		});
	}
}
