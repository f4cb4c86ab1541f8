/*
 * Shows every book on the shelf, ordered by the bookshelf setting's sequence mode, with a null
 * entry appended as the last position. getView draws that entry as the add-book cell and hands
 * real books to loadCoverView in BookshelfBaseAdapter for their covers.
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

public class BookcaseAllAdapter extends BookshelfBaseAdapter {

    public BookcaseAllAdapter(HomeScreenActivity ac,
                              MbookReaderApplication app) {
        super(ac, app);
        updateData();
    }

    /**
     * Called by the constructor and again whenever the shelf must be reloaded; the list from
     * getAllBookcase has to accept add, since the null cell is appended to it.
     */
    public void updateData() {
        bookList = MbookAppDAO.get().getAllBookcase(
                mApp.getBookshelfSetting().sequenceMode);

        // Trailing null item is shown as the "add book" cell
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
            convertView = inflater.inflate(R.layout.bookcase_all_item, null);
            holder.bookName = (TextView) convertView
                    .findViewById(R.id.bookcaseAll_bookNameText);
            holder.coverImgView = (ImageView) convertView
                    .findViewById(R.id.bookcaseAll_Cover_img);
            holder.coverFrameImg = (ImageView) convertView.findViewById(R.id.coverFrameImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        Bookcase bookcase = getItem(position);
        // The null tail entry gets an empty name and the add-book frame instead of a book's cover
        // frame.
        if (bookcase == null) {
            holder.bookName.setText("");
            holder.coverFrameImg.setImageResource(R.drawable.add_book);
        } else {
            holder.bookName.setText(bookcase.bookName);
            holder.coverFrameImg.setImageResource(R.drawable.cover_all_backdrop);
            loadCoverView(bookcase, holder.coverImgView);
        }

        return convertView;
    }
}
