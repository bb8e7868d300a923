/*
 * Starts one editor under Robolectric with the photo given by a system property under both URI
 * extras, drains the main looper, draws the whole window's decor view into a bitmap, and writes it
 * out as a PNG.
 */
package com.norberel.neoneffectphotoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part, which this code does not hold: starts the editor named by -Deditor (neon or
 * drift) with the photo file -Dphoto as its URI extras, and writes what the screen then shows to
 * target/EDITOR.png. Run it as the README says; the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartEditor {

    @Test
    public void start() throws Exception {
        String editor = System.getProperty("editor", "neon");
        // -Dphoto is required: with no value, new File(null) throws NullPointerException.
        String photo = Uri.fromFile(new File(System.getProperty("photo"))).toString();
        // Any value other than "drift", typos included, opens the neon editor.
        Class<? extends Activity> screen = editor.equals("drift") ? DriftEffectActivity.class : NeonEffectActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("image_Uri", photo).putExtra("origanl_image_Uri", photo);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screenView = activity.getWindow().getDecorView();
        // A decor view not yet laid out has zero size, and createBitmap throws
        // IllegalArgumentException for it.
        Bitmap shot = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(shot));
        // The raw -Deditor value names the file, so -Deditor=foo shows the neon screen but writes
        // foo.png. The target folder must already exist, relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/" + editor + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
