/*
 * Checks two behaviours of MbookDBHelper under a plain Application. In the first, one DAO shared
 * by two threads must never lose a book while the other thread writes. In the second, opening an
 * older database at the current VERSION must run the upgrade. For the upgrade test the old schema
 * is built by hand, filled with one book and one chapter, and then queried for what survived.
 */
package cn.weldavo.android.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.pojo.Bookcase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MbookDBHelperTest {

	/** The chapter preloader writes while the reader reads; no call may find the database closed by the other. */
	@Test
	public void daoCallsOnTwoThreadsDoNotCloseTheDatabaseUnderEachOther() throws Exception {
		// The plain Application does not set up the DAO, so the test initialises it here and
		// releases it in finally.
		MbookAppDAO.init(RuntimeEnvironment.getApplication());
		try {
			MbookAppDAO dao = MbookAppDAO.get();
			int id = dao.addBookcase(new Bookcase("老板别惹我", "黄大胆", 1277756, 359372266, 1));
			Thread preloader = new Thread(() -> {
				for (int i = 0; i < 100; i++) {
					dao.addChapterOrder(0, 1277756, 359372268L + i, 0);
				}
			});
			preloader.start();
			int missed = 0;
			// The main thread reads in a busy loop while the preloader writes; each null read
			// counts as a miss, and the test expects none.
			while (preloader.isAlive()) {
				missed += dao.getBookcaseById(id) == null ? 1 : 0;
			}
			assertEquals(0, missed);
		} finally {
			TestApp.releaseDao();
		}
	}

	/** A database of an older version, with a book and its chapter in that version's columns, opened by the app. */
	private static SQLiteDatabase upgraded(int version) {
		Context context = RuntimeEnvironment.getApplication();
		// Each version gets its own file name, so the two upgrades in one test never share a
		// database.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v" + version + ".db"), null);
		old.execSQL("create table mbook_reader_bookcase(_id integer primary key autoincrement, file_path text, book_no int, cmread_book_no int, book_name varchar(300), author varchar(100), cover_image_name text, reading_chapter_index int, reading_begin_position long, read_state int, sort int, last_read_time timestamp, last_sync_time timestamp, create_time timestamp)");
		old.execSQL("create table mbook_bookchapters(cid integer primary key autoincrement, title text, book_id int, begin_position long, epub_file_path text, cmread_chapter_id long, create_time datetime)");
		old.execSQL("insert into mbook_reader_bookcase(file_path, book_no, cmread_book_no, book_name) values('', 1277756, 359372266, '老板别惹我')");
		old.execSQL("insert into mbook_bookchapters(title, book_id, cmread_chapter_id) values('第1章', 1, 359372268)");
		// With the old version number stored, the helper opened at MbookDBHelper.VERSION finds a
		// lower version and runs its upgrade path.
		old.setVersion(version);
		old.close();
		return new MbookDBHelper(context, "v" + version + ".db", null, MbookDBHelper.VERSION).getWritableDatabase();
	}

	@Test
	public void anUpgradeKeepsTheBooksOfVersionFourAndRebuildsVersionThree() {
		// The cross join of one book and one chapter yields a single row: the old cmread_book_no
		// and cmread_chapter_id values must reappear as out_book_no and chapter_id, with
		// source_flag set to 1.
		Cursor c = upgraded(4).rawQuery("select out_book_no, source_flag, chapter_id from mbook_reader_bookcase, mbook_bookchapters", null);
		c.moveToFirst();
		assertEquals(359372266, c.getInt(0));
		assertEquals(1, c.getInt(1));
		assertEquals(359372268L, c.getLong(2));
		c.close();
		// version 3 kept no data
		assertEquals(0, DatabaseUtils.queryNumEntries(upgraded(3), "mbook_reader_bookcase"));
	}
}
