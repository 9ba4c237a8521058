/*
 * Receives the cancel and submit answers of a ReportDialog, which the owner's listener raises.
 */
package cn.brivovia.gamemanager.system.ui;

/**
 * Answer of a {@link ReportDialog}: the owner reads the chosen content from the dialog.
 */
public interface ReportCallback {
    void onCancel();

    void onSubmit();
}
