/*
 * Loads bookshelf cover bitmaps on background AsyncTasks through one shared instance and keeps the
 * results in a BookshelfImageMemoryCache. loadImage tags each ImageView with a weak reference to
 * its task. A later request for the same book on that view is then skipped, and a request for
 * another book cancels the older task. The task stores its result in the cache and sets it on the
 * view only if the view's tag still points to that task.
 */
package cn.weldavo.android.event;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.weldavo.android.adapters.BookshelfBaseAdapter;
import cn.weldavo.android.io.BookshelfImageMemoryCache;
import cn.weldavo.android.utils.BitmapUtil;

import java.lang.ref.WeakReference;

public class BookshelfImageLoader {

    public static BookshelfImageLoader mInstance;

    /**
     * Created lazily and synchronized on the class, so concurrent first calls share one instance.
     */
    public static synchronized BookshelfImageLoader getInstance() {
        if(mInstance == null) {
            mInstance = new BookshelfImageLoader();
        }
        return mInstance;
    }

    private BookshelfImageMemoryCache mMemoryCache;
    private boolean mAllowLoad;

    private BookshelfImageLoader() {
        mAllowLoad = true;
        mMemoryCache = new BookshelfImageMemoryCache();
    }

    public void lock() {
        mAllowLoad = false;
    }

    public void unlock() {
        mAllowLoad = true;
    }

    public Bitmap getImageCache(int bookId) {
        Bitmap bitmap = mMemoryCache.get(bookId);
        // The cache recycles bitmaps it evicts, so a recycled bitmap counts as a miss and null is
        // returned.
        return (bitmap == null || bitmap.isRecycled()) ? null : bitmap;
    }

    public void loadImage(int bookId, String coverPath, ImageView imgView) {
        if(mAllowLoad) {
            if(cancelPotentialWork(bookId, imgView)) {
                BitmapWorkerTask task = new BitmapWorkerTask(imgView);
                imgView.setTag(new WeakReference<BitmapWorkerTask>(task));
                task.execute(String.valueOf(bookId), coverPath);
            }
        }
    }

    /**
     * Returns false only when the view already holds a live task for the same book. A task for
     * another book is cancelled with interruption, and true is returned.
     */
    private boolean cancelPotentialWork(int bookId, ImageView imageView) {
        final BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if(task != null) {
            if(task.bookId != bookId) {
                task.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if(imageView != null) {
            // The view's tag must be null or a WeakReference, otherwise this cast throws
            // ClassCastException.
            WeakReference<?> taskRef = (WeakReference<?>)imageView.getTag();
            if(taskRef != null) {
                return (BitmapWorkerTask)(taskRef.get());
            }
        }
        return null;
    }

    public void cleanCache() {
        mMemoryCache.clear();
        mAllowLoad = true;
    }

    @Override
    protected void finalize() throws Throwable {
        cleanCache();
        super.finalize();
    }

    private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private int bookId;

        public BitmapWorkerTask(ImageView imgView) {
            imageViewReference = new WeakReference<ImageView>(imgView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if(isCancelled()) {
                return null;
            }
            bookId = Integer.parseInt(params[0]);
            return BitmapUtil.loadBitmapInFile(params[1], imageViewReference.get());
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            if(imageViewReference != null) {
                // AsyncTask calls onCancelled instead of this for cancelled tasks. The cache
                // ignores null results and ids below 1.
                mMemoryCache.put(bookId, bmp);
                ImageView imgView = imageViewReference.get();
                BitmapWorkerTask task = getBitmapWorkerTask(imgView);
                // A reused view may have been retagged for another book meanwhile, so only the
                // task still held in the tag updates the view and then clears the tag.
                if(this == task && imgView != null) {
                    imgView.setTag(null);
                    if(bmp != null) {
                        imgView.setImageBitmap(bmp);
                    } else {
                        imgView.setImageResource(BookshelfBaseAdapter.getCoverResourceID(bookId));
                    }
                }
            }
        }
    }
}
