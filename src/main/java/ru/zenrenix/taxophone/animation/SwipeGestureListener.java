/*
 * Turns flings into previous or next callbacks, handing them to a SwipeListener.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private SwipeListener listener;

    public SwipeGestureListener(SwipeListener listener) {
        this.listener = listener;
    }

    public interface SwipeListener {
        void onSwipePrevious();

        void onSwipeNext();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 != null && e2 != null) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // A fling counts only if it is mostly horizontal and exceeds both 100 px of travel and
            // 100 px/s of speed. For example, x going from 500 to 300 with dy 40 gives diffX -200,
            // which reports next.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                if (diffX > 0) {
                    listener.onSwipePrevious();
                } else {
                    listener.onSwipeNext();
                }
                return true;
            }
        }

        return false;
    }
}
