/*
 * Builds a general message dialog from one inflated layout whose parts are found by view tag
 * rather than by id. The constructor shows the title strip and the message only when they are
 * non-null, sizes the view to 90% of the display width with wrapped height, and clears the window
 * background. After that, callers can add custom content to the "contentLayout" container and set
 * up the two buttons before showing the dialog.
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
import android.widget.Button;
import android.widget.TextView;

import cn.weldavo.android.reader.R;

public class AlertDialog extends Dialog {

    protected View mContentView;

    public AlertDialog(Context context, CharSequence message) {
        // This form always supplies a fixed non-null title, so the title strip is shown; callers
        // pass a null title through the three-argument constructor to keep it hidden.
        this(context, "提示", message);
    }

    public AlertDialog(Context context, String title, CharSequence message) {
        super(context);
        mContentView = getLayoutInflater().inflate(R.layout.common_alert_dialog, null);
        // The no-title request is made here, before setContentView below, because it is not
        // allowed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (title != null) {
            mContentView.findViewWithTag("titleLayout").setVisibility(View.VISIBLE);
            ((TextView) mContentView.findViewWithTag("title")).setText(title);
        }
        if (message != null) {
            TextView txtMessage = (TextView) mContentView.findViewWithTag("message");
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(message);
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the width is fixed; for example, a 720-pixel-wide display gives 648 pixels, and the
        // height follows the content.
        setContentView(mContentView, new ViewGroup.LayoutParams((int) (display.getWidth() * 0.90), ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Inflating with the container as root attaches the new views straight into it.
     */
    public void setCustomizeView(int layoutResID) {
        ViewGroup layout = (ViewGroup) mContentView.findViewWithTag("contentLayout");
        getLayoutInflater().inflate(layoutResID, layout);
    }

    public void setCustomizeView(View view) {
        ViewGroup layout = (ViewGroup) mContentView.findViewWithTag("contentLayout");
        layout.addView(view);
    }

    /**
     * Unlike the negative button, this one keeps the visibility set by the layout and gets no
     * default listener.
     */
    public void setPositiveButton(CharSequence text, View.OnClickListener onClick) {
        Button btn = (Button) mContentView.findViewWithTag("btnPositive");
        btn.setText(text);
        btn.setOnClickListener(onClick);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener onClick) {
        Button btn = (Button) mContentView.findViewWithTag("btnNegative");
        btn.setVisibility(View.VISIBLE);
        btn.setText(text);
        // A null listener gives the button a default action that just cancels this dialog.
        if (onClick == null) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cancel();
                }
            });
        } else {
            btn.setOnClickListener(onClick);
        }
    }

}
