/*
 * Receives the answer of a ConfirmDialog, with the checkbox's state, or false when the checkbox
 * was hidden.
 */
package cn.brivovia.gamemanager.system.ui;

/**
 * Answer of a {@link ConfirmDialog}. The flag is the state of the dialog's checkbox.
 */
public interface ConfirmCallback {
    void onConfirm(boolean alwaysConfirm);

    void onCancel(boolean alwaysConfirm);
}
