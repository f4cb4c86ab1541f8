/*
 * Package-private interface that maps an Android database Cursor to one value of type T.
 */
package cn.weldavo.android.db;

import android.database.Cursor;

interface DBFetcher<T> {

	public T fetch(Cursor cursor);

}
