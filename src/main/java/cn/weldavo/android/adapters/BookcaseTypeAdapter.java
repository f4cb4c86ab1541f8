/*
 * Shows one slice of the shelf, filtered either by read state or by category, always ending with a
 * null entry drawn as the add-book cell. readState and sort remember the last filter of each kind.
 * updateData repeats the read-state query and updateDataBySort() repeats the category query, so
 * the caller picks whichever matches the current view.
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

public class BookcaseTypeAdapter extends BookshelfBaseAdapter {
    int readState;
    /**
     * Stays 0 until updateDataBySort(int) sets it; 0 is also the id the sort spinner gives its
     * first entry.
     */
    int sort;

    public BookcaseTypeAdapter(HomeScreenActivity ac,
                               MbookReaderApplication app, int readState) {
        super(ac, app);
        this.readState = readState;
        // Reassigns readState to the same value and loads the first list.
        updateDataByReadState(readState);
    }

    public void updateData() {
        bookList = MbookAppDAO.get().getBookcaseByReadState(
                mApp.getBookshelfSetting().sequenceMode, readState);
        // The appended null becomes the add-book cell drawn by getView.
        bookList.add(null);
        notifyDataSetChanged();
    }

    public void updateDataByReadState(int readState) {
        this.readState = readState;
        bookList = MbookAppDAO.get().getBookcaseByReadState(
                mApp.getBookshelfSetting().sequenceMode, readState);
        bookList.add(null);
        notifyDataSetChanged();
    }

    public void updateDataBySort(int sort) {
        this.sort = sort;
        // The category query takes sort first and sequence mode second, the reverse of the
        // read-state query's order.
        bookList = MbookAppDAO.get().getBookcaseBySort(
                sort, mApp.getBookshelfSetting().sequenceMode);
        bookList.add(null);
        notifyDataSetChanged();
    }

    public void updateDataBySort() {
        bookList = MbookAppDAO.get().getBookcaseBySort(
                sort, mApp.getBookshelfSetting().sequenceMode);
        bookList.add(null);
        notifyDataSetChanged();
    }

    private final class ViewHolder extends Holder {
        TextView bookName;
        ImageView coverFrameImg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.bookcase_type_item, null);
            holder.bookName = (TextView) convertView
                    .findViewById(R.id.bookcase_type_bookNameText);
            holder.coverImgView = (ImageView) convertView
                    .findViewById(R.id.bookcase_type_cover_img);
            holder.coverFrameImg = (ImageView) convertView.findViewById(R.id.imageView1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Bookcase bookcase = getItem(position);
        if (bookcase == null) {
            holder.bookName.setText("");
            // The add-book cell hides the cover, so the other branch must make it visible again
            // when this view is recycled for a book.
            holder.coverImgView.setVisibility(View.GONE);
            holder.coverFrameImg.setImageResource(R.drawable.add_book_list);
        } else {
            holder.coverFrameImg.setImageResource(R.drawable.cover_type_dropback1);
            holder.coverImgView.setVisibility(View.VISIBLE);
            holder.bookName.setText(bookcase.bookName);
            loadCoverView(bookcase, holder.coverImgView);
        }
        return convertView;
    }
}
