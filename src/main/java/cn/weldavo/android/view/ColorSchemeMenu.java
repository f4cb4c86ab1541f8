/*
 * Draws a grid menu with one swatch per reading color scheme. Each swatch is the scheme's bitmap
 * clipped to a rounded rectangle and outlined in gray. The selected swatch is drawn the same way
 * but enlarged by a highlight margin. Grid item index and index into mColorSchemes are the same
 * number, so callers map a picked item to its scheme through getColorScheme.
 */
package cn.weldavo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import cn.weldavo.android.pojo.ColorScheme;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.MiscUtil;
import cn.weldavo.android.utils.RectFObjectPool;

public class ColorSchemeMenu extends KGridView
{
    private Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSchemeMenu(
        Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mHighlightPaint.setStrokeWidth(4.0f);

        // Field initializers run before this body, so mColorSchemes and mBgPaint already exist
        // here even though they are declared further down. One empty grid item is added per scheme
        // to keep indexes aligned.
        for (int i = 0; i < mColorSchemes.length; i++)
        {
            addItem(new KGridItem(0, null, null));
        }

        mScale = getResources().getDisplayMetrics().density;
        mPadding = MiscUtil.dipToPixel(mScale, ITEM_PADDING);
        mHighlightBiggerWidth = MiscUtil.dipToPixel(mScale, HIGHLIGHT_BIGGER_WIDTH);
        // The same gray acts as the clip mask fill and as the outline stroke colour.
        mBgPaint.setColor(0xff6b6b6b);
    }

    @Override
    protected void drawItemBackground(Canvas canvas, Rect rect, int itemIndex)
    {
        // The RectF is borrowed from a pool and must be handed back at the end of the method.
        RectF roundRect = RectFObjectPool.getObject();
        roundRect.set(
            rect.left + mPadding,
            rect.top + mPadding,
            rect.right - mPadding,
            rect.bottom - mPadding);

        Bitmap bitmap = mColorSchemes[itemIndex].getMenuBitmap(
            getResources(),
            canvas.getWidth(),
            canvas.getHeight());

        // 30: clip, alpha, full color and clip-to-layer save flags
        int c = canvas.saveLayer(roundRect, null, 30);
        // Inside the offscreen layer, a filled rounded rectangle is drawn first as a mask. SRC_IN
        // then keeps the bitmap only where that mask has pixels, which gives the swatch its
        // rounded corners.
        mBgPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(roundRect, ROUNDED_CORNER_RADIUS, ROUNDED_CORNER_RADIUS, mBgPaint);
        mBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The bitmap, sized from the canvas, is placed at the swatch's left edge but at y 0, so
        // its top lines up with the canvas top and the layer bounds crop the rest.
        canvas.drawBitmap(bitmap, roundRect.left, 0, mBgPaint);
        // Clears the transfer mode so the outline draws normally and the shared paint is not left
        // in SRC_IN for the next item.
        mBgPaint.setXfermode(null);
        mBgPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(roundRect, ROUNDED_CORNER_RADIUS, ROUNDED_CORNER_RADIUS, mBgPaint);
        // Restoring composites the layer back onto the canvas.
        canvas.restoreToCount(c);

        RectFObjectPool.freeObject(roundRect);
    }

    @Override
    protected void postHighlightSelectedItem(
        Canvas canvas, Rect rect, int itemIndex)
    {
        RectF roundRect = RectFObjectPool.getObject();
        // The highlight grows the padded rectangle on every side: with rect 0..100, padding 8 and
        // a highlight width of 6 px, the swatch spans 8..92 and the highlight spans 2..98.
        roundRect.set(
            rect.left + mPadding - mHighlightBiggerWidth,
            rect.top + mPadding - mHighlightBiggerWidth,
            rect.right - mPadding + mHighlightBiggerWidth,
            rect.bottom - mPadding + mHighlightBiggerWidth);

        Bitmap bitmap = mColorSchemes[itemIndex].getMenuBitmap(
            getResources(),
            canvas.getWidth(),
            canvas.getHeight());

        int c = canvas.saveLayer(roundRect, null, 30);
        mBgPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(roundRect, ROUNDED_CORNER_RADIUS, ROUNDED_CORNER_RADIUS, mBgPaint);
        mBgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, roundRect.left, 0, mBgPaint);
        mBgPaint.setXfermode(null);
        mBgPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(roundRect, ROUNDED_CORNER_RADIUS, ROUNDED_CORNER_RADIUS, mBgPaint);
        canvas.restoreToCount(c);

        RectFObjectPool.freeObject(roundRect);
    }

    public ColorScheme getColorScheme(int itemIndex)
    {
        // No bounds check is made; an index outside 0..4 throws ArrayIndexOutOfBoundsException.
        return mColorSchemes[itemIndex];
    }

    /**
     * There are five schemes, each pairing a background drawable with a colour value.
     */
    private ColorScheme[] mColorSchemes = new ColorScheme[] {
            new ColorScheme(R.drawable.reading_bg_1, 0xff543927),
            new ColorScheme(R.drawable.reading_bg_2, 0xff433220),
            new ColorScheme(R.drawable.reading_bg_3, 0xff4d0d0d),
            new ColorScheme(R.drawable.reading_bg_4, 0xff142a0a),
            new ColorScheme(R.drawable.reading_bg_5, 0xff404040) };

    public int getColorSchemeCount()
    {
        return mColorSchemes.length;
    }

    private Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mPadding;
    private int mHighlightBiggerWidth;
    private float mScale;

    private static final int ITEM_PADDING = 4; // dip
    private static final int ROUNDED_CORNER_RADIUS = 15;
    private static final int HIGHLIGHT_BIGGER_WIDTH = 3;
}
