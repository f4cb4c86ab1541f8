/*
 * Keeps the reader's local data in SQLite through one shared DAO instance: bookcase rows with
 * their chapters, bookmarks and cache folders, favorite folders and sorts, remote category lists,
 * upload and download tasks with their per-thread byte ranges, reading statistics, chapter orders,
 * share tokens and fee accounts. init must run once before get returns anything, and every method
 * then opens a database from the same helper, runs its statements and usually closes it in a
 * finally block. Failures are mostly logged and turned into a default result such as false, 0,
 * null or an empty builder. Bookcase queries all repeat one column list that BOOKCASE_FETCHER
 * reads by position. Deleting a book or turning it into an online book also clears its bookmarks,
 * chapter rows and cache subfolder through deleteBookmarkAndChapter.
 */
package cn.weldavo.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import cn.weldavo.android.pojo.BookChapter;
import cn.weldavo.android.pojo.BookDownloadTask;
import cn.weldavo.android.pojo.BookDownloadTaskThread;
import cn.weldavo.android.pojo.BookSort;
import cn.weldavo.android.pojo.BookUploadTask;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.pojo.Bookmark;
import cn.weldavo.android.pojo.FavoriteFolder;
import cn.weldavo.android.pojo.ReadingStatistics;
import cn.weldavo.android.pojo.ReadingStatistics.StatisticDataSet;
import cn.weldavo.android.pojo.ReadingStatistics.StatisticResult;
import cn.weldavo.android.pojo.SPFeeAccount;
import cn.weldavo.android.pojo.ShareUserToken;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookType;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.BookTypeList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterOrder;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ChapterOrderList;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf.ProStatisticResult;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.utils.FileUtil;
import cn.weldavo.android.utils.Paths;
import cn.weldavo.android.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Single DAO over the app database; the other parts of the reader reach it through get after init,
 * and it inherits mDBHelper and the query helpers from MBookBaseDAO.
 */
public class MbookAppDAO extends MBookBaseDAO {

	/**
	 * Private, so the only instance is the one init creates; the helper stored here is the source
	 * of every database handle this class opens.
	 */
	private MbookAppDAO(MbookDBHelper dbHelper) {
		super();
		mDBHelper = dbHelper;
	}

	/**
	 * Null until init runs, then never replaced.
	 */
	private static MbookAppDAO mInstance;

	/**
	 * Returns null before init; it never creates the instance itself.
	 */
	public synchronized static MbookAppDAO get() {
		return mInstance;
	}

	/**
	 * Creates the instance only when none exists yet, so a later call with a different Context
	 * keeps the first helper.
	 */
	public static void init(Context ctx) {
		if (mInstance == null) {
			mInstance = new MbookAppDAO(new MbookDBHelper(ctx));
		}
	}

	/**
	 * The database of the DAO's own helper, for the first start's seeding, so that one helper
	 * creates the database; the caller closes it.
	 */
	public SQLiteDatabase getWritableDatabase() {
		return mDBHelper.getWritableDatabase();
	}

	/**
	 * Reads columns by index in the order _id, file_path, book_no, out_book_no, book_name, author,
	 * cover_image_name, last_read_time, create_time, reading_begin_position,
	 * reading_chapter_index, reading_progress, read_state, sort, source_flag. Every bookcase
	 * select here lists exactly those columns in that order, so changing one without the other
	 * puts values in the wrong fields.
	 */
	private DBFetcher<Bookcase> BOOKCASE_FETCHER = new DBFetcher<Bookcase>() {
		@Override
		public Bookcase fetch(Cursor c) {
			Bookcase b = new Bookcase();
			b.id = c.getInt(0);
			b.filePath = c.getString(1);
			b.bookNo = c.getInt(2);
			b.outBookNo = c.getInt(3);
			b.bookName = c.getString(4);
			b.author = c.getString(5);
			b.coverImageName = c.getString(6);
			b.lastReadTime = c.getString(7);
			b.createTime = c.getString(8);
			b.readingBeginPosition = c.getLong(9);
			b.readingChapterIndex = c.getInt(10);
			b.readingProgress = c.getInt(11);
			b.readState = c.getInt(12);
			b.sort = c.getInt(13);
			b.sourceFlag = c.getInt(14);
			return b;
		}
	};

	/**
	 * Inserts one bookcase row and returns its new _id, or 0 when anything fails. Text fields go
	 * through StringUtil.varcharEscape before being quoted into the SQL, while the numeric fields
	 * are appended as they are.
	 */
	public int addBookcase(Bookcase bookInfo) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		int id = 0;
		try {
			// The insert and the read of its row id are one transaction, as in addDownloadTask.
			dataBase.beginTransaction();
			String sql = "insert into mbook_reader_bookcase(file_path,book_no,book_name,author,cover_image_name,read_state,sort,out_book_no,reading_chapter_index,source_flag)values('"
					+ StringUtil.varcharEscape(bookInfo.filePath)
					+ "',"
					+ bookInfo.bookNo
					+ ",'"
					+ StringUtil.varcharEscape(bookInfo.bookName)
					+ "','"
					+ StringUtil.varcharEscape(bookInfo.author)
					+ "','"
					+ bookInfo.coverImageName
					+ "',"
					+ bookInfo.readState
					+ ","
					+ bookInfo.sort
					+ ","
					+ bookInfo.outBookNo
					+ "," + bookInfo.readingChapterIndex + ","
					+ bookInfo.sourceFlag + ")";

			dataBase.execSQL(sql);

			cursor = dataBase
					.rawQuery(
							"select last_insert_rowid() from mbook_reader_bookcase",
							null);
			// The loop exits after its first pass, so it reads only the first row, like an if
			// would.
			while (cursor.moveToFirst()) {
				id = cursor.getInt(0);
				break;
			}
			dataBase.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("addBookcase Error", ex.getMessage(), ex);
		} finally {

			// Runs for the new id before the caller gets it, so a cache subfolder left under that
			// id is cleared; when the insert failed, id is still 0 and removeBookCacheDirectory
			// does nothing.
			removeBookCacheDirectory(id);

			if (cursor != null) {
				cursor.close();
			}
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise the
			// insert is rolled back.
			dataBase.endTransaction();
			dataBase.close();
		}
		return id;
	}

	/**
	 * Returns false for a null or empty list without opening the database. Otherwise it binds each
	 * chapter into one compiled statement inside a single transaction, so an exception rolls back
	 * every chapter of the call and the result is false.
	 */
	public boolean saveBookChapterList(final int bookId,
			List<BookChapter> bookChapterList) {
		if (bookChapterList == null || bookChapterList.size() == 0)
			return false;
		boolean result = true;
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			dataBase.beginTransaction();
			SQLiteStatement prepStmt = dataBase
					.compileStatement("insert or ignore into mbook_bookchapters(book_id, begin_position, title, epub_file_path, chapter_id,unicom_sequence_no) values(?, ?, ?, ?, ?,?)");
			for (BookChapter bookChapter : bookChapterList) {
				prepStmt.bindLong(1, bookId);
				prepStmt.bindLong(2, bookChapter.beginPosition);
				// bindString throws on null, so a missing title or EPUB path is stored as an empty
				// string.
				prepStmt.bindString(3, bookChapter.title == null ? "" : bookChapter.title);
				prepStmt.bindString(4, bookChapter.epubFilePath == null ? "" : bookChapter.epubFilePath);
				prepStmt.bindLong(5, bookChapter.chapterId);
				prepStmt.bindLong(6, bookChapter.unicomSequenceNo);
				prepStmt.execute();
			}
			dataBase.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
			Log.e("saveBookChapterList", e.getMessage(), e);
		} finally {
			dataBase.endTransaction();
			dataBase.close();
		}
		return result;
	}

	/**
	 * Only the summary is text, so it is the only value escaped and quoted; the result is whatever
	 * executeUpdate reports.
	 */
	public boolean addBookmark(int bookId, long beginPosition, int chapterIndex,
			String summary, int percentage) {
		StringBuilder sql = new StringBuilder();
		sql.append("insert into mbook_bookmarks(book_id, summary, begin_position, chapter_index, percentage) values(");
		sql.append(bookId).append(',');
		sql.append('\'').append(StringUtil.varcharEscape(summary)).append('\'').append(',');
		sql.append(beginPosition).append(',');
		sql.append(chapterIndex).append(',');
		sql.append(percentage);
		sql.append(')');
		return executeUpdate(sql.toString());
	}

	/**
	 * Matches on both mid and book_id, so a bookmark id paired with the wrong book deletes
	 * nothing.
	 */
	public boolean deleteBookmark(Bookmark bookmark) {
		String sql = "delete from mbook_bookmarks where mid = " + bookmark.mid
				+ " and book_id = " + bookmark.bookId;
		return executeUpdate(sql);
	}

	/**
	 * True only for an exact match on book, chapter index and begin position, which is how a
	 * position already marked is recognised.
	 */
	public boolean bookmarkExists(int bookId, long beginPosition,
			int chapterIndex) {
		StringBuilder sql = new StringBuilder();
		sql.append("select 1 from mbook_bookmarks where book_id = ").append(bookId);
		sql.append(" and chapter_index = ").append(chapterIndex);
		sql.append(" and begin_position = ").append(beginPosition);
		return checkExists(sql.toString());
	}

	/**
	 * Newest bookmark first; the fetcher passes the columns to the Bookmark constructor in the
	 * same order as the select list.
	 */
	public List<Bookmark> getBookmarkList(int bookId) {
		String sql = "select mid, book_id, summary, begin_position, chapter_index, percentage, create_time from mbook_bookmarks where book_id = "
				+ bookId + " order by create_time desc";
		return getFetcherList(sql, new DBFetcher<Bookmark>() {
			@Override
			public Bookmark fetch(Cursor c) {
				return new Bookmark(c.getInt(0), c.getInt(1), c.getString(2),
						c.getLong(3), c.getInt(4), c.getInt(5), c.getString(6));
			}
		});
	}

	/**
	 * There is no order by, so chapters come back in whatever order SQLite returns them, not
	 * sorted by position.
	 */
	public List<BookChapter> getBookAllChapterList(int bookId) {
		String sql = "select cid, title, begin_position, epub_file_path, chapter_id,unicom_sequence_no from mbook_bookchapters where book_id = "
				+ bookId;
		return getFetcherList(sql, new DBFetcher<BookChapter>() {
			@Override
			public BookChapter fetch(Cursor c) {
				BookChapter bookChapter = new BookChapter();
				bookChapter.cid = c.getInt(0);
				bookChapter.title = c.getString(1);
				bookChapter.beginPosition = c.getLong(2);
				bookChapter.epubFilePath = c.getString(3);
				bookChapter.chapterId = c.getLong(4);
				bookChapter.unicomSequenceNo = c.getInt(5);
				return bookChapter;
			}
		});
	}

	/**
	 * Saves the book's reading position and then flushes the statistics collected in memory, using
	 * the same open database for every statement. Each hour or day counter is an upsert in two
	 * steps: insert or ignore a zero row, then add the new amount. Example: if an hour row already
	 * holds 60000 ms and an item brings 30000 ms, the insert is ignored and the update leaves
	 * 90000.
	 */
	public void persistReadingStatistics(Bookcase book,
			ReadingStatistics statistics) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			String sql = "update mbook_reader_bookcase set reading_begin_position = "
					+ book.readingBeginPosition
					+ ", reading_chapter_index = "
					+ book.readingChapterIndex
					+ ", reading_progress = "
					+ book.readingProgress
					+ ", last_read_time = datetime(current_timestamp, 'localtime') where _id = "
					+ book.id;
			dataBase.execSQL(sql);
			for (ReadingStatistics.StatisticHourItem statOnline : statistics.statTimeMillisList) {
				sql = "insert or ignore into mbook_read_time_lines(read_date, read_hour, time_millis) values('"
						+ statOnline.date + "', " + statOnline.hour + ", 0)";
				dataBase.execSQL(sql);
				sql = "update mbook_read_time_lines set time_millis = time_millis + "
						+ statOnline.timeMillis + " where read_date = '"
						+ statOnline.date + "' and read_hour = " + statOnline.hour;
				dataBase.execSQL(sql);
			}
			// Cleared only after its loop has run through, so items already added to the table are
			// not added again on the next flush.
			statistics.statTimeMillisList.clear();
			for (ReadingStatistics.StatisticDayItem statRead : statistics.statDayList) {
				sql = "insert or ignore into mbook_reading_statistics(read_date, word_amount, page_amount) values('"
						+ statRead.date + "', 0, 0)";
				dataBase.execSQL(sql);
				sql = "update mbook_reading_statistics set word_amount = word_amount + "
						+ statRead.wordAmount
						+ ", page_amount = page_amount + "
						+ statRead.pageAmount
						+ " where read_date = '" + statRead.date + "'";
				dataBase.execSQL(sql);
				// Only items tied to a book, bookId above 0, mark the book as read: a row in
				// mbook_already_read_books with stat_flag 0 is created if the insert is not
				// ignored, read_date moves to the item's date, and the bookcase row gets
				// read_state 2.
				if (statRead.bookId > 0) {
					sql = "insert or ignore into mbook_already_read_books(book_id, read_date, stat_flag) values("
							+ statRead.bookId + ", '" + statRead.date + "', 0)";
					dataBase.execSQL(sql);
					// If a row for this book already existed, only its read_date changes and its
					// stat_flag stays as it was.
					sql = "update mbook_already_read_books set read_date = '"
							+ statRead.date + "' where book_id = " + statRead.bookId;
					dataBase.execSQL(sql);
					sql = "update mbook_reader_bookcase set read_state = 2 where _id = " + statRead.bookId;
					dataBase.execSQL(sql);
				}
			}
			statistics.statDayList.clear();

		} catch (Exception e) {
			Log.e("persistReadingStatistics", e.getMessage(), e);
		} finally {
			dataBase.close();
		}
	}

	/**
	 * 更新书架信息
	 * 
	 * @param id
	 * @param bookNo
	 * @param cmreadBookNo
	 * @param bookName
	 */
	public boolean updateBookForHavingFoundRemoteMatchById(int id, int bookNo, int cmreadBookNo, String bookName) {
		// Writes the remote book number, the second book number and the escaped name to the row
		// with this _id; the result is executeUpdate's.
		String sql = "update mbook_reader_bookcase set book_no=" + bookNo + ", out_book_no= "
				+ cmreadBookNo + ", book_name='" + StringUtil.varcharEscape(bookName) + "' where _id=" + id;
		return executeUpdate(sql);
	}

	/**
	 * 更改分类
	 * 
	 * @param id
	 * @param sort
	 */
	public boolean updateBookcaseSortById(int id, int sort) {
		// Moves the book into sort group sort; 0 is the group that delBookSortById moves orphaned
		// books back to.
		String sql = "update mbook_reader_bookcase set sort=" + sort + " where _id=" + id;
		return executeUpdate(sql);
	}

	/**
	 * Does nothing when the book's state is already READ_STATE_GOT, so that state is never
	 * overwritten here. Otherwise it writes the new state and copies it into the object, so the
	 * caller's Bookcase matches the row; executeUpdate's result is not checked.
	 */
	public void updateBookcaseReadState(Bookcase book, int newReadState) {
		if (book.readState != Bookcase.READ_STATE_GOT) {
			String sql = "update mbook_reader_bookcase set read_state = "
					+ newReadState + " where _id = " + book.id;
			executeUpdate(sql);
			book.readState = newReadState;
		}
	}

	/**
	 * Turns a local book row into an online one: clears file_path and cover_image_name, copies the
	 * remote numbers, name and author, keeps the chapter index but resets begin position to 0, and
	 * sets read_state to READ_STATE_NOW. source_flag is written by a second, bound statement.
	 * Bookmarks, chapter rows and the cache folder are then removed on the same open database.
	 * Returns false on any exception.
	 */
	public boolean turnBookAsOnlineBook(Bookcase bookInfo) {
		boolean result = true;
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		try {
			StringBuilder sql = new StringBuilder("update mbook_reader_bookcase set ");
			sql.append("file_path = '',").append("book_no = ")
					.append(bookInfo.bookNo).append(',');
			sql.append("out_book_no = ").append(bookInfo.outBookNo).append(',');
			sql.append("book_name = '")
					.append(StringUtil.varcharEscape(bookInfo.bookName)).append("',");
			sql.append("author = '")
					.append(StringUtil.varcharEscape(bookInfo.author)).append("',");
			sql.append("cover_image_name = '',");
			sql.append("reading_chapter_index = ")
					.append(bookInfo.readingChapterIndex).append(',');
			sql.append("reading_begin_position = 0,");
			sql.append("read_state = ").append(Bookcase.READ_STATE_NOW).append(" where _id = ")
					.append(bookInfo.id);
			db.execSQL(sql.toString());
			db.execSQL("update mbook_reader_bookcase set source_flag = ? where _id = ?", new Object[] { bookInfo.sourceFlag, bookInfo.id });

			deleteBookmarkAndChapter(bookInfo.id, db);
		} catch (Exception e) {
			result = false;
			Log.e("", e.getMessage(), e);
		} finally {
			db.close();
		}
		return result;
	}

	/** 删除全部书架信息 */
	public boolean delAllBookcase() {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			String sql = "delete from mbook_reader_bookcase";
			dataBase.execSQL(sql);
			return true;
		} catch (Exception ex) {
			Log.e("delAllBookcase Error", ex.getMessage(), ex);
			return false;
		} finally {
			dataBase.close();
		}
	}

	/** 删除各书架信息 */
	public boolean delBookcase(int bookcase_id) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			String sql = "delete from mbook_reader_bookcase where _id = " + bookcase_id;
			dataBase.execSQL(sql);

			deleteBookmarkAndChapter(bookcase_id, dataBase);
			return true;
		} catch (Exception ex) {
			Log.e("delBookcase Error", ex.getMessage(), ex);
			return false;
		} finally {
			dataBase.close();
		}
	}

	/**
	 * Looks up the row by exact, escaped file path and removes only the first match together with
	 * its bookmarks, chapters and cache folder. The return inside the loop still passes through
	 * finally, so the cursor and database are closed; no match or an exception gives false.
	 */
	public boolean delBookcaseByFilePath(String file_path) {
		boolean result = false;
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cur = null;
		try {
			String sql = "select _id from mbook_reader_bookcase where file_path = '"
					+ StringUtil.varcharEscape(file_path) + "'";
			cur = dataBase.rawQuery(sql, null);
			while (cur.moveToFirst()) {
				int id = cur.getInt(0);
				sql = "delete from mbook_reader_bookcase where _id=" + id;
				dataBase.execSQL(sql);
				
				deleteBookmarkAndChapter(id, dataBase);
				
				return true;
			}

		} catch (Exception ex) {
			Log.e("delBookcaseByFilePath Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
		return result;
	}

	/**
	 * add favorite directory
	 * 
	 * @param path
	 * @param name
	 */
	public boolean addFavoriteFolder(String path, String name) {
		// Both values are bound as arguments, so quotes in the path or name need no escaping.
		String sql = "insert into mbook_favorite_folder(path,name)values(?,?)";
		return executeBoundUpdate(sql, new Object[] { path, name });
	}

	/**
	 * delete path favorite
	 * 
	 * @param path
	 */
	public boolean delFavoriteFolder(String path) {

		String sql = "delete from mbook_favorite_folder where path=?";
		return executeBoundUpdate(sql, new Object[] { path });
	}

	/**
	 * checking favorite folder
	 * 
	 * @param path
	 */
	public boolean checkingFavoriteFolder(String path) {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Cursor cursor = null;
		boolean sign = false;
		try {
			cursor = db.rawQuery("select * from mbook_favorite_folder where path=?",
					new String[] { path });
			if (cursor.moveToFirst()) {
				sign = true;
			}
		} catch (Exception ex) {
			Log.e("checkingFavoriteFolder Error", ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		return sign;
	}

	/**
	 * get all folders
	 */
	public List<FavoriteFolder> getFavoriteFolder() {

		String sql = "SELECT _id,path,name FROM mbook_favorite_folder ";
		// No order by, so folders come back in SQLite's order.
		return getFetcherList(sql, new DBFetcher<FavoriteFolder>() {
			@Override
			public FavoriteFolder fetch(Cursor cursor) {
				FavoriteFolder f = new FavoriteFolder();
				f.id = cursor.getInt(0);
				f.path = cursor.getString(1);
				f.name = cursor.getString(2);
				return f;
			}
		});
	}

	/**
	 * add a Book Sort
	 * 
	 * @param name
	 */
	public boolean addBookSort(String name) {

		String sql = "insert into mbook_book_sort(name)values(?)";
		return executeBoundUpdate(sql, new Object[] { name });
	}

	/**
	 * delete a book sort, moving its books back to sort 0
	 * 
	 * @param id
	 */
	public boolean delBookSortById(int id) {
		// Books in the removed sort are moved to sort 0 first, so none keeps pointing at a deleted
		// id; only the result of the delete is returned.
		executeUpdate("update mbook_reader_bookcase set sort=0 where sort=" + id);
		String sql = "delete from mbook_book_sort where _id=" + id;
		return executeUpdate(sql);
	}

	/**
	 * get all book sorts
	 */
	public List<BookSort> getAllBookSort() {

		String sql = "SELECT _id,name,create_time FROM mbook_book_sort ";
		return getFetcherList(sql, new DBFetcher<BookSort>() {
			@Override
			public BookSort fetch(Cursor cursor) {
				BookSort sort = new BookSort();
				sort.id = cursor.getInt(0);
				sort.name = cursor.getString(1);
				sort.createTime = cursor.getString(2);
				return sort;
			}
		});
	}

	/**
	 * 保存远程小说的分类
	 */
	public void saveRemoteBookSort(final BookTypeList bookTypeList) {
		// Adds one row per type inside a single transaction, so an exception stores none of them.
		// It never clears the table first, so calling it twice doubles the rows unless
		// delRemoteBookSort runs in between. The type name is bound, while the ids are appended
		// into the SQL.
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			dataBase.beginTransaction();
			for (BookType item : bookTypeList.getBookTypeListList()) {
				String sql = "INSERT INTO mbook_remote_book_sort(super_id,type_id,type_name) values("
						+ item.getSuperId()
						+ ","
						+ item.getTypeId()
						+ ",?)";
				dataBase.execSQL(sql, new Object[] { item.getTypeName() });
			}
			dataBase.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("saveRemoteBookSort Error", ex.getMessage(), ex);
		} finally {
			dataBase.endTransaction();
			dataBase.close();
		}
	}

	/**
	 * 删除远程小说的分类
	 */
	public boolean delRemoteBookSort() {
		// Empties the whole remote category table.
		String sql = "delete from mbook_remote_book_sort";
		return executeUpdate(sql);
	}

	/**
	 * 根据父级id，获取远程小说的分类
	 */
	public List<BookType> getRemoteBookSortBySuperId(String superId) {
		// superId is bound as a string argument; the fetcher reads the columns back in select
		// order into a new BookType.
		String sql = "SELECT _id,super_id,type_id,type_name FROM mbook_remote_book_sort where super_id=?";
		return queryBoundList(sql, new String[] { superId }, new DBFetcher<BookType>() {
			@Override
			public BookType fetch(Cursor cursor) {
				BookType.Builder builder = BookType.newBuilder();
				builder.setId(cursor.getInt(0));
				builder.setSuperId(cursor.getInt(1));
				builder.setTypeId(cursor.getString(2));
				builder.setTypeName(cursor.getString(3));
				return builder.build();
			}
		});
	}

	/**
	 * update book's reading_begin_position,reading_chapter_index
	 * 
	 * @param id
	 */
	public boolean updateBookcaseLately(int id) {
		// Resets one book to chapter index 0 and position 0, which also drops it from
		// getAllLatelyBookcase, since that list needs reading_chapter_index above 0.
		String sql = "update mbook_reader_bookcase set reading_begin_position = 0,reading_chapter_index = 0 where _id="
				+ id;
		return executeUpdate(sql);
	}

	/**
	 * update book's reading_begin_position,reading_chapter_index
	 * 
	 * @param id
	 * @param index
	 */
	public boolean updateBookcaseReadingChapterIndex(int id, int index) {
		// Moving to another chapter sets begin position to 0, so reading resumes at the start of
		// that chapter.
		String sql = "update mbook_reader_bookcase set reading_chapter_index="
				+ index + ", reading_begin_position=0 where _id=" + id;
		return executeUpdate(sql);
	}

	/**
	 * change name file's path
	 * 
	 * @param book
	 */
	public boolean renameBookcase(Bookcase book) {
		// Always writes the name; file_path is written only when the book has a non-empty path, so
		// null or "" keeps the stored path.
		String sql = "update mbook_reader_bookcase set  book_name = '"
				+ StringUtil.varcharEscape(book.bookName) + "' ";

		if (book.filePath != null && !book.filePath.equals("")) {
			sql += " , file_path = '" + StringUtil.varcharEscape(book.filePath) + "' ";
		}

		sql += " where _id = " + book.id;

		return executeUpdate(sql);
	}

	/**
	 * update book's reading_begin_position,reading_chapter_index
	 */
	public boolean updateBookcaseLately() {
		// Same reset as updateBookcaseLately(int) but with no where clause, so every book is reset
		// and getAllLatelyBookcase returns nothing afterwards.
		String sql = "update mbook_reader_bookcase set reading_begin_position=0,reading_chapter_index=0 ";
		return executeUpdate(sql);
	}

	/**
	 * 删除书签及包含的章节
	 * 
	 * @param bookId
	 * @param dataBase
	 */
	private void deleteBookmarkAndChapter(int bookId, SQLiteDatabase dataBase) {
		// Ids of 0 or below are skipped. Exceptions are not caught here, so they reach the
		// caller's catch block, and the caller's handle is reused instead of opening another one.
		if (bookId > 0) {
			// delete bookmark information
			String sql = "delete from mbook_bookmarks where book_id = " + bookId;
			dataBase.execSQL(sql);

			// delete book chapter information
			sql = "delete from mbook_bookchapters where book_id = " + bookId;
			dataBase.execSQL(sql);
			
			removeBookCacheDirectory(bookId);
		}
	}
	
	/**
	 * Id 0 is skipped, so a failed addBookcase, which returns 0, never deletes a cache folder.
	 */
	private void removeBookCacheDirectory(int bookId) {
		if (bookId != 0) {
			FileUtil.deleteDirectory(Paths.getCacheDirectorySubFolder(bookId));
		}
	}

	/**
	 * "author" and "book_name" get no SQL ordering because handleBookcaseOrderList sorts them in
	 * memory; any other non-empty value is used as a column name, in descending order. For example
	 * "last_read_time" gives " order by last_read_time desc", and null or "" gives no clause.
	 */
	private String getBookcaseOrderCause(String order) {
		if (!StringUtil.isEmpty(order) && !order.equals("author") && !order.equals("book_name")) {
			return " order by " + order + " desc";
		} else {
			return "";
		}
	}
	
	/**
	 * Sorts the list in place with the Bookcase helpers for the two orders getBookcaseOrderCause
	 * leaves out, and returns the same list; for any other order the SQL order is kept.
	 */
	private List<Bookcase> handleBookcaseOrderList(List<Bookcase> bookcaseList,
			String order) {
		if (StringUtil.isNotEmpty(order)) {
			if (order.equals("author")) {
				Bookcase.seqencingBookcaseListByAuthor(bookcaseList);
			} else if (order.equals("book_name")) {
				Bookcase.seqencingBookcaseListByName(bookcaseList);
			}
		}
		
		return bookcaseList;
	}

	/**
	 * 获取数据库书架信息
	 */
	public List<Bookcase> getAllBookcase(String order) {
		// The clause from getBookcaseOrderCause begins with a space, so it can follow the table
		// name directly.
		String sql = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,"
				+ "last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,"
				+ "read_state,sort,source_flag FROM mbook_reader_bookcase"
				+ getBookcaseOrderCause(order);
		return handleBookcaseOrderList(getFetcherList(sql, BOOKCASE_FETCHER), order);
	}

	/**
	 * 获取数据库书架信息
	 */
	public List<Bookcase> getBookcaseBySort(int sort, String order) {
		// The filter and the order clause are appended after the column list that BOOKCASE_FETCHER
		// expects.
		String sql = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,"
				+ "last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,"
				+ "read_state,sort,source_flag FROM mbook_reader_bookcase "
				+ "where sort=" + sort + " " + getBookcaseOrderCause(order);
		return handleBookcaseOrderList(getFetcherList(sql, BOOKCASE_FETCHER), order);
	}

	/**
	 * 获取查找的书架信息
	 */
	public List<Bookcase> getBookcaseByBookName(String order, String bookName) {
		// Matches any name that contains bookName. The pattern is bound, but % and _ inside
		// bookName still act as LIKE wildcards, and a null bookName becomes the pattern "%null%"
		// through Java string concatenation.
		String sql = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,"
				+ "last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,"
				+ "read_state,sort,source_flag FROM mbook_reader_bookcase "
				+ "where book_name like ?"
				+ getBookcaseOrderCause(order);
		return handleBookcaseOrderList(queryBoundList(sql, new String[] { "%" + bookName + "%" },
				BOOKCASE_FETCHER), order);
	}

	/**
	 * Filters on an exact read_state value and then applies the same ordering as the other
	 * bookcase lists.
	 */
	public List<Bookcase> getBookcaseByReadState(String order, int readState) {
		String sql = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,"
				+ "last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,"
				+ "read_state,sort,source_flag FROM mbook_reader_bookcase "
				+ "where read_state = " + readState + getBookcaseOrderCause(order);
		return handleBookcaseOrderList(getFetcherList(sql, BOOKCASE_FETCHER), order);
	}

	/**
	 * Query the information in the database
	 * 
	 * @param file_path
	 */
	public Bookcase getBookcaseByPath(String file_path) {
		// Exact match on the escaped file path; the row is mapped by BOOKCASE_FETCHER.
		String sql = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,"
				+ "last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,"
				+ "read_state ,sort,source_flag FROM mbook_reader_bookcase where file_path='"
				+ StringUtil.varcharEscape(file_path) + "'";
		return getEntity(sql, BOOKCASE_FETCHER);
	}

	/**
	 * 根据ID得到一本书
	 * 
	 * @param id
	 */
	public Bookcase getBookcaseById(int id) {
		// Id 0 returns null without querying.
		if (id == 0) {
			return null;
		}
		String sql = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,"
				+ "last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,"
				+ "read_state,sort,source_flag FROM mbook_reader_bookcase where _id=" + id;
		return getEntity(sql, BOOKCASE_FETCHER);
	}

	/**
	 * 根据bookNo，查找唯一的一本书
	 * 
	 * @param bookNo
	 */
	public Bookcase getBookcaseByBookNo(int bookNo) {
		// The added book_no>0 means a bookNo of 0 or below never matches, so rows without a remote
		// number are not returned.
		String sql = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,"
				+ "last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,"
				+ "read_state ,sort,source_flag FROM mbook_reader_bookcase where book_no="
				+ bookNo + " and book_no>0";
		return getEntity(sql, BOOKCASE_FETCHER);
	}

	/**
	 * Only books whose reading_chapter_index is above 0, most recently read first; a book still in
	 * chapter 0 is left out.
	 */
	public List<Bookcase> getAllLatelyBookcase() {
		String sql = "SELECT _id,file_path,book_no,out_book_no,book_name,author,cover_image_name,"
				+ "last_read_time,create_time,reading_begin_position,reading_chapter_index,reading_progress,"
				+ "read_state,sort,source_flag FROM mbook_reader_bookcase where reading_chapter_index>0"
				+ " order by last_read_time desc";
		return getFetcherList(sql, BOOKCASE_FETCHER);
	}

	/**
	 * Deletes only the task row with this _id.
	 */
	public void deleteUploadTaskById(int id) {
		executeUpdate("delete from mbook_upload_task where _id=" + id);
	}

	/**
	 * Inserts an upload task with every value bound and returns its new _id, or 0 on failure.
	 */
	public int addUploadTask(int bookcase_id, String book_name, String author, String bewrite,
			String label, String file_path) {
		int taskID = 0;
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cur = null;
		try {
			// The insert and the read of its row id are one transaction, as in addDownloadTask.
			dataBase.beginTransaction();
			String sql = "INSERT INTO mbook_upload_task(bookcase_id,book_name,author,bewrite,label,file_path) values(?,?,?,?,?,?)";
			dataBase.execSQL(sql, new Object[] { bookcase_id, book_name, author, bewrite, label, file_path });
			cur = dataBase
					.rawQuery(
							"select last_insert_rowid() from mbook_upload_task",
							null);
			while (cur.moveToFirst()) {
				taskID = cur.getInt(0);
				break;
			}
			dataBase.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("saveDownloadTask Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.endTransaction();
			dataBase.close();
		}
		return taskID;
	}

	public List<BookUploadTask> getAllBookUploadTaskTask() {
		// Newest upload task first, by create_time.
		String sql = "select _id,bookcase_id,book_name,author,bewrite,label,file_path,create_time from mbook_upload_task order by create_time desc";
		return getFetcherList(sql, new DBFetcher<BookUploadTask>() {
			@Override
			public BookUploadTask fetch(Cursor cur) {
				BookUploadTask dt = new BookUploadTask();
				dt.id = cur.getInt(0);
				dt.bookcase_id = cur.getInt(1);
				dt.book_name = cur.getString(2);
				dt.author = cur.getString(3);
				dt.bewrite = cur.getString(4);
				dt.label = cur.getString(5);
				dt.file_path = cur.getString(6);
				dt.create_time = cur.getString(7);
				return dt;
			}
		});
	}

	/**
	 * Looks up by source type and source number; the descending create_time order puts the newest
	 * task for that pair first. The select list and fetcher are repeated in the two methods below
	 * and must stay in step with each other.
	 */
	public BookDownloadTask getBookDownloadedTaskBybookNo(int source_type,
			int source_no) {
		String sql = "SELECT _id,title,author,task_id,status,source_type,source_no,"
				+ "file_type,progress,thread_count,file_size,url,temp_file_path,file_path,create_time from mbook_download_task  WHERE source_type="
				+ source_type
				+ " and source_no="
				+ source_no
				+ " order by create_time desc";
		return getEntity(sql, new DBFetcher<BookDownloadTask>() {
			@Override
			public BookDownloadTask fetch(Cursor cur) {
				BookDownloadTask dt = new BookDownloadTask();
				dt.id = cur.getInt(0);
				dt.title = cur.getString(1);
				dt.author = cur.getString(2);
				dt.task_id = cur.getInt(3);
				dt.status = cur.getInt(4);
				dt.source_type = cur.getInt(5);
				dt.source_no = cur.getInt(6);
				dt.file_type = cur.getInt(7);
				dt.progress = cur.getLong(8);
				dt.thread_count = cur.getInt(9);
				dt.file_size = cur.getLong(10);
				dt.url = cur.getString(11);
				dt.temp_file_path = cur.getString(12);
				dt.file_path = cur.getString(13);
				dt.create_time = cur.getString(14);
				return dt;
			}
		});
	}

	/**
	 * Same mapping as getBookDownloadedTaskBybookNo, keyed on the row _id.
	 */
	public BookDownloadTask getBookDownloadedTaskById(int id) {
		String sql = "SELECT _id,title,author,task_id,status,source_type,source_no,"
				+ "file_type,progress,thread_count,file_size,url,temp_file_path,file_path,create_time from mbook_download_task WHERE _id="
				+ id;
		return getEntity(sql, new DBFetcher<BookDownloadTask>() {
			@Override
			public BookDownloadTask fetch(Cursor cur) {
				BookDownloadTask dt = new BookDownloadTask();
				dt.id = cur.getInt(0);
				dt.title = cur.getString(1);
				dt.author = cur.getString(2);
				dt.task_id = cur.getInt(3);
				dt.status = cur.getInt(4);
				dt.source_type = cur.getInt(5);
				dt.source_no = cur.getInt(6);
				dt.file_type = cur.getInt(7);
				dt.progress = cur.getLong(8);
				dt.thread_count = cur.getInt(9);
				dt.file_size = cur.getLong(10);
				dt.url = cur.getString(11);
				dt.temp_file_path = cur.getString(12);
				dt.file_path = cur.getString(13);
				dt.create_time = cur.getString(14);
				return dt;
			}
		});
	}

	/**
	 * All tasks with this status, newest first.
	 */
	public List<BookDownloadTask> getBookDownloadedTaskByStatus(int status) {
		String sql = "SELECT _id,title,author,task_id,status,source_type,source_no,"
				+ "file_type,progress,thread_count,file_size,url,temp_file_path,file_path,create_time from mbook_download_task WHERE status="
				+ status + " order by create_time desc";
		return getFetcherList(sql, new DBFetcher<BookDownloadTask>() {
			@Override
			public BookDownloadTask fetch(Cursor cur) {
				BookDownloadTask dt = new BookDownloadTask();
				dt.id = cur.getInt(0);
				dt.title = cur.getString(1);
				dt.author = cur.getString(2);
				dt.task_id = cur.getInt(3);
				dt.status = cur.getInt(4);
				dt.source_type = cur.getInt(5);
				dt.source_no = cur.getInt(6);
				dt.file_type = cur.getInt(7);
				dt.progress = cur.getLong(8);
				dt.thread_count = cur.getInt(9);
				dt.file_size = cur.getLong(10);
				dt.url = cur.getString(11);
				dt.temp_file_path = cur.getString(12);
				dt.file_path = cur.getString(13);
				dt.create_time = cur.getString(14);
				return dt;
			}
		});
	}

	/**
	 * Reads the byte ranges of the thread rows whose task_id equals the download task's _id.
	 */
	public List<BookDownloadTaskThread> getDownloadedThreadByTaskId(int task_id) {
		String sql = "SELECT _id,task_id,beginOffset,endOffset"
				+ " FROM mbook_download_task_thread WHERE task_id=" + task_id;
		return getFetcherList(sql, new DBFetcher<BookDownloadTaskThread>() {
			@Override
			public BookDownloadTaskThread fetch(Cursor cur) {
				BookDownloadTaskThread dt = new BookDownloadTaskThread();
				dt.id = cur.getInt(0);
				dt.task_id = cur.getInt(1);
				dt.beginOffset = cur.getLong(2);
				dt.endOffset = cur.getLong(3);
				return dt;
			}
		});
	}

	/**
	 * Adds up down_length over the thread rows of one task, through the base class's getLongValue.
	 */
	public long sumDownloadTaskLength(int task_id) {
		String sql = "SELECT sum(down_length)"
				+ " FROM mbook_download_task_thread WHERE task_id=" + task_id;
		return getLongValue(sql);
	}

	/**
	 * Inserts a task with status and progress both starting at 0 and returns its new _id, or 0 on
	 * failure. The strings are bound, while the numbers are appended into the SQL.
	 */
	public int addDownloadTask(String title, String author, int task_id,
			int source_type, int source_no, int file_type, int thread_count,
			long file_size, String url, String temp_file_path, String file_path) {
		int taskID = 0;
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cur = null;
		try {
			// The insert and the read of its row id are one transaction, so another thread's insert
			// on the shared connection cannot come between them and give its own row id.
			dataBase.beginTransaction();
			String sql = "INSERT INTO mbook_download_task"
					+ "(title,author,task_id,status,source_type,source_no,file_type,"
					+ "progress,thread_count,file_size,url,temp_file_path,file_path) values(?,?,"
					+ task_id
					+ ",0,"
					+ source_type
					+ ","
					+ source_no
					+ ","
					+ file_type
					+ ",0,"
					+ thread_count
					+ ","
					+ file_size
					+ ",?,?,?)";
			dataBase.execSQL(sql, new Object[] { title, author, url, temp_file_path, file_path });
			cur = dataBase.rawQuery(
					"select last_insert_rowid() from mbook_download_task",
					null);
			while (cur.moveToFirst()) {
				taskID = cur.getInt(0);
				break;
			}
			dataBase.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.e("saveDownloadTask Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.endTransaction();
			dataBase.close();
		}
		return taskID;
	}

	/**
	 * Updates status, progress, thread count and size of the task row, then replaces its thread
	 * rows through saveDownloadThread. sign turns true as soon as the row update succeeds, before
	 * the threads are written.
	 */
	public boolean saveDownloadTask(int id, int status, long progress,
			int thread_count, long file_size, List<BookDownloadTaskThread> threads) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cur = null;
		boolean sign = false;
		try {
			String sql = "update  mbook_download_task set" + " status="
					+ status + " ," + "progress=" + progress + ","
					+ "thread_count=" + thread_count + "," + "file_size="
					+ file_size + " where _id=" + id;
			dataBase.execSQL(sql);
			sign = true;

			saveDownloadThread(id, threads);
		} catch (Exception ex) {
			Log.e("saveDownloadTask Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
		return sign;
	}

	/**
	 * Changes only the status column; true once the statement has run without an exception.
	 */
	public boolean updateDownloadTaskStatus(int id, int status) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cur = null;
		boolean sign = false;
		try {
			String sql = "update  mbook_download_task set" + " status="
					+ status + " where _id=" + id;
			dataBase.execSQL(sql);
			sign = true;
		} catch (Exception ex) {
			Log.e("saveDownloadTask Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
		return sign;
	}

	/**
	 * Changes only the task_id column of the row with _id id.
	 */
	public boolean updateDownloadTaskId(int id, int task_id) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cur = null;
		boolean sign = false;
		try {
			String sql = "update  mbook_download_task set" + " task_id="
					+ task_id + " where _id=" + id;
			dataBase.execSQL(sql);
			sign = true;
		} catch (Exception ex) {
			Log.e("saveDownloadTask Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
		return sign;
	}

	/**
	 * Deletes every thread row of the task, then inserts the given ranges, so the list fully
	 * replaces the old ones and an empty list leaves none. The new rows get new _ids, and
	 * updateDownloadThreads matches on _id, so ids read earlier through
	 * getDownloadedThreadByTaskId no longer match after this runs.
	 */
	public void saveDownloadThread(final int task_id, List<BookDownloadTaskThread> threads) {
		executeUpdate("delete from mbook_download_task_thread where task_id=" + task_id);
		executeTranUpdate(threads, new DBOperator<BookDownloadTaskThread>() {
			@Override
			public String gen(BookDownloadTaskThread item) {
				return "INSERT INTO mbook_download_task_thread"
						+ "(task_id,beginOffset,endOffset) values(" + task_id
						+ "," + item.beginOffset + "," + item.endOffset + ")";
			}
		});
	}

	/**
	 * Thread rows store the download task's _id in their task_id column, so the same id removes
	 * both the task and its ranges.
	 */
	public void deleteDownloadTaskByTaskId(int id) {
		executeUpdate("delete from mbook_download_task where _id=" + id);
		executeUpdate("DELETE FROM mbook_download_task_thread WHERE task_id="+ id);
	}

	/**
	 * Updates each thread's begin and end offset by its row _id through executeTranUpdate.
	 */
	public void updateDownloadThreads(BookDownloadTaskThread[] threads, int taskId) {
		executeTranUpdate(threads, new DBOperator<BookDownloadTaskThread>() {
			@Override
			public String gen(BookDownloadTaskThread item) {
				return "UPDATE mbook_download_task_thread SET beginOffset=" + item.beginOffset + ",endOffset="
						+ item.endOffset + " WHERE _id=" + item.id;
			}
		});
	}

	/**
	 * Gathers the data to report: every hour row and every day row, the number of read books whose
	 * stat_flag is still 0, the storedBookAmount setting, and the caller's member id and IMEI.
	 * Returns null if any query fails. disableReadingStatisticsData removes or flags exactly these
	 * rows, so a later call only sees what was collected after it.
	 */
	public ReadingStatistics.StatisticDataSet getReadingStatistic(MbookReaderApplication app
			, String imei, int memberId) {
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor timeLinesCursor = null;
		Cursor statisticsCursor = null;
		Cursor readBooksCursor = null;
		ReadingStatistics.StatisticDataSet dataSet;
		try {
			dataSet = new StatisticDataSet();
			String sql = "select read_date, read_hour, time_millis from mbook_read_time_lines";
			timeLinesCursor = dataBase.rawQuery(sql, null);
			if (timeLinesCursor.moveToFirst()) {
				do {
					dataSet.statOnlineList.add(new ReadingStatistics.StatisticOnlineTime(timeLinesCursor.getString(0),
							timeLinesCursor.getInt(1), timeLinesCursor.getInt(2)));
				} while (timeLinesCursor.moveToNext());
			}
			sql = "select read_date, word_amount, page_amount from mbook_reading_statistics";
			statisticsCursor = dataBase.rawQuery(sql, null);
			if (statisticsCursor.moveToFirst()) {
				do {
					dataSet.statReadList.add(new ReadingStatistics.StatisticRead(statisticsCursor.getString(0),
							statisticsCursor.getInt(1), statisticsCursor.getInt(2)));
				} while (statisticsCursor.moveToNext());
			}
			sql = "select count(*) from mbook_already_read_books where stat_flag = 0";
			readBooksCursor = dataBase.rawQuery(sql, null);
			if (readBooksCursor.moveToFirst()) {
				dataSet.alreadReadBookAmount = readBooksCursor.getInt(0);
			}

			dataSet.storedBookAmount = app.getIntSetting("storedBookAmount");

			dataSet.memberId = memberId;
			dataSet.imeiNum = imei;

		} catch (Exception ex) {
			Log.e("getReadingStatistic Error", ex.getMessage(), ex);
			dataSet = null;
		} finally {
			if (timeLinesCursor != null) {
				timeLinesCursor.close();
			}
			if (statisticsCursor != null) {
				statisticsCursor.close();
			}
			if (readBooksCursor != null) {
				readBooksCursor.close();
			}
		}

		return dataSet;
	}

	/**
	 * Deletes the hour and day rows, flags every book counted so far with stat_flag 1 and resets
	 * storedBookAmount to 0. The book rows are kept, so getLocalReadingStatisticResult still
	 * counts them in alreadyReadBookAmount.
	 */
	public void disableReadingStatisticsData(MbookReaderApplication mApp) {
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		try {
			String sql = "delete from mbook_read_time_lines";
			dataBase.execSQL(sql);
			sql = "delete from mbook_reading_statistics";
			dataBase.execSQL(sql);
			sql = "update mbook_already_read_books set stat_flag = 1 where stat_flag = 0";
			dataBase.execSQL(sql);
			mApp.putIntSetting("storedBookAmount", 0);
		} catch (Exception ex) {
			Log.e("disableReadingStatisticsData Error", ex.getMessage(), ex);
		} finally {
			dataBase.close();
		}
	}

	/**
	 * Builds the local summary from the statistics tables with one query per figure, reusing a
	 * single cursor variable. Per-day values use integer division, and per-week values are filled
	 * only when more than 6 days are present; otherwise they stay at their default. Returns null
	 * if any query fails.
	 */
	public StatisticResult getLocalReadingStatisticResult(
			MbookReaderApplication mApp) {
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor cur = null;
		StatisticResult result;
		try {
			result = new ReadingStatistics.StatisticResult();
			String sql = "select sum(time_millis) from mbook_read_time_lines";
			cur = dataBase.rawQuery(sql, null);
			if (cur.moveToFirst()) {
				// Milliseconds are turned into whole minutes, truncated: 5,400,000 ms gives 90.
				result.timeLinesMinuteAmount = (int) (cur.getLong(0) / 60000);
			}
			cur.close();

			sql = "select count(distinct read_date) from mbook_read_time_lines";
			cur = dataBase.rawQuery(sql, null);
			result.readDayAmount = cur.moveToFirst() ? cur.getInt(0) : 0;
			cur.close();

			if (result.readDayAmount > 0) {
				// Example: 90 minutes over 3 distinct dates gives 30 per day; with 3 days, which
				// is not above 6, the weekly figure is left unset.
				result.timeLinesMinutePerDay = result.timeLinesMinuteAmount / result.readDayAmount;
				if (result.readDayAmount > 6) {
					result.timeLinesMinutePerWeek = result.timeLinesMinutePerDay * 7;
				}
			}

			// Index equals the hour of the day, 0 to 23, and each entry is that hour's total in
			// milliseconds, not minutes.
			result.hourDistributionTimeLines = new ArrayList<Integer>(24);
			for (int hour = 0; hour < 24; hour++) {
				sql = "select sum(time_millis) from mbook_read_time_lines where read_hour = " + hour;
				cur = dataBase.rawQuery(sql, null);
				result.hourDistributionTimeLines.add(cur.moveToFirst() ? cur.getInt(0) : 0);
				cur.close();
			}

			sql = "select sum(word_amount), sum(page_amount) from mbook_reading_statistics";
			cur = dataBase.rawQuery(sql, null);
			if (cur.moveToFirst()) {
				result.wordAmount = cur.getInt(0);
				result.pageAmount = cur.getInt(1);
			}
			cur.close();

			sql = "select count(*) from mbook_reading_statistics";
			cur = dataBase.rawQuery(sql, null);
			// readDayAmount is overwritten here with the number of day rows in
			// mbook_reading_statistics, so the word and page averages use that count rather than
			// the count of distinct dates in the time lines.
			result.readDayAmount = cur.moveToFirst() ? cur.getInt(0) : 0;
			cur.close();

			if (result.readDayAmount > 0) {
				// Example: 70000 words over 7 day rows gives 10000 per day, and since 7 is above 6
				// the weekly figure is 70000.
				result.wordAmountPerDay = (int) (result.wordAmount / result.readDayAmount);
				result.pageAmountPerDay = result.pageAmount / result.readDayAmount;
				if (result.readDayAmount > 6) {
					result.wordAmountPerWeek = result.wordAmountPerDay * 7;
					result.pageAmountPerWeek = result.pageAmountPerDay * 7;
				}
			}

			// Counts every read book, including those already flagged by
			// disableReadingStatisticsData.
			sql = "select count(*) from mbook_already_read_books";
			cur = dataBase.rawQuery(sql, null);
			if (cur.moveToFirst()) {
				result.alreadyReadBookAmount = cur.getInt(0);
			}
			cur.close();

			result.storedBookAmount = mApp.getIntSetting("storedBookAmount");

		} catch (Exception ex) {
			Log.e("disableReadingStatisticsData Error", ex.getMessage(), ex);
			result = null;
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (dataBase != null) {
				dataBase.close();
			}
		}
		return result;
	}

	/**
	 * Copies the local summary into the protobuf result; the capacity and ranking fields are
	 * always 0. When the summary is null, an empty message is built.
	 */
	public ProStatisticResult getLocalProReadingStatisticResult(MbookReaderApplication mApp) {
		ProStatisticResult.Builder pbResult = ProStatisticResult.newBuilder();
		StatisticResult result = getLocalReadingStatisticResult(mApp);
		if (result != null) {
			pbResult.setTimeLinesMinuteAmount(result.timeLinesMinuteAmount);
			pbResult.setTimeLinesMinutePerDay(result.timeLinesMinutePerDay);
			pbResult.setTimeLinesMinutePerWeek(result.timeLinesMinutePerWeek);
			pbResult.setWordAmount(result.wordAmount);
			pbResult.setPageAmount(result.pageAmount);
			pbResult.setWordAmountPerDay(result.wordAmountPerDay);
			pbResult.setWordAmountPerWeek(result.wordAmountPerWeek);
			pbResult.setPageAmountPerDay(result.pageAmountPerDay);
			pbResult.setPageAmountPerWeek(result.pageAmountPerWeek);
			pbResult.setStoredBookAmount(result.storedBookAmount);
			pbResult.setDownloadBookAmount(result.downloadBookAmount);
			pbResult.setAlreadReadBookAmount(result.alreadyReadBookAmount);
			pbResult.setFightingCapacityPerWeek(0);
			pbResult.setFightingCapacityPerAll(0);
			pbResult.setRankingPerWeek(0);
			pbResult.setRankingPerAll(0);
			pbResult.addAllHourDistributionTimeLines(result.hourDistributionTimeLines);
		}
		return pbResult.build();
	}

	public boolean addChapterOrder(int type, int bookNo, long chapterNo,
			int feeSign) {
		// insert or ignore, so a row that breaks a uniqueness constraint is dropped silently;
		// create_time is set by SQLite to local time.
		String sql = "insert or ignore into mbook_chapter_order(type, book_no, chapter_no, fee_sign, create_time) "
				+ "values(" + type + ", " + bookNo + ", " + chapterNo + ", " + feeSign
				+ ", datetime(current_timestamp, 'localtime'))";
		return executeUpdate(sql);
	}

	public boolean delChapterOrder() {
		String sql = "delete from mbook_chapter_order";
		return executeUpdate(sql);
	}

	/**
	 * Turns every stored chapter order into a protobuf entry and stamps each one with the given
	 * IMEI and package id. An exception stops reading without logging, and the orders gathered up
	 * to that point are still returned.
	 */
	public ChapterOrderList getAllChapterOrder(String imei, int pkgId) {
		ChapterOrderList.Builder chapterOrderList = ChapterOrderList.newBuilder();
		String sql = "select type,book_no,chapter_no,create_time,fee_sign from mbook_chapter_order";
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(sql, null);
			if (cur.moveToFirst()) {
				do {
					ChapterOrder.Builder chapterOrder = ChapterOrder.newBuilder();
					chapterOrder.setType(cur.getInt(0));
					chapterOrder.setBookNo(cur.getInt(1));
					chapterOrder.setChapterNo(cur.getInt(2));
					chapterOrder.setTime(cur.getString(3));
					chapterOrder.setFeeSign(cur.getInt(4));
					chapterOrder.setImei(imei);
					chapterOrder.setPkgId(pkgId);
					chapterOrderList.addChapterOrderList(chapterOrder);
				} while (cur.moveToNext());
			}
		} catch (Exception ignored) {

		} finally {
			if (cur != null) {
				cur.close();
			}
			if (dataBase != null) {
				dataBase.close();
			}
		}

		return chapterOrderList.build();
	}
	
	/**
	 * True when some bookcase row has exactly this file path, compared after escaping.
	 */
	public boolean bookcaseExists(String filePath) {
		return checkExists(" SELECT  1  FROM mbook_reader_bookcase where file_path= '"
				+ StringUtil.varcharEscape(filePath)
				+ "'");
	}

	/**
	 * True when any token row exists for the target; expires_in is not checked.
	 */
	public boolean isUserAuthed(String shareTo) {
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		Cursor cur = null;
		boolean exists = false;
		try {
			cur = dataBase.rawQuery(" SELECT 1 FROM mbook_share_user_token where share_to = ?",
					new String[] { shareTo });
			exists = cur.moveToFirst();
		} catch (Exception ex) {
			Log.e("isUserAuthed Error", ex.getMessage(), ex);
		} finally {
			if (cur != null) {
				cur.close();
			}
			dataBase.close();
		}
		return exists;
	}

	/**
	 * insert or ignore, so an existing row for the same key is left unchanged;
	 * updateShareUserToken or saveOrUpdateShareUserToken replaces a token.
	 */
	public boolean saveShareUserToken(ShareUserToken shareUserToken) {
		String sql = "insert or ignore into mbook_share_user_token(share_to, access_token, expires_in, refresh_token, create_time) "
				+ "values(?, ?, ?, ?, datetime('now','localtime'))";
		return executeBoundUpdate(sql, new Object[] { shareUserToken.getShareTo(),
				shareUserToken.getAccessToken(), shareUserToken.getExpiresIn(),
				shareUserToken.getRefreshToken() });
	}

	/**
	 * Refreshes the access token, expiry and create_time of an existing row; refresh_token is not
	 * changed, and a missing row is not created.
	 */
	public boolean updateShareUserToken(ShareUserToken shareUserToken) {
		StringBuilder sql = new StringBuilder("");
		sql.append(" update  mbook_share_user_token  set  access_token = ? , ");
		sql.append(" expires_in = ? , ");
		sql.append(" create_time = datetime('now','localtime') ");
		sql.append(" where share_to = ?  ");
		return executeBoundUpdate(sql.toString(), new Object[] { shareUserToken.getAccessToken(),
				shareUserToken.getExpiresIn(), shareUserToken.getShareTo() });
	}

	/**
	 * Returns null when no row matches. The inner loop writes every matching row into the same
	 * object, so with several rows the last one wins; the outer while runs once because of the
	 * break.
	 */
	public ShareUserToken getShareUserToken(String shareTo) {
		ShareUserToken userInfo = null;
		String sql = " select share_to, access_token, expires_in, refresh_token, create_time  From  mbook_share_user_token  " +
				"where  share_to = ? ";
		SQLiteDatabase dataBase = mDBHelper.getWritableDatabase();
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(sql, new String[] { shareTo });
			while (cur.moveToFirst()) {
				userInfo = new ShareUserToken();
				do {
					userInfo.setShareTo(cur.getString(0));
					userInfo.setAccessToken(cur.getString(1));
					userInfo.setExpiresIn(cur.getString(2));
					userInfo.setRefreshToken(cur.getString(3));
					userInfo.setCreateTime(cur.getString(4));
				} while (cur.moveToNext());
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (dataBase != null) {
				dataBase.close();
			}
		}
		return userInfo;
	}

	/**
	 * Updates the row when one exists for the target and inserts one otherwise. The update path
	 * leaves refresh_token as stored, while the insert stores the given one. Returns false only
	 * when an exception occurs.
	 */
	public boolean saveOrUpdateShareUserToken(ShareUserToken userTokenInfo) {
		SQLiteDatabase dataBase = mDBHelper.getReadableDatabase();
		StringBuilder checkSql = new StringBuilder(
				" SELECT 1 FROM mbook_share_user_token where share_to = ?");
		String insertSql = "insert or ignore into mbook_share_user_token(share_to, access_token," +
				" expires_in, refresh_token, create_time) "
				+ "values(?, ?, ?, ?, datetime('now','localtime'))";
		StringBuilder updateSql = new StringBuilder("");
		updateSql.append(" update  mbook_share_user_token  set  access_token = ? , ");
		updateSql.append(" expires_in = ? , ");
		updateSql.append(" create_time = datetime('now','localtime') ");
		updateSql.append(" where share_to = ?  ");
		Cursor cur = null;
		try {
			cur = dataBase.rawQuery(checkSql.toString(), new String[] { userTokenInfo.getShareTo() });
			if (!cur.moveToFirst()) {
				dataBase.execSQL(insertSql, new Object[] { userTokenInfo.getShareTo(),
						userTokenInfo.getAccessToken(), userTokenInfo.getExpiresIn(),
						userTokenInfo.getRefreshToken() });
			} else {
				dataBase.execSQL(updateSql.toString(), new Object[] { userTokenInfo.getAccessToken(),
						userTokenInfo.getExpiresIn(), userTokenInfo.getShareTo() });
			}
		} catch (Exception ex) {
			Log.e("saveOrUpdateShareUserToken Error", ex.getMessage(), ex);
			return false;
		} finally {
			if (cur != null)
				cur.close();
			dataBase.close();
		}
		return true;
	}

	/**
	 * Passes mobile_no, fee_password, sp_flag, create_time and is_priority, in that order, to the
	 * SPFeeAccount constructor; both fee queries select exactly these columns.
	 */
	private DBFetcher<SPFeeAccount> SPFEEACCOUNT_FETCHER = new DBFetcher<SPFeeAccount>() {
		@Override
		public SPFeeAccount fetch(Cursor c) {
			return new SPFeeAccount(c.getString(0), c.getString(1), c.getInt(2), c.getString(3), c.getInt(4));
		}
	};

	/**
	 * Picks one account for the flag: lowest is_priority first, and among equal priorities the
	 * newest create_time. Example: accounts with priority 1 and 0 give the priority 0 one,
	 * whatever their dates.
	 */
	public SPFeeAccount getSpFeeAccount(int spFlag) {
		String sql = " select mobile_no, fee_password, sp_flag, create_time, is_priority "
				+ " from mbook_sp_fee_account where sp_flag = " + spFlag
				+ " order by is_priority, create_time desc limit 1";
		return getEntity(sql, SPFEEACCOUNT_FETCHER);
	}

	/**
	 * All accounts for the flag, in the same order getSpFeeAccount uses to pick its first one.
	 */
	public List<SPFeeAccount> getFeeAccountsBySpFlag(int spFlag) {
		String sql = "select mobile_no, fee_password, sp_flag, create_time, is_priority "
				+ "from mbook_sp_fee_account where sp_flag = " + spFlag
				+ " order by is_priority, create_time desc";
		return getFetcherList(sql, SPFEEACCOUNT_FETCHER);
	}

	/**
	 * Inserts the account with is_priority 0 only when no row has the same flag and number; an
	 * existing row keeps its old password. Returns true both when inserted and when skipped, and
	 * false on an exception, which includes a null mobile number reaching trim.
	 */
	public boolean saveSPFeeAccount(SPFeeAccount spFeeAccount) {
		SQLiteDatabase dataBase = null;
		Cursor cur = null;
		try {
			dataBase = mDBHelper.getReadableDatabase();
			cur = dataBase.rawQuery(" SELECT 1 FROM mbook_sp_fee_account where sp_flag = "
					+ spFeeAccount.getSpFlag() + " and mobile_no = ? ",
					new String[] { spFeeAccount.getMobileNo().trim() });
			if (!cur.moveToFirst()) {
				String insertSql = "insert or ignore into mbook_sp_fee_account(mobile_no, fee_password, sp_flag, create_time, is_priority) "
						+ "values(?, ?, "
						+ spFeeAccount.getSpFlag() + ",  datetime('now','localtime'),  0) ";
				dataBase.execSQL(insertSql,
						new Object[] { spFeeAccount.getMobileNo(), spFeeAccount.getFeePassword() });
			}
		} catch (Exception ex) {
			Log.e("SaveSPFeeAccount Error", ex.getMessage(), ex);
			return false;
		} finally {
			if (cur != null)
				cur.close();
			if (dataBase != null)
				dataBase.close();
		}
		return true;
	}
}
