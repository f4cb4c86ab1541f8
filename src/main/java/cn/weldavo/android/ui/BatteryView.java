/*
 * Draws a battery icon in the paint's color: a one-pixel outline for the body, an inner bar whose
 * length follows the stored fraction, and a small pole centred on the right edge. Sizes come from
 * density-scaled defaults and the view's styled attributes, and setBatteryPercentage triggers a
 * redraw.
 */
package cn.weldavo.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.MiscUtil;

public class BatteryView extends View {

	Rect bodyRect = new Rect();
    Rect partRect = new Rect();
	
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    int mDefaultWidth;
    int mDefaultHeight;
    int mPositivePoleWidth;
    int mPositivePoleHeight;
    /**
     * Fraction of the inner bar to fill, starting at half; 0.5 fills half of it.
     */
    float mBatteryPercentage;

    int color;
    
    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
		mDefaultWidth = MiscUtil.dipToPixel(density, 24);
		mDefaultHeight = MiscUtil.dipToPixel(density, 12);
		
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
		mPositivePoleWidth = arr.getDimensionPixelSize(R.styleable.BatteryView_positivePoleWidth, MiscUtil.dipToPixel(density, 2));
		mPositivePoleHeight = arr.getDimensionPixelSize(R.styleable.BatteryView_positivePoleHeight, MiscUtil.dipToPixel(density, 4));
		mPaint.setColor(arr.getColor(R.styleable.BatteryView_color, Color.WHITE));
		arr.recycle();
		
		mBatteryPercentage = 0.50f;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Any mode other than EXACTLY, such as wrap_content, is replaced by an exact 24x12 dp
		// default, so an AT_MOST limit is not applied.
		super.onMeasure(
				MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec(mDefaultWidth, MeasureSpec.EXACTLY) : widthMeasureSpec,
				MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec(mDefaultHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);
	}
    
    @Override
    protected void onDraw(Canvas canvas) {
		
    	// The pole's width is taken off so the body and pole together fit the view's width.
    	int width = getWidth() - mPositivePoleWidth;
    	int height = getHeight();
    	
		bodyRect.set(0, 0, width, height);
		partRect.set(1, 1, bodyRect.right -1, bodyRect.height() - 1);
		
		// draw only the one-pixel outline of the battery body
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(partRect, Region.Op.DIFFERENCE);
		canvas.drawRect(bodyRect, mPaint);
		canvas.restore();
		
		// The bar is inset two pixels on each side; with a 48 px wide body and 0.5, it spans x 2
		// to 2 + (46 - 2) * 0.5 = 24.
		partRect.set(bodyRect.left + 2, bodyRect.top + 2, (int) (bodyRect.left + 2 + (bodyRect.right - 2 - (bodyRect.left + 2)) * mBatteryPercentage), bodyRect.bottom - 2);
		canvas.drawRect(partRect, mPaint);
		
		partRect.left = bodyRect.right;
    	// Centres the pole vertically on the body's right edge.
    	partRect.top = (height - mPositivePoleHeight) / 2;
    	partRect.right = bodyRect.right + mPositivePoleWidth;
    	partRect.bottom = partRect.top + mPositivePoleHeight;
    	canvas.drawRect(partRect, mPaint);
    }
    
    public void setBatteryPercentage(float percentage) {
    	mBatteryPercentage = percentage;
    	invalidate();
    }
    
    public void setColor(int color) {
    	mPaint.setColor(color);
    }
}
