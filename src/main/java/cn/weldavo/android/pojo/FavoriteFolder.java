/*
 * Plain record of a favorite folder: an id, a display name and a path.
 */
package cn.weldavo.android.pojo;

public class FavoriteFolder {
	public int id;
	public String name;
	public String path;
}
