/*
 * Shows a fixed list of 19 book categories, and tapping one opens SortInfoActivity for that
 * category. The list is built in memory by getKeyList and handed to OnlineSortAdapter once in
 * onCreate. The item click listener reads the row's ViewHolder tag and passes its name and id as
 * "categoryName" and "categoryId".
 */
package cn.weldavo.android.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.weldavo.android.adapters.OnlineSortAdapter;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.BookSort;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class OnlineSortActivity extends BaseActivity {

	LayoutInflater inflater;
	ListView sortListView;
	public OnlineSortAdapter adapter;
	
	MbookReaderApplication app = null;
	private NetService netService = null;
	private HttpGet httpGet = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_sort);
		inflater = LayoutInflater.from(this);
		netService = NetService.get();
		app = getMBookApplication();
		httpGet = new HttpGet();
		sortListView = (ListView) findViewById(R.id.online_sort_list_view);
		
		// The adapter gets its whole list here and is not given new data later in this class.
		adapter = new OnlineSortAdapter(OnlineSortActivity.this, app, getKeyList());
		sortListView.setAdapter(adapter);
		
		
		sortListView.setOnItemClickListener(new ListOnItemClickListener());

		/**
		 * 返回键
		 */
		findViewById(R.id.online_sort_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnlineSortActivity.this.finish();
			}
		});
	}
	
	public List<BookSort> getKeyList()
	{
		// Ids run from 1 to 19 in list order, and each id is what the click handler later passes
		// as "categoryId".
		List<BookSort> result = new ArrayList<BookSort>(); 
	
		result.add(new BookSort(1, "言情小说"));
		result.add(new BookSort(2, "穿越幻想"));
		result.add(new BookSort(3, "浪漫青春"));
		result.add(new BookSort(4, "玄幻奇幻"));
		result.add(new BookSort(5, "现代都市"));
		result.add(new BookSort(6, "武侠仙侠"));
		result.add(new BookSort(7, "游戏竞技"));
		result.add(new BookSort(8, "科幻小说"));
		result.add(new BookSort(9, "历史军事"));
		result.add(new BookSort(10, "灵异悬疑"));
		result.add(new BookSort(11, "影视剧本"));
		result.add(new BookSort(12, "时尚生活"));
		result.add(new BookSort(13, "官场职场"));
		result.add(new BookSort(14, "经管励志"));
		result.add(new BookSort(15, "短篇小品"));
		result.add(new BookSort(16, "名著美文"));
		result.add(new BookSort(17, "教育教辅"));
		result.add(new BookSort(18, "社科科普"));
		result.add(new BookSort(19, "纪实传记"));
		return result;
	}
	
	/**
	 * ListView 处理逻辑
	 *
	 */
	class ListOnItemClickListener implements  android.widget.AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The tag is the adapter's ViewHolder for the row; a row without one starts nothing.
			OnlineSortAdapter.ViewHolder hold =  (OnlineSortAdapter.ViewHolder)view.getTag();	
			if(hold!=null ){
				Intent in = new Intent();
				in.setClass(getApplicationContext(), SortInfoActivity.class);
				// Both values come from the holder, not from position, so the data shown in the
				// row is what gets sent.
				in.putExtra("categoryName",hold.sortName);
				in.putExtra("categoryId",hold.id);
				startActivity(in);
			}
		}
	}
}
