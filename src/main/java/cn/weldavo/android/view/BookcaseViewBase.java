/*
 * Provides the shared behaviour for bookshelf views built on a list or grid of Bookcase items. A
 * click on a book opens the reader, and a click on a null item opens local search. A long press
 * shows a menu popup for the book. makeViewTouchEvents wires an AbsListView so the shared cover
 * image loader is locked while the list scrolls. When the list goes idle, the loader is unlocked
 * and fetches covers that are not yet cached for the visible rows. getView returns bookcaseView,
 * which nothing here assigns, so it stays null until other code sets it.
 */
package cn.weldavo.android.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.weldavo.android.adapters.BookshelfBaseAdapter;
import cn.weldavo.android.event.BookshelfImageLoader;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.LocalSearchActivity;
import cn.weldavo.android.reader.MbookReaderActivity;
import cn.weldavo.android.reader.MbookReaderApplication;

public abstract class BookcaseViewBase
    implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener
{
    HomeScreenActivity mActivity;
    MbookReaderApplication mApp;
    LayoutInflater mInflater;
    View bookcaseView;

    public BookcaseViewBase(final HomeScreenActivity activity,
        final LayoutInflater inflater)
    {
        mActivity = activity;
        mInflater = inflater;
        mApp = activity.getMBookApplication();
        // 清空内存中的书籍封面
        BookshelfImageLoader.getInstance().cleanCache();
    }

    public final View getView()
    {
        // Returns null until bookcaseView has been assigned.
        return bookcaseView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id)
    {
        // The item is cast to Bookcase without a check, and a null item goes to the local-search
        // branch of handleItemClick.
        handleItemClick((Bookcase)parent.getItemAtPosition(position));
    }
   

    public void handleItemClick(Bookcase bookcase)
    {
        if (bookcase != null)
        {
        	Intent in = new Intent();
    		in.setClass(mActivity, MbookReaderActivity.class);
    		// The book id travels as the intent action string, so id 42 becomes action "42"; the
    		// reader activity must read it back from getAction.
    		in.setAction(String.valueOf(bookcase.id));
            mActivity.startActivity(in);
        }
        else
        {
            // 打开搜索本地图书的窗口
         // 本地导入图书
			Intent intent = new Intent();
			intent.setClass(mActivity, LocalSearchActivity.class);
			mActivity.startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
        long id)
    {
        return handleItemLongClick((Bookcase)parent.getItemAtPosition(position));
    }

    public boolean handleItemLongClick(Bookcase bookcase)
    {
			if (bookcase != null) {
				// The menu view is created on the first long press and then reused; only its popup
				// content is rebuilt for each book.
				if (bookcaseMenuView == null)
					bookcaseMenuView = new BookcaseMenuView(mActivity, mInflater, mApp);
				bookcaseMenuView.buildPopupWindow(bookcase);
				bookcaseMenuView.showPopWindow();
			}
        
        // Returns true even for a null item, so the long press is always consumed and no click
        // follows it.
        return true;
    }
	
	private BookcaseMenuView bookcaseMenuView; 

    public abstract void updateBookcase();

    protected void makeViewTouchEvents(final AbsListView listView)
    {
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);

        AbsListView.OnScrollListener myOnScrollListener = new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                BookshelfImageLoader loader = BookshelfImageLoader.getInstance();
                switch (scrollState)
                {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Unlocks the loader before queuing loads, so the loads issued below happen
                    // only in the unlocked state.
                    loader.unlock();
                    if (mApp.getBookshelfSetting().bookCoverLoading)
                    {
                        // 列表停止滚动后，加载当前显示的列表的封面
                        int position = view.getFirstVisiblePosition();
                        // position walks forward with the child index i: if the first visible item
                        // is 10 and there are 4 children, items 10 to 13 are paired with children
                        // 0 to 3.
                        for (int i = 0; i < view.getChildCount(); i++)
                        {
                            Bookcase book = (Bookcase)view.getItemAtPosition(position++);
                            // Null items and books whose cover is already cached are skipped.
                            if (book != null
                                && loader.getImageCache(book.id) == null)
                            {
                                // Relies on every child view carrying the adapter's Holder as its
                                // tag; any other tag would throw ClassCastException here.
                                BookshelfBaseAdapter.Holder holder = (BookshelfBaseAdapter.Holder)view.getChildAt(i).getTag();
                                loader.loadImage(book.id,
                                    book.getCoverPath(),
                                    holder.coverImgView);
                            }
                        }
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // Both fling and finger scrolling lock the loader; only the idle state unlocks
                    // it.
                    loader.lock();
                    break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount)
            {
            }
        };
        // 在列表控件上设置滚动事件监听器
        listView.setOnScrollListener(myOnScrollListener);

        View.OnTouchListener onTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL)
                {
                    // On finger lift or cancel, a fling and then an idle state are replayed. The
                    // loader is thus locked and then unlocked, and visible covers load even when
                    // the touch caused no real scroll.
                    myOnScrollListener.onScrollStateChanged(
                        (AbsListView)v,
                        AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                    myOnScrollListener.onScrollStateChanged(
                        (AbsListView)v,
                        AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                }

                // Returning false leaves the event to the list, so scrolling and item clicks still
                // work.
                return false;
            }
        };
        listView.setOnTouchListener(onTouchListener);
    }
}
