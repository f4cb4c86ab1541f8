package cn.weldavo.android.adapters;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList.Builder;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

/**
 * List adapter for a ranked online book list that always ends with one footer row; reaching the
 * footer triggers loading of the next page.
 */
public class OnlineTopAdapter extends BaseAdapter {

	LayoutInflater inflater;
	MbookReaderApplication app;
	Builder data;
	NetService netService;
	/**
	 * date and type select which ranking is fetched by loadMore.
	 */
	public OnlineTopAdapter(LayoutInflater inflater,MbookReaderApplication app ,
			Builder data, NetService netService, int date, int type){
		super();
		this.inflater = inflater;
		this.app = app;
		this.data = data;
		this.netService = netService;
		this.date = date;
		this.type = type;
	}

	public void updateData(Builder data,int type,int date){
		this.mbook_page = data != null ? data.getPageNo() : 1;
		this.data = data;
		this.type = type;
		this.date = date;
		// Cache key joins type and date, e.g. type 2 and date 7 give "2_7"; empty lists are not
		// cached.
		String key =  type+"_"+date;
		if(data != null && data.getBookListItemCount() > 0)
			dataMap.put(key,data);
		notifyDataSetChanged();
	}
	
	public final class ViewHolder {
		TextView bookName,bookAuthor,order;
		public BookInfo bookInfo;
	}

	int mbook_page = 1;
	int type = 0,date = 0;
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled footer view carries the string tag "footer" instead of a ViewHolder, so it
		// must be inflated anew before being cast.
		if (convertView == null || convertView.getTag().equals("footer")) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.online_top_list_item,null);
			holder.bookName = (TextView) convertView.findViewById(R.id.online_top_name);
			holder.bookAuthor = (TextView)convertView.findViewById(R.id.online_top_author);
			holder.order = (TextView)convertView.findViewById(R.id.online_top_order);
				
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The last position is the footer, because getCount adds one row to the book count.
		if(position == getCount()-1){
			convertView = inflater.inflate(R.layout.online_list_loading_footer,null);
			if(data != null && data.getPageCount() > data.getPageNo()){
				// mbook_page is set to the requested page before the fetch is queued, so while a
				// request is pending it is ahead of getPageNo and repeated footer renders do not
				// start a second load.
				if(data.getPageNo() == mbook_page){
					loadMore(type,date);
				}
			}
			else{
				convertView.findViewById(R.id.addprogressBar).setVisibility(View.INVISIBLE);
				String footerText = "网络资源加载完毕啦。";
				if(data == null || data.getItemCount() <= 0){
					footerText = "没有找到相关的网络资源。";
				}
				((TextView)convertView.findViewById(R.id.search_footer_text)).setText(footerText);
			}
			convertView.setTag("footer");
			return convertView;
		}
		else{
			if(data == null){
				return convertView;
			}
			final BookInfo bookInfo = data.getBookListItem(position);
			holder.bookInfo = bookInfo;
			
			holder.bookName.setText("《"+bookInfo.getName()+"》");
			holder.bookAuthor.setText("("+bookInfo.getAuthor()+")");
			holder.order.setText((position+1)+" .");
		}
		return convertView;

	}
	
	public HashMap<String, Builder> dataMap = new HashMap<String, BookList.Builder>();

	@Override
	public int getCount() {
		// One extra row for the footer; with no data the list shows only the footer.
		return (data == null) ? 1:data.getBookListItemCount()+1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Created on the thread that builds the adapter, so the refresh after a background load runs
	 * there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Re-runs updateData with the current fields, which sets mbook_page to the page
				// just loaded and caches the grown list under its key.
				updateData(data, type,date);
				break;
			}
		}
	};
	
	public void loadMore(final int type, final int date){
		final int page = data.getPageNo();
		final int pageCount = data.getPageCount();
		// Nothing to load on the last page or when the page number is not positive.
		if(page >= pageCount || page <= 0) return;
		// Set before the task is queued, so a footer rendered again meanwhile does not load the
		// same page twice; a failed request sets it back so the footer asks again.
		mbook_page = page+1;
		// The page goes to the list that asked for it, though another ranking shows by then.
		final Builder list = data;
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					BookList blist =netService.getBookListByTop(new HttpGet(), type, date,
							app.getOnlineSetting().sourceFlag,page+1);
					if(blist != null){
						final Builder addResult =   blist.toBuilder();
						// Appends to the shared builder on the handler's thread, then sets the
						// page number so the footer check sees the new page; message 1 refreshes
						// the list at once.
						handler.post(() -> {
							list.addAllBookListItem(addResult.getBookListItemList());
							list.setPageNo(addResult.getPageNo());
							handler.dispatchMessage(handler.obtainMessage(1));
						});
					} else handler.post(() -> { if (list == data) mbook_page = page; });
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		
	}

}
