/*
 * Shows search results held in a BookList builder as book rows followed by one footer row, and
 * pages in more results as the footer is bound. When the footer is shown and the builder's page
 * number is below its page count, loadMore fetches the next page on the application's data
 * executor. On the handler's thread it then appends the books, updates the page number and
 * dispatches message 2. mbook_page records the page last asked for, so each page is requested
 * once. mbookDownloadStatus records by position which rows have had their download button pressed.
 */
package cn.weldavo.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList.Builder;
import cn.weldavo.android.reader.BookInfoActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

public class OnlineSearchAdapter extends BaseAdapter{

	/**
	 * This is the page requested most recently; getView asks for more only while it equals the
	 * builder's page number.
	 */
	int mbook_page = 1;
	NetService netService;
	LayoutInflater inflater; 
	public Builder data;
	String key;
	int sourceFlag;
	Activity ac;
	Handler handler;
	MbookReaderApplication app;
	/**
	 * Holds the row positions whose download was started. Entries are never removed one by one;
	 * they go only when the whole map is replaced.
	 */
	private HashMap<Integer, Boolean> mbookDownloadStatus = new HashMap<Integer, Boolean>();

	public OnlineSearchAdapter(Activity ac,Builder data,NetService netService,Handler handler,MbookReaderApplication app,String key,int sourceFlag) {
		this.ac = ac;
		this.inflater = LayoutInflater.from(ac); 
		this.data = data;
		this.netService = netService;
		this.handler = handler;
		this.app = app;
		this.key = key;
		this.sourceFlag = sourceFlag;
	}
	
	/**
	 * Keeps the download marks, so positions already marked still show as downloading in the new
	 * list.
	 */
	public void updateData(Builder data,String key,int sourceFlag){
		mbook_page = 1;
		this.data = data;
		this.key = key;
		this.sourceFlag = sourceFlag;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Same as the three-argument form, but it also starts a fresh download map, which clears every
	 * mark.
	 */
	public void updateData(Builder data,boolean reDownloadStatus,String key,int sourceFlag){
		mbook_page = 1;
		this.data = data;
		this.key = key;
		this.sourceFlag = sourceFlag;
		mbookDownloadStatus  = new HashMap<Integer, Boolean>();
		this.notifyDataSetChanged();
	}
	
	public void updateData(){
		this.notifyDataSetChanged();
	}
	
	public void loadMore(final String key){
    	// For example, page 1 of 3 asks for page 2. At page 3 of 3, or when the page is 0, nothing
    	// is queued.
    	final int page = data.getPageNo();
    	final int pageCount = data.getPageCount();
    	if(page<pageCount && page>0){
    		// mbook_page moves ahead before the task is queued, so a footer bound again meanwhile
    		// does not queue the same page twice; a failed request moves it back for a retry.
    		mbook_page = page + 1;
    		// The page goes to the list that asked for it, though a new search shows by then.
    		final Builder list = data;
    		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {

					@Override
					public void run() {
						try {
							// The network call runs on the loading executor; the results are
							// merged into the shared builder on the handler's thread, which
							// message 2 then refreshes at once.
							final Builder addResult = netService.getSearchBookList(new HttpGet(), key, sourceFlag, page + 1);
							if (addResult != null) handler.post(() -> {
								list.addAllBookListItem(addResult.getBookListItemList());
								list.setPageNo(addResult.getPageNo());
								handler.dispatchMessage(handler.obtainMessage(2));
							});
							else handler.post(() -> { if (list == data) mbook_page = page; });
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
    	}
    }
	
	@Override
	public int getCount() {
		// One extra row is counted for the footer, and the footer is the only row when there is no
		// builder.
		return data==null?1:data.getBookListItemCount()+1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		
		// A footer row carries the string "footer" as its tag instead of a ViewHolder, so it is
		// never reused as a book row; a new item is inflated instead.
		if (convertView == null || convertView.getTag().equals("footer")) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.online_search_item, null);
			holder.resource_book_name = (TextView)convertView.findViewById(R.id.resource_book_name);
			holder.resource_book_author = (TextView)convertView.findViewById(R.id.resource_book_author);	
			holder.resource_book_type = (TextView)convertView.findViewById(R.id.resource_book_type);
			holder.resource_book_size = (TextView)convertView.findViewById(R.id.resource_book_size);
			holder.resource_book_price = (TextView)convertView.findViewById(R.id.resource_book_price);
			holder.resource_book_download = (ImageButton)convertView.findViewById(R.id.resource_book_download);
			convertView.setTag(holder);
		}else{
			 holder = (ViewHolder) convertView.getTag();
		}
		// The last row always gets a freshly inflated footer, and the item prepared above is
		// dropped for it.
		if (position == getCount() - 1) {
				convertView = inflater.inflate(R.layout.online_search_rest_footer, null);
				    if(data!=null && data.getPageCount()>data.getPageNo()){
				    	// Trace: with page 1 loaded and mbook_page at 1, page 2 is queued and
				    	// mbook_page becomes 2. A rebind before the result arrives compares 1 with
				    	// 2 and asks for nothing. After the merge the builder says 2, so the next
				    	// bind asks for page 3.
				    	if(data.getPageNo()==this.mbook_page){
			    			loadMore(key);
			    		}
				    }else{
				    	// With no more pages, the footer hides its progress bar and shows a
				    	// finished message. It shows a nothing-found message when the builder's
				    	// item count is zero or less, and is blank when there is no builder.
				    	convertView.findViewById(R.id.addprogressBar).setVisibility(View.INVISIBLE);
				    	String footerText = "网络资源加载完毕啦。";
				    	if(data!=null && data.getItemCount()<=0){
				    		footerText = "没有找到相关的网络资源。";
				    	}
				    	if(data==null){
				    		footerText = "";
				    	}
				    	TextView footer_text =(TextView)convertView.findViewById(R.id.search_footer_text);
						footer_text.setText(footerText);
				    }
					convertView.setTag("footer");
		}else{
			if(data!=null){
				BookInfo book = data.getBookListItem(position);
				holder.resource_book_name.setText(book.getName());
				holder.resource_book_author.setText("("+book.getAuthor()+")");
				holder.resource_book_type.setText("分类："+book.getType());
				int wordsCount = book.getLength();
				String words = "";
				// Lengths of 10000 and up are shown in units of ten thousand, truncated: 25000
				// gives "2万字", while 9999 gives "9999字".
				if(wordsCount>=10000){
					wordsCount=wordsCount/10000;
					words = wordsCount +"万字";
				}else{
					words = wordsCount +"字";
				}
				holder.resource_book_size.setText(words);
				holder.resource_book_price.setText("");
				holder.bookInfo = book;
				// The mark is keyed by row position, not by book, so it stays with whatever book
				// sits at that position until the map is reset.
				boolean downloading = mbookDownloadStatus.containsKey(position);
				holder.resource_book_download.setBackgroundResource(downloading ? R.drawable.select_down : R.drawable.download_but);
				holder.resource_book_download.setEnabled(!downloading);
				// Listeners are made anew on each bind so they capture this row's holder and
				// position.
				holder.resource_book_download.setOnClickListener(new DownloadClick(holder, position));
				convertView.setOnClickListener(new ItemOnClick(holder));
			}
		}
		return convertView;
	}
	
	public class ViewHolder{
		TextView resource_book_name;
		TextView resource_book_author;
		TextView resource_book_type;
		TextView resource_book_size;
		TextView resource_book_price;
		ImageButton resource_book_download;
		public BookInfo bookInfo;
	}
	
	
	/**
	 * The button is marked at once and the position recorded before the book goes to the download
	 * service with argument 2. A rebind of this row therefore keeps the button disabled.
	 */
	class DownloadClick implements OnClickListener{
	
		ViewHolder holder;
		int childPosition;
		
		public DownloadClick(ViewHolder holder,int childPosition) {
			this.holder = holder;
			this.childPosition = childPosition;
		}

		@Override
		public void onClick(View v) {	
			ImageButton downBut = (ImageButton)v;
			downBut.setBackgroundResource(R.drawable.select_down);
			downBut.setEnabled(false);
			mbookDownloadStatus.put(childPosition, true);
			app.getDownloadBookService().downloadBook(2, holder.bookInfo);
		}
		
	}
	
	class ItemOnClick implements OnClickListener{
		
		ViewHolder holder;

		public ItemOnClick(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			Intent in = new Intent();
			in.setClass(ac, BookInfoActivity.class);
			// bookInfo is read from the holder at click time, so it is the book most recently
			// bound to that row.
			in.putExtra("bookNo", holder.bookInfo.getNo());
			ac.startActivity(in);
		}
		
	}
	

}
