/*
 * Builds the confirm dialog from its layout and routes both buttons to onClick. The callers set
 * the texts and the callback, then call display(). The answer goes to the callback only through
 * the buttons, so a back press or an outside tap closes the dialog without calling it.
 */
package cn.brivovia.gamemanager.system.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.gameqq.R;

/**
 * Two-button question dialog with an optional checkbox. The left button answers
 * {@link ConfirmCallback#onCancel}, the right one {@link ConfirmCallback#onConfirm}; both hand on
 * the checkbox state and close the dialog.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private final TextView titleView;
    private final TextView contentView;
    private final CheckBox checkbox;
    private final Button leftButton;
    private final Button rightButton;
    private ConfirmCallback callback;

    public ConfirmDialog(Activity activity) {
        super(activity);
        // The feature must be requested before setContentView, because Android rejects window
        // features after the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        titleView = (TextView) findViewById(R.id.tvConfirmTitle);
        contentView = (TextView) findViewById(R.id.tvConfirmContent);
        checkbox = (CheckBox) findViewById(R.id.cbConfirmCheckbox);
        leftButton = (Button) findViewById(R.id.btnConfirmLeft);
        rightButton = (Button) findViewById(R.id.btnConfirmRight);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * Shows text whose part from start to the end is drawn in color.
     */
    public void setStyledContent(String text, int start, int color) {
        SpannableString styled = new SpannableString(text);
        // start must lie between 0 and the text length, or setSpan throws. Example: "Delete 3
        // games" with start 7 colors "3 games".
        styled.setSpan(new ForegroundColorSpan(color), start, text.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setText(styled);
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    /** Names the question (e.g. "EXIT") for the caller's reading; the dialog keeps no use for it. */
    public void setDialogType(Object dialogType) {
    }

    public void setCheckboxText(String text) {
        checkbox.setText(text);
    }

    public void setCheckboxVisible(boolean visible) {
        checkbox.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCheckboxTag(Object tag) {
        // The tag is only stored on the checkbox, and the dialog itself never reads it.
        checkbox.setTag(tag);
    }

    public void display(boolean cancelOnTouchOutside, boolean showCheckbox) {
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        // showCheckbox overrides any earlier setCheckboxVisible call.
        setCheckboxVisible(showCheckbox);
        show();
    }

    @Override
    public void onClick(View v) {
        // A hidden checkbox reports false even if it was ticked.
        boolean checked = checkbox.getVisibility() == View.VISIBLE && checkbox.isChecked();
        // The dialog closes before the callback runs, so the callback may show it or another
        // dialog again.
        dismiss();
        if (callback != null) {
            // Any view other than the right button counts as cancel.
            if (v == rightButton) {
                callback.onConfirm(checked);
            } else {
                callback.onCancel(checked);
            }
        }
    }
}
