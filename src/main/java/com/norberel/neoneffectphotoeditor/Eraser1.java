/*
 * Loads the image named by the intent into a mutable ARGB_8888 bitmap, clears pixels along the
 * finger's path with a CLEAR paint, and writes the result as PNG when Done is pressed. onCreate
 * sets bitmap and canvas before any listener can run. The touch listener draws into that one
 * bitmap, which the ImageView also shows, so each stroke appears once the view is invalidated.
 * Done saves the same bitmap, with every erased pixel, and finishes.
 */
package com.norberel.neoneffectphotoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image at extra "imageToErase-uri"; a finger dragged over it makes the pixels under a
 * round brush transparent. Done writes the result to erased.png in the app's files and returns its
 * file URI string under "erase_Uri".
 */
public class Eraser1 extends AppCompatActivity {

    /** Brush width in bitmap pixels. */
    private static final float BRUSH_WIDTH = 40f;

    /**
     * The bitmap that is shown, erased and saved; copy(..., true) makes it mutable, which a Canvas
     * needs in order to draw into it.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The last finger point in bitmap coordinates; the next MOVE draws from here, so a stroke is a
     * chain of joined segments.
     */
    private float lastX, lastY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);

        Uri imageUri = Uri.parse(getIntent().getStringExtra("imageToErase-uri"));
        try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
            bitmap = BitmapFactory.decodeStream(imageStream).copy(Bitmap.Config.ARGB_8888, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        canvas = new Canvas(bitmap);
        // CLEAR makes covered pixels fully transparent instead of painting a colour; round caps
        // give a dot on DOWN and round joins smooth the corners between segments.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        // With a width of 40, a stroke from (60, 60) to (100, 60) clears a band from y 40 to y 80.
        erasePaint.setStrokeWidth(BRUSH_WIDTH);

        final ImageView imageView = findViewById(R.id.eraser_imageView);
        imageView.setImageBitmap(bitmap);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The image matrix maps bitmap pixels to view pixels; its inverse maps the finger back.
                // A matrix that cannot be inverted leaves the inverse as identity.
                Matrix inverse = new Matrix();
                imageView.getImageMatrix().invert(inverse);
                // Example: with an image matrix that scales by 2, a touch at view (120, 120) maps
                // to bitmap (60, 60), so the cleared pixels sit under the finger whatever the
                // view's scaling.
                float[] p = {event.getX(), event.getY()};
                inverse.mapPoints(p);
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    canvas.drawPoint(p[0], p[1], erasePaint);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    canvas.drawLine(lastX, lastY, p[0], p[1], erasePaint);
                } else {
                    // UP, CANCEL and extra fingers change nothing and do not move lastX and lastY;
                    // returning true on DOWN keeps the MOVE events coming.
                    return true;
                }
                lastX = p[0];
                lastY = p[1];
                // The bitmap was changed in place, so the view is told to redraw it.
                imageView.invalidate();
                return true;
            }
        });

        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every Done overwrites the same file in the app's files directory.
                File file = new File(getFilesDir(), "erased.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    // The result is set only after compress returns without an exception; if the
                    // write fails, the activity still finishes and no RESULT_OK is set.
                    setResult(RESULT_OK, new Intent().putExtra("erase_Uri", Uri.fromFile(file).toString()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }
}
