/*
 * Builds the one-button message dialog from its layout. The button click is passed to the
 * listener, whose answer decides whether the dialog is dismissed.
 */
package cn.brivovia.gamemanager.system.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.gameqq.R;

/**
 * A message with one button. The button's listener decides whether the dialog closes; without a
 * listener it closes.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
    private final TextView messageView;
    private final Button button;
    private DialogButtonListener buttonListener;

    public MessageDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_dialog);
        messageView = (TextView) findViewById(R.id.tvMessageText);
        button = (Button) findViewById(R.id.btnMessageButton);
        button.setOnClickListener(this);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void setButtonListener(DialogButtonListener listener) {
        buttonListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Short-circuit: with no listener the dialog closes at once. Otherwise the listener gets
        // this dialog, so it can change the message and return false to keep it open.
        if (buttonListener == null || buttonListener.onButtonClick(this)) {
            dismiss();
        }
    }
}
