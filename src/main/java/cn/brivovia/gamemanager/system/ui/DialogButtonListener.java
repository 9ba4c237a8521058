/*
 * Returning false keeps the dialog open for another click.
 */
package cn.brivovia.gamemanager.system.ui;

/**
 * Click of a {@link MessageDialog}'s button; returning true dismisses the dialog.
 */
public interface DialogButtonListener {
    boolean onButtonClick(MessageDialog dialog);
}
