/*
 * Holds a sticker's placement as a matrix. A press on a corner icon or on the bitmap becomes
 * delete, flip, rotate, resize or move. onTouchEvent and onDraw both call mapPoints to turn the
 * matrix into screen corners and a centre; the icon hit tests, the frame, and the rotate and
 * resize pivots all read these. The public bitmaps, sizes and scale limits are set from outside
 * after construction; until bitmap is set, the view draws nothing and refuses touches. Flipping
 * lives only in the flipped flag and is applied at draw time, so matrix and the hit tests ignore
 * it.
 */
package com.photoeditor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A sticker: its bitmap drawn through its matrix. In edit mode a frame and four icons sit on the
 * placed bitmap's corners: delete top-left, flip top-right, rotate bottom-left, resize
 * bottom-right. A drag on the bitmap moves it; touches elsewhere are left to the views below.
 */
public class StickerView extends View {

    /** Receives the actions the sticker cannot carry out itself. */
    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerView sticker);
    }

    /**
     * The gesture chosen by the last ACTION_DOWN; MOVE events act on it until UP or CANCEL sets it
     * back to NONE.
     */
    private static final int NONE = 0, MOVE = 1, ROTATE = 2, RESIZE = 3;

    /** Places the bitmap in the view. */
    public Matrix matrix = new Matrix();
    /** The sticker, then the rotate, delete, flip and resize icons. */
    public Bitmap bitmap, rotateBitmap, deleteBitmap, flipBitmap, resizeBitmap;
    /** Half the bitmap's diagonal. */
    public double halfDiagonalLength;
    /** Smallest and largest scale. */
    public float minScale, maxScale;
    /** The screen width, the delete, resize and rotate icon sizes, the view size and the bitmap width. */
    public int screenWidth, deleteBitmapWidth, deleteBitmapHeight, resizeBitmapWidth, resizeBitmapHeight, rotateBitmapWidth, rotateBitmapHeight, viewWidth, viewHeight, bitmapWidth;

    private boolean inEdit, flipped;
    private OperationListener listener;
    private int mode = NONE;
    private float lastX, lastY, lastAngle, lastDistance;
    /**
     * Screen corners as x,y pairs in the order tl, tr, br, bl, so indexes 0, 2, 4 and 6 are the
     * delete, flip, resize and rotate corners.
     */
    private final float[] corners = new float[8];
    private final float[] centre = new float[2];
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF iconRect = new RectF();
    /**
     * A scratch copy of matrix, so the mirroring for flipped never changes matrix itself.
     */
    private final Matrix drawMatrix = new Matrix();

    public StickerView(Context context) {
        super(context);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3f);
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    /** Maps the bitmap's corners (tl, tr, br, bl) and centre through matrix. */
    private void mapPoints() {
        float w = bitmap.getWidth(), ht = bitmap.getHeight();
        float[] src = {0, 0, w, 0, w, ht, 0, ht};
        matrix.mapPoints(corners, src);
        matrix.mapPoints(centre, new float[]{w / 2f, ht / 2f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        drawMatrix.set(matrix);
        if (flipped) {
            // Mirrors about the bitmap's own centre before matrix is applied, so a flipped sticker
            // stays in the same place on screen.
            drawMatrix.preScale(-1f, 1f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        }
        canvas.drawBitmap(bitmap, drawMatrix, null);
        if (!inEdit) {
            return;
        }
        mapPoints();
        for (int k = 0; k < 8; k += 2) {
            // (k + 2) % 8 wraps the last side from bl back to tl, closing the frame.
            canvas.drawLine(corners[k], corners[k + 1], corners[(k + 2) % 8], corners[(k + 3) % 8], framePaint);
        }
        drawIcon(canvas, deleteBitmap, 0, deleteBitmapWidth, deleteBitmapHeight);
        // The flip icon is sized with the delete icon's width and height.
        drawIcon(canvas, flipBitmap, 2, deleteBitmapWidth, deleteBitmapHeight);
        drawIcon(canvas, resizeBitmap, 4, resizeBitmapWidth, resizeBitmapHeight);
        drawIcon(canvas, rotateBitmap, 6, rotateBitmapWidth, rotateBitmapHeight);
    }

    private void drawIcon(Canvas canvas, Bitmap icon, int corner, int w, int ht) {
        if (icon != null) {
            canvas.drawBitmap(icon, null, iconAt(corner, w, ht), null);
        }
    }

    /** The w x ht rectangle centred on the given corner (index into corners). */
    private RectF iconAt(int corner, int w, int ht) {
        // iconRect is shared, so the returned rectangle holds only until the next call.
        iconRect.set(corners[corner] - w / 2f, corners[corner + 1] - ht / 2f,
                corners[corner] + w / 2f, corners[corner + 1] + ht / 2f);
        return iconRect;
    }

    private boolean hits(int corner, int w, int ht, float x, float y) {
        return inEdit && iconAt(corner, w, ht).contains(x, y);
    }

    /**
     * Maps the touch back through the inverse matrix and tests it against the bitmap's own bounds,
     * which also works for rotated or scaled stickers; a matrix that cannot be inverted, such as
     * scale 0, counts as outside.
     */
    private boolean insideBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] pt = {x, y};
        inverse.mapPoints(pt);
        return pt[0] >= 0 && pt[1] >= 0 && pt[0] <= bitmap.getWidth() && pt[1] <= bitmap.getHeight();
    }

    private float angleTo(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));
    }

    private float distanceTo(float x, float y) {
        return (float) Math.hypot(x - centre[0], y - centre[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mapPoints();
                mode = NONE;
                // Tested in this order, so where icons overlap on a small sticker delete wins over
                // flip, rotate and resize, and any icon wins over the bitmap under it; hits is
                // false outside edit mode, so a sticker that is not being edited can only be
                // moved.
                if (hits(0, deleteBitmapWidth, deleteBitmapHeight, x, y)) {
                    if (listener != null) {
                        listener.onDeleteClick();
                    }
                } else if (hits(2, deleteBitmapWidth, deleteBitmapHeight, x, y)) {
                    flipped = !flipped;
                } else if (hits(6, rotateBitmapWidth, rotateBitmapHeight, x, y)) {
                    mode = ROTATE;
                    lastAngle = angleTo(x, y);
                } else if (hits(4, resizeBitmapWidth, resizeBitmapHeight, x, y)) {
                    mode = RESIZE;
                    lastDistance = distanceTo(x, y);
                } else if (insideBitmap(x, y)) {
                    mode = MOVE;
                    if (listener != null) {
                        listener.onEdit(this);
                    }
                } else {
                    // Returning false on DOWN means the view gets no more events from this
                    // gesture, so they go to the views below.
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mapPoints();
                if (mode == MOVE) {
                    // lastX and lastY hold the previous event's touch, so each move adds only the
                    // step since then.
                    matrix.postTranslate(x - lastX, y - lastY);
                } else if (mode == ROTATE) {
                    float angle = angleTo(x, y);
                    // Turns the sticker about its current centre by the change in the touch's
                    // angle around it: from 10° to 25° it turns 15°.
                    matrix.postRotate(angle - lastAngle, centre[0], centre[1]);
                    lastAngle = angle;
                } else if (mode == RESIZE) {
                    float distance = distanceTo(x, y);
                    // Skips the ratio when either distance is zero, which happens when the touch
                    // sits exactly on the centre.
                    if (lastDistance > 0 && distance > 0) {
                        // The current scale is the mapped top edge's length over the bitmap width,
                        // which holds under rotation: for a bitmap 100 wide with a top edge of 150
                        // on screen it is 1.5.
                        float scale = (float) Math.hypot(corners[2] - corners[0], corners[3] - corners[1]) / bitmap.getWidth();
                        // Example: scale 1.5 with the distance going from 80 to 120 asks for 2.25,
                        // clamped to minScale..maxScale; postScale by target / scale then lands
                        // exactly on the clamped value.
                        float target = Math.max(minScale, Math.min(maxScale, scale * distance / lastDistance));
                        matrix.postScale(target / scale, target / scale, centre[0], centre[1]);
                    }
                    lastDistance = distance;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        // Every handled event redraws, flips included, so the new state shows at once.
        invalidate();
        return true;
    }
}
