/*
 * Keeps decoded cover bitmaps by book id in an access-ordered LinkedHashMap and tracks their total
 * byte size. Each put adds the new bitmap's size. Once the total exceeds one sixth of the VM's
 * maximum heap, it evicts and recycles the least recently accessed entries until the total fits
 * again.
 */
package cn.weldavo.android.io;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 内存缓存，管理程序运行时加载过的书架封面图片
 */
public class BookshelfImageMemoryCache {

    // 缓存图片的最大值，最大可用内存的1/6
    private long mMaxMemoryLimit;
    private long mAllocatedSize=0;
    private Map<Integer, Bitmap> mBitmapCache;

    public BookshelfImageMemoryCache() {
        // For example, a 96 MB maximum heap gives a 16 MB limit.
        mMaxMemoryLimit = Runtime.getRuntime().maxMemory() / 6;
        // With accessOrder true, get() moves an entry to the end, so iteration starts at the least
        // recently used entry.
        mBitmapCache = Collections.synchronizedMap(new LinkedHashMap<Integer, Bitmap>(10, 1.5f, true));
    }

    public synchronized Bitmap get(int bookId) {
        Bitmap bitmap = null;
        try {
            if(mBitmapCache.containsKey(bookId)) {
                bitmap = mBitmapCache.get(bookId);
            }
        } catch (NullPointerException e) {
        }
        return bitmap;
    }

    public synchronized void put(int bookId, Bitmap bitmap) {
        if(bookId >= 1 && bitmap != null) {
            try {
                if(mBitmapCache.containsKey(bookId)) {
                    // When an id is replaced, the old bitmap's size is subtracted first so that it
                    // is not counted twice.
                    mAllocatedSize -= getSizeInBytes(mBitmapCache.get(bookId));
                }
                mBitmapCache.put(bookId, bitmap);
                mAllocatedSize += getSizeInBytes(bitmap);
                checkSize();
            } catch(Throwable th) {
                th.printStackTrace();
            }
        }
    }

    private void checkSize() {
        if(mAllocatedSize > mMaxMemoryLimit) {
            Iterator<Map.Entry<Integer, Bitmap>> iter = mBitmapCache.entrySet().iterator();
            while(iter.hasNext()) {
                // accessOrder为true时LinkedHashMap按访问顺序排列，最早访问的在前，因此先移除最久未访问的图片
                Map.Entry<Integer, Bitmap> entry = iter.next();
                Bitmap bitmap = entry.getValue();
                if(bitmap != null) {
                    mAllocatedSize -= getSizeInBytes(bitmap);
                    bitmap.recycle();
                    iter.remove();
                    // Eviction stops as soon as the total is within the limit. The entry just
                    // added sits last, so it goes only after every older entry.
                    if(mAllocatedSize <= mMaxMemoryLimit) {
                        break;
                    }
                }
            }
        }
    }

    private long getSizeInBytes(Bitmap bitmap) {
        // Size is row bytes times height; for example, a 200x300 ARGB_8888 bitmap has 800-byte
        // rows, giving 240000 bytes.
        return bitmap == null ? 0 : (bitmap.getRowBytes() * bitmap.getHeight());
    }

    public synchronized void clear() {
        mBitmapCache.clear();
        mAllocatedSize = 0;
    }
}
