/*
 * Shows the latest offers, fetching the list from the network every time the screen opens, with no
 * saved copy or age check. setNoticeList hides the list behind a progress bar and runs the request
 * on the loading executor. Handler message 0 then swaps the bar for the list and hands the
 * notices, together with the source flag, to OnlinePreferentialAdapter.
 */
package cn.weldavo.android.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.weldavo.android.adapters.OnlinePreferentialAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;

import org.apache.http.client.methods.HttpGet;

/**
 * 最新优惠列表
 * */
public class OnlinePreferentialActivity extends BaseActivity {
	ProgressBar loadNoticeBar;
	LayoutInflater inflater;
	ListView noticeListView;
	TextView preferentialMsgText;
	OnlinePreferentialAdapter adapter;
	MbookCmreadProtobuf.SPNoticeList noticeList;
	MbookReaderApplication app = null;
	private NetService netService = null;
	private HttpGet httpGet = null;
	
	/**
	 * When the fetch returns null, the list is shown unchanged and the empty-list text stays
	 * hidden.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0 :
				loadNoticeBar.setVisibility(View.GONE);
				noticeListView.setVisibility(View.VISIBLE);
				if(noticeList != null){
					adapter.update(noticeList.getNoticeListList(),app.getOnlineSetting().sourceFlag);
					if(adapter.getCount() <= 0 )preferentialMsgText.setVisibility(View.VISIBLE);
				}
				
				break;
			}
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_preferential);
		inflater = LayoutInflater.from(this);
		app = getMBookApplication();
		netService = NetService.get();
		httpGet = new HttpGet();
		
		loadNoticeBar = (ProgressBar) findViewById(R.id.load_notice_bar);
		noticeListView = (ListView)findViewById(R.id.online_recommend_notice_ListView);
		// The adapter starts empty and also receives this handler and the current source flag.
		adapter = new OnlinePreferentialAdapter(OnlinePreferentialActivity.this,app,null,handler,netService,app.getOnlineSetting().sourceFlag);
		noticeListView.setAdapter(adapter);
		
		preferentialMsgText = (TextView)findViewById(R.id.preferential_msg_text);
		setNoticeList();
		
		
		findViewById(R.id.online_preferential_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
 
	public void setNoticeList(){
		loadNoticeBar.setVisibility(View.VISIBLE);
		noticeListView.setVisibility(View.GONE);
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			public void run() {
				try{
					// Runs on the loading executor; the result is read by the handler only after
					// the message below is sent.
					noticeList = netService.getSPNoticeList(httpGet,app.getOnlineSetting().sourceFlag,1);
					if(noticeList != null)
					{
						// The update time is recorded only when a list came back.
						app.getOnlineSetting().updateNoticeListTime = System.currentTimeMillis();
						app.putLongSetting("updateNoticeListTime", app.getOnlineSetting().updateNoticeListTime);
					}
					handler.sendEmptyMessage(0);
				}catch(Exception e){
					
				}
			}
		});
	}
	
}
