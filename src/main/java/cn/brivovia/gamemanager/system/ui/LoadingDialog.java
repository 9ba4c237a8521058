/*
 * Builds the loading dialog from its layout with a settable text line.
 */
package cn.brivovia.gamemanager.system.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import cn.brivovia.gameqq.R;

/**
 * Spinner with a line of text, shown while something loads.
 */
public class LoadingDialog extends Dialog {
    private final TextView textView;

    public LoadingDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, because the window accepts no features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_dialog);
        textView = (TextView) findViewById(R.id.tvLoadingText);
    }

    public void setLoadingText(String text) {
        textView.setText(text);
    }

    public void dismissLoading() {
        // Checks isShowing first, so callers can call this whether or not the dialog is up.
        if (isShowing()) {
            dismiss();
        }
    }
}
