/*
 * Averages the positions of the fingers that stay down at each event. On ACTION_MOVE it passes the
 * change since the previous event to the listener through focusDelta. Every event overwrites the
 * stored focus, so the caller must feed all events of the gesture in order, downs and ups
 * included. Example: two fingers at (100, 100) and (200, 100) move to (110, 130) and (210, 130);
 * the focus goes from (150, 100) to (160, 130), so focusDelta is (10, 30).
 */
package com.photoeditor.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focus (the average position of the fingers down) moves between events.
 */
public class MoveGestureDetector {

    /** Receives the moves; extend it and override onMove. */
    public static class SimpleOnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    /** How far the focus moved since the previous event; zero after a finger went down or up. */
    public PointF focusDelta = new PointF();

    private final SimpleOnMoveGestureListener listener;
    private float previousX;
    private float previousY;

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        this.listener = listener;
    }

    /** Takes every event of the touched view; calls onMove for each ACTION_MOVE. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The finger lifting in a POINTER_UP is still in the event; leave it out of the focus.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        // count is at least 1 here: only a POINTER_UP skips a finger, and a POINTER_UP always
        // carries two or more.
        float x = sumX / count;
        float y = sumY / count;
        if (action == MotionEvent.ACTION_MOVE) {
            focusDelta.set(x - previousX, y - previousY);
            listener.onMove(this);
        } else {
            // A finger went down or up: start afresh so the image does not jump.
            focusDelta.set(0, 0);
        }
        // Stored on every event, so the next move's delta is measured from the most recent finger
        // set.
        previousX = x;
        previousY = y;
        return true;
    }
}
