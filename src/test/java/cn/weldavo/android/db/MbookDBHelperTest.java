package cn.weldavo.android.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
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

	@Test
	public void freshDatabaseHasEveryTableAndTheSeededCategories() {
		SQLiteDatabase db = new MbookDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor c = db.rawQuery("select count(*) from sqlite_master where type='table' and name like 'mbook_%'", null)) {
			c.moveToFirst();
			assertEquals(15, c.getInt(0));
		}
		try (Cursor c = db.rawQuery("select count(*), sum(super_id = 0) from mbook_remote_book_sort", null)) {
			c.moveToFirst();
			assertEquals(60, c.getInt(0));
			assertEquals(5, c.getInt(1));
		}
		db.close();
	}

	/** The chapter preloader writes while the reader reads; no call may find the database closed by the other. */
	@Test
	public void daoCallsOnTwoThreadsDoNotCloseTheDatabaseUnderEachOther() throws Exception {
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
			while (preloader.isAlive()) {
				missed += dao.getBookcaseById(id) == null ? 1 : 0;
			}
			assertEquals(0, missed);
		} finally {
			TestApp.releaseDao();
		}
	}
}
