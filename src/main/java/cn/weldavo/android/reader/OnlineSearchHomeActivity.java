/*
 * Search home screen: an edit box plus a list of hot keywords, where the search button or a tapped
 * keyword opens OnlineSearchActivity with that text as "key". The keywords are kept in the online
 * settings as one underscore-joined string. setHotKeyList starts a background refresh of that
 * string when it is empty or its update time is zero or over a day old, and then posts message 0.
 * The handler then reloads the adapter from getKeyList, which splits the string or falls back to a
 * built-in list of seven words.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.weldavo.android.adapters.OnlineHotKeyAdapter;
import cn.weldavo.android.net.NetService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class OnlineSearchHomeActivity extends BaseActivity {

	EditText search_edit;
	Button search_but ;
	ListView hotKeyListView;
	LayoutInflater inflater;
	OnlineHotKeyAdapter adapter;
	MbookReaderApplication app = null;
	private NetService netService = null;
	private HttpGet httpGet = null;
	/**
	 * Holds all keywords in one string, with "_" between them; "a_b_c" gives three list rows.
	 */
	String HotKeyword = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_search);
		inflater = LayoutInflater.from(this);
		app = getMBookApplication();
		netService = NetService.get();
		httpGet = new HttpGet();
		hotKeyListView = (ListView) findViewById(R.id.online_hot_key_ListView);
		// At this point HotKeyword is still "", so the adapter starts with the built-in fallback
		// words.
		adapter = new OnlineHotKeyAdapter(OnlineSearchHomeActivity.this, app,getKeyList());
		hotKeyListView.setAdapter(adapter);
		setHotKeyList();
		search_but = (Button) findViewById(R.id.online_search_but);
		search_edit = (EditText) findViewById(R.id.online_search_edit);
		hotKeyListView.setOnItemClickListener(new ListOnItemClickListener());
		
		search_but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent();
				in.setClass(getApplicationContext(), OnlineSearchActivity.class);
				in.putExtra("key", search_edit.getText().toString());
				startActivity(in);
			}
		});
		
		/**
		 * 返回键
		 */
		findViewById(R.id.online_search_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnlineSearchHomeActivity.this.finish();
			}
		});
		
	}
	
	public void setHotKeyList(){
		
		long updateTime =  app.getOnlineSetting().updateHotkeyTime;
		HotKeyword = app.getOnlineSetting().HotKeyword;
		
		// Same one-day rule (86,400,000 ms) as the recommend screen, and it also refetches when no
		// keyword string is stored.
		if((System.currentTimeMillis() - updateTime) > 1000*60*60*24 || updateTime == 0 || HotKeyword == null || HotKeyword.length()<=0 ){
			app.getLoadingDataTaskExecutor().executeTask(new Runnable() {//主要更新内容
				@Override
				public void run() {
					try {
						HotKeyword = netService.getHotKeyList(httpGet);
						// The time and the string are saved to settings only for a non-empty
						// reply, so an empty or failed reply leaves the stored keywords in place.
						if(HotKeyword != null && !HotKeyword.equals("")){
							app.getOnlineSetting().updateHotkeyTime = System.currentTimeMillis();
							app.putLongSetting("updateHotkeyTime", app.getOnlineSetting().updateHotkeyTime);
							app.getOnlineSetting().HotKeyword = HotKeyword;
							app.putStringSetting("HotKeyword", HotKeyword);
						}
					} catch (Exception e) {
					}
				}
			});
		}
		// Posted without waiting for the background task, so the list may show the stored or
		// default words while the fetched string is only saved to settings.
		handler.sendEmptyMessage(0);
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.updateData(getKeyList());
				break;
			}
		}
	};
	
	public List<String> getKeyList()
	{
		List<String> result = null; 
	
		// split drops trailing empty strings but keeps inner ones, so "a__b" gives "a", "", "b".
		if(HotKeyword != null && !HotKeyword.equals("") && HotKeyword.length()>0){
			result = new ArrayList<String>();
			String[] keys = HotKeyword.split("_");
			for(String key:keys){
				result.add(key);
			}
		}
		// With no keywords, the seven built-in words are returned, so the list is never empty.
		if(result==null || result.size()<=0){
			result = new ArrayList<String>();
			result.add("混沌");
			result.add("美容");
			result.add("法则");
			result.add("神界");
			result.add("重生");
			result.add("后宫");
			result.add("异能");
		}
		return result;
	}
	
	/**
	 * ListView 处理逻辑
	 *
	 */
	class ListOnItemClickListener implements  android.widget.AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The adapter stores its ViewHolder as each row's tag; the keyword is taken from it,
			// and a row without a tag does nothing.
			OnlineHotKeyAdapter.ViewHolder hold =  (OnlineHotKeyAdapter.ViewHolder)view.getTag();
			if(hold!=null ){
				Intent in = new Intent();
				in.setClass(getApplicationContext(), OnlineSearchActivity.class);
				in.putExtra("key",hold.key);
				startActivity(in);
			}
		}
		
	}
}
