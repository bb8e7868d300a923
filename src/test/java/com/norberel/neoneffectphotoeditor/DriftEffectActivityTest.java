/*
 * Robolectric tests of the drift editor. They drive it as a user would, through clicks, synthetic
 * touches, dialogs and returned activity results, then check views, bitmaps, image matrices and
 * started intents. Each test opens a fresh editor on a W × H photo made in setUp and keeps it in
 * a, which the small helpers here read; the static Editors helpers open activities, build touches
 * and wait. setUp also empties the static ad slot, because a static field outlives a single test
 * and D10 expects no ad before the first opening.
 */
package com.norberel.neoneffectphotoeditor;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static com.norberel.neoneffectphotoeditor.Editors.idle;
import static com.norberel.neoneffectphotoeditor.Editors.idleFor;
import static com.norberel.neoneffectphotoeditor.Editors.open;
import static com.norberel.neoneffectphotoeditor.Editors.photo;
import static com.norberel.neoneffectphotoeditor.Editors.pointer;
import static com.norberel.neoneffectphotoeditor.Editors.printed;
import static com.norberel.neoneffectphotoeditor.Editors.shown;
import static com.norberel.neoneffectphotoeditor.Editors.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.flask.colorpicker.ColorPickerView;
import com.photoeditor.util.AppOpenAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;


import adservice.AppOpenAd;

@RunWith(RobolectricTestRunner.class)
public class DriftEffectActivityTest {

    private static final int W = 200, H = 150;
    private String photo;
    /**
     * The editor under test; openDrift sets it, so iv and click always act on the latest opening.
     */
    private DriftEffectActivity a;

    @Before
    public void setUp() throws Exception {
        AppOpenAdManager.appOpenAd = null;
        photo = photo(W, H);
    }

    private DriftEffectActivity openDrift() {
        return a = open(DriftEffectActivity.class, photo);
    }

    private ImageView iv(int id) {
        return a.findViewById(id);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    private static int res(Drawable d) {
        // Compares drawables by the resource they were created from, as Robolectric's shadow
        // records it.
        return shadowOf(d).getCreatedFromResId();
    }

    private static PorterDuffColorFilter tint(int color) {
        // Builds the filter expected on a view for comparison with the view's own filter by colour
        // and mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    private static Bitmap decode(Activity activity, String uri) throws Exception {
        return BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(Uri.parse(uri)));
    }

    /** The photo matrix by the editor's rule: scale, rotate about the scaled centre, focus less 2/5 of the size. */
    private static void assertMatrix(ImageView v, float s, float r, float fx, float fy) {
        Matrix m = new Matrix();
        m.postScale(s, s);
        m.postRotate(r, W * s / 2, H * s / 2);
        // With s = 1, r = 0 and focus (100, 75), W / 2.5 = 80 and H / 2.5 = 60, so the expected
        // translation is (20, 15).
        m.postTranslate(fx - W * s / 2.5f, fy - H * s / 2.5f);
        float[] expected = new float[9], actual = new float[9];
        m.getValues(expected);
        v.getImageMatrix().getValues(actual);
        // The 0.01 tolerance absorbs float error from the rotation's sine and cosine.
        assertArrayEquals(expected, actual, 0.01f);
    }

    // D1: photo unscaled at the opening offset under wrap_1, drift panel open with drift1 highlighted, parent sized
    @Test
    public void opensPhotoUnderDriftOverlay() {
        openDrift();
        Bitmap shown = shown(iv(R.id.imgView1));
        // assertSame requires the view to show the activity's own unflippedBitmap object, not a
        // copy of it.
        assertSame(a.unflippedBitmap, shown);
        assertEquals(W, shown.getWidth());
        assertEquals(H, shown.getHeight());
        // By integer division 50 × 255 / 200 = 63 and 40 × 255 / 150 = 68, so the photo must be
        // shown with rgb(63, 68, 128) at (50, 40), unaltered.
        assertEquals(Color.rgb(50 * 255 / W, 40 * 255 / H, 128), shown.getPixel(50, 40));
        // Scale 1, no rotation, focus at the photo's centre (100, 75).
        assertMatrix(iv(R.id.imgView1), 1, 0, W / 2f, H / 2f);
        assertEquals(R.drawable.wrap_1, res(iv(R.id.drift_imageView).getDrawable()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.dripLayout).getVisibility());
        assertEquals(tint(a.getColor(R.color.selected)), iv(R.id.drift1).getColorFilter());
        View parent = a.findViewById(R.id.parent);
        assertEquals(320, parent.getMeasuredWidth());
        // (int) (470 / 1.9) truncates 247.37 to 247.
        assertEquals((int) (470 / 1.9), parent.getMeasuredHeight());
    }

    // D1: a photo that can't be opened closes the editor
    @Test
    public void unreadablePhotoClosesEditor() {
        // A file URI that points at no file, so opening its stream fails.
        photo = Uri.fromFile(new File("missing.png")).toString();
        assertTrue(openDrift().isFinishing());
    }

    // D2: frame button toggles the drift panel; drift3 sets wrap_3 and takes the highlight from drift1
    @Test
    public void frameTogglesPanelAndDriftButtonSwapsOverlay() {
        openDrift();
        View panel = a.findViewById(R.id.dripLayout);
        // The first click hides the open panel and the second shows it again.
        click(R.id.frameButton);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        click(R.id.frameButton);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(R.id.drift3);
        assertEquals(R.drawable.wrap_3, res(iv(R.id.drift_imageView).getDrawable()));
        assertEquals(tint(a.getColor(R.color.selected)), iv(R.id.drift3).getColorFilter());
        // The previous choice does not lose its filter; it is tinted with transparent_color
        // instead.
        assertEquals(tint(a.getColor(R.color.transparent_color)), iv(R.id.drift1).getColorFilter());
    }

    // D3: flip mirrors the photo with icon flip_1; a second flip restores it with flip_2
    @Test
    public void flipMirrorsThenRestores() {
        openDrift();
        Bitmap original = a.unflippedBitmap;
        click(R.id.flipButton);
        Bitmap mirrored = shown(iv(R.id.imgView1));
        assertEquals(W, mirrored.getWidth());
        // Rows 0, 37, 74, 111 and 148 are sampled; on each, the two edge columns must have
        // swapped.
        for (int y = 0; y < H; y += 37) {
            assertEquals(original.getPixel(W - 1, y), mirrored.getPixel(0, y));
            assertEquals(original.getPixel(0, y), mirrored.getPixel(W - 1, y));
        }
        assertEquals(R.drawable.flip_1, res(iv(R.id.flipButton).getDrawable()));
        click(R.id.flipButton);
        // The second flip must return the very same unflipped bitmap, not a mirror of the mirror.
        assertSame(original, shown(iv(R.id.imgView1)));
        assertEquals(R.drawable.flip_2, res(iv(R.id.flipButton).getDrawable()));
    }

    /** Opens the colour picker and touches its wheel at (dx, dy) radii from the centre; gives the picked colour. */
    private int pick(float dx, float dy) {
        click(R.id.stickerButton);
        idle();
        ColorPickerView wheel = (ColorPickerView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // The radius is the smaller half-size, and dx and dy are fractions of it, so (0, 0.5)
        // touches halfway down from the centre.
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = Math.min(cx, cy);
        // A zero radius would mean the wheel was never laid out, and every touch would land on its
        // centre.
        assertTrue(r > 0);
        touch(wheel, ACTION_DOWN, cx + dx * r, cy + dy * r);
        touch(wheel, ACTION_UP, cx + dx * r, cy + dy * r);
        return wheel.getSelectedColor();
    }

    private void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    // D4: the colour button's picker tints the overlay with the touched colour on OK; cancel keeps the tint
    @Test
    public void colourPickerTintsOverlayOnOk() {
        openDrift();
        int colour = pick(0, 0.5f);
        assertNotEquals(Color.RED, colour);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(tint(colour), iv(R.id.drift_imageView).getColorFilter());
        // A second, different pick followed by cancel must leave the first colour's tint in place.
        assertNotEquals(colour, pick(-0.5f, 0));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(tint(colour), iv(R.id.drift_imageView).getColorFilter());
    }

    // D5: background button toggles the panel; tag 2 sets bgd_2, tag 0 removes it; one choice marked; overlay white
    @Test
    public void backgroundChoicesSetAndRemoveBackground() {
        openDrift();
        View panel = a.findViewById(R.id.bgScrollView), parent = a.findViewById(R.id.parent);
        // Background choices are found by tag inside the panel: tag 0 is no background and tag 2
        // is bgd_2.
        View none = panel.findViewWithTag("0"), second = panel.findViewWithTag("2");
        click(R.id.bgButton);
        assertEquals(View.VISIBLE, panel.getVisibility());
        second.performClick();
        assertEquals(R.drawable.bgd_2, res(parent.getBackground()));
        // The chosen button gets buttonshape and the others lose their background, so exactly one
        // choice is marked.
        assertEquals(R.drawable.buttonshape, res(second.getBackground()));
        assertNull(none.getBackground());
        assertEquals(tint(Color.WHITE), iv(R.id.drift_imageView).getColorFilter());
        // Cleared so the next check shows that choosing none sets the white tint again, rather
        // than finding it left over.
        iv(R.id.drift_imageView).clearColorFilter();
        none.performClick();
        assertNull(parent.getBackground());
        assertEquals(R.drawable.buttonshape, res(none.getBackground()));
        assertNull(second.getBackground());
        assertEquals(tint(Color.WHITE), iv(R.id.drift_imageView).getColorFilter());
        click(R.id.bgButton);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    // D6: effect captures the photo view for Eraser1; erasing by touch and done bring back a half-screen fitted image
    @Test
    public void effectErasesAndShowsFittedResult() throws Exception {
        openDrift();
        ImageView photoView = iv(R.id.imgView1);
        click(R.id.effectButton);
        idleFor(1000);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The request code 121 must come back with the eraser's result at the end of the test.
        assertEquals(121, started.requestCode);
        assertEquals(Eraser1.class.getName(), started.intent.getComponent().getClassName());
        Bitmap temp = decode(a, started.intent.getStringExtra("imageToErase-uri"));
        // The temp image is the photo view captured at its measured size.
        assertEquals(photoView.getMeasuredWidth(), temp.getWidth());
        assertEquals(photoView.getMeasuredHeight(), temp.getHeight());

        Eraser1 eraser = Robolectric.buildActivity(Eraser1.class, started.intent).setup().get();
        idle();
        ImageView eraserView = eraser.findViewById(R.id.eraser_imageView);
        float[] p = {60, 60, 100, 60};
        // Bitmap points (60, 60) and (100, 60) are mapped into view coordinates and Eraser1 maps
        // them back, so the stroke lands on those pixels whatever the view's scaling.
        eraserView.getImageMatrix().mapPoints(p);
        touch(eraserView, ACTION_DOWN, p[0], p[1]);
        touch(eraserView, ACTION_MOVE, p[2], p[3]);
        touch(eraserView, ACTION_UP, p[2], p[3]);
        Bitmap erased = shown(eraserView);
        // The 40-wide round brush clears (60, 60) and (80, 60) on the stroke; (180, 140), far from
        // it, keeps full alpha and its colour.
        assertEquals(0, Color.alpha(erased.getPixel(60, 60)));
        assertEquals(0, Color.alpha(erased.getPixel(80, 60)));
        assertEquals(255, Color.alpha(temp.getPixel(180, 140)));
        assertEquals(temp.getPixel(180, 140), erased.getPixel(180, 140));
        eraser.findViewById(R.id.done_button).performClick();
        assertTrue(eraser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(eraser).getResultCode());

        // Delivers the eraser's result intent back to the editor as if the system had returned it.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(eraser).getResultIntent());
        // The fit scale is the smaller of 160 / width and 235 / height; a 320 × 240 capture would
        // give min(0.5, 0.979) = 0.5 and a 160 × 120 result.
        float s = Math.min(160f / temp.getWidth(), 235f / temp.getHeight());
        Bitmap fitted = shown(photoView);
        assertEquals((int) (temp.getWidth() * s), fitted.getWidth());
        assertEquals((int) (temp.getHeight() * s), fitted.getHeight());
        // After scaling by s, erased pixels must stay transparent and untouched ones opaque.
        assertEquals(0, Color.alpha(fitted.getPixel((int) (60 * s), (int) (60 * s))));
        assertEquals(255, Color.alpha(fitted.getPixel((int) (180 * s), (int) (140 * s))));
        float[] m = new float[9];
        photoView.getImageMatrix().getValues(m);
        // The fitted photo is placed unscaled and unrotated, offset by a tenth of its own width
        // and height.
        assertArrayEquals(new float[] {1, 0, fitted.getWidth() / 10f, 0, 1, fitted.getHeight() / 10f, 0, 0, 1}, m, 0.001f);
    }

    // D7: touches on the photo: a drag moves it, a twist rotates it, a pinch scales it within 0.3..5
    @Test
    public void touchMovesRotatesAndScalesPhoto() {
        openDrift();
        ImageView v = iv(R.id.imgView1);
        // The drag of (30, 20) below moves the focus from the photo centre (100, 75) to (130, 95).
        float fx = W / 2f + 30, fy = H / 2f + 20;
        touch(v, ACTION_DOWN, 100, 100);
        touch(v, ACTION_MOVE, 130, 120);
        touch(v, ACTION_UP, 130, 120);
        assertMatrix(v, 1, 0, fx, fy);

        // The fingers end on a line through (150, 100) at 30°: offsets (43.30, 25) give atan2(50,
        // 86.60) = 30°, and the span stays 2 × 50 = 100 as at the start, so only the angle
        // changes.
        float dx = (float) (50 * Math.cos(Math.toRadians(30))), dy = 25;
        touch(v, ACTION_DOWN, 100, 100);
        // The second finger lands at (200, 100), giving a level line with a 100 span and focus
        // (150, 100), the same focus the twist keeps.
        touch(v, pointer(ACTION_POINTER_DOWN, 1), 100, 100, 200, 100);
        touch(v, ACTION_MOVE, 150 - dx, 100 - dy, 150 + dx, 100 + dy);
        touch(v, pointer(ACTION_POINTER_UP, 1), 150 - dx, 100 - dy, 150 + dx, 100 + dy);
        touch(v, ACTION_UP, 150 - dx, 100 - dy);
        assertMatrix(v, 1, 30, fx, fy);

        // Fingers at -350 and 650 give a level 1000 span centred on (150, 100), so the focus and
        // the 30° angle stay and only the scale can change.
        touch(v, ACTION_DOWN, -350, 100);
        touch(v, pointer(ACTION_POINTER_DOWN, 1), -350, 100, 650, 100);
        float[] spans = {1100, 200, 2200, 4400}, scales = {1, 0.3f, 3.3f, 5};
        // After the move to 1100 leaves the scale at 1, each move multiplies it by the span ratio
        // within 0.3..5: 200 / 1100 is about 0.18, held at 0.3; 0.3 × 2200 / 200 = 3.3; 3.3 × 2 =
        // 6.6, held at 5.
        for (int i = 0; i < spans.length; i++) {
            touch(v, ACTION_MOVE, 150 - spans[i] / 2, 100, 150 + spans[i] / 2, 100);
            assertMatrix(v, scales[i], 30, fx, fy);
        }
    }

    // D8: save writes the captured parent layout as PNG through MediaStore and opens ShareImage with its URI
    @Test
    public void saveWritesParentLayoutAndOpensShare() throws Exception {
        openDrift();
        click(R.id.save);
        idleFor(1000);
        // The refused-save test expects this to stay null, so a value here means the write went
        // through.
        assertNotNull(a.savedUri);
        View parent = a.findViewById(R.id.parent);
        // Redraws the parent at its measured size; the saved PNG must match this pixel for pixel.
        Bitmap shot = Bitmap.createBitmap(parent.getMeasuredWidth(), parent.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(shot));
        assertTrue(shot.sameAs(decode(a, a.savedUri.toString())));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareImage.class.getName(), share.getComponent().getClassName());
        assertEquals(a.savedUri.toString(), share.getStringExtra("imageToShare-uri"));
    }

    // D8: a save that storage refuses shares nothing, says so and closes its progress box
    @Test
    public void refusedSaveSharesNothing() throws Exception {
        openDrift();
        Editors.refuseSaves();
        click(R.id.save);
        idleFor(1000);
        assertNull(a.savedUri);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Image could not be saved", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // D9: back closes the drift panel first, then shows the confirm box; no hides it, yes leaves
    @Test
    public void backClosesPanelThenConfirms() {
        openDrift();
        View box = a.findViewById(R.id.DialogBoxLayout);
        // The first back only closes the drift panel and leaves the confirm box hidden.
        a.onBackPressed();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.dripLayout).getVisibility());
        assertEquals(View.INVISIBLE, box.getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, box.getVisibility());
        click(R.id.no);
        assertEquals(View.INVISIBLE, box.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Back shows the box again, and yes must finish the editor.
        click(R.id.yes);
        assertTrue(a.isFinishing());
    }

    // D10: opening loads an app-open ad and the receiver hears of it; the next opening shows it
    @Test
    public void appOpenAdLoadsThenShowsAtNextOpening() throws Exception {
        // The text printed while opening must include the load message.
        String printed = printed(this::openDrift);
        AppOpenAd ad = AppOpenAdManager.appOpenAd;
        assertNotNull(ad);
        assertTrue(printed.contains("Ad loaded ***********************"));
        // The second opening must be the activity the stored ad reports it was shown in.
        assertSame(openDrift(), ad.shownIn);
    }
}
