/*
 * Lists books as rows with name, last read time and reading progress, reading them from
 * MbookAppDAO in the bookshelf setting's sequence mode. A null keyword loads every book; otherwise
 * only books matched by name through getBookcaseByBookName. Unlike the shelf adapters it appends
 * no null add-book entry, so every position holds a book.
 */
package cn.weldavo.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weldavo.android.db.MbookAppDAO;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.util.List;

public class BookcaseListAdapter extends BookshelfBaseAdapter {

    public BookcaseListAdapter(HomeScreenActivity ac, MbookReaderApplication app, String keyword) {
        super(ac, app);

        if (keyword == null) {
            updateData();
        } else {
            updateDataByKey(keyword);
        }
    }

    public void updateData() {
        updateData(MbookAppDAO.get().getAllBookcase(
                mApp.getBookshelfSetting().sequenceMode));
    }

    /**
     * Matching is left to the DAO; the keyword is passed unchanged along with the current sequence
     * mode.
     */
    public void updateDataByKey(String key) {
        updateData(MbookAppDAO.get().getBookcaseByBookName(
                mApp.getBookshelfSetting().sequenceMode, key));

    }

    /**
     * Both public loaders end here, so each replaces the whole list and refreshes the view.
     */
    private void updateData(List<Bookcase> bookList) {
        this.bookList = bookList;
        notifyDataSetChanged();
    }

    private final class ViewHolder extends Holder {
        TextView bookName;
        TextView lastReadTime;
        TextView readProgress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.bookcase_list_item, null);
            holder.coverImgView = (ImageView) convertView.findViewById(R.id.bookcase_list_Cover_img);
            holder.bookName = (TextView) convertView.findViewById(R.id.bookcase_list_bookNameText);
            holder.lastReadTime = (TextView) convertView.findViewById(R.id.bookcase_list_last_readTime);
            holder.readProgress = (TextView) convertView.findViewById(R.id.bookcase_list_readProgress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With no null tail entry, getItem is expected to return a book for every position up to
        // getCount.
        Bookcase bookcase = getItem(position);
        holder.bookName.setText(bookcase.bookName);
        holder.lastReadTime.setText(bookcase.lastReadTime);
        // A readingProgress of 37 shows as 阅读进度：37%.
        holder.readProgress.setText("阅读进度：" + bookcase.readingProgress + "%");
        loadCoverView(bookcase, holder.coverImgView);



        return convertView;
    }
}
