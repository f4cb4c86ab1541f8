/*
 * Preloads chapters in the background, after the one being read. A LinkedHashMap keyed by chapter
 * id, in list order, holds each chapter's task state. runNextChapterTask queues a SelfRunnable
 * that walks forward from the next chapter, executing tasks until the extractor's preload count is
 * reached. Subclasses fetch chapters in chapterTaskExecute and provide mExtractor, which this
 * class reads but never assigns. Each new runnable flags the previous one to stop, and
 * startAutoPayment makes the next run retry failed later chapters.
 */
package cn.weldavo.android.doc;

import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.StringUtil;
import cn.weldavo.android.utils.TaskExecutor;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ChapterPreloader {
	protected ChapterExtractor mExtractor;
	protected MbookReaderApplication mApp;
	protected TaskExecutor mTaskExecutor = new TaskExecutor(3);
	/**
	 * chapterId / ChapterTask
	 */
	protected Map<Long,ChapterTask> mChapterTaskList;
	protected Bookcase mBookInfo;
	private SelfRunnable mRunnable;
	protected String mBookDirectoryPath;
	
	private boolean isStartAutoPayment;
	
	public ChapterPreloader(Bookcase bookInfo, MbookReaderApplication apps) {
		mBookInfo = bookInfo;
		mApp = apps;
		mBookDirectoryPath = Paths.getCacheDirectorySubFolderPath(mBookInfo.id);
	}

	/**
	 * Rebuilds the map, with list order as key order and each task holding its list position. A
	 * duplicate id keeps its first place in the order but takes the later index. Lookups below
	 * need this to have run once, since the map is created here.
	 */
	public void resetChapterTaskList(List<BookChapter> chapterList) {
		if (mChapterTaskList == null) {
			mChapterTaskList = new LinkedHashMap<Long, ChapterTask>(chapterList == null ? 2 : chapterList.size());
		} else {
			mChapterTaskList.clear();
		}
		if (chapterList != null) {
			for (int index = 0; index < chapterList.size(); index++) {
				BookChapter chapter = chapterList.get(index);
				mChapterTaskList.put(chapter.getOnlineChapter(), new ChapterTask(chapter.getOnlineChapter(), index));
			}
		}
	}
	
	/**
	 * Linear scan in list order. For ids [11, 12, 13], 12 gives 13, while 13 or an unknown id
	 * gives 0, which callers read as no next chapter.
	 */
	public long getNextChapterId(long chapterId) {
		Iterator<Long> iter = mChapterTaskList.keySet().iterator();
		while (iter.hasNext()) {
			Long key = iter.next();
			if (key.longValue() == chapterId) {
				if (iter.hasNext()) {
					return iter.next();
				}
				break;
			}
		}
		return 0;
	}
	
	/**
	 * Preloading starts at the chapter after the given one. A run is skipped only while that
	 * chapter is executing. Otherwise the previous runnable is flagged to stop and a new one is
	 * queued on the three-thread executor.
	 */
	public void runNextChapterTask(long chapterId) {
		if (chapterId == 0 || mExtractor.getPreloadQuantify() == 0) {
			return;
		}
		
		long nextChapterId = getNextChapterId(chapterId);
		if (nextChapterId != 0) {
			ChapterTask task = mChapterTaskList.get(nextChapterId);
			if (task.executeState != ChapterTask.STATE_EXECUTING) {
				if (mRunnable != null) mRunnable.cancelFlag = true;
				mRunnable = new SelfRunnable(task.chapterId);
				mTaskExecutor.executeTask(mRunnable);
			}
		}
	}
	
	public void startAutoPayment() {
		isStartAutoPayment = true;
	}
	
	/**
	 * Uses up the auto-payment flag once. Every task after the given chapter that failed goes back
	 * to not executed, so the new run retries it instead of counting it.
	 */
	private synchronized void makeLaterChapterTaskNotExecute(long chapterId) {
		if (isStartAutoPayment) {
			isStartAutoPayment = false;
			Iterator<Long> iter = mChapterTaskList.keySet().iterator();
			while(iter.hasNext()) {
				Long key = iter.next();
				if (key.longValue() == chapterId) {
					while(iter.hasNext()) {
						ChapterTask task = mChapterTaskList.get(iter.next());
						if (task.executeState == ChapterTask.STATE_EXECUTE_FAILURE) {
							task.executeState = ChapterTask.STATE_NOT_EXECUTE;
						}
					}
				}
			}
		}
	}
	
	public boolean chapterTaskIsExecuting(long chapterId) {
		ChapterTask task = mChapterTaskList.get(chapterId);
		return task != null && task.executeState == ChapterTask.STATE_EXECUTING;
	}
	
	public boolean chapterTaskIsExecuted(long chapterId) {
		ChapterTask task = mChapterTaskList.get(chapterId);
		return task != null && task.isExecuted();
	}
	
	public boolean chapterTaskIsSuccessful(long chapterId) {
		ChapterTask task = mChapterTaskList.get(chapterId);
		return task != null && task.executeState == ChapterTask.STATE_EXECUTE_SUCCESS;
	}
	
	public void shutdown() {
		if (mRunnable != null) mRunnable.cancelFlag = true;
		mTaskExecutor.shutdown();
	}

	protected abstract String chapterTaskExecute(long chapterId, int chapterIndex);
	
	private class ChapterTask {
		static final int STATE_NOT_EXECUTE = 0;
		static final int STATE_EXECUTING = 1;
		static final int STATE_EXECUTE_FAILURE = 2;
		static final int STATE_EXECUTE_SUCCESS = 3;
		
		long chapterId;
		int chapterIndex;
		int executeState;
		
		ChapterTask(long chapterId, int chapterIndex) {
			this.chapterId = chapterId;
			this.chapterIndex = chapterIndex;
		}
		
		/**
		 * Synchronized per task, so two runnables cannot fetch the same chapter at once. An
		 * existing chapter file of at least 100 bytes counts as success without calling
		 * chapterTaskExecute.
		 */
		private synchronized boolean execute() {
			if (!isExecuted()) {
				executeState = STATE_EXECUTING;
				File chapterFile = new File(mBookDirectoryPath + StringUtil.intToLessthanLength(chapterIndex, 3));
				if (!(chapterFile.length() >= 100 || ChapterExtractor.EXTRACT_STATE_SUCCESSFUL.equals(chapterTaskExecute(chapterId, chapterIndex)))) {
					executeState = STATE_EXECUTE_FAILURE;
					return false;
				}
				executeState = STATE_EXECUTE_SUCCESS;
			}
			return true;
		}
		
		/**
		 * Failure counts as executed, so runTask steps over failed chapters without retrying them.
		 */
		boolean isExecuted() {
			return executeState == STATE_EXECUTE_FAILURE || executeState == STATE_EXECUTE_SUCCESS;
		}
	}
	
	private class SelfRunnable implements Runnable {
		boolean cancelFlag;
		long chapterId;
		private int executedCount;
		
		SelfRunnable(long chapterId){
			this.chapterId = chapterId;
		}
		
		/**
		 * The start chapter is reset to not executed, so it is always attempted again, even after
		 * an earlier failure.
		 */
		@Override
		public void run() {
			ChapterTask task = mChapterTaskList.get(chapterId);
			task.executeState = ChapterTask.STATE_NOT_EXECUTE;
			makeLaterChapterTaskNotExecute(chapterId);
			//从该章节起预读，直到达到预读数量或最后一章
			runTask(task);
		}
		
		/**
		 * Counts executed tasks from the start chapter. Stops when the count equals the preload
		 * quantity, at the last chapter, on cancellation, or when an execute fails. With quantity
		 * 2 starting at B: B executes and is counted as 1, C executes and is counted as 2, so the
		 * result is true. cancelFlag is checked only between steps, so a fetch already in progress
		 * finishes.
		 */
		boolean runTask(ChapterTask task) {
			if (cancelFlag) {
				return false;
			}
			if (task.isExecuted()) {
				if (++executedCount == mExtractor.getPreloadQuantify()) {
					return true;
				}
				long nextChapterId = getNextChapterId(task.chapterId);
				return nextChapterId != 0 && runTask(mChapterTaskList.get(nextChapterId));
			}
			else return task.execute()&&runTask(task);
		}
	}
}
