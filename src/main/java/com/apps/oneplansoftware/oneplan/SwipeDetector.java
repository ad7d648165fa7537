package com.apps.oneplansoftware.oneplan;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports a swipe across the view it is installed on. A swipe is a finger
 * movement between ACTION_DOWN and ACTION_UP longer than MIN_DISTANCE pixels; the longer axis
 * decides the direction. Anything shorter is not consumed, so taps still reach the view.
 */
public class SwipeDetector implements View.OnTouchListener {

    private static final int MIN_DISTANCE = 100;

    private float downX, downY;
    private SwipeListener swipeListener;

    public interface SwipeListener {
        void onSwipe(View v, SwipeDirection direction);
    }

    public enum SwipeDirection {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
    }

    public SwipeDetector(View v) {
        v.setOnTouchListener(this);
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // The down event is taken so that the matching up event comes to this view.
                return true;

            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;

                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        if (swipeListener != null) {
                            swipeListener.onSwipe(v, deltaX > 0 ? SwipeDirection.LEFT_TO_RIGHT : SwipeDirection.RIGHT_TO_LEFT);
                        }
                        return true;
                    }
                } else {
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        if (swipeListener != null) {
                            swipeListener.onSwipe(v, deltaY > 0 ? SwipeDirection.TOP_TO_BOTTOM : SwipeDirection.BOTTOM_TO_TOP);
                        }
                        return true;
                    }
                }
                return false;
        }
        return false;
    }
}
