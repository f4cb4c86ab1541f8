/*
 * Lists the books of one category and source as rows with covers, followed by a footer row that
 * fetches the next page when bound. Rows and footer behave as in the search list, but this adapter
 * owns its handler. Message 1 comes from CoverRun after a cover download; it puts the file's image
 * on the view if that view still shows the same book. Message 2 comes after a page is merged and
 * calls updateData, which keeps mbook_page at the loaded page. updateData also stores each
 * non-empty list in dataMap under "categoryId_source_flag".
 */
package cn.weldavo.android.adapters;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.net.NetService.OnProgressUpdateListener;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookInfo;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookList.Builder;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.BitmapUtil;
import cn.weldavo.android.utils.Paths;

import java.io.File;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;

public class OnlineSortInfoListAdapter extends BaseAdapter{

	/**
	 * This is the page last asked for; it equals the builder's page number when no request is
	 * pending.
	 */
	int mbook_page = 1;
	int categoryId;
	LayoutInflater inflater;
	MbookReaderApplication app;	
	Builder data;
	NetService netService;
	int source_flag = 0;
	
	public OnlineSortInfoListAdapter(LayoutInflater inflater,MbookReaderApplication app,Builder data,NetService netService,int categoryId,int source_flag){
		this.inflater = inflater;
		this.app = app;
		this.data = data;
		this.netService = netService;
		this.categoryId = categoryId;
		this.source_flag = source_flag;
	}
	
	/**
	 * For example, category 12 with source flag 0 is stored under "12_0", and a later list for the
	 * same key replaces the earlier one.
	 */
	public HashMap<String,Builder> dataMap = new HashMap<String,Builder>();
	
	public void updateData(Builder data,int categoryId,int source_flag){
		// Resetting to the builder's page rather than to 1 lets the footer ask for the page after
		// it: a list at page 3 of 5 asks next for page 4.
		this.mbook_page = data != null ? data.getPageNo() : 1;
		this.data = data;
		this.categoryId = categoryId;
		this.source_flag = source_flag;
		String key = categoryId+"_"+source_flag;
		// Null or empty lists are shown but not stored.
		if(data!=null && data.getItemCount()>0){
			dataMap.put(key, data);
		}
		this.notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row last used as the footer has a String tag, so it is inflated anew as an item
		// instead of being cast to a ViewHolder.
		if ((convertView == null)||convertView.getTag().equals("footer")) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.online_preferential_info_list_item, null);
			holder.cover =(ImageView)convertView.findViewById(R.id.noticeInfoBookCover);
			holder.bookName = (TextView) convertView.findViewById(R.id.noticeInfoBookName);
			holder.bookAuthor = (TextView) convertView.findViewById(R.id.noticeInfoBookAuthor);
			holder.bookIntro = (TextView) convertView.findViewById(R.id.noticeInfoBookIntro);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The last row is always a fresh footer, and it asks for the next page only when the
		// builder's page equals mbook_page.
		if (position == getCount() - 1) {
			convertView = inflater.inflate(R.layout.online_list_loading_footer, null);
			if(data!=null && data.getPageCount()>data.getPageNo()){
		    	if(data.getPageNo()==mbook_page){
	    			loadMore(categoryId);
	    		}
		    }else{
		    	convertView.findViewById(R.id.addprogressBar).setVisibility(View.INVISIBLE);
		    	String footerText = "网络资源加载完毕啦。";
		    	// Null data and an item count of zero or less both show the nothing-found text;
		    	// otherwise the finished text is shown.
		    	if(data==null || data.getItemCount()<=0){
		    		footerText = "没有找到相关的网络资源。";
		    	}
		    	TextView footer_text =(TextView)convertView.findViewById(R.id.search_footer_text);
				footer_text.setText(footerText);
		    }
			convertView.setTag("footer");
		}else{
			if(data!=null){
				BookInfo book = data.getBookListItem(position);
				holder.bookInfo = book;
				// The tag holds the book number so the handler can check that this view still
				// shows the book when its cover download finishes.
				holder.cover.setTag(book.getNo());
				holder.bookName.setText(book.getName());
				holder.bookAuthor.setText(book.getAuthor());
				holder.bookIntro.setText(book.getComment());
				boolean useDefaultCover = true;
				if(app.getBookshelfSetting().bookCoverLoading){
		        	// Cover files are named by book number, which is the same name CoverRun writes
		        	// and the handler reads.
		        	String path = Paths.getCoversDirectoryPath()+"cover_"+book.getNo()+".gif";
		        	if(!path.equals("")){
		        		Bitmap bit = BitmapUtil.loadBitmapInFile(path, holder.cover);
			        	if(bit!=null){
			        		useDefaultCover = false;
			        		holder.cover.setImageBitmap(bit);
			        	}else{
			        		if(book.getCoverPath()!=null && book.getCoverPath().length()>5){
			        			app.getLoadingImgTaskExecutor().executeTask(new CoverRun(book,holder.cover));
			        		}
			        	}
		        	}
				}
				// The default cover is set whenever no file image was shown, including while a
				// download is pending, so a recycled view never keeps another book's cover.
				if(useDefaultCover){
					holder.cover.setImageResource(R.drawable.default_cover2);
				}
			}
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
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

	public void loadMore(final int categoryId){
    	final int page = data.getPageNo();
    	final int pageCount = data.getPageCount();
    	if(page<pageCount && page>0){
    		// mbook_page moves ahead before the task is queued so that getView, which compares it
    		// with the loaded page, stops asking again; a failed request moves it back for a retry.
    		mbook_page = page + 1;
    		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {

					@Override
					public void run() {
						try {
							// This runs on the data executor. The BookList is turned into a
							// builder so its items can be appended on the handler's thread.
							BookList blist = netService.getSortBookList(new HttpGet(), categoryId, source_flag,page + 1);
							if (blist != null) {
								final Builder addResult = blist.toBuilder();
								handler.post(() -> {
									// This appends into whatever builder data holds when the post
									// runs, which is the new list if updateData swapped it in
									// meanwhile.
									data.addAllBookListItem(addResult.getBookListItemList());
									data.setPageNo(addResult.getPageNo());
									handler.dispatchMessage(handler.obtainMessage(2));
								});
							} else handler.post(() -> mbook_page = page);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
    	}
    }
	
	public final class ViewHolder {
		ImageView cover;
		TextView bookName;
		TextView bookAuthor;
		TextView bookIntro;
		public BookInfo bookInfo;
	}
	
	
	/**
	 * Built with no Looper, so it is tied to the looper of the thread that constructs the adapter;
	 * loadMore's posts and CoverRun's messages run there.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if(msg.obj!=null){
						String path = "";
						ImageView img = (ImageView)msg.obj;
						// The path is rebuilt from the book number in arg1 and matches the file
						// name CoverRun downloaded to.
						path = Paths.getCoversDirectoryPath()+"cover_"+msg.arg1+".gif";
			        	Bitmap bit = BitmapUtil.loadBitmapInFile(path, img);
			        	// A view recycled for another book since (its tag holds that book's
			        	// number) keeps its cover.
			        	if(bit!=null && img.getTag().equals(msg.arg1)){
			        		img.setImageBitmap(bit);
			        	}
					}
				break;
				case 2:
				// Going through updateData also sets mbook_page to the page just loaded and stores
				// the grown list in dataMap under its key.
				updateData(data,categoryId,source_flag);
				break;
			}
		}
		
	};
	
	class CoverRun implements Runnable{

    	BookInfo book;
    	ImageView img;
    	
		public CoverRun(BookInfo book,ImageView img) {
			this.book = book;
			this.img = img;
		}

		@Override
		public void run() {
			String imgName = "cover_"+book.getNo()+".gif";
			File destination = Paths.getCoversDirectory();
			File coverFile = new File(destination,imgName);
			// The progress listener does nothing; only the download finishing matters here.
			netService.downloadFileByUrl(new HttpGet(), book.getCoverPath(), coverFile,new OnProgressUpdateListener() {
				
				@Override
				public void onProgressUpdate(float progress) {
				}
			});
			// Sent after the download call returns. Case 1 of the handler reads what 1, the view
			// in obj and the book number in arg1.
			Message msg = new Message();
			msg.obj = img;
			msg.what = 1;
			msg.arg1 = book.getNo();
			handler.sendMessage(msg);
		}
    }

}
