/*
 * Lists book download tasks, one row each with the book title and its download percentage, marked
 * paused when no active download is found. Tasks whose id appears in the download service's
 * taskIdMap are looked up by book id and checked with isRunning. Other tasks are looked up in the
 * downloader by task_id, and any task found there counts as active. updateData swaps in a new list
 * and refreshes the rows.
 */
package cn.weldavo.android.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldavo.android.download.DownloadTask;
import cn.weldavo.android.pojo.BookDownloadTask;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.util.List;

/**
 * 小说下载管理列表adapter
 */
public class DownloadManegerAdapter extends BaseAdapter{
	List<BookDownloadTask> downloadList;
	
	LayoutInflater inflater;
	
	//用于记录每个CheckBox的选择状态
	public List<Bookcase> checkBoxesStatus;
	
	Handler handler;
	
	MbookReaderApplication app;
	
	//当前操作
	String order = "";
	
	
	public DownloadManegerAdapter(Context context, List<BookDownloadTask> downloadList,
			MbookReaderApplication app){
		this.downloadList = downloadList;
		this.inflater = LayoutInflater.from(context);
		this.app = app;
	}
	
	public void updateData(List<BookDownloadTask> downloadList){
		this.downloadList = downloadList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list is shown as empty.
		return downloadList != null ? downloadList.size() : 0;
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
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.download_maneger_item, null);
			holder.du_title = (TextView)convertView.findViewById(R.id.du_title);
			holder.du_schedule = (TextView)convertView.findViewById(R.id.du_schedule);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		BookDownloadTask task = downloadList.get(position);
		//将task保存，用于编辑操作时得到选择的任务记录
		holder.task = task;
		holder.du_title.setText(task.title);
		int progress = 0;
		
		//不在taskIdMap中时，从下载器中查找任务
		if(!app.getDownloadBookService().taskIdMap.containsValue(task.id)){//未下载成功进度百分比
			if(task.file_size > 0){
				// Percentage is truncated integer division of bytes done by file size; e.g. 2500
				// of 10000 gives 25. A file size of 0 or less leaves it at 0.
				progress = (int) ((task.progress/(task.file_size*1.0))*100);
			}
			DownloadTask dtask = app.getDownloadBookService().getDownloader().getDownloadTask(task.task_id);
			if(dtask == null){
				holder.du_schedule.setText(progress+"%(暂停)");
			}else{
				holder.du_schedule.setText(progress+"%");
			}
		}else{//在taskIdMap中
			DownloadTask dtask = app.getDownloadBookService().getDownloadTask(task.id);
			if(task.file_size > 0){
				progress = (int) ((task.progress/(task.file_size*1.0))*100);
			}
			if(dtask != null && dtask.isRunning()){
				holder.du_schedule.setText(progress+"%");
			}else{
				holder.du_schedule.setText(progress+"%(暂停)");
			}
		}
		
		return convertView;
	}
	
	public final class ViewHolder{
		public BookDownloadTask task; 
		public TextView du_title;
		public TextView du_schedule;
	}

}
