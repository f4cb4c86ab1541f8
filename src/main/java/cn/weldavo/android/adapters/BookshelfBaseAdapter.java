/*
 * Base for the shelf adapters: subclasses fill bookList and draw rows, while this class supplies
 * counts, items and cover loading. loadCoverView picks one source per call, in order. It uses the
 * placeholder when cover loading is off, then a bitmap cached by BookshelfImageLoader. Next comes
 * the placeholder plus an asynchronous load when the cover file is non-empty, and otherwise a
 * default cover chosen from the book id.
 */
package cn.weldavo.android.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.weldavo.android.event.BookshelfImageLoader;
import cn.weldavo.android.pojo.Bookcase;
import cn.weldavo.android.reader.HomeScreenActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

import java.io.File;
import java.util.List;

public abstract class BookshelfBaseAdapter extends BaseAdapter {
    List<Bookcase> bookList;
    LayoutInflater inflater;
    MbookReaderApplication mApp;
    HomeScreenActivity mActivity;
    Bitmap mPlaceHolderBitmap;

    public BookshelfBaseAdapter(HomeScreenActivity ac,
                                MbookReaderApplication app) {
        this.mApp = app;
        this.mActivity = ac;
        this.inflater = LayoutInflater.from(ac);

        // Decoded once per adapter and shared by every row that needs the placeholder.
        mPlaceHolderBitmap = BitmapFactory.decodeResource(ac.getResources(),
                R.drawable.default_cover2);
    }

    @Override
    public int getCount() {
        return bookList != null ? bookList.size() : 0;
    }

    @Override
    public Bookcase getItem(int position) {
        // May return null for the add-book tail entry some subclasses append.
        return bookList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        public ImageView coverImgView;
    }

    @Override
    public abstract View getView(int position, View convertView,
                                 ViewGroup parent);

    protected void loadCoverView(Bookcase bookcase, ImageView coverView) {
        if (!mApp.getBookshelfSetting().bookCoverLoading) {
            coverView.setImageBitmap(mPlaceHolderBitmap);
        } else {

            Bitmap bitmap = BookshelfImageLoader.getInstance().getImageCache(
                    bookcase.id);
            if (bitmap != null) {
                coverView.setImageBitmap(bitmap);
            } else {
                String path = bookcase.getCoverPath();
                if (path != null) {
                    File file = new File(path);
                    // File.length is 0 for a missing file as well as an empty one, so both fall
                    // through to the default cover.
                    if (file.length() > 0) {
                        coverView.setImageBitmap(mPlaceHolderBitmap);
                        BookshelfImageLoader.getInstance().loadImage(
                                bookcase.id, path, coverView);

                        // Returning keeps the placeholder in place of the default cover below.
                        return;
                    }
                }
                coverView.setImageResource(getCoverResourceID(bookcase.id));
            }
        }
    }

    public static final int[] coverResources = {R.drawable.default_cover_1, R.drawable.default_cover_2, R.drawable.default_cover_3, R.drawable.default_cover_4,
            R.drawable.default_cover_5, R.drawable.default_cover_6, R.drawable.default_cover_7, R.drawable.default_cover_8, R.drawable.default_cover_9, R.drawable.default_cover_10};

    /**
     * Ids of 0 or less give resource id 0. For positive ids both branches of the conditional equal
     * bookId % 10: id 7 maps to index 7, id 10 to 0 and id 23 to 3.
     */
    public final static int getCoverResourceID(int bookId) {
        int resourceId;
        if (bookId <= 0) {
            resourceId = 0;
        } else {
            int index = (bookId < coverResources.length ? bookId : bookId % coverResources.length);

            resourceId = coverResources[index];
        }
        return resourceId;
    }
}
