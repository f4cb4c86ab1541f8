/*
 * Turns a list of catalog entries into rows of chapter titles. getView inflates book_catalog_item
 * only for a new row and keeps its title view in a ViewHolder set as the row's tag. On every bind
 * it stores the current Catalog in that holder and shows its title. updateData swaps the whole
 * list and calls notifyDataSetChanged, so the list view asks again for counts and rows. getCount
 * treats a null list as empty, while getItem and getView index the list directly.
 */
package cn.weldavo.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.R;

import java.util.List;

/**
 * The chapter titles of an online book. Every row is tagged with a ViewHolder, which callers use to
 * tell chapter rows from the list's header.
 */
public class BookCatalogAdapter extends BaseAdapter {

	LayoutInflater inflater;
	List<MbookCmreadProtobuf.Catalog> data;

	public BookCatalogAdapter(Context ctx, List<MbookCmreadProtobuf.Catalog> data) {
		this.inflater = LayoutInflater.from(ctx);
		this.data = data;
	}

	public void updateData(List<MbookCmreadProtobuf.Catalog> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with the parent and attachToRoot false gives the row the parent's layout
			// parameters without adding it; the list adds the row itself.
			convertView = inflater.inflate(R.layout.book_catalog_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.catalog_item_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, because a recycled row's holder still carries the entry of the row it
		// showed before.
		holder.catalog = data.get(position);
		holder.title.setText(holder.catalog.getTitle());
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
		// Ids are positions, so an id does not follow its entry when updateData reorders the list.
		return position;
	}

	public class ViewHolder {
		TextView title;
		public MbookCmreadProtobuf.Catalog catalog;
	}
}
