/*
 * A Button subclass with only the constructor that layout inflation uses.
 */
package cn.brivovia.gamemanager.system.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button placed inside list rows and grids.
 */
public class ListViewItemButton extends Button {
    public ListViewItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
