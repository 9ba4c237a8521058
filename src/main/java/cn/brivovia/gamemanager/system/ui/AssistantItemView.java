/*
 * Shows a group row that expands and collapses by changing buttonRow's layout height. A click
 * flips the opened state, moves the height between itemHeight and levelHeight, mirrors the state
 * in the checkbox and tells the callback.
 */
package cn.brivovia.gamemanager.system.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cn.brivovia.gamemanager.common.message.MessageCallback;

/**
 * One collapsible group of the assistant. Closed, its button row is one item tall; a click opens it
 * to the height of its whole button grid (or closes it again), ticks its checkbox and reports the
 * group key to the callback.
 */
public class AssistantItemView extends LinearLayout implements View.OnClickListener {
    private static final int ANIMATION_MS = 200;

    private final LinearLayout buttonRow;
    private final CheckBox checkbox;
    private final int totalWidth;
    private final int itemHeight;
    /**
     * Clamped to at least itemHeight, so opening never makes the row shorter than its closed
     * height.
     */
    private final int levelHeight;
    private final String groupKey;
    private MessageCallback callback;
    /**
     * Skips the animation for the next click only, because onClick sets it back to true.
     */
    private boolean needAnimation = true;
    private boolean opened = false;

    public AssistantItemView(Context context, LinearLayout buttonRow, View icon, View menuGrid, CheckBox checkbox,
            int totalWidth, int itemHeight, int contentWidth, int levelHeight, String groupKey) {
        super(context);
        this.buttonRow = buttonRow;
        this.checkbox = checkbox;
        this.totalWidth = totalWidth;
        this.itemHeight = itemHeight;
        this.levelHeight = Math.max(levelHeight, itemHeight);
        this.groupKey = groupKey;
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    public void setNeedAnimation(boolean needAnimation) {
        this.needAnimation = needAnimation;
    }

    /**
     * Takes the inflated group row as content, closed.
     */
    public void attachContent(LinearLayout item) {
        // buttonRow must already have layout params, because setRowHeight edits them in place.
        addView(item, new LayoutParams(totalWidth, LayoutParams.WRAP_CONTENT));
        setRowHeight(itemHeight);
        item.setOnClickListener(this);
        if (checkbox != null) {
            // Only the row's click changes the checkbox, which keeps the tick in step with opened.
            checkbox.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        opened = !opened;
        if (checkbox != null) {
            checkbox.setChecked(opened);
        }
        int target = opened ? levelHeight : itemHeight;
        if (needAnimation) {
            // The animation starts from the row's current height, so a click during an animation
            // turns back from where it is. Example: itemHeight 60 and levelHeight 180 animate 60
            // to 180 over 200 ms.
            ValueAnimator animator = ValueAnimator.ofInt(buttonRow.getLayoutParams().height, target);
            animator.setDuration(ANIMATION_MS);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setRowHeight((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        } else {
            setRowHeight(target);
        }
        needAnimation = true;
        if (callback != null) {
            if (opened) {
                callback.onGroupOpened(groupKey);
            } else {
                callback.onGroupClosed(groupKey);
            }
        }
    }

    /**
     * setLayoutParams is called again after the edit, so the new height triggers a relayout.
     */
    private void setRowHeight(int height) {
        ViewGroup.LayoutParams lp = buttonRow.getLayoutParams();
        lp.height = height;
        buttonRow.setLayoutParams(lp);
    }
}
