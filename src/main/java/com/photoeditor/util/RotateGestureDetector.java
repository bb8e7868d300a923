/*
 * Takes the angle of the line from the first to the second remaining finger with atan2. On a
 * two-finger ACTION_MOVE it hands the listener the change since the previous event, wrapped into
 * (-180, 180]. Events with fewer than two remaining fingers return early and leave previousAngle
 * and delta untouched. The next two-finger down or up then resets the baseline before any move is
 * measured. ShoveGestureDetector uses firstTwoFingers too, so both detectors follow the same pair.
 */
package com.photoeditor.util;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports how the angle of the line through the first two fingers changes between events.
 */
public class RotateGestureDetector {

    /** Receives the rotations; extend it and override onRotate. */
    public static class SimpleOnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnRotateGestureListener listener;
    private float previousAngle;
    private float delta;

    public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
        this.listener = listener;
    }

    /** Change in degrees since the previous event, in (-180, 180]. */
    public float getRotationDegreesDelta() {
        return delta;
    }

    /** Takes every event of the touched view; calls onRotate on each ACTION_MOVE of two fingers. */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int[] fingers = firstTwoFingers(event);
        if (fingers == null) {
            return true;
        }
        int a = fingers[0];
        int b = fingers[1];
        float angle = (float) Math.toDegrees(Math.atan2(event.getY(b) - event.getY(a),
                event.getX(b) - event.getX(a)));
        if (action == MotionEvent.ACTION_MOVE) {
            // With y pointing down a clockwise twist raises the angle, so previous - current is
            // negative; the editors subtract the delta, so their postRotate angle grows, which
            // turns the image clockwise too.
            delta = previousAngle - angle;
            // Wrapping keeps a twist across the ±180° seam small: a previous angle of 170° and a
            // current angle of -170° give a raw 340, which becomes -20.
            if (delta > 180) {
                delta -= 360;
            } else if (delta <= -180) {
                delta += 360;
            }
            listener.onRotate(this);
        } else {
            // A finger went down or up: start afresh so the image does not jump.
            delta = 0;
        }
        previousAngle = angle;
        return true;
    }

    /** The indexes of the first two fingers that stay down in this event, or null if fewer stay. */
    static int[] firstTwoFingers(MotionEvent event) {
        // The finger lifting in a POINTER_UP is still in the event; use the first two that stay.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        // With three fingers: if index 0 lifts, the pair is 1 and 2; if index 1 lifts, it is 0 and
        // 2; if index 2 lifts, it is 0 and 1.
        int a = skip == 0 ? 1 : 0;
        int b = skip == 0 || skip == 1 ? 2 : 1;
        // With two fingers and one lifting, b is 2 and so not below the count, so null tells
        // callers to ignore the event.
        return b < event.getPointerCount() ? new int[] {a, b} : null;
    }
}
