/*
 * Pairs a background image resource with a text color. getMenuBitmap decodes the resource at the
 * requested size on every call, while getReadingDrawable decodes it once and then reuses the
 * drawable.
 */
package cn.weldavo.android.pojo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cn.weldavo.android.utils.BitmapUtil;

public class ColorScheme {

    private int resourceId;
    private Drawable readingDrawable;
    private int textColor;

    public ColorScheme(int resourceId, int textColor) {
        this.resourceId = resourceId;
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public Bitmap getMenuBitmap(Resources res, int reqWidth, int reqHeight) {
        return BitmapUtil.loadBitmapInRes(res, resourceId, reqWidth, reqHeight);
    }

    public Drawable getReadingDrawable(Resources res, int reqWidth, int reqHeight) {
        // The first call's size is kept: later calls return the cached drawable whatever reqWidth
        // and reqHeight they pass.
        if(readingDrawable == null) {
            readingDrawable = new BitmapDrawable(BitmapUtil.loadBitmapInRes(res, resourceId, reqWidth, reqHeight));
        }
        return readingDrawable;
    }
}
