/*
 * Shows bookcases as a list, optionally narrowed by a search keyword that is passed to the
 * adapter. With a keyword, the footer offers an online search for it, and a null item click opens
 * OnlineSearchActivity with the keyword under the "key" extra. Without a keyword, a plain footer
 * is added and every click goes to the base class.
 */
package cn.weldavo.android.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldavo.android.adapters.BookcaseListAdapter;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.OnlineSearchActivity;
import cn.weldavo.android.reader.R;

public class BookcaseListView extends BookcaseViewBase
{
  ListView bookcaseListView;
  BookcaseListAdapter mAdapter;
  TextView bookcase_Search_footText;
  String keyword;
  
  public BookcaseListView(HomeScreenActivity ac, LayoutInflater inflater, String keyword)
  {
    super(ac, inflater);
    this.keyword = keyword;
    bookcaseView = inflater.inflate(R.layout.bookcase_list, null);
    bookcaseListView = (ListView) bookcaseView.findViewById(R.id.bookcase_list_listView);
    // The footer is added before setAdapter; a null keyword selects the plain footer layout
    // instead of the search footer.
    if(keyword!=null){
        bookcaseListView.addFooterView(inflater.inflate(R.layout.bookcase_search_footerview, null));
        bookcase_Search_footText = (TextView)bookcaseListView.findViewById(R.id.bookcase_Search_footText);
        bookcase_Search_footText.setText("搜索与“"+keyword+"”相关的网络资源");
    }else{
        bookcaseListView.addFooterView(inflater.inflate(R.layout.bookcase_list_foot, null));
    }
    mAdapter = new BookcaseListAdapter(mActivity, mApp,keyword);
    bookcaseListView.setAdapter(mAdapter);
    makeViewTouchEvents(bookcaseListView);
  }
  @Override
  public void handleItemClick(Bookcase bookcase)
  {
    // A null bookcase is rerouted only when a keyword exists; without one it still goes to the
    // base handler.
    if(bookcase==null && keyword != null){
      Intent intent = new Intent(mActivity,OnlineSearchActivity.class);
      intent.putExtra("key", keyword);
      mActivity.startActivity(intent);
    }else{
      super.handleItemClick(bookcase);
    }
  }
  
  public void updateBookcase()
  {
    mAdapter.updateData();
  }
}
