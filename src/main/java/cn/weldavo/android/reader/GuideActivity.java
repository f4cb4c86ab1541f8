/*
 * Runs a six-page picture guide. onTouchEvent turns each finished touch into a step back or
 * forward, and showPage animates the new picture over the old one, ending the guide past the last
 * picture.
 */
package cn.weldavo.android.reader;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 首次使用的操作指南：点击或向左滑动看下一页，向右滑动看上一页，看完最后一页后关闭。
 */
public class GuideActivity extends BaseActivity {
	private static final int[] PAGES = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3,
			R.drawable.guide_4, R.drawable.guide_5, R.drawable.guide_6};

	private ImageView guideImg;
	private ImageView guideImgBack;
	/**
	 * Index into PAGES of the picture on guideImg; it starts at 0 to match onCreate.
	 */
	private int page;
	private float downX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide);
		guideImg = (ImageView) findViewById(R.id.guideImg);
		guideImgBack = (ImageView) findViewById(R.id.guideImg_back);
		guideImg.setImageResource(PAGES[0]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// 向右滑动回到上一页，其余（点击、向左滑动）进入下一页
			if (event.getX() - downX > 50) {
				// Down at x=100 and up at x=200 moves 100 > 50, which is a right swipe.
				showPage(page - 1, R.anim.guide_right_in);
			} else {
				showPage(page + 1, R.anim.guide_left_in);
			}
		}
		// Returning true consumes ACTION_DOWN, so the later ACTION_UP still reaches this method.
		return true;
	}

	private void showPage(int index, int anim) {
		// Moving forward from the last page gives index 6, which closes the guide.
		if (index >= PAGES.length) {
			finish();
			return;
		}
		// A right swipe on page 0 gives -1 and leaves everything as it is.
		if (index < 0) {
			return;
		}
		// 旧的一页留在背景上，新的一页以动画进入
		guideImgBack.setImageResource(PAGES[page]);
		page = index;
		guideImg.setImageResource(PAGES[page]);
		guideImg.startAnimation(AnimationUtils.loadAnimation(this, anim));
	}
}
