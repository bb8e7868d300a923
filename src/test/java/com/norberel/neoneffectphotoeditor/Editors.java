/*
 * Helpers shared by the Robolectric editor tests: a gradient PNG written to the app's files
 * folder, an editor activity started from an intent carrying that file's URI, control of the main
 * looper, and synthetic multi-finger touches. The usual path is photo, then open (which drains the
 * looper), then touch, click or idle to drive the screen, then shown or printed to read the
 * result. The main looper and System.out are shared by the whole run. printed swaps System.out
 * only for the length of one call and always puts it back. refuseSaves leaves a file in external
 * storage that stays for the rest of that test.
 */
package com.norberel.neoneffectphotoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** What the tests share: a photo file, an editor started as Android starts it, and touches. */
final class Editors {

    private Editors() {
    }

    /** Writes a w x h PNG photo, red rising to the right and green downwards, and gives its URI string. */
    static String photo(int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Integer division keeps each channel below 255. For w = 160, x = 80 gives red 127
                // and x = 159 gives 253. Red depends only on x and green only on y, which lets
                // later checks reason about one axis at a time.
                bitmap.setPixel(x, y, Color.rgb(x * 255 / w, y * 255 / h, 128));
            }
        }
        // Putting the size in the name gives each size its own file. Asking for the same size
        // again overwrites the file with identical pixels.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + w + "x" + h + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so decoding the file gives back exactly the pixels set above. The
            // quality argument is ignored for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    /** Starts the editor with the photo under both extras, lays it out and runs what it posted. */
    static <T extends Activity> T open(Class<T> editor, String photo) {
        // Both extras carry the same photo here. Tests that need them to differ build their own
        // intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra("image_Uri", photo).putExtra("origanl_image_Uri", photo);
        // setup() drives the activity through create, start, resume and visible before returning
        // it.
        T activity = Robolectric.buildActivity(editor, intent).setup().get();
        // Runs what the activity posted to the main looper while starting, so callers see its
        // state after that work.
        idle();
        return activity;
    }

    /** Puts a file where the editors' Pictures/NeonPhotoEditor folder goes, so that storage refuses their saves. */
    static void refuseSaves() throws IOException {
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // createNewFile gives false when anything already has that name. An existing folder would
        // let saves succeed, so that case throws rather than letting a test run on a false
        // premise.
        if (!new File(pictures, "NeonPhotoEditor").createNewFile()) {
            throw new IOException("the save folder is there already");
        }
    }

    static void idle() {
        // Runs only the tasks already due. Delayed tasks wait for idleFor, which moves the
        // looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper holds for the next ms milliseconds, such as the editors' delayed work. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The bitmap an ImageView shows. */
    static Bitmap shown(View view) {
        // The casts throw if the view is not an ImageView or its drawable is not a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    /** What the call prints to System.out. */
    static String printed(Callable<?> call) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(bytes, true));
        try {
            call.call();
        } finally {
            // In finally, so a call that throws still gives System.out back to later code.
            System.setOut(out);
        }
        // Decoded with the platform's default charset.
        return bytes.toString();
    }

    /** Sends the view one event with a pointer at each (x, y) pair, as a touch reaches it. */
    static boolean touch(View view, int action, float... xy) {
        // A trailing odd coordinate is dropped; 5 floats make 2 pointers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids follow the pair order, so the pointer at index i has id i, matching what
            // pointer() addresses.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time are both now, so every call is a fresh event with no history.
        long now = SystemClock.uptimeMillis();
        // The trailing arguments set meta state 0, button state 0, x and y precision 1, device 0,
        // edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        boolean handled = view.dispatchTouchEvent(event);
        // The event goes back to the pool, so a view must not keep it after dispatch.
        event.recycle();
        return handled;
    }

    /** A POINTER_DOWN or POINTER_UP action for the pointer at the given index. */
    static int pointer(int action, int index) {
        // The index sits above the action bits. For example, pointer(ACTION_POINTER_DOWN, 1) is 5
        // | (1 << 8) = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }
}
