/*
 * Lays its children side by side, each measured to the layout's full size, and shows one at a time
 * by scrolling in whole widths. onInterceptTouchEvent decides whether a gesture is a horizontal
 * drag, and onTouchEvent then moves the content with the finger. On release it either steps one
 * screen on a fast fling or snaps to the nearest screen. Snaps run through the Scroller and
 * advance frame by frame in computeScroll. mCurScreen is the shared record of the shown screen,
 * and the listener hears each change.
 */
package cn.weldavo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分屏滑动的容器：每个子View占一屏，左右拖动或快速滑动切换屏幕。
 * Only horizontal drags are taken from the children, so their lists still scroll vertically.
 */
public class ScrollLayout extends ViewGroup {

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Fling speed in pixels per second, as computed with computeCurrentVelocity(1000), above which
	 * a release steps one screen in the fling's direction.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Read by onLayout, which scrolls back to mCurScreen times the width after each layout.
	 */
	private int mCurScreen = 1; // 默认显示书架
	private int mTouchState = TOUCH_STATE_REST;
	/**
	 * Distance in pixels a move must cover before a drag can be taken from the children.
	 */
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private OnScreenChangeListener onScreenChangeListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// Skipped while a snap animation runs so a relayout does not jump ahead of it; for
		// example, width 480 and screen 1 give scrollX 480.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * (r - l), 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly this layout's size, which is what lets screen positions be
		// plain multiples of the width.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	/**
	 * 根据当前位置滑到最近的一屏
	 */
	public void snapToDestination() {
		// Before the first layout the width is 0, and this guard avoids dividing by it.
		int screenWidth = getWidth();
		if (screenWidth > 0) {
			// Adding half a width rounds to the nearest screen: with width 480, scrollX 700 gives
			// (700+240)/480 = 1, while scrollX 740 gives 2.
			snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
		}
	}

	/**
	 * 平滑地滑到指定的屏幕
	 */
	public void snapToScreen(int whichScreen) {
		// Clamped to the range 0 to childCount-1.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// Duration is twice the distance in milliseconds, so moving 480 px takes 960 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		// The listener is told when the snap starts, not when the animation ends, and only if the
		// screen actually changes.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (onScreenChangeListener != null) {
				onScreenChangeListener.onScreenChange(mCurScreen);
			}
		}
	}

	/**
	 * 不带动画地设置当前屏幕
	 */
	public void setDefaultScreen(int whichScreen) {
		// Stops any running snap so computeScroll cannot move the view away from this position;
		// the listener is not called.
		mScroller.forceFinished(true);
		mCurScreen = whichScreen;
		scrollTo(whichScreen * getWidth(), 0);
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	@Override
	public void computeScroll() {
		// Each frame scrolls to the Scroller's current point and asks for another frame until the
		// animation finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Once a drag has been taken, later moves go straight to onTouchEvent without being
		// checked again.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
			return true;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch that lands during a running snap takes the gesture at once, so the user
			// catches the moving screen.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// 只拦截横向的滑动，竖向的交给子View
			float dx = Math.abs(mLastMotionX - x);
			// For example, with a slop of 16, a move with dx 20 and dy 30 is left to the child.
			if (dx > mTouchSlop && dx > Math.abs(mLastMotionY - y)) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left makes x decrease, so the delta is positive and the view scrolls
			// toward the next screen.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxScroll = (getChildCount() - 1) * getWidth();
			// Kept between the first and last screen, so a drag never scrolls past either end.
			int target = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
			scrollTo(target, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, which goes back one screen.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker is released after every gesture and obtained again on the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;
		}
		// Every event is consumed so the rest of the gesture keeps arriving here.
		return true;
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		this.onScreenChangeListener = listener;
	}

	public interface OnScreenChangeListener {
		void onScreenChange(int currentIndex);
	}
}
