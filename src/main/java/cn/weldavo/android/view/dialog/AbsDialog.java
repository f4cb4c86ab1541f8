/*
 * Sizes a content view against the default display and installs it as the dialog's only content. A
 * subclass assigns mContentView first and then calls one initContentView overload. The three
 * overloads that take fractions turn them into pixels from the display width or height. Each then
 * passes the result to the int,int overload, which drops the title bar, clears the window
 * background and sets the view at that size.
 */
package cn.weldavo.android.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public abstract class AbsDialog extends Dialog {

    /**
     * Must be assigned before any initContentView call, because the final overload installs
     * whatever this holds.
     */
    protected View mContentView;

    public AbsDialog(Context context) {
        super(context);
    }

    protected final void initContentView(float widthScale, float heightScale) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The fraction is cast down to whole pixels; for example, a 1080-pixel-wide display with
        // widthScale 0.95f gives 1026.
        int specWidth = (int) (display.getWidth() * widthScale);
        int specHeight = (int) (display.getHeight() * heightScale);
        initContentView(specWidth, specHeight);
    }

    protected final void initContentView(float widthScale, int specHeight) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int specWidth = (int) (display.getWidth() * widthScale);
        initContentView(specWidth, specHeight);
    }

    protected final void initContentView(int specWidth, float heightScale) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int specHeight = (int) (display.getHeight() * heightScale);
        initContentView(specWidth, specHeight);
    }

    protected final void initContentView(int specWidth, int specHeight) {
        // This comes before setContentView because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(mContentView, new ViewGroup.LayoutParams(specWidth, specHeight));
    }

}
