package cn.weldavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button inside a list row. The row passes its pressed state down to its children when it is
 * tapped; this button ignores that, so it only looks pressed when it is touched itself.
 */
public class ListViewItemButton extends Button {

	public ListViewItemButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		// A press handed down from the parent row arrives while the parent is pressed.
		if (pressed && getParent() instanceof android.view.View
				&& ((android.view.View) getParent()).isPressed()) {
			return;
		}
		// A release, or a press from its own touch, goes through as usual.
		super.setPressed(pressed);
	}
}
