/*
 * Shows an array of BMenuItem entries as rows of icon and name, reusing row views through a
 * ViewHolder kept in each view's tag; updateData swaps the array and refreshes the list.
 */
package cn.weldavo.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldavo.android.pojo.BMenuItem;
import cn.weldavo.android.reader.R;

public class MenuAdapter extends BaseAdapter {

  LayoutInflater inflater;
  BMenuItem[] objects;

  public MenuAdapter(Context context, BMenuItem[] objects) {
    this.inflater = LayoutInflater.from(context);
    this.objects = objects;
  }

  public void updateData(BMenuItem[] objects) {
    this.objects = objects;
    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return objects == null ? 0 : objects.length;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder = null;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = inflater.inflate(R.layout.menu_item, null);
      holder.menuItemName = (TextView) convertView.findViewById(R.id.menu_name_text);
      holder.menuItemIcon = (ImageView) convertView.findViewById(R.id.menu_icon_img);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    // A null entry leaves the row untouched, so a recycled view keeps the text and icon of the
    // item it showed before.
    BMenuItem item = objects[position];

    if (item != null) {
      holder.menuItemName.setText(item.name);
      holder.menuItemIcon.setImageResource(item.iconID);
      holder.item = item;
    }

    return convertView;
  }

  /**
   * Holds the row's child views and the item last bound to it; item is public so code that reads
   * the view's tag can reach the menu item.
   */
  public class ViewHolder {
    public BMenuItem item;
    TextView menuItemName;
    ImageView menuItemIcon;
  }

}
