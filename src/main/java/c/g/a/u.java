package c.g.a;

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
 * A sticker: bitmap j drawn through matrix C. In edit mode a frame and four icons sit on the
 * placed bitmap's corners: delete top-left, flip top-right, rotate bottom-left, resize
 * bottom-right. A drag on the bitmap moves it; touches elsewhere are left to the views below.
 */
public class u extends View {

    /** Receives the actions the sticker cannot carry out itself. */
    public interface OperationListener {
        void onDeleteClick();

        void onEdit(u sticker);
    }

    private static final int NONE = 0, MOVE = 1, ROTATE = 2, RESIZE = 3;

    /** Places the bitmap in the view. */
    public Matrix C = new Matrix();
    /** j: the sticker; h, f, g, i: the rotate, delete, flip and resize icons. */
    public Bitmap j, h, f, g, i;
    /** Half the bitmap's diagonal. */
    public double J;
    /** Smallest and largest scale. */
    public float H, I;
    /** v: screen width; o/p, q/r, s/t: delete, resize, rotate icon sizes; M/N: view size; K: bitmap width. */
    public int v, o, p, q, r, s, t, M, N, K;

    private boolean inEdit, flipped;
    private OperationListener listener;
    private int mode = NONE;
    private float lastX, lastY, lastAngle, lastDistance;
    private final float[] corners = new float[8];
    private final float[] centre = new float[2];
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF iconRect = new RectF();
    private final Matrix drawMatrix = new Matrix();

    public u(Context context) {
        super(context);
        v = context.getResources().getDisplayMetrics().widthPixels;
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

    /** Maps the bitmap's corners (tl, tr, br, bl) and centre through C. */
    private void mapPoints() {
        float w = j.getWidth(), ht = j.getHeight();
        float[] src = {0, 0, w, 0, w, ht, 0, ht};
        C.mapPoints(corners, src);
        C.mapPoints(centre, new float[]{w / 2f, ht / 2f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (j == null) {
            return;
        }
        drawMatrix.set(C);
        if (flipped) {
            drawMatrix.preScale(-1f, 1f, j.getWidth() / 2f, j.getHeight() / 2f);
        }
        canvas.drawBitmap(j, drawMatrix, null);
        if (!inEdit) {
            return;
        }
        mapPoints();
        for (int k = 0; k < 8; k += 2) {
            canvas.drawLine(corners[k], corners[k + 1], corners[(k + 2) % 8], corners[(k + 3) % 8], framePaint);
        }
        drawIcon(canvas, f, 0, o, p);
        drawIcon(canvas, g, 2, o, p);
        drawIcon(canvas, i, 4, q, r);
        drawIcon(canvas, h, 6, s, t);
    }

    private void drawIcon(Canvas canvas, Bitmap icon, int corner, int w, int ht) {
        if (icon != null) {
            canvas.drawBitmap(icon, null, iconAt(corner, w, ht), null);
        }
    }

    /** The w x ht rectangle centred on the given corner (index into corners). */
    private RectF iconAt(int corner, int w, int ht) {
        iconRect.set(corners[corner] - w / 2f, corners[corner + 1] - ht / 2f,
                corners[corner] + w / 2f, corners[corner + 1] + ht / 2f);
        return iconRect;
    }

    private boolean hits(int corner, int w, int ht, float x, float y) {
        return inEdit && iconAt(corner, w, ht).contains(x, y);
    }

    private boolean insideBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        if (!C.invert(inverse)) {
            return false;
        }
        float[] pt = {x, y};
        inverse.mapPoints(pt);
        return pt[0] >= 0 && pt[1] >= 0 && pt[0] <= j.getWidth() && pt[1] <= j.getHeight();
    }

    private float angleTo(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));
    }

    private float distanceTo(float x, float y) {
        return (float) Math.hypot(x - centre[0], y - centre[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (j == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mapPoints();
                mode = NONE;
                if (hits(0, o, p, x, y)) {
                    if (listener != null) {
                        listener.onDeleteClick();
                    }
                } else if (hits(2, o, p, x, y)) {
                    flipped = !flipped;
                } else if (hits(6, s, t, x, y)) {
                    mode = ROTATE;
                    lastAngle = angleTo(x, y);
                } else if (hits(4, q, r, x, y)) {
                    mode = RESIZE;
                    lastDistance = distanceTo(x, y);
                } else if (insideBitmap(x, y)) {
                    mode = MOVE;
                    if (listener != null) {
                        listener.onEdit(this);
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mapPoints();
                if (mode == MOVE) {
                    C.postTranslate(x - lastX, y - lastY);
                } else if (mode == ROTATE) {
                    float angle = angleTo(x, y);
                    C.postRotate(angle - lastAngle, centre[0], centre[1]);
                    lastAngle = angle;
                } else if (mode == RESIZE) {
                    float distance = distanceTo(x, y);
                    if (lastDistance > 0 && distance > 0) {
                        float scale = (float) Math.hypot(corners[2] - corners[0], corners[3] - corners[1]) / j.getWidth();
                        float target = Math.max(H, Math.min(I, scale * distance / lastDistance));
                        C.postScale(target / scale, target / scale, centre[0], centre[1]);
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
        invalidate();
        return true;
    }
}
