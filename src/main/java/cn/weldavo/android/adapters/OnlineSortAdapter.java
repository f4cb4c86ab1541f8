/*
 * Shows online categories as rows of names. The list is set once in the constructor, and no method
 * here replaces it. New rows are inflated from online_sort_list_item, and recycled rows reuse the
 * ViewHolder in their tag. On each bind the BookSort's name and id are copied into that holder and
 * the name is written into the title view.
 */
package cn.weldavo.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldavo.android.pojo.BookSort;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.util.List;

/**
 * The online categories; each row's tag holds the name and id that the category's book list is
 * opened with.
 */
public class OnlineSortAdapter extends BaseAdapter {

	LayoutInflater inflater;
	List<BookSort> data;

	public OnlineSortAdapter(Activity ac, MbookReaderApplication app, List<BookSort> data) {
		this.inflater = ac.getLayoutInflater();
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.online_sort_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BookSort sort = data.get(position);
		// The name and id are copied instead of keeping the BookSort, so the holder reflects only
		// the position it was last bound to.
		holder.sortName = sort.name;
		holder.id = sort.id;
		holder.name.setText(sort.name);
		return convertView;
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
		return position;
	}

	public final class ViewHolder {
		TextView name;
		public String sortName;
		public int id;
	}
}
