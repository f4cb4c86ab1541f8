/*
 * Shows the whole bookshelf as a grid; the base class supplies the activity, the application and
 * the touch handling, and updateBookcase reloads the grid's adapter.
 */
package cn.weldavo.android.view;

import android.view.LayoutInflater;
import android.widget.GridView;

import cn.weldavo.android.adapters.BookcaseAllAdapter;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.R;

public class BookcaseAllView  extends BookcaseViewBase
{
  private GridView bookcaseAllGrid;
  private BookcaseAllAdapter mAdapter;
  
  public BookcaseAllView(HomeScreenActivity ac, LayoutInflater inflater)
  {
    super(ac, inflater);
    bookcaseView = inflater.inflate(R.layout.bookcase_all, null);
    bookcaseAllGrid = (GridView)bookcaseView.findViewById(R.id.bookcase_all_grid);
    mAdapter = new BookcaseAllAdapter(mActivity, mApp);
    bookcaseAllGrid.setAdapter(mAdapter);
    // Hands the grid to the base class so its shared touch handling also applies here.
    makeViewTouchEvents(bookcaseAllGrid);
  }
  
  @Override
  public void updateBookcase()
  {
    mAdapter.updateData();
  }
}
