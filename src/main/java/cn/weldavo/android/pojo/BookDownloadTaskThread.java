/*
 * Offset range handled by one download thread, carrying the task_id of its task.
 */
package cn.weldavo.android.pojo;

public class BookDownloadTaskThread {
	public int id;
	public int task_id;
	public long beginOffset;
	public long endOffset;
}
