/*
 * Shows a list of Notice messages as numbered rows with a title, details and a cover, and opens a
 * book page or a notice page when a row is tapped. getView binds each row through a ViewHolder
 * kept in the row's tag. When cover loading is on in the bookshelf settings, getView reads the
 * cover from a file in the covers directory. If that file is missing and the notice has a cover
 * URL, it queues a CoverRun on the application's image executor. CoverRun downloads to that same
 * file name and then sends a what-1 message to the handler passed in.
 */
package cn.weldavo.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.Notice;
import cn.weldavo.android.reader.BookInfoActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.PreferentialActivity;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.BitmapUtil;
import cn.weldavo.android.utils.Paths;

import java.io.File;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

public class OnlinePreferentialAdapter extends BaseAdapter {
	
	MbookReaderApplication app;	
	LayoutInflater inflater;
	List<Notice> data;
	Activity ac;
	Handler handler;
	NetService netService;
	int sourceFlag = 0;
	
	public OnlinePreferentialAdapter(Activity ac,MbookReaderApplication app,List<Notice> data,Handler handler,NetService netService,int sourceFlag) {
		this.ac = ac;
		this.app = app;
		this.inflater = ac.getLayoutInflater();
		this.data = data;		
		this.handler = handler;
		this.netService = netService;
		this.sourceFlag = sourceFlag;
	}
	
	/**
	 * The list is held by reference, so changes the caller makes to it later show on the next
	 * refresh.
	 */
	public void update(List<Notice> data,int sourceFlag){
		this.data = data;
		this.sourceFlag = sourceFlag;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list still reports one row, which getView inflates but leaves unfilled, so the
		// list never counts as empty.
		return data!=null?data.size():1;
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
		ViewHolder holder;
		
		// A new row is inflated only when none is offered for reuse. Its views are looked up once
		// and kept in the ViewHolder set as its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.online_preferential_item, null);
			holder.preferntial_order = (TextView)convertView.findViewById(R.id.preferntial_order);
			holder.preferntial_title = (TextView)convertView.findViewById(R.id.preferntial_title);
			holder.preferntial_Introduction = (TextView)convertView.findViewById(R.id.preferntial_Introduction);	
			holder.preferntial_cover = (ImageView)convertView.findViewById(R.id.preferntial_cover);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		if(data!=null){
			Notice notice = data.get(position);
			if(notice!=null){
				// A new listener is set on every bind, so a recycled row opens the notice it shows
				// now and not the one it showed before.
				convertView.setOnClickListener(new ItemOnClick(notice));
				// Order numbers count from 1: position 0 shows "1".
				holder.preferntial_order.setText(""+(position+1));
				holder.preferntial_title.setText(notice.getTitle());
				holder.preferntial_Introduction.setText("活动说明\r\n"+notice.getDetails());
				if(app.getBookshelfSetting().bookCoverLoading){
		        	// This file name must match the one CoverRun writes with type "mid". For
		        	// example, notice id 7 reads notice_7_mid.gif from the covers directory.
		        	String path = Paths.getCoversDirectoryPath()+"notice_"+notice.getId()+"_mid.gif";
		        	Bitmap bit = BitmapUtil.loadBitmapInFile(path, holder.preferntial_cover);
		        	if(bit!=null){
		        		holder.preferntial_cover.setImageBitmap(bit);
		        	}else{
		        		// With no cached file, a download is queued only when the cover URL is
		        		// present and longer than five characters; otherwise the view is left as
		        		// it is.
		        		if(notice.getCoverImg()!=null && notice.getCoverImg().length()>5){
		        			app.getLoadingImgTaskExecutor().executeTask(new CoverRun(notice,holder.preferntial_cover,"mid"));
		        		}
		        	}
				}
			}
		}
        return convertView;
	}
	
	public class ViewHolder{
		public TextView preferntial_order;
		public TextView preferntial_title;
		public TextView preferntial_Introduction;
		public ImageView preferntial_cover;
	}
	
	class ItemOnClick implements OnClickListener{
		
		Notice notice;

		public ItemOnClick(Notice notice) {
			this.notice = notice;
		}

		@Override
		public void onClick(View v) {
			if(notice!=null){
				// A type-2 notice with at least one book opens that first book's info page, passed
				// under "bookNo". Every other case, including a type-2 notice whose book list is
				// absent or empty, opens the notice page, passed under "noticeId".
				if(notice.getType()==2){
					if(notice.getBooklist()!=null && notice.getBooklist().getBookListItemCount()>0){
						Intent in = new Intent();
						in.putExtra("bookNo", notice.getBooklist().getBookListItem(0).getNo());
						in.setClass(ac, BookInfoActivity.class);
						ac.startActivity(in);
					}else{
						Intent in = new Intent();
						in.putExtra("noticeId", notice.getId());
						in.setClass(ac, PreferentialActivity.class);
						ac.startActivity(in);
					}
				}else{
					Intent in = new Intent();
					in.putExtra("noticeId", notice.getId());
					in.setClass(ac, PreferentialActivity.class);
					ac.startActivity(in);
				}
			}
		}
		
	}
	
	/**
	 * getView queues this on the application's image executor; the download itself happens in run,
	 * not during binding.
	 */
	class CoverRun implements Runnable{

    	Notice notice;
    	ImageView img;
    	String imgType;
    	
		public CoverRun(Notice notice,ImageView img,String imgType) {
			this.notice = notice;
			this.img = img;
			this.imgType = imgType;
		}

		@Override
		public void run() {
			String imgName = "notice_"+notice.getId()+"_"+imgType+".gif";
			File destination = Paths.getCoversDirectory();
			File coverFile = new File(destination,imgName);
			// The download call's result is not looked at; the message below is sent once the call
			// returns.
			netService.downloadFileByUrl(new HttpGet(), notice.getCoverImg(), coverFile,null);
			Bundle data = new Bundle();  
			data.putString("imgName", imgName); 
			// The message carries what is needed to update the view later: the ImageView in obj,
			// the file name under "imgName" and the notice id in arg1.
			Message msg = new Message();
			msg.obj = img;
			msg.what = 1;
			msg.setData(data);
			msg.arg1 = notice.getId();
			handler.sendMessage(msg);
		}
    
    }
}
