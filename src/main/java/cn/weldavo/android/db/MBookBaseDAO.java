package cn.weldavo.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Query helpers for the DAOs. Each call opens the database from mDBHelper and closes it again, as
 * the DAO methods do.
 */
public abstract class MBookBaseDAO {

	protected MbookDBHelper mDBHelper;

	protected MBookBaseDAO() {
	}

	/**
	 * Runs one statement; false when it fails.
	 */
	protected boolean executeUpdate(String sql) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			dataBase.execSQL(sql);
			return true;
		} catch (Exception ex) {
			Log.e("executeUpdate Error", ex.getMessage(), ex);
			return false;
		} finally {
			dataBase.close();
		}
	}

	/**
	 * True when the query gives at least one row.
	 */
	protected boolean checkExists(String sql) {
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(sql, null);
			return cur.moveToFirst();
		} catch (Exception ex) {
			Log.e("checkExists Error", ex.getMessage(), ex);
			return false;
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
	}

	/**
	 * Every row, mapped by the fetcher; an empty list when there is none or the query fails.
	 */
	protected <T> List<T> getFetcherList(String sql, DBFetcher<T> fetcher) {
		List<T> list = new ArrayList<T>();
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(sql, null);
			while (cur.moveToNext()) {
				list.add(fetcher.fetch(cur));
			}
		} catch (Exception ex) {
			Log.e("getFetcherList Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
		return list;
	}

	/**
	 * The first row, mapped by the fetcher; null when there is none or the query fails.
	 */
	protected <T> T getEntity(String sql, DBFetcher<T> fetcher) {
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(sql, null);
			return cur.moveToFirst() ? fetcher.fetch(cur) : null;
		} catch (Exception ex) {
			Log.e("getEntity Error", ex.getMessage(), ex);
			return null;
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
	}

	/**
	 * The first column of the first row; 0 when there is none or the query fails.
	 */
	protected long getLongValue(String sql) {
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(sql, null);
			return cur.moveToFirst() ? cur.getLong(0) : 0;
		} catch (Exception ex) {
			Log.e("getLongValue Error", ex.getMessage(), ex);
			return 0;
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
	}

	/**
	 * Runs the statement the operator makes for each item, all in one transaction.
	 */
	protected <T> void executeTranUpdate(List<T> items, DBOperator<T> operator) {
		if (items == null || items.isEmpty()) {
			return;
		}
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			dataBase.beginTransaction();
			for (T item : items) {
				dataBase.execSQL(operator.gen(item));
			}
			dataBase.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("executeTranUpdate Error", ex.getMessage(), ex);
		} finally {
			dataBase.endTransaction();
			dataBase.close();
		}
	}

	protected <T> void executeTranUpdate(T[] items, DBOperator<T> operator) {
		if (items != null) {
			executeTranUpdate(java.util.Arrays.asList(items), operator);
		}
	}
}
