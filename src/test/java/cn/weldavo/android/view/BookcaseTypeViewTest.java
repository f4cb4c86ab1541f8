/*
 * Sets bookshelfStyleMode to 3 and stores one book, then opens HomeScreenActivity. A category
 * added from the sort list's footer dialog must appear as row 1. Moving the book into it through
 * the long-press menu's spinner must store it under the category's id. Clicking the category row
 * must then show that book as the grid's only item.
 */
package cn.weldavo.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import cn.weldavo.android.TestApp;
import cn.weldavo.android.adapters.BookcaseSortAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.reader.UiWait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookcaseTypeViewTest {

	@After
	public void releaseDao() {
		TestApp.releaseDao();
	}


	@Test
	public void aCategoryAddedOnTheShelfListsTheBooksMovedIntoIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The preference is committed before the activity is built, so setup reads it.
		TestApp.notFirstStart().edit().putInt("bookshelfStyleMode", 3).commit();
		// The single book, which must appear at grid position 0.
		MbookAppDAO.get().addBookcase(new Bookcase("/sdcard/mbook/射雕.txt", 0, "射雕", "金庸", 0));
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

		// add the category from the list's footer
		home.findViewById(R.id.bookcase_type_sort_foot).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.sort_add_edit)).setText("武侠");
		// The dialog's confirm button has no id here, so it is found by its tag.
		add.getWindow().getDecorView().findViewWithTag("btnPositive").performClick();
		ListView sorts = (ListView) home.findViewById(R.id.bookcase_sort_list);
		View row = sorts.getAdapter().getView(1, null, sorts); // row 0 is the read-state header
		BookcaseSortAdapter.ViewHolder holder = (BookcaseSortAdapter.ViewHolder) row.getTag();
		assertEquals("武侠", holder.name.getText().toString());

		// move the unread book into it from the book's long-press menu
		home.findViewById(R.id.bookcase_type_sort_not_text).performClick();
		GridView grid = (GridView) home.findViewById(R.id.bookcase_type_grid);
		assertEquals("射雕", ((Bookcase) grid.getItemAtPosition(0)).bookName);
		// The long-click listener is called directly, with the first grid cell as its view.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		Spinner categories = (Spinner) UiWait.inWindows(home, R.id.sp_label);
		// Position 1 is expected to be the new category.
		categories.setSelection(1);
		final int sortId = holder.sort.id;
		// The move is asynchronous, so the test polls the DAO until exactly one book is stored
		// under sortId.
		UiWait.until("the book in the category",
				() -> MbookAppDAO.get().getBookcaseBySort(sortId, "create_time").size() == 1);

		// the category's row shows it
		sorts.performItemClick(row, 1, sortId);
		assertEquals("射雕", ((Bookcase) grid.getItemAtPosition(0)).bookName);
		assertNull(grid.getItemAtPosition(1)); // the "add book" cell
	}
}
