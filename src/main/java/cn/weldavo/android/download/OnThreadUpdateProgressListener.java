package cn.weldavo.android.download;

/**
 * 下载更新进度的回调接口
 */
public interface OnThreadUpdateProgressListener {
	/**
	 * 进度更新
	 * 
	 * @param lastDownloadedBytes
	 *            　下载的进度
	 */
	void onUpdateProgress(long lastDownloadedBytes);
}
