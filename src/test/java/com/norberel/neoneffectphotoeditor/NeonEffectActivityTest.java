/*
 * Behaviour checks for NeonEffectActivity. Most tests open it on a 160x100 photo through
 * Editors.open, drive it with clicks, touches, seek bar calls and looper idling, then inspect its
 * views, their bitmaps and image matrices, and its public fields. The helpers read a view's
 * matrix, map sticker-local points to the screen, and scale drawables to the 480x800 size the
 * overlays are expected to show at. setUp clears the static AppOpenAdManager.appOpenAd before each
 * test, so an ad loaded in one test cannot be shown in the next. The ad test also counts marker
 * lines printed to System.out.
 */
package com.norberel.neoneffectphotoeditor;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static com.norberel.neoneffectphotoeditor.Editors.idle;
import static com.norberel.neoneffectphotoeditor.Editors.idleFor;
import static com.norberel.neoneffectphotoeditor.Editors.photo;
import static com.norberel.neoneffectphotoeditor.Editors.pointer;
import static com.norberel.neoneffectphotoeditor.Editors.printed;
import static com.norberel.neoneffectphotoeditor.Editors.shown;
import static com.norberel.neoneffectphotoeditor.Editors.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import adservice.AppOpenAd;
import com.photoeditor.util.AppOpenAdManager;
import com.photoeditor.util.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NeonEffectActivityTest {
    /**
     * The line counted in printed output to tell how many times an ad load was reported.
     */
    private static final String AD = "Ad loaded ***********************";
    private NeonEffectActivity a;

    @Before
    public void setUp() {
        // The field is static and outlives one activity, so without this a test's result could
        // depend on the test run before it.
        AppOpenAdManager.appOpenAd = null;
    }

    private static NeonEffectActivity open() throws Exception {
        return Editors.open(NeonEffectActivity.class, photo(160, 100));
    }

    private Bitmap fitted(int res) {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(a.getResources(), res), 480, 800, true);
    }

    private static float[] matrix(View v) {
        float[] m = new float[9];
        ((ImageView) v).getImageMatrix().getValues(m);
        return m;
    }

    private static float[] map(StickerView s, float x, float y) {
        float[] p = {x, y};
        // Uses the sticker's own public matrix, so the point is where that sticker-local spot now
        // sits in the layout.
        s.matrix.mapPoints(p);
        return p;
    }

    private static int count(Callable<?> call) throws Exception {
        // Pattern.quote is needed because '*' is a regex metacharacter. The limit of -1 keeps
        // trailing empty pieces, so n markers always give n + 1 pieces, even when the text ends
        // with a marker.
        return printed(call).split(Pattern.quote(AD), -1).length - 1;
    }

    @Test // N1
    public void openStacksPhotoOverlaysAndCentresThem() throws Exception {
        // Portrait cut and landscape original, so the differing sizes show which extra feeds which
        // view.
        String cut = photo(100, 160), orig = photo(160, 100);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NeonEffectActivity.class)
                .putExtra("image_Uri", cut).putExtra("origanl_image_Uri", orig);
        a = Robolectric.buildActivity(NeonEffectActivity.class, intent).setup().get();
        idle();
        RelativeLayout root = a.findViewById(R.id.root_Layout);
        int[] ids = {R.id.original_imageView, R.id.back_imageView, R.id.cropped_imageView, R.id.top_imageView};
        // Expected contents in stacking order, bottom to top: the original scaled to 320x200, the
        // back overlay, the cut image, and the front overlay.
        Bitmap[] bitmaps = {Bitmap.createScaledBitmap(BitmapFactory.decodeFile(Uri.parse(orig).getPath()), 320, 200, true),
                fitted(R.drawable.neon_back_1),
                Bitmap.createScaledBitmap(BitmapFactory.decodeFile(Uri.parse(cut).getPath()), 293, 470, true),
                fitted(R.drawable.neon_front_1)};
        assertEquals(4, root.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(ids[i], root.getChildAt(i).getId());
            assertTrue(shown(root.getChildAt(i)).sameAs(bitmaps[i]));
        }
        // The root takes the size of the scaled original.
        assertEquals(320, root.getWidth());
        assertEquals(200, root.getHeight());
        // Centring at scale 1.5 makes the 480x800 overlays 720x1200. Placing their centre on the
        // root's centre (160, 100) needs translations 160 - 360 = -200 and 100 - 600 = -500.
        float[] centred = {1.5f, 0, 160 - 360, 0, 1.5f, 100 - 600, 0, 0, 1};
        assertArrayEquals(centred, matrix(root.getChildAt(1)), 1e-4f);
        assertArrayEquals(centred, matrix(root.getChildAt(3)), 1e-4f);
    }

    @Test // N1
    public void unreadableOriginalClosesEditor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NeonEffectActivity.class)
                .putExtra("image_Uri", photo(100, 160)).putExtra("origanl_image_Uri", "file:///missing.png");
        // The original extra names a file that does not exist, so the activity finishes during
        // setup.
        assertTrue(Robolectric.buildActivity(NeonEffectActivity.class, intent).setup().get().isFinishing());
    }

    @Test // N2
    public void lightEffectsGridTogglesAndCellSwapsBothOverlays() throws Exception {
        a = open();
        View button = a.findViewById(R.id.light_effects_button), panel = a.findViewById(R.id.gridView_layout);
        button.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A second click hides the panel again. The third reopens it for the grid checks.
        button.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        button.performClick();
        GridView grid = a.findViewById(R.id.gridView_light_effect_images);
        ListAdapter cells = grid.getAdapter();
        assertEquals(63, cells.getCount());
        for (int n : new int[]{1, 63}) {
            // Cell n - 1 shows the drawable neon_icon_n, checked at both ends of the 63 cells.
            Bitmap icon = shown(cells.getView(n - 1, null, grid).findViewById(R.id.light_effect_imageView));
            int id = a.getResources().getIdentifier("neon_icon_" + n, "drawable", a.getPackageName());
            assertTrue(icon.sameAs(BitmapFactory.decodeResource(a.getResources(), id)));
        }
        // Proves the later match comes from the click, not from back 5 already being on screen.
        assertFalse(fitted(R.drawable.neon_back_5).sameAs(shown(a.backImageView)));
        // Position 4 is the fifth cell, so both overlays should switch to their number 5 drawables
        // and the panel should close.
        grid.performItemClick(cells.getView(4, null, grid), 4, 4);
        assertTrue(shown(a.backImageView).sameAs(fitted(R.drawable.neon_back_5)));
        assertTrue(shown(a.topImageView).sameAs(fitted(R.drawable.neon_front_5)));
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    /**
     * Both overlays start translated by (-200, -500) from centring and must move together by (x,
     * y).
     */
    private void assertShift(float x, float y) {
        for (View v : new View[]{a.topImageView, a.backImageView}) {
            assertEquals(-200 + x, matrix(v)[2], 1e-3f);
            assertEquals(-500 + y, matrix(v)[5], 1e-3f);
        }
    }

    @Test // N3
    public void dragMovesBothOverlaysAndSecondFingerDoesNotJump() throws Exception {
        a = open();
        View top = a.topImageView;
        touch(top, ACTION_DOWN, 100, 100);
        touch(top, ACTION_MOVE, 130, 120);
        assertShift(30, 20);
        // The first finger stays at (130, 120) while a second lands, so nothing may move; the
        // drag's anchor must not jump to the new finger.
        touch(top, pointer(ACTION_POINTER_DOWN, 1), 130, 120, 230, 120);
        assertShift(30, 20);
        // Both fingers move by (10, 5), adding that to the earlier (30, 20).
        touch(top, ACTION_MOVE, 140, 125, 240, 125);
        assertShift(40, 25);
    }

    @Test // N3
    public void twistRotatesClockwiseAndPinchScalesUpToTen() throws Exception {
        a = open();
        View top = a.topImageView;
        // c and s are 50 cos 30° ≈ 43.30 and 50 sin 30° = 25. Fingers at (160, 100) ± f·(c, s) are
        // 100·f apart on a line turned 30° from the starting pair. With y pointing down, that turn
        // is clockwise on screen.
        float c = 50 * (float) Math.cos(Math.PI / 6), s = 25;
        touch(top, ACTION_DOWN, 110, 100);
        touch(top, pointer(ACTION_POINTER_DOWN, 1), 110, 100, 210, 100);
        // Each pair is the spread factor f from the 100-pixel start and the scale expected after
        // that move. 1.5 is the centring scale, so f = 1 checks rotation alone. f = 45 checks the
        // cap of 10.
        for (float[] step : new float[][]{{1, 1.5f}, {3, 1.5f}, {4.5f, 2.25f}, {45, 10}}) {
            float f = step[0];
            touch(top, ACTION_MOVE, 160 - c * f, 100 - s * f, 160 + c * f, 100 + s * f);
            for (View v : new View[]{top, a.backImageView}) {
                float[] m = matrix(v);
                // For a scale-and-rotate matrix, atan2(m[3], m[0]) is the turn angle and
                // hypot(m[0], m[3]) is the scale, whatever the angle.
                assertEquals(30, Math.toDegrees(Math.atan2(m[3], m[0])), 0.1);
                assertEquals(step[1], Math.hypot(m[0], m[3]), 1e-3);
            }
        }
    }

    @Test // N4
    public void opacitySetsBothOverlaysAlpha() throws Exception {
        a = open();
        ((SeekBar) a.findViewById(R.id.opacitySeekbar)).setProgress(4);
        // Both overlays must end with the same alpha from one seek bar move.
        assertEquals(100, a.backImageView.getImageAlpha());
        assertEquals(100, a.topImageView.getImageAlpha());
    }

    @Test // N5
    public void releasingBlurShowsBlurredCopyOfOriginal() throws Exception {
        a = open();
        SeekBar bar = a.findViewById(R.id.bgBlurSeekBar);
        // A copy taken before blurring, to show the blur leaves originalBitmap untouched.
        Bitmap orig = a.originalBitmap, before = orig.copy(Bitmap.Config.ARGB_8888, false);
        int r = 30, w = orig.getWidth(), sum = 0;
        bar.setProgress(r);
        // setProgress does not call onStopTrackingTouch, and the blur runs on release, so the
        // listener is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Bitmap blurred = shown(a.originalImageView);
        // Red is constant down each column of the test photo, so only the horizontal pass changes
        // it. The weights 31 - |k| for k from -30 to 30 total 961 = 31². Left neighbours are
        // clamped to x = 0, and adding 480 rounds to nearest.
        for (int k = -r; k <= r; k++) {
            sum += (r + 1 - Math.abs(k)) * Color.red(orig.getPixel(Math.max(0, k), 0));
        }
        assertEquals((sum + 480) / 961, Color.red(blurred.getPixel(0, 0)));
        // At the left edge the blur pulls in redder pixels from the right, and at the right edge
        // less red ones, so red rises at one end and falls at the other.
        assertTrue(Color.red(blurred.getPixel(0, 0)) > Color.red(orig.getPixel(0, 0)));
        assertTrue(Color.red(blurred.getPixel(w - 1, 9)) < Color.red(orig.getPixel(w - 1, 9)));
        assertTrue(orig.sameAs(before));
        bar.setProgress(0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Radius 0 must show a separate bitmap that still equals the original.
        assertNotSame(orig, shown(a.originalImageView));
        assertTrue(shown(a.originalImageView).sameAs(orig));
    }

    @Test // N6
    public void stickersAddDeleteMoveResizeAndSwitchEdited() throws Exception {
        a = open();
        GridView grid = a.findViewById(R.id.grid_layout_stickers);
        View cell = grid.getAdapter().getView(0, null, grid).findViewById(R.id.light_effect_imageView);
        // Twelve clicks: eleven stickers are added and the twelfth only raises the toast.
        for (int i = 0; i < 12; i++) {
            cell.performClick();
        }
        RelativeLayout root = a.findViewById(R.id.root_Layout);
        assertEquals("Please remove stickers to add new stickers ", ShadowToast.getTextOfLatestToast());
        assertEquals(11, a.stickerCount);
        assertEquals(11, a.stickerViews.size());
        // Four base layers plus eleven stickers; the newest sits on top at index 14.
        assertEquals(15, root.getChildCount());
        StickerView s = a.currentSticker;
        assertSame(s, root.getChildAt(14));
        float[] p = map(s, 0, 0);
        // Sticker-local (-5, -5), just beyond its top-left corner, deletes the current sticker.
        touch(s, ACTION_DOWN, p[0] - 5, p[1] - 5);
        assertEquals(10, a.stickerCount);
        assertFalse(a.stickerViews.contains(s));
        assertNull(s.getParent());
        cell.performClick();
        assertEquals(11, a.stickerCount);
        s = a.currentSticker;
        p = map(s, 50, 50);
        float[] m = new float[9];
        touch(s, ACTION_DOWN, p[0], p[1]);
        // A drag from local (50, 50) must move that point by exactly (100, 50).
        touch(s, ACTION_MOVE, p[0] + 100, p[1] + 50);
        touch(s, ACTION_UP, p[0] + 100, p[1] + 50);
        assertArrayEquals(new float[]{p[0] + 100, p[1] + 50}, map(s, 50, 50), 1e-3f);
        // e is local (100, 100) and o is local (50, 50). Each step pulls e along the line from o
        // to f times its distance. The expected values 3.2 and 0.4 check the upper and lower scale
        // limits.
        float[] e = map(s, 100, 100), o = map(s, 50, 50);
        touch(s, ACTION_DOWN, e[0], e[1]);
        for (float[] step : new float[][]{{2, 1.8f}, {30, 3.2f}, {0.01f, 0.4f}}) {
            touch(s, ACTION_MOVE, o[0] + (e[0] - o[0]) * step[0], o[1] + (e[1] - o[1]) * step[0]);
            s.matrix.getValues(m);
            assertEquals(step[1], Math.hypot(m[0], m[3]), 1e-3);
        }
        touch(s, ACTION_UP, o[0], o[1]);
        // Index 9 is the sticker added before the current one, now under it.
        StickerView older = (StickerView) a.stickerViews.get(9);
        p = map(older, 50, 50);
        assertTrue(touch(older, ACTION_DOWN, p[0], p[1]));
        touch(older, ACTION_UP, p[0], p[1]);
        assertSame(older, a.currentSticker);
        p = map(s, 0, 0);
        // Once s is no longer current, a touch at its delete corner is not handled and the count
        // stays 11.
        assertFalse(touch(s, ACTION_DOWN, p[0] - 5, p[1] - 5));
        assertEquals(11, a.stickerCount);
    }

    @Test // N7
    public void saveWritesCapturedRootAndSharesIt() throws Exception {
        a = open();
        a.findViewById(R.id.save_button).performClick();
        // Gives the save's delayed work its 500 ms to run.
        idleFor(500);
        View root = a.findViewById(R.id.root_Layout);
        assertTrue(a.savedUri.toString().startsWith("content://media/"));
        Bitmap saved;
        try (InputStream in = a.getContentResolver().openInputStream(a.savedUri)) {
            saved = BitmapFactory.decodeStream(in);
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The stored image must match, pixel for pixel, what the root layout draws now.
        assertTrue(saved.sameAs(shot));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareImage.class.getName(), share.getComponent().getClassName());
        assertEquals(a.savedUri.toString(), share.getStringExtra("imageToShare-uri"));
        // Starts the share screen from the exact intent the editor sent.
        ShareImage screen = Robolectric.buildActivity(ShareImage.class, share).setup().get();
        Bitmap image = shown(screen.findViewById(R.id.share_imageView));
        assertEquals(root.getWidth(), image.getWidth());
        assertEquals(root.getHeight(), image.getHeight());
        screen.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(a.savedUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test // N7
    public void refusedSaveSharesNothing() throws Exception {
        a = open();
        // Called after open, so the blocking file exists only when the save runs.
        Editors.refuseSaves();
        a.findViewById(R.id.save_button).performClick();
        idleFor(500);
        assertNull(a.savedUri);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Image could not be saved", ShadowToast.getTextOfLatestToast());
        // The dialog shown while saving must be gone after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test // N8
    public void backShowsExitBoxNoHidesYesLeaves() throws Exception {
        a = open();
        View exit = a.findViewById(R.id.exit_layout);
        assertEquals(View.INVISIBLE, exit.getVisibility());
        // Back shows the exit box instead of leaving.
        a.onBackPressed();
        assertEquals(View.VISIBLE, exit.getVisibility());
        a.findViewById(R.id.no).performClick();
        assertEquals(View.INVISIBLE, exit.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        a.findViewById(R.id.yes).performClick();
        assertTrue(a.isFinishing());
    }

    @Test // N9
    public void appOpenAdLoadsOnOpeningAndShowsOnNext() throws Exception {
        Intent loaded = new Intent("AdLoadedNotification").putExtra("adLoaded", true);
        // Counts markers printed by the broadcast alone, so the next check attributes exactly one
        // more to opening the editor.
        int others = count(() -> {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(loaded);
            idle();
            return null;
        });
        assertEquals(others + 1, count(() -> a = open()));
        AppOpenAd ad = AppOpenAdManager.appOpenAd;
        assertNotNull(ad);
        // The first opening only loads the ad; it is not shown there.
        assertNull(ad.shownIn);
        // The next opening shows the waiting ad and clears the static field.
        NeonEffectActivity next = open();
        assertSame(next, ad.shownIn);
        assertNull(AppOpenAdManager.appOpenAd);
        open();
        // With the field empty again, the third opening loads a new ad.
        assertNotNull(AppOpenAdManager.appOpenAd);
        assertNotSame(ad, AppOpenAdManager.appOpenAd);
    }
}
