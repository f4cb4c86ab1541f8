/*
 * A LinearLayout drawer configured from the Panel styleable attributes: animation duration, edge,
 * handle and content ids, and two handle drawables. After inflation it finds both children, orders
 * them for the edge, hides the content and wires the handle click to toggle the panel. Whether the
 * panel is open is read only from the content's visibility. setOpen switches that visibility,
 * optionally slides the content, swaps the handle drawable and notifies the listener.
 */
package cn.weldavo.android.view.slidingdrawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import cn.weldavo.android.reader.R;

/**
 * 可滑出的抽屉面板：点击把手(handle)打开或收起内容(content)。
 * position tells the edge the panel sits on (top, bottom, left, right).
 */
public class Panel extends LinearLayout {

	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;

	/**
	 * Slide time in milliseconds, 750 when the attribute is absent.
	 */
	private int mDuration;
	/**
	 * One of TOP to RIGHT, BOTTOM by default; it also sets the orientation, vertical for TOP and
	 * BOTTOM and horizontal otherwise.
	 */
	private int mPosition;
	/**
	 * This id and mContentId are 0 when their attributes are absent, and the lookup in
	 * onFinishInflate then fails and throws.
	 */
	private int mHandleId;
	private int mContentId;
	private Drawable mOpenedHandle;
	private Drawable mClosedHandle;
	private View mHandle;
	private View mContent;
	private OnPanelListener panelListener;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 750);
		mPosition = a.getInteger(R.styleable.Panel_position, BOTTOM);
		mHandleId = a.getResourceId(R.styleable.Panel_handle, 0);
		mContentId = a.getResourceId(R.styleable.Panel_content, 0);
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		a.recycle();
		setOrientation(mPosition == TOP || mPosition == BOTTOM ? VERTICAL : HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		// Thrown when either id is unset or matches no descendant.
		if (mHandle == null || mContent == null) {
			throw new IllegalArgumentException("Panel needs its handle and content children");
		}
		// 面板在上边或左边时内容在把手前面，否则在后面
		if (mHandle.getParent() == this && mContent.getParent() == this) {
			// Both views are removed and appended again, so they end up after any other direct
			// children in the child list.
			removeView(mHandle);
			removeView(mContent);
			boolean contentFirst = mPosition == TOP || mPosition == LEFT;
			addView(contentFirst ? mContent : mHandle);
			addView(contentFirst ? mHandle : mContent);
		}
		mHandle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(!isOpen(), true);
			}
		});
		// The panel always starts closed, since isOpen reads this visibility.
		mContent.setVisibility(GONE);
		updateHandle();
	}

	public void setOnPanelListener(OnPanelListener onPanelListener) {
		panelListener = onPanelListener;
	}

	public boolean isOpen() {
		return mContent.getVisibility() == VISIBLE;
	}

	/**
	 * 打开或收起面板；状态没有变化时返回false
	 */
	public boolean setOpen(boolean open, boolean animate) {
		// When the state already matches, nothing animates and no callback fires.
		if (open == isOpen()) {
			return false;
		}
		// Visibility changes at once, so isOpen reports the new state even while the slide is
		// still running.
		mContent.setVisibility(open ? VISIBLE : GONE);
		if (animate) {
			mContent.startAnimation(slide(open));
		}
		updateHandle();
		if (panelListener != null) {
			if (open) {
				panelListener.onPanelOpened(this);
			} else {
				panelListener.onPanelClosed(this);
			}
		}
		return true;
	}

	private Animation slide(boolean open) {
		// dx and dy are fractions of the content's own size toward the panel's edge; for BOTTOM,
		// dy is 1, so opening slides the content in from one full height below.
		float dx = 0, dy = 0;
		switch (mPosition) {
		case TOP: dy = -1; break;
		case BOTTOM: dy = 1; break;
		case LEFT: dx = -1; break;
		// Any position value other than TOP, BOTTOM or LEFT is treated as RIGHT.
		default: dx = 1; break;
		}
		Animation anim = open
				? new TranslateAnimation(Animation.RELATIVE_TO_SELF, dx, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, dy, Animation.RELATIVE_TO_SELF, 0)
				: new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dx,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, dy);
		anim.setDuration(mDuration);
		return anim;
	}

	private void updateHandle() {
		Drawable d = isOpen() ? mOpenedHandle : mClosedHandle;
		// When the drawable for the new state is missing, the handle keeps its current background.
		if (d != null) {
			mHandle.setBackgroundDrawable(d);
		}
	}

	public interface OnPanelListener {
		void onPanelClosed(Panel panel);

		void onPanelOpened(Panel panel);
	}
}
