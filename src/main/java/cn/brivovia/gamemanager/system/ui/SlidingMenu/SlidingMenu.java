/*
 * Puts the activity's views in an inner frame stacked above a menu view. Opening moves that frame
 * right by four fifths of the width and shows the menu; closing moves it back, hides the menu and
 * calls the closed listener only when the menu really was showing. onInterceptTouchEvent records
 * each gesture's down point and decides whether to take the gesture, either as a tap on the
 * uncovered strip or as a horizontal drag in the allowed direction. onTouchEvent then acts on the
 * release. setMenu must run before the menu can open, and attachToActivity places the whole thing
 * in the window.
 */
package cn.brivovia.gamemanager.system.ui.SlidingMenu;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu: the activity's content lies over a menu view and slides right to uncover it. The menu
 * opens and closes by {@link #toggle()}, {@link #showMenu()}, {@link #showContent()}, by a drag from
 * the left edge (while sliding is enabled), and closes on a tap on the uncovered content.
 */
public class SlidingMenu extends FrameLayout {

    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * Holds the activity's views and stays above the menu, because the menu is always inserted at
     * index 0.
     */
    private final FrameLayout contentFrame;
    /**
     * Horizontal travel, in pixels, a move must exceed before it counts as a drag.
     */
    private final int touchSlop;
    /**
     * Width of the left strip where a drag may start while the menu is closed.
     */
    private final int edgeWidth;
    private View menuView;
    private OnClosedListener onClosedListener;
    private boolean menuShowing = false;
    private boolean slidingEnabled = true;
    /**
     * dragging and tapToClose hold the state of one gesture: they are set during interception and
     * cleared on UP or CANCEL.
     */
    private boolean dragging = false;
    private boolean tapToClose = false;
    private float downX, downY;

    public SlidingMenu(Context context) {
        super(context);
        contentFrame = new FrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 24 dp in pixels; at density 2 this is 48.
        edgeWidth = (int) (24 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The menu view, placed behind the content.
     */
    public void setMenu(View menu) {
        // Removing the old menu first keeps exactly one menu behind the content.
        if (menuView != null) {
            removeView(menuView);
        }
        menuView = menu;
        // Hidden at first because menuShowing is false until showMenu runs.
        menu.setVisibility(View.INVISIBLE);
        // Index 0 puts the menu under contentFrame in drawing order and touch order.
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Moves the activity's content views into this menu's content frame and puts the menu in
     * their place.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Always takes child 0 and detaches it before re-adding, since a view can have only one
        // parent; this keeps the children's order and ends when the content view is empty.
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            contentFrame.addView(child);
        }
        // The content view is left holding only this menu, which now contains the former children.
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Width of the uncovered menu: four fifths of this view. */
    private int menuWidth() {
        // Read at call time, so it follows the current size (width 1000 gives 800) and is 0 before
        // layout.
        return getWidth() * 4 / 5;
    }

    public void showMenu() {
        if (menuView == null) {
            return;
        }
        menuShowing = true;
        menuView.setVisibility(View.VISIBLE);
        // Translation moves only where the content is drawn and touched; its layout stays the
        // same.
        contentFrame.setTranslationX(menuWidth());
    }

    public void showContent() {
        contentFrame.setTranslationX(0);
        if (menuView != null) {
            menuView.setVisibility(View.INVISIBLE);
        }
        // Calling this while the menu is already closed resets the views without notifying the
        // listener.
        if (menuShowing) {
            menuShowing = false;
            if (onClosedListener != null) {
                onClosedListener.onClosed();
            }
        }
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A down at or right of menuWidth while the menu is open lands on the uncovered
                // content. Returning true takes the whole gesture from the children, so a tap
                // there closes the menu instead of reaching the content.
                tapToClose = menuShowing && downX >= menuWidth();
                return tapToClose;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // While open, only a leftward move counts, since it closes the menu. While closed,
                // the gesture must start within edgeWidth and move right.
                boolean fromEdge = menuShowing ? dx < 0 : (downX <= edgeWidth && dx > 0);
                // The move must pass the slop and be more horizontal than vertical. With slop 16,
                // dx 20 and dy 30 it is not a drag, so vertical scrolling stays with the child.
                if (slidingEnabled && fromEdge && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                // Once true, dragging stays true for the rest of the gesture, and later events go
                // to onTouchEvent.
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) {
            if (dragging) {
                // Only the direction of the release relative to the down point decides the
                // outcome; there is no distance threshold at release.
                if (ev.getX() > downX) {
                    showMenu();
                } else {
                    showContent();
                }
            } else if (tapToClose) {
                showContent();
            }
            dragging = false;
            tapToClose = false;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            tapToClose = false;
        }
        // Returning true on DOWN while the menu is open keeps the rest of the gesture coming here
        // when no child took it; true also while dragging or tapping keeps the event stream.
        return dragging || tapToClose || action == MotionEvent.ACTION_DOWN && menuShowing;
    }
}
