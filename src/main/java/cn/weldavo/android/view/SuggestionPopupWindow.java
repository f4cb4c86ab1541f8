/*
 * Shows a full-screen, focusable popup where a user types feedback and submits it. Clicking submit
 * checks the text on the UI side, then runs the network call through the application's
 * loading-data task executor. The outcome comes back to a Handler that writes a success or failure
 * message into the status TextView. A StringBuilder shared by the click listener and the
 * background task remembers the last successfully sent text so it is not sent again.
 */
package cn.weldavo.android.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.weldavo.android.net.NetService;
import cn.weldavo.android.protobuf.MbookCmreadProtobuf;
import cn.weldavo.android.reader.MbookReaderApplication;
import cn.weldavo.android.reader.R;
import cn.weldavo.android.utils.SysUtils;

/**
 *@desp提交意见反馈
 **/
public class SuggestionPopupWindow {
    private View contentView;
    PopupWindow popupWindow;

    public PopupWindow getPopupWindow() {
        return this.popupWindow;
    }

    public SuggestionPopupWindow(final Activity activity, final LayoutInflater inflater,
                                 final MbookReaderApplication app, final NetService netService) {
        contentView = inflater.inflate(R.layout.suggestion_popup_window, null, true);
        popupWindow = new PopupWindow(contentView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);//Popup设置
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.PopupAnimation);


        final TextView txtSubmitSuggestionMessage = (TextView) contentView.findViewById(R.id.txtSubmitSuggestionMessage);
        // Built on the thread that runs this constructor, so handleMessage runs there. A what of 1
        // means the server returned a nonzero session ID; any other value means failure.
        final Handler warnHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                txtSubmitSuggestionMessage.setText(msg.what == 1 ? "提交意见反馈成功！" : "网络异常，提交意见反馈失败!");
            }
        };

        //缓除重复提交意见
        final StringBuilder contentCache = new StringBuilder();
        contentView.findViewById(R.id.btnSubmitSuggestion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText txtSuggestionContent = (EditText) contentView.findViewById(R.id.txtSuggestionContent);
                final String content = txtSuggestionContent.getText().toString();
                if (content.length() < 5) {
                    txtSubmitSuggestionMessage.setText("字数不能少于5个字");
                } else if (contentCache.length() > 0 && contentCache.indexOf(content) >= 0) {
                    txtSubmitSuggestionMessage.setText("不能重复提交相同反馈意见");
                } else {
                    txtSubmitSuggestionMessage.setText("意见反馈信息正在提交...");
                    app.getLoadingDataTaskExecutor().executeTask(new Runnable() {
                        @Override
                        public void run() {
                            MbookCmreadProtobuf.FeedBackMsg.Builder msg = MbookCmreadProtobuf.FeedBackMsg.newBuilder();
                            msg.setContent(content);
                            msg.setType(MbookCmreadProtobuf.FeedBackMsgType.MEMBER);
                            // A nonzero session ID is taken as success. Only then is the cache
                            // replaced with this content, so a failed send can be retried with the
                            // same text.
                            int sessionID = netService.addNewFeedback(SysUtils.getIMEI(activity), msg);
                            if (sessionID != 0) {
                                contentCache.setLength(0);
                                contentCache.append(content);
                            }
                            warnHandler.sendEmptyMessage(sessionID != 0 ? 1 : 0);
                        }
                    });
                }
            }
        });

        contentView.findViewById(R.id.btnCloseSignPop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

    }

}
