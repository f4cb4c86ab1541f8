/*
 * Shows the monthly subscription packages. A saved list is read first, and a new one is fetched in
 * the background when the saved copy is missing, its update time is 0, or it is older than a day.
 * Both paths end in handler message 0, which gives the list to OnlineMonthlyAdapter on the UI
 * thread and shows the header's message text when nothing is listed. Tapping a row opens
 * MonthlyInfoActivity with that package's id.
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.adapters.OnlineMonthlyAdapter;
import cn.weldavo.android.io.MbookFileService;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;

import org.apache.http.client.methods.HttpGet;

/**
 * 包月列表
 * */
public class OnlineMonthlyActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	MbookCmreadProtobuf.MonthlyList monthlyList;
	ListView monthlyListView;
	TextView monthlyMsgText;
	View headView;
	LayoutInflater inflater;
	OnlineMonthlyAdapter adapter;
	MbookReaderApplication app = null;
	private NetService netService = null;
	private HttpGet httpGet = null;
	
	/**
	 * Message 0 can arrive twice, once for the saved list and again after a fetch, and each time
	 * the adapter gets whatever monthlyList holds then.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0 :
				if(monthlyList != null)adapter.updateData(monthlyList.getMonthlyListList());
				if(adapter.getCount() <= 0 && monthlyMsgText != null)monthlyMsgText.setVisibility(View.VISIBLE);
				break;
			}
			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_monthly);
		inflater = LayoutInflater.from(this);
		app = getMBookApplication();
		netService = NetService.get();
		httpGet = new HttpGet();
		
		headView = inflater.inflate(R.layout.online_monthly_list_head,null);
		monthlyMsgText = (TextView)headView.findViewById(R.id.monthly_msg_text);
		monthlyListView = (ListView)findViewById(R.id.online_recommend_monthly_list);
		// The adapter starts with no data; rows appear when handler message 0 arrives.
		adapter = new OnlineMonthlyAdapter(OnlineMonthlyActivity.this,app,null,netService);
		// The header holds monthlyMsgText and takes position 0 in the list.
		monthlyListView.addHeaderView(headView);
		monthlyListView.setAdapter(adapter);
		monthlyListView.setOnItemClickListener(this);
		setMonthlyList();
		
		findViewById(R.id.online_monthly_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
 
	public void setMonthlyList(){
		monthlyList = MbookFileService.readMonthlyList(app.getOnlineSetting().sourceFlag);
		long updateTime = app.getOnlineSetting().updateMonthlyListTime;
		// 24*60*60*1000 is one day, 86,400,000 ms; an update time of 0 also forces a fetch.
		if(System.currentTimeMillis() - updateTime > 24*60*60*1000 || updateTime == 0 || monthlyList == null){
			app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
				public void run() {
					try{
						// A failed fetch (null) keeps the saved list that is shown meanwhile.
						MbookCmreadProtobuf.MonthlyList fetched = netService.getMonthlyList(httpGet,app.getOnlineSetting().sourceFlag,1);
						if(fetched != null)
						{
							monthlyList = fetched;
							// The time is saved only on success, so a failed fetch is tried again
							// on the next visit.
							app.getOnlineSetting().updateMonthlyListTime = System.currentTimeMillis();
							app.putLongSetting("updateMonthlyListTime", app.getOnlineSetting().updateMonthlyListTime);
						}
						handler.sendEmptyMessage(0);
					}catch(Exception e){
						
					}
				}
			});
		}
		// A saved list is shown at once, without waiting for the fetch.
		if(monthlyList!=null)
		{
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row is read from its ViewHolder tag rather than from position, which counts the
		// header as row 0; a view with no holder is ignored.
		OnlineMonthlyAdapter.ViewHolder holder = (OnlineMonthlyAdapter.ViewHolder)view.getTag();
		if(holder != null){
			MbookCmreadProtobuf.Monthly monthly = holder.monthly;
			if(monthly != null){
				Intent in = new Intent();
				in.setClass(getApplicationContext(),MonthlyInfoActivity.class);
				in.putExtra("monthlyId", monthly.getId());
				startActivity(in);
			}
		}
	}

}
