/*
 * Lists keywords as numbered rows. For a new row getView inflates online_search_hot_key_item and
 * caches the number view and the keyword view in a ViewHolder tag. On each bind it writes the
 * 1-based number and the keyword. updateData replaces the list and notifies the list view.
 * getCount treats a null list as empty, and row ids are positions.
 */
package cn.weldavo.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.util.List;

/**
 * Hot search keywords, numbered from 1; each row's tag holds its keyword.
 */
public class OnlineHotKeyAdapter extends BaseAdapter {

	LayoutInflater inflater;
	List<String> data;

	public OnlineHotKeyAdapter(Activity ac, MbookReaderApplication app, List<String> data) {
		this.inflater = ac.getLayoutInflater();
		this.data = data;
	}

	public void updateData(List<String> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.online_search_hot_key_item, parent, false);
			holder = new ViewHolder();
			holder.order = (TextView) convertView.findViewById(R.id.online_search_hot_order_text);
			holder.keyText = (TextView) convertView.findViewById(R.id.online_search_hot_key_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.key = data.get(position);
		// Position 0 shows "1." and position 9 shows "10.". The number follows the position, so it
		// changes whenever the list is replaced or reordered.
		holder.order.setText((position + 1) + ".");
		holder.keyText.setText(holder.key);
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
		TextView order;
		TextView keyText;
		public String key;
	}
}
