/*
 * Caches the views of one upgrade row, along with the child position and row view it was last
 * bound to. The adapter stores it as the row's tag and as the tag of both buttons, so the owner's
 * click handler can reach the whole row from either button.
 */
package cn.brivovia.gamemanager.system.page;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class UpgradeViewHolder {
    final UpgradePage owner;

    public UpgradeViewHolder(UpgradePage owner) {
        this.owner = owner;
    }
    ImageView icon;
    TextView currentVersionView;
    TextView newVersionView;
    TextView nameView;
    TextView fileLengthView;
    TextView intervalView;
    Button upgradeButton;
    Button ignoreButton;
    TextView upgradeDescView;
    TextView titleNowView;
    TextView titleNewView;
    View upgradeDescLayout;
    ImageView divider;
    ImageView listMark;
    int childPosition;
    View itemView;
    TextView updatingView;
}
