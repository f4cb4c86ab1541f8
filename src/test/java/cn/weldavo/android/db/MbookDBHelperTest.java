package cn.weldavo.android.db;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
}
