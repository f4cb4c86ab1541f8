/*
 * Runs a remote book search for the "key" intent extra and shows the results in a list through
 * OnlineSearchAdapter. onCreate shows a spinner dialog, attaches an adapter that starts with the
 * still-null result, and calls search. search fetches on a new thread and posts message 1, and the
 * handler closes the dialog and either passes the result to the adapter or shows a toast. The
 * search button repeats this with the text from the edit box, first updating key so that the
 * handler's title matches.
 */
package cn.weldavo.android.reader;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.adapters.OnlineSearchAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.utils.ViewUtil;

import org.apache.http.client.methods.HttpGet;

public class OnlineSearchActivity extends BaseActivity implements View.OnClickListener {

	EditText remoteSearchEdit;
	Button remoteSearchBut;
	Button remoteSearchCancel;
	ListView expListView;
	OnlineSearchAdapter adapter;
	MbookReaderApplication app;
	
	LayoutInflater inflater;
	private ProgressDialog proDialog;
	
	/**
	 * Null until a search returns; written on the worker thread and read by the handler after
	 * message 1.
	 */
	MbookCmreadProtobuf.BookList.Builder result;
	private NetService netService = null;
	private HttpGet httpGet = null;
	TextView titleText;
	String key = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去除标题
		setContentView(R.layout.remote_search);
		netService = NetService.get();
		httpGet = new HttpGet();
		
		inflater = LayoutInflater.from(OnlineSearchActivity.this);
		
		// May be null when the extra is absent; search treats null and "" the same way, with a
		// toast and a closed dialog.
		key = getIntent().getStringExtra("key");
		app = getMBookApplication();
		remoteSearchEdit = (EditText)this.findViewById(R.id.remote_search_edit);
		remoteSearchBut = (Button)this.findViewById(R.id.remote_search_but);
		remoteSearchCancel = (Button)this.findViewById(R.id.remoteSearchCancel);
		titleText = (TextView)this.findViewById(R.id.head_title_text);
		
		
		remoteSearchBut.setOnClickListener(this);

		proDialog=new ProgressDialog(OnlineSearchActivity.this); 
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		proDialog.setMessage("正在搜索资源...");
		proDialog.show();  
		
		expListView=(ListView)this.findViewById(R.id.remote_search_exList);
		// The adapter is also given handler, so it can post to it; a message 2 makes the handler
		// refresh the adapter.
		adapter = new OnlineSearchAdapter(OnlineSearchActivity.this, result, netService, handler, getMBookApplication(),key,app.getOnlineSetting().sourceFlag);
		expListView.setAdapter(adapter);
		remoteSearchEdit.setText(key);
		titleText.setText("搜索“" + key + "”");
		search(key);
		remoteSearchCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void search(String key){
		// The dialog is already showing at this point, so the empty-key branch must cancel it
		// itself.
		if(key != null && !key.equals("")){
			ViewUtil.hideKeyboard(OnlineSearchActivity.this);
			new Thread(){
				public void run(){
					try {
						// The thread uses the key parameter, not the field. If the call throws,
						// the stack trace is printed and no message is posted.
						result = netService.getSearchBookList(httpGet, key, app.getOnlineSetting().sourceFlag, 1);
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}else{
			getMBookApplication().showToastMsg("搜索词不能为空！");
			proDialog.cancel();
		}
	}

	public Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				proDialog.cancel();
				
				// The title is rebuilt from the key field, which the search button updates before
				// it searches.
				titleText.setText("搜索“" + key + "”");
				if(result != null){
					// The adapter is given the new result together with the key and the current
					// sourceFlag.
					adapter.updateData(result,false,key,app.getOnlineSetting().sourceFlag);
				}else{
					getMBookApplication().showToastMsg("没有搜索到相关资源！");
				}
			}else if(msg.what==2){
				// Message 2 refreshes the adapter with the data it already holds.
				adapter.updateData();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.remote_search_but:
			proDialog.setMessage("正在搜索资源...");
			proDialog.show();
			// The field is set before search runs, so the handler's title shows the new text.
			key = remoteSearchEdit.getText().toString();
			search(key);
			break;
		case R.id.remoteSearchCancel:
			this.finish();
			break;
		}
	}

}
