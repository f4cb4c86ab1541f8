/*
 * Defines the reader's local SQLite schema as CREATE statements, builds all fifteen tables and
 * seeds a two-level list of remote book categories when the database file is first created, and
 * migrates older files in onUpgrade. The upgrade steps are independent version checks rather than
 * a switch, so a file at any older version passes each later step in turn, and table rebuilds go
 * through a rename, recreate and copy. Both database getters hand each caller its own reference on
 * the one database object the helper caches, so callers can close what they got.
 */
package cn.weldavo.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MbookDBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "mbook_reader.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file on open; raising it makes
	 * the next open call onUpgrade with the stored value as oldVersion, and every step there is
	 * keyed on that value.
	 */
	public static final int VERSION = 8;
	/**
	 * book_id is the primary key, so there is at most one row per book and a second plain insert
	 * for the same book_id fails with a constraint error.
	 */
	private static final String MBOOK_ALREADY_READ_BOOKS = "CREATE TABLE IF NOT EXISTS mbook_already_read_books("
			+ "book_id integer primary key, read_date date, stat_flag int)";

	/**
	 * name is unique, so two sorts with the same name cannot coexist; create_time defaults to
	 * local time as text such as "YYYY-MM-DD HH:MM:SS".
	 */
	private static final String MBOOK_BOOK_SORT = "CREATE TABLE IF NOT EXISTS mbook_book_sort("
			+ "_id integer primary key autoincrement," 
			+ "name varchar(50) unique,"
			+ "create_time datetime default (datetime('now','localtime')) )";

	/**
	 * "long" is not a SQLite type name; under SQLite's affinity rules it gets NUMERIC affinity,
	 * which still stores whole positions as integers. book_id has no foreign key, so the database
	 * itself does not tie bookmarks to bookcase rows.
	 */
	private static final String MBOOK_BOOKMARK = "CREATE TABLE IF NOT EXISTS mbook_bookmarks("
			+ "mid integer primary key autoincrement, "
			+ "book_id integer, "
			+ "summary text, "
			+ "chapter_index int, "
			+ "begin_position long, "
			+ "percentage int, " 
			+ "create_time datetime default (datetime('now','localtime')))";

	/**
	 * cid is assigned automatically; unicom_sequence_no falls back to 0 when an insert leaves it
	 * out, which the upgrade copy below relies on.
	 */
	private static final String MBOOK_BOOKCHAPTER = "CREATE TABLE IF NOT EXISTS mbook_bookchapters("
			+ "cid integer primary key autoincrement, "
			+ "title text, "
			+ "book_id int, "
			+ "begin_position long, "
			+ "epub_file_path text, "
			+ "chapter_id long, "
			+ "unicom_sequence_no int default 0, "
			+ "create_time datetime default (datetime('now','localtime')))";

	/**
	 * path is unique, so the same folder can be stored only once; the varchar lengths are not
	 * enforced by SQLite.
	 */
	private static final String MBOOK_FAVORITE_FOLDER ="CREATE TABLE IF NOT EXISTS mbook_favorite_folder("
			+ "_id integer primary key autoincrement,"
			+ "path varchar(200) unique,"
			+ "name varchar(50))";

	/**
	 * Rows form a two-level tree: top-level rows have super_id 0, and each child row's super_id
	 * equals the parent's type_id, as the rows seeded in onCreate show.
	 */
	private static final String MBOOK_REMOTE_BOOK_SORT ="CREATE TABLE IF NOT EXISTS mbook_remote_book_sort("
			+ "_id integer primary key autoincrement,"
			+ "super_id int, "
			+ "type_id int, "
			+ "type_name varchar(50) ,"
			+ "create_time datetime default (datetime('now','localtime')) )";

	/**
	 * Every numeric state column defaults to 0 and the three timestamps default to the local time
	 * at insert, so a row can be inserted with just a path and a name.
	 */
	private static final String MBOOK_READER_BOOKCASE = "CREATE TABLE IF NOT EXISTS mbook_reader_bookcase ( "
			+ "_id integer primary key autoincrement,"
			+ "file_path text, "
			+ "book_no int default 0, "
			+ "out_book_no int default 0, "
			+ "source_flag int default 0, "
			+ "book_name varchar(300), "
			+ "author  varchar(100), "
			+ "cover_image_name text, "
			+ "reading_progress int default 0, "
			+ "reading_chapter_index int default 0, "
			+ "reading_begin_position long default 0, "
			+ "read_state int default 0, "
			+ "sort int default 0, "
			+ "last_read_time timestamp default(datetime(CURRENT_TIMESTAMP,'localtime')), "
			+ "last_sync_time timestamp default(datetime(CURRENT_TIMESTAMP,'localtime')), "
			+ "create_time timestamp default(datetime(CURRENT_TIMESTAMP,'localtime')))";

	/**
	 * progress and file_size use "long" and get NUMERIC affinity; the varchar limits are not
	 * checked by SQLite, so longer titles or URLs are stored whole.
	 */
	private static final String MBOOK_DOWNLOAD_TASK = "CREATE TABLE IF NOT EXISTS mbook_download_task("
			+ "_id integer primary key autoincrement,"
			+ "title varchar(500),"
			+ "author  varchar(100),"
			+ "task_id INTEGER ,"
			+ "status INTEGER ,"
			+ "source_type INTEGER ,"
			+ "source_no INTEGER ,"
			+ "file_type INTEGER ,"
			+ "progress long,"
			+ "thread_count INTEGER ,"
			+ "file_size long,"
			+ "url varchar(500),"
			+ "temp_file_path varchar(500),"
			+ "file_path varchar(500),"
			+ "create_time  timestamp default(datetime(CURRENT_TIMESTAMP,'localtime')) )";

	/**
	 * Holds one byte range per row, linked to mbook_download_task only by the task_id value, with
	 * no constraint between the tables.
	 */
	private static final String MBOOK_DOWNLOAD_TASK_THREAD = "CREATE TABLE IF NOT EXISTS mbook_download_task_thread("
			+ "_id integer primary key autoincrement,"
			+ "task_id INTEGER,"
			+ "beginOffset long,"
			+ "endOffset long)";

	private static final String MBOOK_UPLOAD_TASK = "CREATE TABLE IF NOT EXISTS mbook_upload_task("
			+ "_id integer primary key autoincrement,"
			+ "bookcase_id INTEGER ,"
			+ "book_name varchar(200),"
			+ "author  varchar(100),"
			+ "bewrite varchar(500),"
			+ "label varchar(50),"
			+ "file_path varchar(500),"
			+ "create_time  timestamp default(datetime(CURRENT_TIMESTAMP,'localtime')) )";

	/**
	 * read_date is the primary key, so the table keeps a single totals row per day.
	 */
	private static final String MBOOK_READING_STATISTICS = "CREATE TABLE IF NOT EXISTS mbook_reading_statistics("
			+ "read_date date, word_amount int, page_amount int, primary key (read_date))";

	/**
	 * The composite key allows one row per day and hour; nothing in the schema limits read_hour to
	 * a range.
	 */
	private static final String MBOOK_READ_TIME_LINES = "CREATE TABLE IF NOT EXISTS mbook_read_time_lines("
			+ "read_date date, read_hour int, time_millis int, primary key (read_date, read_hour))";

	/**
	 * One row per (type, book_no, chapter_no); inserting the same triple again is a key conflict.
	 */
	private static final String MBOOK_CHAPTER_ORDER = "CREATE TABLE IF NOT EXISTS mbook_chapter_order("
			+ "type int, book_no int, chapter_no int, fee_sign int, create_time datetime default (datetime('now','localtime')), primary key(type, book_no, chapter_no) )";

	/**
	 * expires_in is stored as text, not as a number or a time.
	 */
	private static final String MBOOK_SHARE_USER_TOKEN = "CREATE TABLE IF NOT EXISTS  mbook_share_user_token"
			+ "(_id integer primary key autoincrement, share_to varchar(10) , access_token varchar(100) , expires_in  varchar(30), refresh_token  varchar(100), create_time datetime default (datetime('now','localtime')) )";

	/**
	 * is_priority defaults to 0 when an insert leaves it out.
	 */
	private static final String MBOOK_SP_FEE_ACCOUNT = "CREATE TABLE IF NOT EXISTS mbook_sp_fee_account"
			+ "(_id integer primary key autoincrement, mobile_no varchar(15), fee_password varchar(20), sp_flag int, create_time datetime default (datetime('now','localtime')), is_priority int default 0 )";

	/**
	 * Lets a caller choose the file name and version; the one-argument constructor below uses
	 * DB_NAME and VERSION.
	 */
	public MbookDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public MbookDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Every DAO call closes the database it got when it is done, while other threads (the chapter
	 * preloader, loading tasks) may still use the same open database. Each caller takes its own
	 * reference, so its close() releases only that one and never closes the database under another.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// Synchronized on the same helper as the writable getter, so the open and the extra
		// reference happen as one step; the matching close() of a reader releases only this
		// reference.
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file has no schema version yet. All tables are created before the
		// inserts below, because those inserts need mbook_remote_book_sort to exist.
		db.execSQL(MBOOK_READER_BOOKCASE);
		db.execSQL(MBOOK_DOWNLOAD_TASK);
		db.execSQL(MBOOK_DOWNLOAD_TASK_THREAD);
		db.execSQL(MBOOK_BOOKMARK);
		db.execSQL(MBOOK_BOOKCHAPTER);
		db.execSQL(MBOOK_UPLOAD_TASK);
		db.execSQL(MBOOK_READ_TIME_LINES);
		db.execSQL(MBOOK_READING_STATISTICS);
		db.execSQL(MBOOK_ALREADY_READ_BOOKS);
		db.execSQL(MBOOK_FAVORITE_FOLDER);
		db.execSQL(MBOOK_BOOK_SORT);
		db.execSQL(MBOOK_REMOTE_BOOK_SORT);
		db.execSQL(MBOOK_CHAPTER_ORDER);
		db.execSQL(MBOOK_SHARE_USER_TOKEN);
		db.execSQL(MBOOK_SP_FEE_ACCOUNT);

		// Top-level categories: super_id 0 and type_id 1 to 5. Because _id is given explicitly up
		// to 60, AUTOINCREMENT continues at 61 for later rows. CURRENT_TIMESTAMP is UTC, while
		// rows relying on the column default get local time.
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(1,0,1,'网络小说',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(2,0,2,'人文社科',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(3,0,3,'经济管理',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(4,0,4,'时尚生活',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(5,0,5,'学习资料',CURRENT_TIMESTAMP);");
		// Child categories take type_id 0 and point to their parent through super_id; for example
		// row 6 has super_id 1, the parent whose type_id is 1.
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(6,1,0,'言情',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(7,1,0,'玄幻',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(8,1,0,'都市',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(9,1,0,'青春',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(10,1,0,'网游',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(11,1,0,'耽美',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(12,1,0,'武侠',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(13,1,0,'悬疑',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(14,1,0,'恐怖',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(15,1,0,'历史',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(16,1,0,'军事',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(17,1,0,'动漫',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(18,1,0,'经典',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(19,1,0,'科幻',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(20,1,0,'现代',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(21,2,0,'散文',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(22,2,0,'文学',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(23,2,0,'传记',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(24,2,0,'文化',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(25,2,0,'哲学',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(26,2,0,'地理',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(27,2,0,'艺术',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(28,2,0,'古典',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(29,2,0,'科普',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(30,2,0,'设计',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(31,3,0,'管理',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(32,3,0,'励志',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(33,3,0,'职场',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(34,3,0,'经济',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(35,3,0,'营销',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(36,3,0,'广告',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(37,3,0,'股票',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(38,3,0,'财经',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(39,3,0,'商业',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(40,3,0,'金融',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(41,4,0,'健康',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(42,4,0,'旅行',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(43,4,0,'饮食',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(44,4,0,'音乐',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(45,4,0,'女性',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(46,4,0,'摄影',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(47,4,0,'电影',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(48,4,0,'人生',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(49,4,0,'育儿',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(50,4,0,'心理',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(51,5,0,'学习',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(52,5,0,'法律',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(53,5,0,'考研',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(54,5,0,'英语',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(55,5,0,'数学',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(56,5,0,'科学',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(57,5,0,'编程',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(58,5,0,'教育',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(59,5,0,'技术',CURRENT_TIMESTAMP);");
		db.execSQL("INSERT INTO mbook_remote_book_sort VALUES(60,5,0,'教材',CURRENT_TIMESTAMP);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Files at version 3 or lower are not migrated: the twelve tables that existed then are
		// dropped and recreated empty, so their rows are lost. The three newer tables are created
		// by the later steps.
		if (oldVersion <= 3) {
			db.execSQL("DROP TABLE IF EXISTS mbook_reader_bookcase");
			db.execSQL("DROP TABLE IF EXISTS mbook_download_task");
			db.execSQL("DROP TABLE IF EXISTS mbook_upload_task");
			db.execSQL("DROP TABLE IF EXISTS mbook_download_task_thread");
			db.execSQL("DROP TABLE IF EXISTS mbook_bookmarks");
			db.execSQL("DROP TABLE IF EXISTS mbook_bookchapters");
			db.execSQL("DROP TABLE IF EXISTS mbook_read_time_lines");
			db.execSQL("DROP TABLE IF EXISTS mbook_reading_statistics");
			db.execSQL("DROP TABLE IF EXISTS mbook_already_read_books");
			db.execSQL("DROP TABLE IF EXISTS mbook_favorite_folder");
			db.execSQL("DROP TABLE IF EXISTS mbook_book_sort");
			db.execSQL("DROP TABLE IF EXISTS mbook_remote_book_sort");
			db.execSQL(MBOOK_READER_BOOKCASE);
			db.execSQL(MBOOK_DOWNLOAD_TASK);
			db.execSQL(MBOOK_DOWNLOAD_TASK_THREAD);
			db.execSQL(MBOOK_BOOKMARK);
			db.execSQL(MBOOK_BOOKCHAPTER);
			db.execSQL(MBOOK_UPLOAD_TASK);
			db.execSQL(MBOOK_READ_TIME_LINES);
			db.execSQL(MBOOK_READING_STATISTICS);
			db.execSQL(MBOOK_ALREADY_READ_BOOKS);
			db.execSQL(MBOOK_FAVORITE_FOLDER);
			db.execSQL(MBOOK_BOOK_SORT);
			db.execSQL(MBOOK_REMOTE_BOOK_SORT);
		}

		// The later blocks are not else-branches, so an old database runs every step from its
		// version upward in order. A database at version 3 is rebuilt with the current columns
		// first, so it passes only the creates of the steps for versions 4 to 7, not their copies.
		if (oldVersion == 4) {
			// A version 4 bookcase is renamed aside so the current definition can be created under
			// the original name before the rows are copied back.
			db.execSQL("alter table mbook_reader_bookcase rename to tmp_bookcase");
			db.execSQL(MBOOK_READER_BOOKCASE);
			// cmread_book_no moves into out_book_no; source_flag and reading_progress are not
			// listed, so every copied row takes their default 0 until the source_flag update
			// below.
			db.execSQL("insert into mbook_reader_bookcase(_id, file_path, book_no, out_book_no, book_name, author, cover_image_name, reading_chapter_index, reading_begin_position, read_state, sort, last_read_time, last_sync_time, create_time) select _id, file_path, book_no, cmread_book_no, book_name, author, cover_image_name, reading_chapter_index, reading_begin_position, read_state, sort, last_read_time, last_sync_time, create_time from tmp_bookcase");
			db.execSQL("drop table tmp_bookcase");
		}
		
		// IF NOT EXISTS in the statement makes this harmless if the table is already present.
		if (oldVersion <= 5) {
			db.execSQL(MBOOK_CHAPTER_ORDER);
		}
		
		// Reached by every file at version 6 or lower, including those rebuilt by the first step.
		if (oldVersion <= 6) {
			db.execSQL(MBOOK_SHARE_USER_TOKEN);
		}
		
		if (oldVersion <= 7) {
			db.execSQL(MBOOK_SP_FEE_ACCOUNT);
			// The table is renamed, recreated and copied rather than altered in place. This lets
			// the new column set and its defaults replace the old definition while keeping
			// existing rows and their _id values.
			// A version 4 database had its books copied by the step above.
			if (oldVersion >= 5) {
				db.execSQL("alter table mbook_reader_bookcase rename to tmp_bookcase");
				db.execSQL(MBOOK_READER_BOOKCASE);
				db.execSQL("insert into mbook_reader_bookcase(_id, file_path, book_no, out_book_no, book_name, author, cover_image_name, reading_chapter_index, reading_begin_position, read_state, sort, last_read_time, last_sync_time, create_time) select _id, file_path, book_no, cmread_book_no, book_name, author, cover_image_name, reading_chapter_index, reading_begin_position, read_state, sort, last_read_time, last_sync_time, create_time from tmp_bookcase");
				db.execSQL("drop table tmp_bookcase");
			}
			// Marks books with an outside number. For example, a row copied with cmread_book_no
			// 1234 now has out_book_no 1234 and gets source_flag 1, while a row with 0 keeps 0. On
			// a file rebuilt from version 3 or lower the table is empty and nothing changes.
			db.execSQL("update mbook_reader_bookcase set source_flag=1 where out_book_no>0");
			// Files at version 3 or lower already have the current chapter table from the first
			// step, so only versions 4 to 7 rebuild it here.
			if (oldVersion >= 4) {
				db.execSQL("alter table mbook_bookchapters rename to tmp_bookchapters");
				db.execSQL(MBOOK_BOOKCHAPTER);
				// cmread_chapter_id is copied into chapter_id, keeping cid and create_time;
				// unicom_sequence_no is left out and becomes 0 for every copied chapter.
				db.execSQL("insert into mbook_bookchapters(cid, title,book_id, begin_position, epub_file_path, chapter_id,create_time) select cid, title,book_id, begin_position, epub_file_path, cmread_chapter_id ,create_time from tmp_bookchapters");
				// Dropped only after the copy, so if any statement fails, SQLiteOpenHelper's
				// upgrade transaction rolls back and the stored version stays as it was for the
				// next open.
				db.execSQL("drop table tmp_bookchapters");
			}
		}
	}
}
