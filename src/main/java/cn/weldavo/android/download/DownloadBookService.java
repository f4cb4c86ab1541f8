/*
 * Orders and downloads whole books in the background and follows each download until it finishes.
 * A multi-threaded download manager writes into a temporary file, while the DAO stores each task,
 * its per-thread offsets and its status. taskIdMap joins the two, keying the manager's task id to
 * the database task id. The progress listener broadcasts progress, turns the temp file into the
 * final book file on completion and adds it to the bookcase. User messages go through the handler
 * as toasts.
 */
package cn.weldavo.android.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.BookDownloadTask;
import cn.weldavo.android.pojo.BookDownloadTaskThread;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.utils.FileUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.SysUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DownloadBookService {

	private MbookAppDAO mAppDao = null;
	private MultiThreadDownloadManager downloader;
	/**
	 * Maps the download manager's task id to the database task id; database ids are found by
	 * scanning the values.
	 */
	public HashMap<Integer, Integer> taskIdMap = null;
	Intent intent = new Intent();
	NetService netService;

	MbookReaderApplication app;

	public DownloadBookService(MbookReaderApplication app) {
		this.app = app;
		downloader = new MultiThreadDownloadManager();
		taskIdMap = new HashMap<Integer, Integer>();
		netService = NetService.get();
		mAppDao = MbookAppDAO.get();
	}
	
	/**
	 * 提交下载订单，成功后添加下载任务
	 * 
	 * @param type
	 *            图书来源类型
	 * @param book
	 *            图书信息
	 */
	public void downloadBook(final int type, final MbookCmreadProtobuf.BookInfo book) {
		app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
			@Override
			public void run() {
				int result = 0;
				// 支付请求
				MbookCmreadProtobuf.DownloadOrder.Builder order = MbookCmreadProtobuf.DownloadOrder.newBuilder();
				order.setNo(book.getNo());
				order.setMemberNo(app.getUserNo());
				order.setImei(SysUtils.getIMEI(app));
				order.setAmount(book.getPriceMticket());
				if (app.getUserInfo() != null) {
					result = netService.addDownloadOrder(order);
				}
				if (result == 1 || type == 2) {
					download(book.getName(), book.getAuthor(), type, book.getNo(), 0, book.getTxtPath());
				} else {
					Bundle bundle = new Bundle();
					Message msg = new Message();
					bundle.putString("msgStr", "下载失败，请查看是否有足够M币");
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * A new Message has what == 0, which is the case the handler turns into a toast.
	 */
	public synchronized void download(String title, String author, int source_type, int source_no, int file_type, String url) {
		Bundle bundle = new Bundle();
		Message msg = new Message();
		// 设置存储路径

		if (source_type == 0) {
			// Source type 0 downloads carry the user number as an extra query parameter.
			url += "&userNo=" + app.getUserNo();
		}

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// For example, title "A", source type 1 and number 42 give "A_1_42.temp" and
			// "A_1_42.txt". File type 2 is saved as "A.epub" instead.
			String tempFile = Paths.getDownloadingDirectoryPath() + title + "_" + source_type + "_" + source_no + ".temp";

			String bookFile = Paths.getDownloadingDirectoryPath() + title + "_" + source_type + "_" + source_no + ".txt";
			if (file_type == 2) {
				bookFile = Paths.getDownloadingDirectoryPath() + title + ".epub";
			}

			// 启动多线程文件下载。
			int taskId = 0;
			String downloadDir = Paths.getDownloadingDirectoryPath();
			// If the title makes either path resolve outside the download directory, no task is
			// started; taskId stays 0 and the failure message is sent.
			if (isInsideDirectory(downloadDir, tempFile) && isInsideDirectory(downloadDir, bookFile)) {
				taskId = downloader.startDownloadTask(url, tempFile, 3, new MyOnUpdateProgressListener());
			}
			if (taskId > 0) {
				bundle.putString("msgStr", title + " 已经加下载入列表进行下载。");
				msg.setData(bundle);
				handler.sendMessage(msg);
				// 获取正在下载任务对象
				DownloadTask task = downloader.getDownloadTask(taskId);
				// 添加一个正在下载的任务并返回添加的ID
				int mtaskID = mAppDao.addDownloadTask(title, author, taskId, source_type, source_no, file_type, task.getThreadCount(), task.getFileSize(), url, tempFile, bookFile);
				// Any older mapping to the same database id is cleared, so the id maps to just
				// this new manager task.
				removeTaskIdMapByTask_id(mtaskID);
				taskIdMap.put(taskId, mtaskID);
			} else {
				bundle.putString("msgStr", title + " 加入下载失败。");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} else {
			bundle.putString("msgStr", "SD卡不存在或写保护!");
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * download() and restartDownload() put a task's id only after the download has started; holding
	 * the same lock, the listener of a download that ends at once waits for it.
	 */
	private synchronized int registeredTaskId(int taskId) {
		return taskIdMap.get(taskId);
	}

	/**
	 * Canonical paths resolve ".." and links. The added separator keeps "/sd/dl" from accepting
	 * "/sd/dl2/x". If the paths cannot be resolved, the check answers false.
	 */
	private static boolean isInsideDirectory(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 继续下载
	 * 
	 * @param bookTask
	 */
	public void startDownloadBook(BookDownloadTask bookTask) {

		// 判断任务是否在队列中
		if (taskIdMap.containsValue(bookTask.id)) {

			// 获取正在下载任务对象
			DownloadTask task = getDownloadTask(bookTask.id);

			if (task != null) {
				// 判断任务是否在运行中
				try {
					if (!task.isRunning()) {
						downloader.resumeDownloadTask(task.getId());
					}
				} catch (Exception e) {

				}
			} else {
				restartDownload(bookTask);
			}
		} else {

			restartDownload(bookTask);
		}
	}

	/**
	 * 删除下载任务 与文件 不提示
	 * 
	 * @param bookTask
	 */
	public void deleteDownloadBook(BookDownloadTask bookTask) {

		// 删除下载中的图书
		if (taskIdMap.containsValue(bookTask.id)) {

			// 获取正在下载图书对象
			DownloadTask task = getDownloadTask(bookTask.id);
			// 移动图书中 删除
			if (task != null) {
				try {
					downloader.removeDownloadTask(task.getId());
				} catch (Exception e) {

				}
			}
		}

		// 删除队列中相应图书
		removeTaskIdMapByTask_id(bookTask.id);

		// 删除临时文件
		new File(bookTask.temp_file_path).delete();
		intent.setAction("updateDownloadManegerList");

		app.sendBroadcast(intent);

		// 删除数据库中数据
		mAppDao.deleteDownloadTaskByTaskId(bookTask.id);
	}

	/**
	 * 删除队列中相应图书
	 * 
	 * @param task_id
	 */
	public void removeTaskIdMapByTask_id(int task_id) {
		// Reverse lookup: every key whose mapped database id equals task_id is removed through the
		// iterator.
		Iterator<Integer> keys = taskIdMap.keySet().iterator();
		while (keys.hasNext()) {
			Integer key = keys.next();
			Integer mappedTaskId = taskIdMap.get(key);
			if (mappedTaskId.intValue() == task_id) {
				keys.remove();
				taskIdMap.remove(key);
			}
		}
	}

	/**
	 * 重新恢复下载 （下载列表中无此图书）
	 * 
	 * @param bookTask
	 */
	public synchronized void restartDownload(BookDownloadTask bookTask) {

		// 删除队列中相应图书
		removeTaskIdMapByTask_id(bookTask.id);

		// 查出以下载的大小
		List<BookDownloadTaskThread> threadList = mAppDao.getDownloadedThreadByTaskId(bookTask.id);

		// Parallel arrays with one slot per saved thread. For example, rows (0,100) and (500,1000)
		// give begin {0,500} and end {100,1000}.
		long[] begin = new long[threadList.size()];
		long[] end = new long[threadList.size()];

		for (int i = 0; i < threadList.size(); i++) {
			BookDownloadTaskThread th = threadList.get(i);
			begin[i] = th.beginOffset;
			end[i] = th.endOffset;
		}

		DownloadTask task = new DownloadTask(bookTask.url,
				bookTask.temp_file_path, bookTask.file_size,
				bookTask.thread_count, new MyOnUpdateProgressListener(), begin, end, bookTask.progress);

		// The manager returns a fresh task id, which replaces the stale one in the map and the
		// database.
		int taskId = downloader.resumeDownloadTask(task);

		// 重新生成存入map并更新数据库
		taskIdMap.put(taskId, bookTask.id);

		mAppDao.updateDownloadTaskId(bookTask.id, taskId);
		intent.setAction("updateDownloadManegerList");
		app.sendBroadcast(intent);
	}

	public void stopAllDownloadBook() {
	}

	public void stopDownloadBook(BookDownloadTask task) {
		try {
			DownloadTask mtask = getDownloadTask(task.id);
			if (mtask != null) {
				downloader.stopDownloadTask(mtask.getId());
				mtask = downloader.getDownloadTask(mtask.getId());

				// Offsets and progress are saved with status 0 only once some bytes have arrived,
				// so restartDownload() can continue from them. Errors while stopping are ignored.
				if (mtask != null && mtask.getProgress() > 0) {

					long[] begin = mtask.getBeginOffsets();
					long[] end = mtask.getEndOffsets();

					List<BookDownloadTaskThread> taskThread = new ArrayList<BookDownloadTaskThread>();

					for (int i = 0; i < begin.length; i++) {
						BookDownloadTaskThread thread = new BookDownloadTaskThread();
						thread.beginOffset = begin[i];
						thread.endOffset = end[i];
						taskThread.add(thread);
					}

					mAppDao.saveDownloadTask(task.id, 0, mtask.getProgress(),
							mtask.getThreadCount(), mtask.getFileSize(),
							taskThread);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 从taskIdMap中获取DownloadTask
	 * 
	 * @param task_id
	 * @return
	 */
	public DownloadTask getDownloadTask(int task_id) {
		DownloadTask mtask = null;
		// Returns the first live manager task among the keys mapped to this database id, or null
		// if there is none.
		for (int key : app.getDownloadBookService().taskIdMap.keySet()) {
			int id = app.getDownloadBookService().taskIdMap.get(key);
			if (id != task_id) {
				continue;
			}
			mtask = downloader.getDownloadTask(key);
			if (mtask != null) {
				break;
			}
		}
		return mtask;
	}

	class MyOnUpdateProgressListener implements OnUpdateProgressListener {

		final long ts = System.currentTimeMillis();

		@Override
		public void onUpdateProgress(int taskId, long downloadedBytes,
				long totalBytes) {

			// Progress is broadcast only while the download manager screen is shown, tagged with
			// the database id rather than the manager id.
			if (app.isDownloadManegerIsShow()) {
				Intent intent = new Intent("downProgress");
				intent.putExtra("downloadedBytes", downloadedBytes);
				intent.putExtra("totalBytes", totalBytes);
				intent.putExtra("taskId", taskIdMap.get(taskId));
				app.sendBroadcast(intent);
			}
		}

		@Override
		public void onComplete(int taskId, long downloadedBytes, long totalBytes) {

			int mtaskID = registeredTaskId(taskId);

			// The task is marked done and unmapped before its file is finalized. File type 0 is
			// gunzipped into the final path, and types 1 and 2 are simply renamed. The list
			// refresh is broadcast even when the task row is missing.
			mAppDao.updateDownloadTaskStatus(mtaskID, 1);

			taskIdMap.remove(taskId);

			intent.setAction("updateDownloadManegerList");

			BookDownloadTask task = mAppDao
					.getBookDownloadedTaskById(mtaskID);

			if (task != null) {
				Bundle bundle = new Bundle();
				Message msg = new Message();
				bundle.putString("msgStr", task.title + " 下载完成。");
				msg.setData(bundle);
				if (task.file_type == 0) {
					FileUtil.untieGzip(task.temp_file_path, task.file_path);
					new File(task.temp_file_path).delete();
				} else if (task.file_type == 1 || task.file_type == 2) {
					new File(task.temp_file_path).renameTo(new File(task.file_path));
				}

				mAppDao.addBookcase(new Bookcase(task.file_path,task.source_no,task.title,task.author,0));

				app.sendBookShelfRefreshMessage();

				msg.what = 0;
				handler.sendMessage(msg);
			}
			app.sendBroadcast(intent);
		}

		/**
		 * 错误
		 */
		@Override
		public void onError(int taskId) {
			// The failed task is unmapped and removed from the manager. A toast is shown with the
			// title, or with an empty text when the row is missing.
			int mtaskID = registeredTaskId(taskId);
			taskIdMap.remove(taskId);
			try {
				downloader.removeDownloadTask(taskId);
			} catch (Exception e) {
			}

			BookDownloadTask task = mAppDao.getBookDownloadedTaskById(mtaskID);

			Bundle bundle = new Bundle();
			Message msg = new Message();
			if (task != null) {
				bundle.putString("msgStr", task.title + " 下载失败。");
			} else {
				bundle.putString("msgStr", "");
			}
			msg.setData(bundle);
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created with the service, so it is bound to the looper of the thread that builds the
	 * service. Only what == 0 produces a toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();

			switch (msg.what) {
			case 0:
				app.showToastMsg(bundle.getString("msgStr"));
				break;
			default:
				break;
			}

		}
	};

	public MultiThreadDownloadManager getDownloader() {
		return downloader;
	}

	/**
	 * Keys already in taskIdMap refer to ids of the previous manager.
	 */
	public void setDownloader(MultiThreadDownloadManager downloader) {
		this.downloader = downloader;
	}

}
