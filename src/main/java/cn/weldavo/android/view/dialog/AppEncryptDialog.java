/*
 * Blocks the calling activity behind a password prompt built from an AlertDialog with a custom
 * input panel. The positive button compares the typed text with the apps password in the system
 * settings. A match closes the dialog and runs the success callback; any other input shows a toast
 * and leaves the dialog open. The negative button closes the dialog and finishes the activity.
 */
package cn.weldavo.android.view.dialog;

import android.view.View;
import android.widget.EditText;

import cn.weldavo.android.reader.BaseActivity;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;

public class AppEncryptDialog extends AlertDialog {

    public AppEncryptDialog(final BaseActivity activity, final MbookReaderApplication mApp, final SuccessCallback successCallback) {
        super(activity, "请输入打开密码", null);
        setCustomizeView(R.layout.encrypt_apps_input_panel);
        setPositiveButton("确定", new View.OnClickListener() {
            public void onClick(View v) {
                String passwd = ((EditText) findViewById(R.id.edtxtEncryptAppsPasswd)).getText().toString();
                // Empty input is rejected before it is compared.
                if (passwd.length() > 0 && mApp.getSysSetting().appsEncryptPasswd.equals(passwd)) {
                    cancel();
                    successCallback.callback();
                } else {
                    mApp.showToastMsg("密码错误，请重新输入");
                }
            }
        });
        setNegativeButton("退出", new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
                activity.finish();
            }
        });
    }

    /**
     * Runs once per correct entry, after the dialog has been cancelled.
     */
    public interface SuccessCallback {
        void callback();
    }

}
