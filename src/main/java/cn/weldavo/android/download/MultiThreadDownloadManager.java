/*
 * Downloads an HTTP file on two fixed thread pools: a task pool whose callables find the file size
 * with a raw HEAD request over a socket, split the file into byte ranges and wait on the segment
 * downloaders, and a worker pool that runs those downloaders. Tasks share three structures keyed
 * by an integer id or URL: task entities, task futures, and the set of active URLs, which refuses
 * a second task for the same URL until the first is removed. Stopping cancels the task future and
 * stops its downloaders, optionally saving offsets for a later resume. Completion or failure
 * removes the task.
 */
package cn.weldavo.android.download;

import cn.weldavo.android.utils.FileUtil;
import cn.weldavo.android.utils.MiscUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 多线程文件下载管理类
 */
public class MultiThreadDownloadManager {
	/** 每个下载任务的最少下载字节数 */
	private static int MIN_BYTES = 1024 * 100;
	/** 任务线程数 */
	private static final int TASK_EXECUTOR_THREAD_COUNT = 10;
	/** 下载线程数 */
	private static final int DOWNLOADER_EXECUTOR_THREAD_COUNT = 25;
	/** 用于处理下载任务的线程池 */
	private ExecutorService mTaskExecutor = null;
	/** 用于下载文件的线程池 */
	private ExecutorService mWorkerExecutor = null;
	/** 存储下载任务 */
	private final ConcurrentHashMap<Integer, DownloadTask> mTaskMap = new ConcurrentHashMap<Integer, DownloadTask>();
	/** 存储任务执行结果 */
	private final ConcurrentHashMap<Integer, Future<Void>> mTaskFutureMap = new ConcurrentHashMap<Integer, Future<Void>>();
	/**
	 * Static, so socket creation in openSocket is serialized across every manager instance, not
	 * just this one.
	 */
	private static final Object lock = new Object();

	/** 任务ID */
	volatile int mTaskId = 0;

	/** 正在下载的URL */
	private Set<String> mCurUrlSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * 构造方法
	 * 
	 */
	public MultiThreadDownloadManager() {
		// The task pool bounds how many tasks can be sizing and waiting at once; the worker pool
		// bounds concurrent segment downloads summed over all tasks.
		mTaskExecutor = Executors.newFixedThreadPool(TASK_EXECUTOR_THREAD_COUNT);
		mWorkerExecutor = Executors.newFixedThreadPool(DOWNLOADER_EXECUTOR_THREAD_COUNT);
	}

	/**
	 * Same as the default constructor but with caller-chosen pool sizes, which must be positive
	 * for Executors.newFixedThreadPool.
	 */
	public MultiThreadDownloadManager(int taskThreadCount, int downloadThreadCount) {
		mTaskExecutor = Executors.newFixedThreadPool(taskThreadCount);
		mWorkerExecutor = Executors.newFixedThreadPool(downloadThreadCount);
	}

	/**
	 * 停止线程池及管理类
	 * 
	 */
	public void shutdown() {
		// Stops new submissions only; running tasks and downloaders keep going and nothing waits
		// for them here.
		mTaskExecutor.shutdown();
		mWorkerExecutor.shutdown();
	}

	/**
	 * 下载远程文件并保存到本地
	 * 
	 * @param url
	 *            　远程URL
	 * @param destFile
	 *            　本地保存路径
	 * @param threadCount
	 *            　下载线程数
	 * @param progressListener
	 *            　下载进度更新回调接口
	 * @return 返回下载任务ID
	 */
	public synchronized int startDownloadTask(final String url, final String destFile, final int threadCount,
			final OnUpdateProgressListener progressListener) {
		// Checked before any state changes, so a rejected call leaves the maps and the id counter
		// untouched.
		if (mCurUrlSet.contains(url)) {
			throw new IllegalArgumentException("duplicate url.");
		}
		final int taskId = ++mTaskId;
		DownloadTask task = new DownloadTask(taskId, url, destFile, threadCount, progressListener);
		task.setRunning(true);
		mTaskMap.put(taskId, task);

		// The URL stays in the set while the task is merely stopped; only removeDownloadTask frees
		// it.
		mCurUrlSet.add(url);

		Future<Void> taskFuture = mTaskExecutor.submit(new Callable<Void>() {
			public Void call() {
				try {
					URI uri = new URI(FileUtil.normalizeUrl(url));
					long fileSize = getFileSize(uri);
					task.setFileSize(fileSize);
					// A stopDownloadTask during the size lookup cancels this future and interrupts
					// the thread, so no downloaders are created.
					if (!Thread.currentThread().isInterrupted()) {
						downloadFile(taskId, task, uri, progressListener);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					if (progressListener != null) {
						progressListener.onError(taskId);
					}
				}
				return null;
			}
		});

		// Stored after submission, so a stop issued before this put finds no future to cancel.
		mTaskFutureMap.put(taskId, taskFuture);

		return taskId;
	}

	/**
	 * 重新下载
	 * 
	 * @param task
	 *            　下载任务实体
	 */
	private void redownload(final DownloadTask task) {
		Future<Void> taskFuture = mTaskExecutor.submit(new Callable<Void>() {
			public Void call() {
				try {
					URI uri = new URI(FileUtil.normalizeUrl(task.getUrl()));
					// A size of 0 means no lookup succeeded yet; a stored -1 (unknown) or positive
					// size is reused without another request.
					if (task.getFileSize() == 0) {
						long fileSize = getFileSize(uri);
						task.setFileSize(fileSize);
					}
					if (!Thread.currentThread().isInterrupted()) {
						downloadFile(task.getId(), task, uri, task.getProgressListener());
					}

				} catch (Exception ex) {
					ex.printStackTrace();
					if (task.getProgressListener() != null) {
						task.getProgressListener().onError(task.getId());
					}
				}
				return null;
			}
		});

		// Takes the same monitor as getTaskFuture, replacing any earlier future stored under this
		// id.
		synchronized (mTaskFutureMap) {
			mTaskFutureMap.put(task.getId(), taskFuture);
		}
	}

	/**
	 * 下载远程文件
	 * 
	 * @param taskId
	 *            　下载任务ID
	 * @param task
	 *            　下载任务实体
	 * @param uri
	 *            远程URL
	 * @param progressListener
	 *            　下载进度更新回调接口
	 */
	private void downloadFile(int taskId, final DownloadTask task, URI uri,
			final OnUpdateProgressListener progressListener) {
		FileWriter fileWriter = null;
		long fileSize;
		try {
			fileSize = task.getFileSize();
			// 监听多线程的进度更新情况
			OnThreadUpdateProgressListener threadProgressListener = new OnThreadUpdateProgressListener() {
				// Every downloader of the task shares this listener, which adds each reported
				// delta to the task total before forwarding the total and file size.
				public void onUpdateProgress(long lastDownloadedBytes) {
					task.progress += lastDownloadedBytes;
					if (progressListener != null) {
						progressListener.onUpdateProgress(task.getId(), task.progress, fileSize);
					}
				}
			};

			int threadCount = task.getThreadCount();
			// Split the size evenly by the requested thread count, e.g. 1,000,000 bytes over 4
			// threads gives 250,000 bytes per part. When the size is unknown (-1, or 0 when every
			// lookup failed) this value is unused because the download runs on one thread.
			long size = fileSize / task.getThreadCount();

			// 文件大小不能获取
			if (fileSize <= 0) {
				// With an unknown size the file is fetched as one stream, and downloader offsets
				// -1, -1 below mark an unranged request.
				threadCount = 1;
			} else {
				// Example: 250,000 bytes on 4 threads gives parts of 62,500, below MIN_BYTES, so
				// each part becomes 102,400 and threadCount becomes ceil(250,000 / 102,400) = 3.
				if (size < MIN_BYTES) {
					size = MIN_BYTES;
					threadCount = (int) Math.ceil((float) fileSize / MIN_BYTES);
				}
			}

			task.setThreadCount(threadCount);

			fileWriter = new FileWriter(task.getDestFile());
			Downloader[] downloaders = task.getDownloaders();
			// A task that already holds downloaders reuses that array and its slots are
			// overwritten below.
			if (downloaders == null) {
				downloaders = new Downloader[threadCount];
			}

			// 将文件的下载大小平均分给每个线程
			if (fileSize > 0) {
				for (int i = 0; i < threadCount; i++) {
					long beginOffset = size * i;
					long endOffset;
					// Every part but the last spans exactly size bytes; the last absorbs the
					// remainder, e.g. with 3 parts of 102,400 over 250,000 bytes the ranges are
					// 0-102399, 102400-204799 and 204800-249999.
					if ((i + 1) < threadCount) {
						endOffset = beginOffset + size - 1;
					} else {
						endOffset = fileSize - 1;
					}
					downloaders[i] = new Downloader(uri, fileWriter, beginOffset, endOffset, threadProgressListener);
				}
			} else {
				// 一个线程下载
				downloaders[0] = new Downloader(uri, fileWriter, -1, -1, threadProgressListener);
			}

			// Returning here leaves the task without downloaders, which makes
			// resumeDownloadTask(int) start over through redownload.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			// Set before submitting so that a stop arriving while threads start can reach and stop
			// every downloader.
			task.setDownloaders(downloaders);

			// 启动下载线程
			for (Downloader downloader : downloaders) {
				downloader.setFuture(mWorkerExecutor.submit(downloader));
			}

			// Waits in array order; the first failed segment ends the task even though later
			// segments may still be running.
			for (Downloader downloader : downloaders) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				// 等待线程的完成状态
				boolean status = downloader.waitForItToComplete();
				if (!status) {
					// 停止下载线程; a failed task is dropped, which frees its URL
					removeDownloadTask(taskId);
					if (progressListener != null) {
						progressListener.onError(task.getId());
					}
					return;
				}
			}
			// Reported only after every segment returned success, with the accumulated progress as
			// the byte total.
			if (progressListener != null) {
				progressListener.onComplete(task.getId(), task.progress, fileSize);
			}

			removeDownloadTask(taskId);
		} catch (InterruptedException ex) {
			// Interruption and cancellation come from stopping the task, so they are logged
			// without calling onError.
			ex.printStackTrace();
		} catch (CancellationException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (progressListener != null) {
				progressListener.onError(task.getId());
			}
		} finally {
			// Runs on every exit path, including the early returns after an interrupt.
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * 移出下载任务
	 * 
	 * @param taskId
	 *            　下载任务ID
	 */
	public void removeDownloadTask(int taskId) throws Exception {
		// Stops without saving offsets because the task is discarded right after.
		stopDownloadTask(taskId, false);
		// Same monitor as getDownloadTask, so a lookup never sees the task half removed; removing
		// the URL lets it be downloaded again.
		synchronized (mTaskMap) {
			DownloadTask task = mTaskMap.get(taskId);
			if (task != null) {
				mTaskMap.remove(taskId);
				mTaskFutureMap.remove(taskId);
				mCurUrlSet.remove(task.getUrl());
			}
		}
	}

	/**
	 * 停止下载任务
	 * 
	 * @param taskId
	 *            　下载任务ID
	 */
	public void stopDownloadTask(int taskId) throws Exception {
		// Keeps the task, its URL and its saved offsets registered so it can be resumed by id.
		stopDownloadTask(taskId, true);
	}

	/**
	 * 停止下载任务和下载线程
	 * 
	 * @param taskId
	 *            　下载任务ID
	 * @param isStoreStatus
	 *            是否维持下载的状态
	 */
	private void stopDownloadTask(int taskId, boolean isStoreStatus) throws Exception {
		Future<Void> taskFuture = getTaskFuture(taskId);
		if (taskFuture != null) {
			// If the task has already completed, calling cancel(...) has no
			// effect.
			// Otherwise, depending on the mayInterruptIfRunning flag, the
			// thread running
			// the task may be interrupted.
			taskFuture.cancel(true);
		}
		DownloadTask task = getDownloadTask(taskId);
		if (task != null) {
			// The downloaders run on the worker pool, not on the cancelled task thread, so each
			// must be stopped explicitly below.
			task.setRunning(false);
			Downloader[] downloaders = task.getDownloaders();
			if (downloaders != null) {
				if (isStoreStatus) {
					// Offset arrays are created lazily, sized by the thread count chosen in
					// downloadFile, and filled from each stopped downloader's current range for
					// resumeDownloadTask(DownloadTask).
					long[] beginOffsets = task.getBeginOffsets();
					if (beginOffsets == null) {
						beginOffsets = new long[task.getThreadCount()];
						task.setBeginOffsets(beginOffsets);
					}
					long[] endOffsets = task.getEndOffsets();
					if (endOffsets == null) {
						endOffsets = new long[task.getThreadCount()];
						task.setEndOffsets(endOffsets);
					}
					for (int i = 0; i < task.getThreadCount(); i++) {
						Downloader downloader = downloaders[i];
						downloader.stop();
						beginOffsets[i] = downloader.getBeginOffset();
						endOffsets[i] = downloader.getEndOffset();
					}
				} else {
					for (Downloader downloader : downloaders) {
						downloader.stop();
					}
				}
			}
		}
	}

	/**
	 * 继续下载
	 * 
	 * @param taskId
	 *            下载任务ID
	 */
	public void resumeDownloadTask(final int taskId) throws Exception {
		DownloadTask task = getDownloadTask(taskId);
		if (task == null) {
			throw new IllegalStateException("DownloadTask " + taskId + " does not exist.");
		}
		task.setRunning(true);
		// No downloaders means the stop came before they were registered, so sizing and splitting
		// are repeated from the start.
		if (task.getDownloaders() == null) {
			redownload(task);
		} else {
			FileWriter fileWriter = new FileWriter(task.getDestFile());
			// Without a known size a partial stream cannot be continued, so progress is reset, the
			// file deleted, and each downloader restarts unranged from -1.
			if (task.getFileSize() <= 0) {
				task.setProgress(0);
				fileWriter.deleteFile();
				for (Downloader d : task.getDownloaders()) {
					d.setFileWriter(fileWriter);
					d.setBeginOffset(-1);
				}
			} else {
				for (final Downloader d : task.getDownloaders()) {
					// A range download keeps each downloader's own offsets and only gets a new
					// writer, because the previous one was closed.
					d.setFileWriter(fileWriter);
				}
			}

			// Mirrors the submit-then-wait loop of downloadFile but reuses the existing Downloader
			// objects instead of building new ones.
			Future<Void> taskFuture = mTaskExecutor.submit(new Callable<Void>() {
				public Void call() {
					Downloader[] downloaders = task.getDownloaders();
					for (final Downloader d : downloaders) {
						d.setFuture(mWorkerExecutor.submit(d));
					}
					try {
						for (Downloader d : downloaders) {
							boolean status = d.waitForItToComplete();
							if (!status) {
								removeDownloadTask(taskId);
								if (task.getProgressListener() != null) {
									task.getProgressListener().onError(task.getId());
								}
								return null;
							}
						}
						if (task.getProgressListener() != null) {
							task.getProgressListener().onComplete(task.getId(), task.progress, task.getFileSize());
						}
						removeDownloadTask(taskId);
					} catch (Exception ex) {
						if (task.getProgressListener() != null) {
							task.getProgressListener().onError(task.getId());
						}
					}
					return null;
				}
			});

			synchronized (mTaskFutureMap) {
				mTaskFutureMap.put(task.getId(), taskFuture);
			}
		}
	}

	/**
	 * 继续下载
	 * 
	 * @param task
	 *            　下载任务实体
	 * @return 返回下载任务ID
	 */
	public synchronized int resumeDownloadTask(final DownloadTask task) {
		// Used for a task entity not registered with this manager; it receives a fresh id and its
		// URL is checked for duplicates like a new download.
		String url = task.getUrl();
		if (mCurUrlSet.contains(url)) {
			throw new IllegalArgumentException("duplicate url.");
		}
		final int taskId = ++mTaskId;
		mTaskMap.put(taskId, task);

		mCurUrlSet.add(url);

		task.setId(taskId);
		// Rebuilding from saved ranges needs both a size lookup that succeeded and offsets saved
		// by a stopping stop; otherwise everything is redone.
		if (task.getFileSize() == 0 || task.getBeginOffsets() == null) {
			redownload(task);
		} else {
			Future<Void> taskFuture = mTaskExecutor.submit(new Callable<Void>() {
				public Void call() {
					FileWriter fileWriter = null;
					try {
						URI uri = new URI(FileUtil.normalizeUrl(task.getUrl()));

						final OnUpdateProgressListener progressListener = task.getProgressListener();
						// Monitor the download progress of each thread.
						final long fileSize = task.getFileSize();
						OnThreadUpdateProgressListener threadProgressListener = new OnThreadUpdateProgressListener() {
							public void onUpdateProgress(long lastDownloadedBytes) {
								task.progress += lastDownloadedBytes;
								if (progressListener != null) {
									progressListener.onUpdateProgress(task.getId(), task.progress, fileSize);
								}
							}
						};
						fileWriter = new FileWriter(task.getDestFile());
						Downloader[] downloaders = new Downloader[task.getThreadCount()];

						// Assumes both saved offset arrays hold at least getThreadCount() entries,
						// as stopDownloadTask writes them.
						for (int i = 0; i < task.getThreadCount(); i++) {
							long beginOffset = task.getBeginOffsets()[i];
							long endOffset = task.getEndOffsets()[i];
							downloaders[i] = new Downloader(uri, fileWriter, beginOffset, endOffset,
									threadProgressListener);
						}
						if (Thread.currentThread().isInterrupted()) {
							return null;
						}
						task.setDownloaders(downloaders);

						for (Downloader downloader : downloaders) {
							downloader.setFuture(mWorkerExecutor.submit(downloader));
						}

						// Wait until download completes.
						for (Downloader downloader : downloaders) {
							if (Thread.currentThread().isInterrupted()) {
								return null;
							}
							boolean status = downloader.waitForItToComplete();
							if (!status) {
								removeDownloadTask(task.getId());
								if (progressListener != null) {
									progressListener.onError(task.getId());
								}
								return null;
							}
						}

						if (progressListener != null) {
							progressListener.onComplete(task.getId(), task.progress, fileSize);
						}

						removeDownloadTask(taskId);

					} catch (CancellationException ex) {
					} catch (Exception ex) {
						if (task.getProgressListener() != null) {
							task.getProgressListener().onError(task.getId());
						}
					} finally {
						if (fileWriter != null) {
							try {
								fileWriter.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
					return null;
				}
			});
			synchronized (mTaskFutureMap) {
				mTaskFutureMap.put(task.getId(), taskFuture);
			}
		}
		return taskId;
	}

	/**
	 * 取得远程文件的大小
	 * 
	 * @param uri
	 *            远程URL
	 * @return 文件大小，无法取得时返回-1，连接失败或被中断时返回0
	 */
	private long getFileSize(URI uri) throws Exception {
		// Stays 0 if all attempts throw, which the callers read as size not yet known.
		long size = 0;
		int count = 10;
		// Makes up to 10 attempts; count goes 9 down to 0, and break leaves the loop after the
		// first attempt that gets a reply.
		while (--count >= 0) {
			Socket socket = null;
			OutputStream os = null;
			InputStream is = null;
			try {
				socket = openSocket(uri);
				is = socket.getInputStream();
				os = socket.getOutputStream();
				StringBuilder buffer = MiscUtil.getThreadSafeStringBuilder().append("HEAD ")
						.append(FileUtil.normalizeUrl(uri.getPath()));
				if (uri.getQuery() != null)
					buffer.append('?').append(uri.getQuery());
				buffer.append(" HTTP/1.1\r\nHost: ").append(uri.getHost());
				if (uri.getPort() != -1)
					buffer.append(':').append(uri.getPort());
				buffer.append("\r\nConnection:close\r\nAccept: */*\n\n");

				os.write(buffer.toString().getBytes("utf-8"));
				os.flush();

				if (Thread.currentThread().isInterrupted()) {
					// Returns 0 rather than -1 so that a later redownload looks the size up again.
					return 0;
				}

				byte[] buff = FileUtil.getThreadSafeByteBuffer();
				// Only the bytes of this single read are searched, so a Content-Length header
				// outside them leaves the size unknown.
				int lenRead = is.read(buff);
				if (lenRead != -1) {
					String headers = new String(buff, 0, lenRead, "utf-8");
					headers = headers.toLowerCase();
					int startPos = headers.indexOf("content-length:");

					if (startPos != -1) {
						int endPos = headers.indexOf("\n", startPos);
						// Skips the 15 characters of "content-length:" and trims the value, e.g.
						// "content-length: 2048\r" yields 2048.
						size = Long.parseLong(headers.substring(startPos + 15, endPos).trim());
					}
				}

				// If server does not provide or fails to provide the file size
				// value, return -1.
				if (size == 0) {
					size = -1;
				}
				break;
			} catch (Exception ex) {
				// 连接失败时重试
			} finally {
				FileUtil.closeCloseable(os);
				FileUtil.closeCloseable(is);
				FileUtil.closeSocket(socket);
			}
		}

		return size;
	}

	/**
	 * 取得下载任务实体类
	 * 
	 * @param taskId
	 *            　下载任务ID
	 */
	public DownloadTask getDownloadTask(int taskId) {
		synchronized (mTaskMap) {
			return mTaskMap.get(taskId);
		}
	}

	/**
	 * 取得下载Future对象
	 * 
	 * @param taskId
	 *            　下载任务ID
	 */
	public Future<Void> getTaskFuture(int taskId) {
		synchronized (mTaskFutureMap) {
			return mTaskFutureMap.get(taskId);
		}
	}

	public static Socket openSocket(URI uri) throws Exception {
		synchronized (lock) {
			// Port 80 is used when the URI has no explicit port; the connection is a plain TCP
			// socket.
			return new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
		}
	}
}
