/*
 * A shared touch listener that consumes every event it receives.
 */
package cn.brivovia.gamemanager.system.touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that swallows every touch, so views below a cover receive none.
 */
public class TouchConsumer implements View.OnTouchListener {
    /**
     * The listener has no state, so one instance serves every view.
     */
    private static final TouchConsumer INSTANCE = new TouchConsumer();

    public static TouchConsumer getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
