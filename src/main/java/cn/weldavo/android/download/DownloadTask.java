/*
 * Holds the state of one multi-threaded download: source URL, destination file, size, thread
 * count, listener and the per-thread begin and end offsets. The first constructor describes a new
 * download with a known id that counts as running. The second rebuilds a saved download from its
 * offsets and progress, starts not running and leaves the id at 0 until setId() is called.
 */
package cn.weldavo.android.download;

/**
 * 下载器对象封装
 */
public class DownloadTask {

	private int id;
	private String url;
	private String destFile;
	private long fileSize;
	private int threadCount;
	private OnUpdateProgressListener progressListener;
	/**
	 * Indexed per thread, like beginOffsets and endOffsets, which are parallel arrays where slot i
	 * is thread i's current begin and end byte.
	 */
	private Downloader[] downloaders;
	private boolean running;
	/**
	 * Public and also exposed by getter and setter, so it can be changed either way.
	 */
	public long progress;
	private long[] beginOffsets, endOffsets;

	public DownloadTask(int id, String url, String destFile, int initThreadCount, OnUpdateProgressListener progressListener) {
		this.id = id;
		this.url = url;
		this.destFile = destFile;
		this.threadCount = initThreadCount;
		this.progressListener = progressListener;
		this.running = true;
	}

	public DownloadTask(String url, String destFile, long fileSize, int threadCount, OnUpdateProgressListener progressListener, long[] beginOffsets, long[] endOffsets, long progress) {
		this.url = url;
		this.destFile = destFile;
		this.fileSize = fileSize;
		this.threadCount = threadCount;
		this.progressListener = progressListener;
		this.beginOffsets = beginOffsets;
		this.endOffsets = endOffsets;
		this.progress = progress;
		this.running = false;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDestFile() {
		return destFile;
	}

	public void setDestFile(String destFile) {
		this.destFile = destFile;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public OnUpdateProgressListener getProgressListener() {
		return progressListener;
	}

	public void setProgressListener(OnUpdateProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public Downloader[] getDownloaders() {
		return downloaders;
	}

	public void setDownloaders(Downloader[] downloaders) {
		this.downloaders = downloaders;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long[] getBeginOffsets() {
		return beginOffsets;
	}

	public long[] getEndOffsets() {
		return endOffsets;
	}

	public void setBeginOffsets(long[] beginOffsets) {
		this.beginOffsets = beginOffsets;
	}

	public void setEndOffsets(long[] endOffsets) {
		this.endOffsets = endOffsets;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
