/*
 * Shows the bookshelf grouped by reading state or by a user-made sort. A sort list's header holds
 * three fixed read-state entries, its footer opens an add-sort dialog, and its rows are custom
 * sorts; together they decide which books the grid adapter loads. selectView remembers the
 * highlighted entry, which is either a header text or a sort row's name view, and setItemBackdroid
 * moves that highlight. updateBookcase reloads the grid in the mode implied by that entry. A long
 * press on a sort row opens a full-screen popup whose delete button is rebound to that row's sort
 * each time.
 */
package cn.weldavo.android.view;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.weldavo.android.adapters.BookcaseSortAdapter;
import cn.weldavo.android.adapters.BookcaseTypeAdapter;
import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.event.BookshelfImageLoader;
import cn.weldavo.android.pojo.BookSort;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.view.dialog.AlertDialog;

public class BookcaseTypeView extends BookcaseViewBase implements View.OnClickListener {

	GridView bookcaseTypeGrid;
	BookcaseTypeAdapter mAdapter;
	BookcaseSortAdapter sortAdapter;

	ListView sortList;
	View sortHeadView; // 分类列表头
	View sortFootView; // 分类列表尾

	TextView sortNotText;
	TextView sortGotText;
	TextView sortNowText;

	TextView selectView; // 选中的控件

	AlertDialog alertDialog;

	Button delbut;
	PopupWindow sortPopupWindow; // 长按分类弹出窗

	public BookcaseTypeView(HomeScreenActivity ac, LayoutInflater _mInflater) {
		super(ac, _mInflater);
		bookcaseView = _mInflater.inflate(R.layout.bookcase_type, null);
		bookcaseTypeGrid = (GridView) bookcaseView.findViewById(R.id.bookcase_type_grid);
		// The grid starts on the "now reading" state, matching the header entry highlighted below.
		mAdapter = new BookcaseTypeAdapter(mActivity, mApp, Bookcase.READ_STATE_NOW);
		bookcaseTypeGrid.setAdapter(mAdapter);
		makeViewTouchEvents(bookcaseTypeGrid);

		sortAdapter = new BookcaseSortAdapter(ac, mApp, MbookAppDAO.get().getAllBookSort());
		sortList = (ListView) bookcaseView.findViewById(R.id.bookcase_sort_list);
		sortHeadView = _mInflater.inflate(R.layout.bookcase_type_sort_head, null);
		sortFootView = _mInflater.inflate(R.layout.bookcase_type_sort_foot, null);

		sortNotText = (TextView) sortHeadView.findViewById(R.id.bookcase_type_sort_not_text);
		sortGotText = (TextView) sortHeadView.findViewById(R.id.bookcase_type_sort_got_text);
		sortNowText = (TextView) sortHeadView.findViewById(R.id.bookcase_type_sort_now_text);

		sortNotText.setOnClickListener(this);
		sortGotText.setOnClickListener(this);
		sortNowText.setOnClickListener(this);
		// selectView is still null during construction, so the "now reading" entry starts
		// highlighted; setItemBackdroid sees a default entry and restyles it as selected.
		if (selectView == null) { // 初始时默认选择在读状态
			selectView = sortNowText;
			setItemBackdroid(sortNowText);
		}

		// Header and footer are added before setAdapter, which older ListView versions require.
		sortList.addHeaderView(sortHeadView);
		sortList.addFooterView(sortFootView);
		sortList.setAdapter(sortAdapter);
		sortList.setOnItemClickListener(new SortOnItemClickListener());
		sortList.setOnItemLongClickListener(new SortOnItemLongClickListener());
		sortFootView.findViewById(R.id.bookcase_type_sort_foot).setOnClickListener(this);

		alertDialog = new AlertDialog(mActivity, "添加分类", null);
		alertDialog.setCustomizeView(R.layout.bookcase_type_sort_add_input_panel);
		alertDialog.setPositiveButton("添加", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name is refused with a toast, and a false from addBookSort is reported
				// as a duplicate name. Only a successful add refreshes the sort list and closes
				// the dialog.
				EditText sort = (EditText) alertDialog.findViewById(R.id.sort_add_edit);
				if (sort.getText().toString().equals("")) {
					mApp.showToastMsg("添加失败！分类名不为空.");
				} else {
					if (MbookAppDAO.get().addBookSort(sort.getText().toString())) {
						sortAdapter.update();
						alertDialog.cancel();
					} else {
						mApp.showToastMsg("添加失败！分类名不能重复.");
					}
				}
			}
		});
		alertDialog.setNegativeButton("取消", null);

		View duPop = _mInflater.inflate(R.layout.sort_long_click_menu, null, true);
		delbut = (Button) duPop.findViewById(R.id.sort_del_but);
		// This is a full-screen focusable popup. The empty BitmapDrawable background is what lets
		// an outside touch or the back key dismiss it.
		sortPopupWindow = new PopupWindow(duPop, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		sortPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		sortPopupWindow.setAnimationStyle(R.style.PopupAnimation);
	}

	@Override
	public void updateBookcase() {
		// Any of the three header entries means the grid was last loaded by read state, so
		// updateData reloads that; otherwise a custom sort row is selected and the sort-based
		// reload is used.
		if (selectView == sortNotText || selectView == sortGotText || selectView == sortNowText) { // 默认分类
			mAdapter.updateData();
		} else { // 自定义分类
			mAdapter.updateDataBySort();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// The footer only opens the add dialog and returns before the highlight code, so it never
		// becomes selectView.
		case R.id.bookcase_type_sort_foot:
			alertDialog.show();
			return;
		case R.id.bookcase_type_sort_not_text:
			mAdapter.updateDataByReadState(Bookcase.READ_STATE_NOT);
			break;
		case R.id.bookcase_type_sort_got_text:
			mAdapter.updateDataByReadState(Bookcase.READ_STATE_GOT);
			break;
		case R.id.bookcase_type_sort_now_text:
			mAdapter.updateDataByReadState(Bookcase.READ_STATE_NOW);
			break;
		default:
			break;
		}
		// After switching read state, the image loader is unlocked and the grid scrolled to the
		// top, and then the tapped entry is highlighted.
		BookshelfImageLoader.getInstance().unlock();
		bookcaseTypeGrid.scrollTo(0, 0);
		setItemBackdroid((TextView) v);
	}

	/**
	 * Resets the previous selection to grey text on the normal selector, then stores v and gives
	 * it the pressed background with white text.
	 */
	public void setItemBackdroid(TextView v) {
		if (selectView == sortNotText || selectView == sortGotText || selectView == sortNowText) { // 默认分类
			selectView.setTextColor(Color.parseColor("#717171"));
			selectView.setBackgroundResource(R.drawable.bookcase_type_sort_item_selector);
			selectView = v;
			selectView.setBackgroundResource(R.drawable.bookcase_type_sort_item_press);
			selectView.setTextColor(Color.parseColor("#ffffff"));
		} else { // 自定义分类
			selectView.setTextColor(Color.parseColor("#717171"));
			selectView.setBackgroundResource(R.drawable.bookcase_type_sort_item_selector);
			selectView = v;
			selectView.setBackgroundResource(R.drawable.bookcase_type_sort_item_press);
			selectView.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	class SortOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each sort row carries a ViewHolder tag; its sort id picks the books, and its name
			// view takes the highlight.
			BookcaseSortAdapter.ViewHolder holder = (BookcaseSortAdapter.ViewHolder) view.getTag();
			mAdapter.updateDataBySort(holder.sort.id);
			setItemBackdroid(holder.name);
		}
	}

	class SortOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			BookcaseSortAdapter.ViewHolder holder = (BookcaseSortAdapter.ViewHolder) view.getTag();
			// The delete listener is rebuilt on every long press so that it captures this row's
			// sort. Deleting refreshes the sort list, falls back to the "now reading" entry and
			// reloads the grid before closing the popup.
			final BookSort sort = holder.sort;
			if (sort != null) {
				delbut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MbookAppDAO.get().delBookSortById(sort.id);
						sortAdapter.update();
						setItemBackdroid(sortNowText);
						mAdapter.updateDataByReadState(Bookcase.READ_STATE_NOW);
						sortPopupWindow.dismiss();
					}
				});
			}
			sortPopupWindow.showAtLocation((View) mActivity.findViewById(android.R.id.content), Gravity.CENTER, Gravity.CENTER, Gravity.CENTER);
			sortPopupWindow.update();
			// Returning false leaves the long press unconsumed.
			return false;
		}
	}

}
