/*
 * Named category record with an id and a creation time; the no-argument constructor leaves every
 * field unset.
 */
package cn.weldavo.android.pojo;

public class BookSort {
	public int id;
	public String name;
	public String createTime;
	
	public BookSort(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public BookSort() {
		super();
	}
}
