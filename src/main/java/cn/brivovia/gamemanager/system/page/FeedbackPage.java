/*
 * Checks the trimmed text on the main thread, submits it on a worker, and posts the outcome back
 * to the main thread, where the button is enabled again and the page pops on success. The submit
 * button stays disabled for the whole round trip, so a second tap cannot send the same text twice
 * while a request is running.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.util.AppVersionHelper;
import cn.brivovia.gameqq.R;

import org.json.JSONObject;

/**
 * 意见反馈 (PAGE_ID_FEEDBACK): the user's text is sent to the server's report address as a
 * report of type "feedback" about the client itself (game id 0, the client's version). A
 * success closes the page.
 */
public class FeedbackPage extends BasePage implements View.OnClickListener {

    private final EditText input;

    public FeedbackPage(Context context) {
        super(context, R.layout.native_feedback_page);
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText(R.string.native_feedback_title);
        input = (EditText) findView(R.id.etFeedback);
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        findView(R.id.btnFeedbackSubmit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnHeaderBarBack) {
            messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
            return;
        }
        // Any click other than back is the submit button, the only other view wired to this
        // listener.
        final String text = input.getText().toString().trim();
        // Trimming first makes whitespace-only text count as empty, so it is never sent.
        if (text.length() == 0) {
            hostContext.showToast("请输入反馈内容");
            return;
        }
        v.setEnabled(false);
        final View button = v;
        AppExecutor.runOnWorker(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = ApiUrls.submitReport(hostContext, "feedback", text, "0",
                        AppVersionHelper.getVersionName(hostContext));
                // Success needs a non-null reply whose status field is exactly the string
                // "000000"; anything else shows the failure toast and keeps the page open.
                final boolean ok = reply != null && "000000".equals(reply.optString("status"));
                // Views and toasts are touched only after moving back to the main thread.
                AppExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(true);
                        if (ok) {
                            hostContext.showToast("感谢您的反馈");
                            messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
                        } else {
                            hostContext.showToast("提交失败, 请稍后再试");
                        }
                    }
                });
            }
        });
    }
}
