/*
 * Builds the report dialog: one radio button for each entry of the report_types array, a text
 * field, and two buttons wired to the caller's listener. The dialog never calls its ReportCallback
 * itself; it only stores the callback for the listener to fetch. The owner tells the two buttons
 * apart by id and reads the choice through the getters.
 */
package cn.brivovia.gamemanager.system.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.brivovia.gameqq.R;

/**
 * Report of a game: one report type out of a list, plus free text. Its cancel and submit buttons
 * (reportButton01, reportButton02) go to the owner's click listener, which reads the choice and
 * answers the {@link ReportCallback}.
 */
public class ReportDialog extends Dialog {
    private final RadioGroup typeGroup;
    private final EditText textInput;
    private ReportCallback reportCallback;

    public ReportDialog(Activity activity, View.OnClickListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.report_dialog);
        typeGroup = (RadioGroup) findViewById(R.id.rgReportTypes);
        textInput = (EditText) findViewById(R.id.etReportText);
        String[] types = activity.getResources().getStringArray(R.array.report_types);
        // The buttons are added in array order. Because they share one RadioGroup, at most one can
        // be checked.
        for (String type : types) {
            RadioButton button = new RadioButton(activity);
            button.setText(type);
            typeGroup.addView(button);
        }
        // Both buttons share the one listener, which must check v's id to tell cancel from submit.
        findViewById(R.id.reportButton01).setOnClickListener(listener);
        findViewById(R.id.reportButton02).setOnClickListener(listener);
    }

    /**
     * The chosen report type, or "" when none is chosen.
     */
    public String getSelectedContent() {
        // With nothing checked the id is -1 (View.NO_ID), findViewById returns null, and the
        // result is the empty string.
        RadioButton checked = (RadioButton) findViewById(typeGroup.getCheckedRadioButtonId());
        return checked == null ? "" : checked.getText().toString();
    }

    public String getReportText() {
        return textInput.getText().toString();
    }

    public void resetSelection() {
        // Clears the type and the text together, so a reopened dialog starts empty.
        typeGroup.clearCheck();
        textInput.setText("");
    }

    public void setReportCallback(ReportCallback callback) {
        reportCallback = callback;
    }

    public ReportCallback getReportCallback() {
        return reportCallback;
    }
}
