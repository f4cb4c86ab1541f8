/*
 * Plain record for one book upload, holding its file path, target bookcase id and descriptive text
 * fields.
 */
package cn.weldavo.android.pojo;

public class BookUploadTask {
	public int id;
	public String book_name;
	public String file_path;
	public int bookcase_id;
	public String create_time;
	public String author;
	public String label;
	public String bewrite;
}
