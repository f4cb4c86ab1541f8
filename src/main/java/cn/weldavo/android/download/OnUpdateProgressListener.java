package cn.weldavo.android.download;

/**
 * 下载更新进度的回调接口
 */
public interface OnUpdateProgressListener {
	/**
	 * 下载进度更新
	 * 
	 * @param taskId
	 *            　下载任务ID
	 * @param totalDownloadedBytes
	 *            　总共下载的进度
	 * @param fileSize
	 *            　下载文件总大小
	 */
	void onUpdateProgress(int taskId, long totalDownloadedBytes, long fileSize);

	/**
	 * 下载完成
	 * 
	 * @param taskId
	 *            　下载任务ID
	 * @param totalDownloadedBytes
	 *            　总共下载的进度
	 * @param fileSize
	 *            　下载文件总大小
	 */
	void onComplete(int taskId, long totalDownloadedBytes, long fileSize);

	/**
	 * 下载失败
	 * 
	 * @param taskId
	 *            　下载任务ID
	 */
	void onError(int taskId);

}
