package cn.weldavo.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 固定大小的线程池
 */
public class TaskExecutor {
	private final ExecutorService mExecutor;

	public TaskExecutor(int threadCount) {
		// threadCount must be positive, or this throws. Tasks beyond the thread count wait in an
		// unbounded queue.
		mExecutor = Executors.newFixedThreadPool(threadCount);
	}

	public void executeTask(Runnable task) {
		// After shutdown this throws RejectedExecutionException.
		mExecutor.execute(task);
	}

	/**
	 * Running tasks finish; no new task is accepted afterwards.
	 */
	public void shutdown() {
		mExecutor.shutdown();
	}
}
