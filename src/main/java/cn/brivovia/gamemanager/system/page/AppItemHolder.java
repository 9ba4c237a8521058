package cn.brivovia.gamemanager.system.page;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.gamemanager.system.ui.RecyclingImageView;

/**
 * View references for one list row. position and size are rewritten each time the row is bound.
 */
public class AppItemHolder {

    public int position;

    public CheckBox checkBox;

    public RecyclingImageView icon;

    public TextView nameText;

    public TextView infoText;

    public Button actionButton;

    public View upgradeDesc;

    public TextView indexText;

    public long size;

}
