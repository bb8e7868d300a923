// A small replacement for the com.flask.colorpicker colour picker library, since it is not served here.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: hue by angle (0 degrees at the right, clockwise), saturation by distance from the
 * centre in {@code density} rings, value 1. A touch inside the wheel selects the colour under it.
 */
public class ColorPickerView extends View {

    /** Wheel styles; both are drawn alike. */
    public enum WHEEL_TYPE { FLOWER, CIRCLE }

    private static final int SECTORS = 36;
    private static final float SECTOR_DEGREES = 360f / SECTORS;

    private final Paint paint = new Paint();
    private final RectF oval = new RectF();
    private int density = 10;
    private int selectedColor = Color.WHITE;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setDensity(int density) {
        this.density = density;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, resolveSize(size, heightMeasureSpec));
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** The colour of ring {@code ring} (0 = centre) in the sector starting at {@code hue} degrees. */
    private int colorAt(float hue, int ring) {
        return Color.HSVToColor(new float[] {hue, (ring + 1f) / density, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ringWidth = radius() / density;
        paint.setStrokeWidth(ringWidth);
        for (int ring = 0; ring < density; ring++) {
            // A stroke centred half a ring width out fills the ring from ring * width to (ring + 1) * width.
            float r = (ring + 0.5f) * ringWidth;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            for (int sector = 0; sector < SECTORS; sector++) {
                paint.setColor(colorAt(sector * SECTOR_DEGREES, ring));
                canvas.drawArc(oval, sector * SECTOR_DEGREES, SECTOR_DEGREES, false, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            float distance = (float) Math.hypot(dx, dy);
            float radius = radius();
            if (radius > 0 && distance <= radius) {
                int ring = Math.min(density - 1, (int) (distance / radius * density));
                double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
                int sector = Math.min(SECTORS - 1, (int) (angle / SECTOR_DEGREES));
                selectedColor = colorAt(sector * SECTOR_DEGREES, ring);
                if (listener != null) {
                    listener.onColorSelected(selectedColor);
                }
            }
        }
        return true;
    }
}
