/*
 * Supplies the category spinner: position 0 is always a synthetic entry with id 0 and name 未分类. It
 * is followed by the categories given to the constructor or, after update, by all categories read
 * from MbookAppDAO. getPosition turns a category id back into a spinner position.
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

import java.util.ArrayList;
import java.util.List;

public class BookcaseSortSpinnerAdapter extends BaseAdapter {

    HomeScreenActivity ac;
    MbookReaderApplication app;
    LayoutInflater inflater;
    List<BookSort> data;

    public BookcaseSortSpinnerAdapter(HomeScreenActivity ac,
                                      MbookReaderApplication app, List<BookSort> mdata) {
        this.ac = ac;
        this.app = app;
        // mdata must be non-null, as ArrayList.addAll throws on null.
        data = new ArrayList<BookSort>();
        BookSort sort = new BookSort();
        sort.id=0;
        sort.name="未分类";
        data.add(sort);
        data.addAll(mdata);
        this.inflater = ac.getLayoutInflater();

    }

    /**
     * Rebuilds the list from the database in the same layout as the constructor, with the id 0
     * entry first.
     */
    public void update() {
        data = new ArrayList<BookSort>();
        BookSort sort = new BookSort();
        sort.id = 0;
        sort.name = "未分类";
        data.add(sort);
        data.addAll(MbookAppDAO.get().getAllBookSort());
        this.notifyDataSetChanged();

    }

    /**
     * Returns the first position whose id matches; an unknown id also yields 0, the synthetic
     * entry. For ids [0, 5, 9], sortId 9 gives 2 and sortId 7 gives 0.
     */
    public int getPosition(int sortId) {
        int positon = 0;
        for (int i = 0; i < data.size(); i++) {
            BookSort sort = data.get(i);
            if (sort.id == sortId) {
                positon = i;
                break;
            }
        }
        return positon;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.bookcase_type_sort_spinner_item, null);
            holder.name = (TextView) convertView
                    .findViewById(R.id.bookcase_type_sort_spinner_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookSort sort = data.get(position);

        // A null category leaves the recycled row's text and holder.sort unchanged.
        if (sort != null) {
            holder.name.setText(sort.name);
            holder.sort = sort;
        }

        return convertView;
    }

    /**
     * sort keeps the category a row shows, reachable through the view's tag.
     */
    public class ViewHolder {
        public BookSort sort;
        TextView name;

    }
}
