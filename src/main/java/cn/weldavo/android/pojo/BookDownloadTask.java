/*
 * Plain mutable record describing one book download: where the file is written, its URL, how many
 * threads fetch it, its status and how far it has got.
 */
package cn.weldavo.android.pojo;

public class BookDownloadTask {
	public int id;
	public int source_type;
	public int source_no;
	public String file_path;
	public String temp_file_path;
	public String title;
	public String author;
	public int file_type;
	public String url;
	public int status;
	public int thread_count;
	public String create_time;
	public long file_size;
	public long progress;
	public int task_id;
}
