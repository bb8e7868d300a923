/*
 * Tracks the mean y of the same two fingers RotateGestureDetector picks. On each two-finger
 * ACTION_MOVE it moves the current mean into previousAverageY, stores the new mean and calls the
 * listener. A down or up sets both fields to the present mean, so the first move is compared with
 * where the fingers stood then.
 */
package com.photoeditor.util;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports the average y of the first two fingers now and at the previous event.
 */
public class ShoveGestureDetector {

    /** Receives the shoves; extend it and override onShove. */
    public static class SimpleOnShoveGestureListener {
        public boolean onShove(ShoveGestureDetector detector) {
            return false;
        }
    }

    /** The two fingers' average y at this event. */
    public float currentAverageY;
    /** The two fingers' average y at the previous event; equals the current one after a finger went
     * down or up. */
    public float previousAverageY;

    private final SimpleOnShoveGestureListener listener;

    public ShoveGestureDetector(Context context, SimpleOnShoveGestureListener listener) {
        this.listener = listener;
    }

    /** Takes every event of the touched view; calls onShove for each ACTION_MOVE of two fingers. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int[] fingers = RotateGestureDetector.firstTwoFingers(event);
        if (fingers == null) {
            return true;
        }
        float y = (event.getY(fingers[0]) + event.getY(fingers[1])) / 2;
        if (action == MotionEvent.ACTION_MOVE) {
            // Example: means of 100 and then 130 over one move leave previous at 100 and current
            // at 130, a shove of 30 down the screen.
            previousAverageY = currentAverageY;
            currentAverageY = y;
            listener.onShove(this);
        } else {
            // A finger went down or up: start afresh so the image does not jump.
            previousAverageY = y;
            currentAverageY = y;
        }
        return true;
    }
}
