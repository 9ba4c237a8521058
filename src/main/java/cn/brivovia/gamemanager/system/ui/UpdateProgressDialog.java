/*
 * Shows the update download's progress in a dialog with no title, as a bar and an "N%" text from
 * its layout. setProgress keeps the two in step.
 */
package cn.brivovia.gamemanager.system.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.brivovia.gameqq.R;

/**
 * Progress of the client's update download.
 */
public class UpdateProgressDialog extends Dialog {
    private final ProgressBar progressBar;
    private final TextView percentView;

    public UpdateProgressDialog(Activity activity) {
        super(activity);
        // The window feature must be requested before setContentView; Android throws if it comes
        // after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_progress_dialog);
        progressBar = (ProgressBar) findViewById(R.id.pbUpdateProgress);
        percentView = (TextView) findViewById(R.id.tvUpdatePercent);
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
        // The value is shown as given; no clamping is done here.
        percentView.setText(percent + "%");
    }
}
