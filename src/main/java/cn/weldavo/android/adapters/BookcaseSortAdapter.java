/*
 * Shows the user's bookcase sorts as rows of names. The constructor's list is the first content.
 * update replaces it with every sort read from MbookAppDAO and then notifies the list, so that
 * query runs on the calling thread. Each row's tag is a ViewHolder that holds the name view and
 * the BookSort last bound to the row. getItemId returns the sort's own id instead of its position.
 */
package cn.weldavo.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.BookSort;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.util.List;

/**
 * 书架分类列表：用户自定义的图书分类
 */
public class BookcaseSortAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<BookSort> data;

	public BookcaseSortAdapter(HomeScreenActivity ac, MbookReaderApplication app, List<BookSort> data) {
		this.inflater = LayoutInflater.from(ac);
		this.data = data;
	}

	/**
	 * 重新读取所有分类
	 */
	public void update() {
		this.data = MbookAppDAO.get().getAllBookSort();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.bookcase_type_sort_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.bookcase_type_sort_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rebound each time, because a recycled row keeps the sort of its earlier position.
		holder.sort = data.get(position);
		holder.name.setText(holder.sort.name);
		return convertView;
	}

	public class ViewHolder {
		public BookSort sort;
		public TextView name;
	}
}
