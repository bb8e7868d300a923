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
        // The finger lifting in a POINTER_UP is still in the event; use the first two that stay.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int a = skip == 0 ? 1 : 0;
        int b = skip == 0 || skip == 1 ? 2 : 1;
        if (b >= event.getPointerCount()) {
            return true;
        }
        float y = (event.getY(a) + event.getY(b)) / 2;
        if (action == MotionEvent.ACTION_MOVE) {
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
