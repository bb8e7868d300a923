/*
 * Shows a photo with a pair of overlay bitmaps (back and front) that the user can move, scale and
 * rotate, lets them swap the overlay pair, blur the photo, change overlay opacity, add stickers,
 * and save the composed layout as a PNG. onCreate loads two images from intent URIs, finds the
 * views and attaches listeners; once rootLayout is measured, a one-shot pre-draw callback centres
 * the overlays and creates the gesture detectors that onTouch then feeds. The gesture listeners
 * only update shared fields (scaleFactor, rotation, focusX, focusY), and onTouch rebuilds one
 * Matrix from them that both overlay views share. OnClickButton toggles one tool panel at a time
 * and runs the delayed save. After saving, it either opens the share screen or deletes the new
 * image when the app is no longer in front.
 */
package com.norberel.neoneffectphotoeditor;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.enrique.stackblur.NativeBlurProcess;
import com.photoeditor.util.AppOpenAdCallback;
import com.photoeditor.util.AppOpenAdManager;
import com.photoeditor.util.MoveGestureDetector;
import com.photoeditor.util.RotateGestureDetector;
import com.photoeditor.util.ShoveGestureDetector;
import com.photoeditor.util.StickerOperationListener;
import com.photoeditor.util.StickerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

/**
 * Implements OnTouchListener itself so the back and front overlay views share one onTouch; all
 * editing state sits in public fields that the inner adapters and listeners read and write
 * directly.
 */
public class NeonEffectActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * Static, so it is reachable through the class without an activity instance; onCreate sets it
     * to the layout that holds the image views and every added sticker, and the save step captures
     * exactly this view.
     */
    public static RelativeLayout rootLayout;
    public RelativeLayout exitLayout;
    public Button noButton, yesButton;
    public int screenWidth, screenHeight;
    /**
     * Created when the activity object is constructed, which on Android is the main thread, so
     * runnables posted through it run on the UI thread and may touch views.
     */
    public final Handler handler = new Handler();
    /**
     * Last blur radius applied, copied from bgBlurSeekBar when the finger is lifted; the bar's
     * range is set to 0 to 100 in onCreate.
     */
    public int blurProgress;
    /**
     * Size of the first scaled overlay; onPreDraw and onTouch take half of it, times scaleFactor,
     * as the overlay centre.
     */
    public int imageWidth, imageHeight;
    public ImageView originalImageView;
    public ImageView topImageView;
    public ImageView backImageView;
    public ImageView croppedImageView;
    public RelativeLayout blurLayout;
    public RelativeLayout opacityLayout;
    public RelativeLayout gridViewLayout;
    public RelativeLayout stickerLayout;
    public GridView lightEffectGrid, stickerGrid;
    public ImageButton blurButton, opacityButton, stickersButton, lightEffectsButton, saveButton, backButton;
    public SeekBar opacitySeekBar;
    public SeekBar bgBlurSeekBar;
    /**
     * editedBitmap comes from the image_Uri extra; originalBitmap comes from origanl_image_Uri and
     * is the source of every blur.
     */
    public Bitmap editedBitmap;
    public Bitmap originalBitmap;
    /**
     * The current overlay pair; both are replaced together when a light effect is picked and are
     * always fit into a 480x800 box.
     */
    public Bitmap backBitmap;
    public Bitmap frontBitmap;
    public Bitmap stickerBitmap;
    public TextView backButtonText, saveButtonText;
    public TextView lightEffectsButtonText;
    public TextView stickersButtonText;
    public TextView blurButtonText;
    public TextView opacityButtonText;
    public LightEffectAdapter lightEffectAdapter;
    public ScaleGestureDetector scaleDetector;
    public RotateGestureDetector rotateDetector;
    public MoveGestureDetector moveDetector;
    public ShoveGestureDetector shoveDetector;
    /**
     * Shared by both overlay views; onPreDraw sets its first value and onTouch rebuilds it on
     * every touch event.
     */
    public Matrix imageMatrix;
    /**
     * Gesture state read by onTouch: scaleFactor is clamped to 0.1..10 by ScaleListener, rotation
     * is in degrees, and focusX/focusY is where the overlay centre goes, kept inside rootLayout by
     * MoveListener.
     */
    public float scaleFactor = 1.5f, rotation = 0f, focusX = 0, focusY = 0;
    public float minScaleFactor = 0.1f;
    /**
     * Every StickerView added to rootLayout, in the order added; currentSticker is the one in edit
     * mode.
     */
    public ArrayList<View> stickerViews;
    public StickerView currentSticker;
    /**
     * Raised by one per added sticker; new stickers are refused once it is above 10.
     */
    public int stickerCount = 0;
    public StickerAdapter stickerAdapter;
    public ProgressDialog progressDialog;
    public Uri imageUri;
    /**
     * savedUri is what the share screen receives, or what gets deleted when the app is in the
     * background; it is null after a failed save.
     */
    public File savedFile;
    public Uri savedUri;
    /**
     * Result of the latest blur; it replaces what originalImageView shows, while originalBitmap
     * itself stays unblurred.
     */
    public Bitmap blurredBitmap;

    public NeonEffectActivity() {
        imageMatrix = new Matrix();
    }

    /**
     * Listens for the local broadcast action AdLoadedNotification; it reads the adLoaded extra and
     * only logs.
     */
    public BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adLoaded = intent.getExtras().getBoolean("adLoaded");
            System.out.println("Ad loaded ***********************");
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_layer_view);
        // Registered here and unregistered in onDestroy through the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(adReceiver, new IntentFilter("AdLoadedNotification"));
        // The ad step runs only when isAppInBackground returns false, that is when this app's
        // activity is on top or the check fails.
        if (!isAppInBackground(getApplicationContext())) {
            System.out.println("########### fourground share ----------- ");
            try {
                // Reuses AppOpenAdManager.appOpenAd when set; otherwise an AppOpenAdManager is
                // constructed, and the next line reads AppOpenAdManager.appOpenAd again.
                if (AppOpenAdManager.appOpenAd != null) {
                    AppOpenAdManager.appOpenAd.show(NeonEffectActivity.this);
                } else {
                    new AppOpenAdManager(NeonEffectActivity.this);
                }
                // Any exception in this block, including one from a still-null appOpenAd, is
                // swallowed so screen setup continues.
                AppOpenAdManager.appOpenAd.setFullScreenContentCallback(new AppOpenAdCallback(this));
            } catch (Exception e) {
            }
        }
        // Each tool panel starts hidden; OnClickButton shows at most one at a time.
        opacityLayout = findViewById(R.id.opacityLayout_layout);
        opacityLayout.setVisibility(View.INVISIBLE);
        blurLayout = findViewById(R.id.blurLayout_layout);
        blurLayout.setVisibility(View.INVISIBLE);

        bgBlurSeekBar = findViewById(R.id.bgBlurSeekBar);
        opacitySeekBar = findViewById(R.id.opacitySeekbar);
        backButton = findViewById(R.id.back);
        backButtonText = findViewById(R.id.backbuttonText);
        saveButton = findViewById(R.id.save_button);
        blurButton = findViewById(R.id.blur_button);
        opacityButton = findViewById(R.id.opacity_button);
        stickersButton = findViewById(R.id.stickers_button);
        lightEffectsButton = findViewById(R.id.light_effects_button);
        saveButtonText = findViewById(R.id.save_buttonText);
        blurButtonText = findViewById(R.id.blur_buttonText);
        opacityButtonText = findViewById(R.id.opacity_buttonText);
        stickersButtonText = findViewById(R.id.stickers_buttonText);
        lightEffectsButtonText = findViewById(R.id.light_effects_buttonText);
        noButton = findViewById(R.id.no);
        yesButton = findViewById(R.id.yes);
        exitLayout = findViewById(R.id.exit_layout);
        exitLayout.setVisibility(View.INVISIBLE);
        // Cancel on the exit prompt: hides it and restores the back button's unselected colours.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setColorFilter(getResources().getColor(R.color.transparent_color));
                backButtonText.setTextColor(getResources().getColor(R.color.unselected));
                exitLayout.setVisibility(View.INVISIBLE);
            }
        });
        // Confirm: calls the superclass onBackPressed, bypassing this class's override that only
        // shows the prompt, so the activity really goes back.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitLayout.setVisibility(View.INVISIBLE);
                backButton.setColorFilter(getResources().getColor(R.color.transparent_color));
                backButtonText.setTextColor(getResources().getColor(R.color.unselected));
                NeonEffectActivity.super.onBackPressed();
            }
        });
        // Highlights the back button and shows the same exit prompt that the system back key
        // opens.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.setColorFilter(getResources().getColor(R.color.selected));
                backButtonText.setTextColor(getResources().getColor(R.color.selected));
                exitLayout.setVisibility(View.VISIBLE);
            }
        });
        stickerViews = new ArrayList<>();
        // Full display size in pixels; it bounds the loaded images and sizes the grid cells.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;


        rootLayout = findViewById(R.id.root_Layout);
        gridViewLayout = findViewById(R.id.gridView_layout);
        gridViewLayout.setVisibility(View.INVISIBLE);
        originalImageView = findViewById(R.id.original_imageView);
        backImageView = findViewById(R.id.back_imageView);
        croppedImageView = findViewById(R.id.cropped_imageView);
        topImageView = findViewById(R.id.top_imageView);
        stickerGrid = findViewById(R.id.grid_layout_stickers);
        lightEffectGrid = findViewById(R.id.gridView_light_effect_images);
        stickerLayout = findViewById(R.id.grid_RelativeLayout_stickers);
        stickerLayout.setVisibility(View.INVISIBLE);
        // Sticker cells are square, a quarter of the screen width each; for example a
        // 1080-pixel-wide screen gives 270x270 cells.
        stickerAdapter = new StickerAdapter(this, screenWidth / 4, screenWidth / 4);
        stickerGrid.setAdapter(stickerAdapter);
        // Both extras must be present: Uri.parse throws on a null string.
        imageUri = Uri.parse(getIntent().getStringExtra("image_Uri"));
        InputStream inputStream = null;
        try {
            // If the stream can't be opened, inputStream stays null, decodeStream returns null,
            // and scaleBitmap then hands that null back.
            inputStream = getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap image = BitmapFactory.decodeStream(inputStream);
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Fit within the screen with the aspect ratio kept; see scaleBitmap.
        editedBitmap = scaleBitmap(image, screenWidth, screenHeight);
        croppedImageView.setImageBitmap(editedBitmap);
        // Read the same way as the first image; unlike it, a null result here ends the activity.
        Uri tempImageUri2 = Uri.parse(getIntent().getStringExtra("origanl_image_Uri"));
        InputStream inputStream2 = null;
        try {
            inputStream2 = getContentResolver().openInputStream(tempImageUri2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap image2 = BitmapFactory.decodeStream(inputStream2);
        if (inputStream2 != null) {
            try {
                inputStream2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An original photo that can't be opened or decoded closes the activity instead of
        // crashing it below.
        if (image2 == null) {
            finish();
            return;
        }
        // This scaled size becomes rootLayout's size below, so the original photo decides the
        // canvas.
        originalBitmap = scaleBitmap(image2, screenWidth, screenHeight);
        originalImageView.setImageBitmap(originalBitmap);
        // The first overlay pair is shown at start, the same pair grid position 0 loads.
        backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.neon_back_1);
        frontBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.neon_front_1);
        // 480x800 is the box each overlay is fit into; the drawable's aspect ratio is kept.
        backBitmap = scaleBitmap(backBitmap, 480, 800);
        frontBitmap = scaleBitmap(frontBitmap, 480, 800);
        backImageView.setImageBitmap(backBitmap);
        topImageView.setImageBitmap(frontBitmap);
        lightEffectAdapter = new LightEffectAdapter(NeonEffectActivity.this);
        lightEffectGrid.setAdapter(lightEffectAdapter);

        // Grid position p maps to drawables neon_back_(p+1) and neon_front_(p+1), so icon, back
        // and front resources must share numbering; tapping the third cell loads neon_back_3 and
        // neon_front_3. Only the bitmaps change: the matrix, scale, rotation, imageWidth and
        // imageHeight keep their values.
        lightEffectGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                System.out.println("##### position " + position);
                int resId_back;
                Resources res_back = getApplication().getResources();
                resId_back = res_back.getIdentifier("neon_back_" + (position + 1), "drawable", getApplication().getPackageName());
                int resId_frnt;
                Resources res_frnt = getApplication().getResources();
                resId_frnt = res_frnt.getIdentifier("neon_front_" + (position + 1), "drawable", getApplication().getPackageName());

                backBitmap = BitmapFactory.decodeResource(getResources(), resId_back);
                frontBitmap = BitmapFactory.decodeResource(getResources(), resId_frnt);
                backBitmap = scaleBitmap(backBitmap, 480, 800);
                frontBitmap = scaleBitmap(frontBitmap, 480, 800);
                backImageView.setImageBitmap(backBitmap);
                topImageView.setImageBitmap(frontBitmap);
                gridViewLayout.setVisibility(View.INVISIBLE);
                resetButtonColors();
            }
        });
        // rootLayout takes the scaled original's exact pixel size, so the saved capture has the
        // photo's size.
        rootLayout.getLayoutParams().width = originalBitmap.getWidth();
        rootLayout.getLayoutParams().height = originalBitmap.getHeight();
        // The overlay centre in onPreDraw and onTouch is based on this size, taken once here from
        // the first overlay pair.
        imageWidth = backBitmap.getWidth();
        imageHeight = backBitmap.getHeight();
        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        // Waits for the first layout pass so rootLayout has measured dimensions; the listener
        // removes itself first, so the setup below runs once.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                int imageViewWidth = rootLayout.getMeasuredWidth();
                int imageViewHeight = rootLayout.getMeasuredHeight();
                // The overlay starts centred on the root layout.
                focusX = imageViewWidth / 2f;
                focusY = imageViewHeight / 2f;
                System.out.println("### mImageWidth" + imageWidth + "mImageHeight" + imageHeight);
                System.out.println("###  mFocusX : ++++ " + focusX + " mFocusY : ++++ " + focusY);
                // Touch listeners are attached in the same UI-thread callback that creates the
                // detectors below, so no touch can reach onTouch before they exist.
                backImageView.setOnTouchListener(NeonEffectActivity.this);
                topImageView.setOnTouchListener(NeonEffectActivity.this);
                // Half the scaled overlay size. Example: a 480x800 overlay at scaleFactor 1.5 is
                // 720x1200, half is (360, 600); with a 1080x1500 root, focus is (540, 750) and the
                // translation is (180, 150), putting the overlay centre on the focus.
                float x_position = imageWidth * scaleFactor / 2f;
                float y_position = imageHeight * scaleFactor / 2f;
                imageMatrix.postScale(scaleFactor, scaleFactor);
                // Only when scaleFactor is at or below minScaleFactor is a second scale of 0.2
                // applied on top of the first.
                if (scaleFactor <= minScaleFactor) {
                    scaleFactor = 0.2f;
                    imageMatrix.postScale(scaleFactor, scaleFactor);
                }
                imageMatrix.postTranslate(focusX - x_position, focusY - y_position);
                backImageView.setImageMatrix(imageMatrix);
                topImageView.setImageMatrix(imageMatrix);
                System.out.println("###  MFocus x:" + focusX + "MFocus y:" + focusY + "Nex x" + (focusX - x_position) + "New Y:" + (focusY - y_position));
                // Detectors use the application context and call the four listener classes below,
                // which change only the shared gesture fields.
                scaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
                rotateDetector = new RotateGestureDetector(getApplicationContext(), new RotateListener());
                moveDetector = new MoveGestureDetector(getApplicationContext(), new MoveListener());
                shoveDetector = new ShoveGestureDetector(getApplicationContext(), new ShoveListener());
                return true;
            }
        });
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // ImageView.setAlpha(int) takes 0 to 255; progress 4 gives 100 and progress 10
                // gives 250. Both overlays always share one opacity.
                backImageView.setAlpha(progress * 25);
                topImageView.setAlpha(progress * 25);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Blur radius range; it starts at 0, so no blur is applied until the user moves the bar.
        bgBlurSeekBar.setMax(100);
        bgBlurSeekBar.setProgress(0);
        bgBlurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // No work while dragging; the blur runs once, on release.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                blurProgress = bgBlurSeekBar.getProgress();
                // Blur a copy of the original image in two passes, each split into one task per executor thread
                Bitmap bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                // Each release blurs a fresh copy of originalBitmap, so results never stack:
                // moving the bar back to a lower value gives a lighter blur.
                int taskCount = NativeBlurProcess.EXECUTOR_THREADS;
                ArrayList<NativeBlurProcess.NativeTask> firstPassTasks = new ArrayList<>(taskCount);
                ArrayList<NativeBlurProcess.NativeTask> secondPassTasks = new ArrayList<>(taskCount);
                // Each task gets the shared bitmap, the radius, the task count, its own index and
                // its pass number, 1 or 2.
                for (int index = 0; index < taskCount; index++) {
                    firstPassTasks.add(new NativeBlurProcess.NativeTask(bitmap, blurProgress, taskCount, index, 1));
                    secondPassTasks.add(new NativeBlurProcess.NativeTask(bitmap, blurProgress, taskCount, index, 2));
                }
                try {
                    ExecutorService executor = NativeBlurProcess.EXECUTOR;
                    // invokeAll blocks until every task of a pass has finished, so the second pass
                    // starts only after the whole first pass, and the UI thread waits for both
                    // before the result is shown. If interrupted, the bitmap is shown as it
                    // stands.
                    executor.invokeAll(firstPassTasks);
                    executor.invokeAll(secondPassTasks);
                } catch (InterruptedException e) {
                }
                blurredBitmap = bitmap;
                originalImageView.setImageBitmap(blurredBitmap);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, on the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(NeonEffectActivity.this).unregisterReceiver(adReceiver);
        // A recycled bitmap must not be drawn again; each field is nulled after recycling so later
        // code sees null rather than a recycled bitmap.
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (backBitmap != null) {
            backBitmap.recycle();
            backBitmap = null;
        }
        if (frontBitmap != null) {
            frontBitmap.recycle();
            frontBitmap = null;
        }
        try {
            // Deletes the app's cache directory, the directory itself included; any failure is
            // ignored.
            deleteRecursive(getCacheDir());
        } catch (Exception e) {
        }
        // Asks the runtime to finalize and collect after the bitmaps are released; both are
        // requests, not guarantees.
        Runtime.getRuntime().runFinalization();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * Depth-first delete: children go before their directory, and the first failed child stops the
     * walk with false, leaving the rest in place. Returns false for null or a path that is neither
     * file nor directory, otherwise the result of the last delete.
     */
    public static boolean deleteRecursive(File dir) {

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * True only when the top task's top activity belongs to another package; an empty task list or
     * any exception gives false, so the app is then treated as being in front.
     */
    public boolean isAppInBackground(Context context) {
        try {
            // getRunningTasks(1) asks for only the most recent task.
            List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            if (!taskInfo.isEmpty() && !taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Fits a bitmap inside wantedWidth x wantedHeight with the aspect ratio kept, using the
     * smaller of the two axis ratios. Example: 1080x1920 into 480x800 gives scaleX 0.444 and
     * scaleY 0.417, so 450x800. On any exception, a null bitmap included, it returns the bitmap
     * reached so far.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {

        try {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            float targetWidth = wantedWidth;
            float targetHeight = wantedHeight;
            if (imageHeight != wantedHeight || imageWidth != wantedWidth) {
                float scaleX = wantedWidth / (float) imageWidth;
                float scaleY = wantedHeight / (float) imageHeight;
                float scale = scaleX < scaleY ? scaleX : scaleY;
                targetWidth = imageWidth * scale;
                targetHeight = imageHeight * scale;
            }

            // Square targets first stretch the bitmap to screenWidth x screenWidth before the
            // final fit, whose size was already computed from the original. Example: 800x600 into
            // 500x500 on a 1080-wide screen gives 500x375, reached through a 1080x1080 step.
            if (wantedWidth == wantedHeight) {
                bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenWidth, true);
            }

            // Sizes are truncated to int: 1000x3000 into 480x800 gives scale 0.2667 and
            // 266.67x800, so 266x800.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) targetWidth, (int) targetHeight, true);
        } catch (Exception e) {
        }

        return bitmap;
    }


    /**
     * Returns every tool button and label to the unselected look; each tool click calls it before
     * highlighting its own button. The back button is left out, as the exit prompt handlers set
     * its colours.
     */
    public void resetButtonColors() {
        saveButton.setColorFilter(getResources().getColor(R.color.transparent_color));
        blurButton.setColorFilter(getResources().getColor(R.color.transparent_color));
        opacityButton.setColorFilter(getResources().getColor(R.color.transparent_color));
        stickersButton.setColorFilter(getResources().getColor(R.color.transparent_color));
        lightEffectsButton.setColorFilter(getResources().getColor(R.color.transparent_color));

        saveButtonText.setTextColor(getResources().getColor(R.color.unselected));
        blurButtonText.setTextColor(getResources().getColor(R.color.unselected));
        opacityButtonText.setTextColor(getResources().getColor(R.color.unselected));
        stickersButtonText.setTextColor(getResources().getColor(R.color.unselected));
        lightEffectsButtonText.setTextColor(getResources().getColor(R.color.unselected));

    }

    /**
     * Dispatches by view id. Blur, stickers, light effects and opacity each hide the other three
     * panels and toggle their own, so at most one panel is visible; save hides all four.
     */
    public void OnClickButton(View view) {

        switch (view.getId()) {

            case R.id.save_button:
                resetButtonColors();
                // The selected sticker leaves edit mode before the capture below.
                if (currentSticker != null) {
                    currentSticker.setInEdit(false);
                }
                progressDialog = ProgressDialog.show(NeonEffectActivity.this, "Please Wait", "Image is saving");
                saveButton.setColorFilter(getResources().getColor(R.color.selected));
                saveButtonText.setTextColor(getResources().getColor(R.color.selected));
                blurLayout.setVisibility(View.INVISIBLE);
                gridViewLayout.setVisibility(View.INVISIBLE);
                stickerLayout.setVisibility(View.INVISIBLE);
                opacityLayout.setVisibility(View.INVISIBLE);


                // The capture runs 500 ms later on the UI thread, after the hidden panels and the
                // sticker state have had time to redraw.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View view = findViewById(R.id.root_Layout);
                        view.setDrawingCacheEnabled(true);
                        // The drawing-cache copy gives only the width and height; the saved pixels
                        // come from view.draw into finalImage.
                        Bitmap b = Bitmap.createBitmap(view.getDrawingCache());
                        view.setDrawingCacheEnabled(false);
                        Bitmap finalImage = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(finalImage);
                        view.draw(canvas);
                        File folder = null;
                        FileOutputStream fileOutputStream;
                        Random rand = new Random();
                        // Names run from 0 to 999, so repeats are possible. Before Android Q a
                        // name already taken gets the time added, so no earlier photo is replaced.
                        int x = rand.nextInt(1000);
                        try {
                            // From Android Q the image goes through MediaStore into
                            // Pictures/NeonPhotoEditor and savedUri is a content URI; earlier
                            // versions write a file directly and savedUri is a file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ContentResolver resolver = getContentResolver();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "neonphoto" + x + ".png");
                                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "NeonPhotoEditor");

                                // insert returns the new row's URI, and openOutputStream on it
                                // receives the image bytes.
                                savedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                                fileOutputStream = (FileOutputStream) resolver.openOutputStream(savedUri);
                                // The quality value is ignored for PNG, which is lossless; a false
                                // result is turned into an exception so the save counts as failed.
                                boolean written = finalImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                fileOutputStream.close();
                                if (!written) {
                                    throw new IOException("PNG not written");
                                }
                            } else {
                                String root;
                                // A missing or recycled image skips writing and registration
                                // entirely.
                                if (finalImage == null || finalImage.isRecycled()) {
                                    root = "";
                                } else {
                                    root = Environment.getExternalStorageDirectory() + "/NeonPhotoEditor";
                                    folder = new File(root);
                                    if (!folder.exists()) {
                                        folder.mkdirs();
                                    }
                                    // Example: x = 42 gives neonphoto_42.png; if that exists, the
                                    // name becomes neonphoto_42_ followed by the current time in
                                    // milliseconds.
                                    savedFile = new File(folder, String.format("%s_%d.png", "neonphoto", (x)));
                                    if (savedFile.exists()) {
                                        savedFile = new File(folder, String.format("%s_%d_%d.png", "neonphoto", x, System.currentTimeMillis()));
                                    }

                                    // Should the timed name be taken too, that file is removed and
                                    // recreated empty before writing.
                                    if (savedFile.exists()) {
                                        if (savedFile.delete()) {
                                            try {
                                                savedFile.createNewFile();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    try {

                                        fileOutputStream = new FileOutputStream(savedFile);
                                        boolean written = finalImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                        fileOutputStream.close();
                                        if (!written) {
                                            throw new IOException("PNG not written");
                                        }
                                    } catch (Exception e) {
                                        // A failed write reaches the outer catch: nothing is
                                        // registered or shared.
                                        throw e;
                                    } finally {
                                        finalImage = null;
                                        root = null;
                                    }

                                    // The file is registered in MediaStore by path through the
                                    // DATA column; savedUri itself is the file URI, not the
                                    // inserted row.
                                    ContentValues values = new ContentValues(3);
                                    values.put(MediaStore.Images.Media.TITLE, "neonphoto");
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                                    values.put(MediaStore.Images.ImageColumns.DATA, savedFile.getAbsolutePath());
                                    savedUri = Uri.fromFile(savedFile.getAbsoluteFile());
                                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                }

                            }
                        } catch (Exception e) {
                            // A failed save leaves savedUri null, so nothing is shared.
                            savedUri = null;
                        }
                        // SHARE INTENT//

                        //Check whether app is in foreground or background
                        //if app is in background the share image screen will not be shown.
                        if (savedUri == null) {
                            Toast.makeText(NeonEffectActivity.this, "Image could not be saved", Toast.LENGTH_SHORT).show();
                        } else if (!isAppInBackground(getApplicationContext())) {
                            Intent sharingIntent = new Intent(NeonEffectActivity.this, ShareImage.class);
                            sharingIntent.putExtra("imageToShare-uri", savedUri.toString());
                            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(sharingIntent);
                        } else {
                            // When the app is in the background, the saved image is deleted: a
                            // MediaStore entry through the resolver, a file at savedUri's path
                            // directly, and that path is rescanned so the media index drops it.
                            final File imageFile = new File(savedUri.getPath());
                            // Deletion runs off the UI thread through AsyncTask.execute.
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    String path = savedUri.getPath();
                                    // Only a content URI, written on Android Q or later, is
                                    // deleted through the resolver.
                                    if (ContentResolver.SCHEME_CONTENT.equals(savedUri.getScheme())) {
                                        getContentResolver().delete(savedUri, null, null);
                                    }
                                    // For a content URI the path is not a file system path, so the
                                    // file delete and rescan act on the file written before
                                    // Android Q.
                                    imageFile.delete();
                                    if (imageFile.exists()) {
                                        imageFile.delete();
                                    }

                                    MediaScannerConnection.scanFile(getApplicationContext(),
                                            new String[]{path}, null, null);
                                    return null;
                                }
                            }.execute();
                        }
                        // Runs after a save, a failure or a deletion alike, closing the dialog and
                        // clearing the save highlight.
                        progressDialog.dismiss();
                        saveButton.setColorFilter(getResources().getColor(R.color.transparent_color));
                        saveButtonText.setTextColor(getResources().getColor(R.color.unselected));

                    }
                }, 500);
                break;

            // Tapping the open panel's button closes it; tapping another button switches to that
            // panel.
            case R.id.blur_button:
                resetButtonColors();
                gridViewLayout.setVisibility(View.INVISIBLE);
                stickerLayout.setVisibility(View.INVISIBLE);
                opacityLayout.setVisibility(View.INVISIBLE);
                if (blurLayout.getVisibility() == View.INVISIBLE) {
                    blurButton.setColorFilter(getResources().getColor(R.color.selected));
                    blurButtonText.setTextColor(getResources().getColor(R.color.selected));
                    blurLayout.setVisibility(View.VISIBLE);
                } else {
                    blurButton.setColorFilter(getResources().getColor(R.color.transparent_color));
                    blurButtonText.setTextColor(getResources().getColor(R.color.unselected));
                    blurLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.stickers_button:
                resetButtonColors();
                gridViewLayout.setVisibility(View.INVISIBLE);
                opacityLayout.setVisibility(View.INVISIBLE);
                blurLayout.setVisibility(View.INVISIBLE);
                if (stickerLayout.getVisibility() == View.INVISIBLE) {
                    stickersButton.setColorFilter(getResources().getColor(R.color.selected));
                    stickersButtonText.setTextColor(getResources().getColor(R.color.selected));
                    stickerLayout.setVisibility(View.VISIBLE);
                } else {
                    stickersButton.setColorFilter(getResources().getColor(R.color.transparent_color));
                    stickersButtonText.setTextColor(getResources().getColor(R.color.unselected));
                    stickerLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.light_effects_button:
                resetButtonColors();
                opacityLayout.setVisibility(View.INVISIBLE);
                blurLayout.setVisibility(View.INVISIBLE);
                stickerLayout.setVisibility(View.INVISIBLE);

                if (gridViewLayout.getVisibility() == View.INVISIBLE) {
                    lightEffectsButton.setColorFilter(getResources().getColor(R.color.selected));
                    lightEffectsButtonText.setTextColor(getResources().getColor(R.color.selected));
                    gridViewLayout.setVisibility(View.VISIBLE);
                } else {
                    gridViewLayout.setVisibility(View.INVISIBLE);
                    lightEffectsButton.setColorFilter(getResources().getColor(R.color.transparent_color));
                    lightEffectsButtonText.setTextColor(getResources().getColor(R.color.unselected));
                }
                break;
            case R.id.opacity_button:
                resetButtonColors();
                gridViewLayout.setVisibility(View.INVISIBLE);
                stickerLayout.setVisibility(View.INVISIBLE);
                blurLayout.setVisibility(View.INVISIBLE);
                if (opacityLayout.getVisibility() == View.INVISIBLE) {
                    opacityButton.setColorFilter(getResources().getColor(R.color.selected));
                    opacityButtonText.setTextColor(getResources().getColor(R.color.selected));
                    opacityLayout.setVisibility(View.VISIBLE);
                } else {
                    opacityButton.setColorFilter(getResources().getColor(R.color.transparent_color));
                    opacityButtonText.setTextColor(getResources().getColor(R.color.unselected));
                    opacityLayout.setVisibility(View.INVISIBLE);
                }
                break;


        }
    }

    /**
     * The system back key only shows the exit prompt; leaving happens through yesButton.
     */
    @Override
    public void onBackPressed() {
        exitLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        System.out.println("****" + v);
        if (currentSticker != null) {
            currentSticker.setInEdit(false);
        }
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        moveDetector.onTouchEvent(event);
        shoveDetector.onTouchEvent(event);
        System.out.println("################################");
        float x_position, y_position;
        x_position = imageWidth * scaleFactor / 2f;
        y_position = imageHeight * scaleFactor / 2f;
        // Rebuilt from reset each time, so transforms never accumulate: scale, then rotate about
        // the centre of the scaled overlay, then move that centre to (focusX, focusY). Example:
        // 480x800 at scale 2 has centre (480, 800); focus (540, 900) shifts it by (60, 100).
        imageMatrix.reset();
        imageMatrix.postScale(scaleFactor, scaleFactor);
        imageMatrix.postRotate(rotation, x_position, y_position);
        imageMatrix.postTranslate(focusX - x_position, focusY - y_position);
        // These two values only feed the log line below.
        x_position = focusX - x_position;
        y_position = focusY - y_position;
        System.out.println("### x_position" + x_position + "y_position" + y_position);
        topImageView.setImageMatrix(imageMatrix);
        backImageView.setImageMatrix(imageMatrix);
        // Returning true keeps the rest of the gesture's events coming to this listener.
        return true;
    }

    /**
     * Multiplies in each scale step and clamps to 0.1..10. Example: 1.5 with a step of 1.2 gives
     * 1.8; 9 with a step of 1.5 would be 13.5 and becomes 10.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(.1f, Math.min(scaleFactor, 10f));
            return true;
        }
    }

    /**
     * Subtracts each delta from the running total, so rotation builds up across events; onTouch
     * applies it in degrees.
     */
    public class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            rotation -= detector.getRotationDegreesDelta();
            return true;
        }
    }

    /**
     * Adds each finger-movement delta to the overlay centre position.
     */
    public class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            PointF pointF;
            pointF = detector.focusDelta;
            focusX += pointF.x;
            focusY += pointF.y;
            // Each coordinate is kept inside the root layout on every move event
            if (focusX <= 0) {
                focusX = 0;
            }
            if (focusY <= 0) {
                focusY = 0;
            }
            // Upper bounds are rootLayout's current size; with a 1080-pixel-wide root, a focusX of
            // 1100 becomes 1080.
            if (focusX > rootLayout.getWidth()) {
                focusX = rootLayout.getWidth();
            }
            if (focusY > rootLayout.getHeight()) {
                focusY = rootLayout.getHeight();
            }
            return true;
        }
    }

    /**
     * Consumes shove gestures without changing any state.
     */
    public class ShoveListener extends ShoveGestureDetector.SimpleOnShoveGestureListener {
        @Override
        public boolean onShove(ShoveGestureDetector detector) {

            return true;
        }
    }


    /**
     * Consumes, for the whole activity, every touch that no view handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;

    }

    /**
     * Feeds lightEffectGrid with 63 square thumbnails named neon_icon_1 to neon_icon_63; clicks
     * are handled by the listener set in onCreate.
     */
    public class LightEffectAdapter extends BaseAdapter {
        public Context mContext;
        public LayoutInflater inflater = null;

        public class ViewHolder {
            public ImageView imageView;

        }

        public LightEffectAdapter(Context context) {
            this.mContext = context;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Must match the count of neon_icon_, neon_back_ and neon_front_ drawables, since
            // positions are turned into resource names.
            return 63;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles cells through ViewHolder: a new cell is inflated and sized to screenWidth / 4
         * only once, and a reused cell just gets the new image.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;

            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.grid_view_light_effect_layout, null);
                viewHolder.imageView = view.findViewById(R.id.light_effect_imageView);
                viewHolder.imageView.getLayoutParams().width = screenWidth / 4;
                viewHolder.imageView.getLayoutParams().height = screenWidth / 4;
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            int resId;
            Resources res = getApplication().getResources();
            // getIdentifier returns 0 when no drawable has that name.
            resId = res.getIdentifier("neon_icon_" + (position + 1), "drawable", getApplication().getPackageName());
            viewHolder.imageView.setImageResource(resId);
            // Colour 0 is fully transparent, clearing any background.
            viewHolder.imageView.setBackgroundColor(0);
            return view;
        }
    }

    /**
     * Feeds stickerGrid with 50 stickers named st_1 to st_50; tapping a cell adds that sticker to
     * rootLayout as a new StickerView.
     */
    public class StickerAdapter extends BaseAdapter {
        public Context context;
        public int stickerWidth, stickerHeight;
        public LayoutInflater inflater;

        public StickerAdapter(Context context, int width, int height) {
            this.context = context;
            this.stickerWidth = width;
            this.stickerHeight = height;
        }

        public int getCount() {
            return 50;
        }

        public Object getItem(int position) {
            // Stickers are looked up by position only, so item and id are not used.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View contentView, ViewGroup parent) {
            View gridView = contentView;
            // A cell is inflated only when none is recycled; size, padding, image and click
            // listener are set on every call, since a reused cell may have shown another position.
            if (contentView == null) {

                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gridView = inflater.inflate(R.layout.gridview_sticker_layout, null);
            }
            ImageView imageView = gridView
                    .findViewById(R.id.light_effect_imageView);
            imageView.getLayoutParams().width = stickerWidth;
            imageView.getLayoutParams().height = stickerHeight;
            imageView.setPadding(5, 5, 5, 5);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            int str_resId;
            Resources str_res = getResources();
            // Same numbering as the click handler below: position p shows st_(p+1).
            str_resId = str_res.getIdentifier("st_" + (position + 1), "drawable", getPackageName());
            imageView.setImageResource(str_resId);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // We are not using assets for sticker images
                    int resourseID;
                    Resources res = getResources();
                    resourseID = res.getIdentifier("st_" + (position + 1), "drawable", getPackageName());

                    // Checked before the increment, so adding works while stickerCount is at most
                    // 10; with 10 stickers an eleventh is added and the next tap is refused.
                    if (stickerCount > 10) {
                        Toast.makeText(NeonEffectActivity.this, "Please remove stickers to add new stickers ", Toast.LENGTH_SHORT).show();
                    } else {
                        // The StickerView is set up by filling its public fields directly here.
                        final StickerView sticker = new StickerView(getApplicationContext());
                        Bitmap image = BitmapFactory.decodeResource(getApplicationContext().getResources(), resourseID);
                        stickerBitmap = image;
                        int viewWidth = rootLayout.getWidth(); // Or the confined view width
                        int viewHeight = rootLayout.getHeight(); // Or the confined view height
                        sticker.matrix.reset();
                        sticker.bitmap = image;
                        // Half the bitmap diagonal; 300x400 gives 250.
                        sticker.halfDiagonalLength = Math.hypot(image.getWidth(), sticker.bitmap.getHeight()) / 2.0;
                        // Scale limits depend on the sticker's longer side
                        if (sticker.bitmap.getWidth() >= sticker.bitmap.getHeight()) {
                            // The longer side must reach screenWidth / 8 and stay within
                            // screenWidth; a bitmap already below or above that gets a bound of 1.
                            // Example: screenWidth 800 and a 50x40 bitmap give minSize 100; 50 is
                            // below it, so minScale is 1, and maxScale is 800 / 50 = 16.
                            float minSize = sticker.screenWidth / 8;
                            if (sticker.bitmap.getWidth() < minSize) {
                                sticker.minScale = 1.0f;
                            } else {
                                sticker.minScale = minSize * 1.0f / sticker.bitmap.getWidth();
                            }
                            if (sticker.bitmap.getWidth() <= sticker.screenWidth) {
                                sticker.maxScale = sticker.screenWidth * 1.0f / sticker.bitmap.getWidth();
                            } else {
                                sticker.maxScale = 1.0f;
                            }
                        } else {
                            float minSize = sticker.screenWidth / 8;
                            if (sticker.bitmap.getHeight() < minSize) {
                                sticker.minScale = 1.0f;
                            } else {
                                sticker.minScale = minSize * 1.0f / sticker.bitmap.getHeight();
                            }
                            if (sticker.bitmap.getHeight() <= sticker.screenWidth) {
                                sticker.maxScale = sticker.screenWidth * 1.0f / sticker.bitmap.getHeight();
                            } else {
                                sticker.maxScale = 1.0f;
                            }
                        }
                        // Edit handle icons; their width and height fields are 20% of each icon
                        // bitmap, so a 200x200 icon gives 40x40.
                        sticker.rotateBitmap = BitmapFactory.decodeResource(sticker.getResources(), R.drawable.rotate);
                        sticker.deleteBitmap = BitmapFactory.decodeResource(sticker.getResources(), R.drawable.ic_deleteicon);
                        sticker.flipBitmap = BitmapFactory.decodeResource(sticker.getResources(), R.drawable.ic_flipicon);
                        sticker.resizeBitmap = BitmapFactory.decodeResource(sticker.getResources(), R.drawable.ic_resize);
                        sticker.deleteBitmapWidth = (int) (sticker.deleteBitmap.getWidth() * 0.2f);
                        sticker.deleteBitmapHeight = (int) (sticker.deleteBitmap.getHeight() * 0.2f);
                        sticker.resizeBitmapWidth = (int) (sticker.resizeBitmap.getWidth() * 0.2f);
                        sticker.resizeBitmapHeight = (int) (sticker.resizeBitmap.getHeight() * 0.2f);
                        sticker.flipBitmap.getWidth();
                        sticker.flipBitmap.getHeight();
                        sticker.rotateBitmapWidth = (int) (sticker.rotateBitmap.getWidth() * 0.2f);
                        sticker.rotateBitmapHeight = (int) (sticker.rotateBitmap.getHeight() * 0.2f);
                        int bitmapWidth = sticker.bitmap.getWidth();
                        int bitmapHeight = sticker.bitmap.getHeight();
                        // The sticker gets rootLayout's current size as its view size.
                        sticker.viewWidth = viewWidth;
                        sticker.viewHeight = viewHeight;
                        sticker.bitmapWidth = bitmapWidth;
                        // Example: minScale = 0.25 and maxScale = 2.0 give (2.25) / 4 = 0.5625.
                        float initialScale = (sticker.minScale + sticker.maxScale) / 4.0f;
                        int centerX = bitmapWidth / 2;
                        int centerY = bitmapHeight / 2;
                        // Scales about the bitmap centre, then moves that centre to
                        // (screenWidth / 4, screenWidth / 4). Example: a 400x300 bitmap with
                        // screenWidth = 800 gives an offset of 200 and a centre of (200, 150), so the
                        // shift is (0, 50).
                        sticker.matrix.postScale(initialScale, initialScale, centerX, centerY);
                        int offset = sticker.screenWidth / 4;
                        sticker.matrix.postTranslate(offset - centerX, offset - centerY);
                        sticker.invalidate();
                        System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%% sticker adding");
                        // StickerOperationListener receives both the activity and this sticker.
                        sticker.setOperationListener(new StickerOperationListener(NeonEffectActivity.this, sticker));
                        // The sticker view fills rootLayout, so it is drawn into the saved
                        // capture.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        rootLayout.addView(sticker, layoutParams);
                        stickerViews.add(sticker);
                        // Only one sticker is in edit mode: the previous one leaves it before the
                        // new one enters it.
                        if (currentSticker != null) {
                            currentSticker.setInEdit(false);
                        }
                        currentSticker = sticker;
                        sticker.setInEdit(true);
                        stickerCount++;
                    }
                    // Whether the sticker was added or refused, the click closes the sticker panel
                    // and clears the tool highlight.
                    resetButtonColors();
                    stickerLayout.setVisibility(View.INVISIBLE);

                }
            });
            return gridView;
        }
    }


}
