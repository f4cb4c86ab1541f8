/*
 * Draws one bitmap from an array and moves to the next on each touch-down, wrapping to the first
 * after the last, so it acts as a multi-state toggle.
 */
package cn.weldavo.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwitchButton extends View {
	
	private Bitmap[] mButtons;
	private int mCurSelectedIndex;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setButtons(Bitmap[] buttons)
	{
		mButtons = buttons;
	}

	public int getCurSelectedIndex() {
		return mCurSelectedIndex;
	}

	public void setCurSelectedIndex(int idx) {
		mCurSelectedIndex = idx;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// setButtons must be given a non-empty array before the first draw, and the selected index
		// must stay inside that array.
		Bitmap btn = mButtons[mCurSelectedIndex];
		canvas.drawBitmap(btn, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (mButtons.length > 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
			mCurSelectedIndex++;
			if (mCurSelectedIndex >= mButtons.length)
				mCurSelectedIndex = 0;
			invalidate();
		}
		return super.onTouchEvent(event);
	}

}
