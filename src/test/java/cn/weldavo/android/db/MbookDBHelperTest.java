package cn.weldavo.android.db;

import static org.junit.Assert.assertEquals;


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
