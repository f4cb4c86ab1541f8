/*
 * Shows favorite folders as rows of names. update swaps in a list from the caller and notifies the
 * list view, and a null list counts as no rows. Rows are recycled through a ViewHolder tag that
 * caches the name view and, on each bind, the FavoriteFolder the row shows, so the folder can be
 * read from the row. getItemId gives the folder's id, so ids stay with their folders when the
 * order changes.
 */
package cn.weldavo.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.pojo.FavoriteFolder;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.util.List;

/**
 * 收藏文件夹列表
 */
public class FavoriteFolderAdapter extends BaseAdapter {
	LayoutInflater inflater;
	List<FavoriteFolder> data;

	public FavoriteFolderAdapter(Context context, List<FavoriteFolder> data, MbookReaderApplication app,
			NetService netService) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	public void update(List<FavoriteFolder> data) {
		this.data = data;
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
			convertView = inflater.inflate(R.layout.favorite_folder_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.favorite_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind so a recycled row never keeps the folder of its earlier position.
		holder.favorite = data.get(position);
		holder.name.setText(holder.favorite.name);
		return convertView;
	}

	public class ViewHolder {
		public FavoriteFolder favorite;
		public TextView name;
	}
}
