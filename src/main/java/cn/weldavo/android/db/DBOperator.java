/*
 * Package-private interface that produces a String from a key of type T.
 */
package cn.weldavo.android.db;

interface DBOperator<T> {
	
	public String gen(T key);

}
