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

	/**
	 * Runs one statement; false when it fails.
	 */
	protected boolean executeUpdate(String sql) {
		// execSQL with bind arguments rejects a null array, so an empty one is passed.
		return executeBoundUpdate(sql, new Object[0]);
	}

	/**
	 * True when the query gives at least one row.
	 */
	protected boolean checkExists(String sql) {
		// The fetcher ignores the row; any non-null result means a first row exists. A failed
		// query also gives false.
		return getEntity(sql, cur -> Boolean.TRUE) != null;
	}

	/**
	 * Every row, mapped by the fetcher; an empty list when there is none or the query fails.
	 */
	protected <T> List<T> getFetcherList(String sql, DBFetcher<T> fetcher) {
		return queryBoundList(sql, null, fetcher);
	}

	/**
	 * The first row, mapped by the fetcher; null when there is none or the query fails.
	 */
	protected <T> T getEntity(String sql, DBFetcher<T> fetcher) {
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(sql, null);
			// Only the first row is read; any further rows are ignored.
			return cur.moveToFirst() ? fetcher.fetch(cur) : null;
		} catch (Exception ex) {
			Log.e("getEntity Error", ex.getMessage(), ex);
			return null;
		} finally {
			// The cursor is still null when rawQuery itself threw.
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
		// An empty result, a failure and a stored 0 or NULL all give 0.
		Long value = getEntity(sql, cur -> cur.getLong(0));
		return value == null ? 0 : value;
	}

	/**
	 * Runs the statement the operator makes for each item, all in one transaction.
	 */
	protected <T> void executeTranUpdate(List<T> items, DBOperator<T> operator) {
		// Null or empty input returns before the database is opened.
		if (items == null || items.isEmpty()) {
			return;
		}
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			dataBase.beginTransaction();
			for (T item : items) {
				dataBase.execSQL(operator.gen(item));
			}
			// A failing statement skips this line, so endTransaction rolls back the whole batch;
			// the failure is only logged.
			dataBase.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("executeTranUpdate Error", ex.getMessage(), ex);
		} finally {
			// The transaction must end before the database is closed.
			dataBase.endTransaction();
			dataBase.close();
		}
	}

	protected <T> void executeTranUpdate(T[] items, DBOperator<T> operator) {
		if (items != null) {
			executeTranUpdate(java.util.Arrays.asList(items), operator);
		}
	}

	protected boolean executeBoundUpdate(String sql, Object[] args) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			dataBase.execSQL(sql, args);
			return true;
		} catch (Exception ex) {
			Log.e("executeBoundUpdate Error", ex.getMessage(), ex);
			return false;
		} finally {
			dataBase.close();
		}
	}

	protected <T> List<T> queryBoundList(String sql, String[] args, DBFetcher<T> fetcher) {
		List<T> list = new ArrayList<T>();
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(sql, args);
			while (cur.moveToNext()) {
				list.add(fetcher.fetch(cur));
			}
		} catch (Exception ex) {
			// Rows mapped before a failure stay in the returned list.
			Log.e("queryBoundList Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
		return list;
	}
}
