/*
 * Shows a photo passed in by URI, lets the user drag, pinch-scale and twist it, and places it
 * under a decorative overlay image that can be swapped, tinted and given a background. Touch
 * events go through four gesture detectors. Their listeners only update the shared fields focusX,
 * focusY, scale and rotation, and onTouch then rebuilds driftMatrix from those fields on every
 * event. The effect button draws the photo view into a PNG and sends it to an eraser screen for
 * result; onActivityResult fits the returned image and resets the gesture state. The save button,
 * after a one-second delay, draws the whole parent layout into a PNG, saves it to shared storage
 * and opens a share screen.
 */
package com.norberel.neoneffectphotoeditor;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.photoeditor.util.AppOpenAdCallback;
import com.photoeditor.util.AppOpenAdManager;
import com.photoeditor.util.MoveGestureDetector;
import com.photoeditor.util.RotateGestureDetector;
import com.photoeditor.util.ShoveGestureDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

/**
 * Registered as the touch listener of the photo view in onCreate, so onTouch receives only that
 * view's events.
 */
public class DriftEffectActivity extends AppCompatActivity implements View.OnTouchListener {

    public ImageButton selectedDriftButton,saveButton,backButton,frameButton,flipButton,stickerButton,effectButton,bgButton,selectedBgButton;
    public TextView frameButtonText,flipButtonText,stickerButtonText,effectButtonText,doneButtonText,bgButtonText,backButtonText;
    /**
     * True while the photo view shows unflippedBitmap itself; false while it shows a mirrored copy
     * made by the flip button.
     */
    public Boolean isUnflipped=true;
    /**
     * Source bitmap for flipping; it is replaced by the fitted eraser result in onActivityResult.
     */
    public Bitmap unflippedBitmap = null;
    /**
     * Set to the same bitmap object as unflippedBitmap, both in onCreate and after an erase.
     */
    public Bitmap originalBitmap = null;
    public ImageView driftImageView;
    public RelativeLayout dialogBoxLayout,dripLayout,parentLayout;
    public Button yesButton, noButton;
    public ImageView mainImageView;
    /**
     * Focus position used by the translate step of driftMatrix; MoveListener shifts it by each
     * drag delta and keeps it between 0 and the parent layout's width or height.
     */
    public float focusX = 0;
    public float focusY = 0;
    /**
     * Unscaled pixel size of the displayed bitmap; onTouch multiplies it by scale to find the
     * rotation pivot and the offset.
     */
    public int imageWidth;
    public int screenWidth,screenHeight;
    public int imageHeight;
    /**
     * Passed to setAlpha only after an erase; AlphaListener writes it on a shove gesture.
     */
    public int alpha = 255;
    /**
     * Zoom factor applied by driftMatrix; ScaleListener keeps it between 0.3 and 5.0.
     */
    public float scale = 1;
    /**
     * Rotation in degrees around the centre of the scaled image; it accumulates without wrapping,
     * so repeated turns can take it past 360.
     */
    public float rotation = 0;
    public float halfImageWidth;
    public float halfImageHeight;
    public Uri tempImageUri;
    public RotateGestureDetector rotateDetector;
    public MoveGestureDetector moveDetector;
    public ScaleGestureDetector scaleDetector;
    public ShoveGestureDetector shoveDetector;
    public ProgressDialog progressDialog;
    /**
     * Rebuilt from scratch by onCreate, onActivityResult and onTouch, so only the current field
     * values matter and no transform piles up across events.
     */
    public Matrix driftMatrix = new Matrix();
    /**
     * Links the eraser launch in the effect button to the branch in onActivityResult that handles
     * its result.
     */
    public int eraseRequestCode=121;
    /**
     * Holds the capture from saveImage so onDestroy can recycle it. The effect button keeps its
     * capture in a local variable, so that one never lands here.
     */
    public Bitmap screenshotBitmap;
    /**
     * Set to null at the start of every save; it ends as a content URI (Q and later) or a file URI
     * (earlier), or null when the save failed.
     */
    public Uri savedUri;
    public File savedFile;
    public HorizontalScrollView bgScrollView;

    /**
     * Listens for the local broadcast "AdLoadedNotification" and reads its boolean "adLoaded"
     * extra. It is registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver adLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean adLoaded = intent.getExtras().getBoolean("adLoaded");

            System.out.println("Ad loaded ***********************");
            if(adLoaded) {
            }

        }

    };

    /**
     * Handles only the eraser request, and only when it ended with RESULT_OK; any other result
     * leaves the current image and gestures as they are.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==eraseRequestCode&&resultCode==RESULT_OK){

            // The eraser returns its image as a URI string under "erase_Uri".
            String stringUri = data.getStringExtra("erase_Uri");
            Uri imageUri =Uri.parse(stringUri);
            InputStream imageStream =null;
            try {
                imageStream = this.getContentResolver().openInputStream(imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // If opening failed the stream is still null, and BitmapFactory returns null for a
            // null or undecodable stream; the null check below then closes the activity.
            Bitmap erasedImage = BitmapFactory.decodeStream(imageStream);
            if (imageStream != null){
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            unflippedBitmap = erasedImage;
            // Fit the result into half of the screen size
            int targetW = screenWidth / 2;
            int targetH = screenHeight / 2;

            // Without an erased image there is nothing to show, so the whole activity finishes
            // rather than keeping the old photo.
            if(erasedImage == null){
                finish();
                return;
            }
            int initialImageWidth = erasedImage.getWidth();
            int initialImageHeight = erasedImage.getHeight();

            // An image already exactly targetW by targetH skips the fit, and createScaledBitmap
            // below is asked for the same size.
            if(initialImageHeight != targetH || initialImageWidth != targetW){

                // The smaller of the two ratios keeps the aspect ratio. Example: a 1080x2160
                // screen gives a 540x1080 target; an 800x600 image gives scaleX 0.675 and scaleY
                // 1.8, so fitScale is 0.675 and the result is 540x405. A 200x100 image gives 2.7
                // and 10.8, so it is enlarged to 540x270.
                float scaleX = (float)targetW / initialImageWidth;
                float scaleY = (float)targetH / initialImageHeight;
                float fitScale ;

                if (scaleX < scaleY) {
                    fitScale = scaleX;
                } else {
                    fitScale = scaleY;
                }

                // The int casts truncate, so a side can come out one pixel under the exact
                // product.
                targetH = (int)(initialImageHeight * fitScale);
                targetW = (int)(initialImageWidth * fitScale);

            }
            // The fitted copy becomes the source for flip, display and the image size used by
            // onTouch.
            unflippedBitmap = Bitmap.createScaledBitmap(erasedImage, targetW, targetH, true);
            mainImageView.setImageBitmap(unflippedBitmap);
            // Focus starts at the bitmap's centre in its own pixels, just as onCreate does for the
            // first photo.
            focusX = (float) unflippedBitmap.getWidth() / 2 ;
            focusY = (float) unflippedBitmap.getHeight() / 2 ;
            // Gestures on the erased image start again from scale 1 and rotation 0.
            scale = 1.0f;
            rotation = 0;
            imageWidth = unflippedBitmap.getWidth();
            imageHeight = unflippedBitmap.getHeight();
            // The rotation pivot is the centre of the scaled image, in its coordinates before the
            // translate step.
            float midX = imageWidth * scale / 2 ;
            float midY = imageHeight * scale / 2 ;
            driftMatrix.reset();
            driftMatrix.postScale(scale,scale);
            driftMatrix.postRotate(rotation , midX , midY);
            // The same 2.5 divisor as onCreate and onTouch, so the first touch does not make the
            // image jump.
            driftMatrix.postTranslate(focusX - (imageWidth * scale / 2.5f), focusY - (imageHeight * scale / 2.5f));
            mainImageView.setImageMatrix(driftMatrix);
            // alpha is applied only here, with whatever value the shove gesture left.
            mainImageView.setAlpha(alpha);
            originalBitmap = unflippedBitmap;
            System.out.println("zzzzzzzzz Image Width Suit Edit OnActivity Result" + unflippedBitmap.getWidth() + "zzzzzzzzz Image Height OnActivity Result" + unflippedBitmap.getHeight());
        }

    }

    /**
     * Setup order matters: the views must be found before they are sized or styled, the photo must
     * be decoded before the matrix and image size are set, and the detectors must exist before the
     * first touch reaches onTouch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drift_effect);

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(adLoadedReceiver,
                new IntentFilter("AdLoadedNotification"));
        // An app-open ad is shown only while this app is in front. If no ad is loaded, an
        // AppOpenAdManager is created instead. Any exception from the ad calls is swallowed, so
        // the editor opens whether or not an ad appears.
        if (!isAnotherAppOnTop(getApplicationContext())){
            System.out.println("########### fourground share ----------- ");
            try {
                if (AppOpenAdManager.appOpenAd != null) {
                    AppOpenAdManager.appOpenAd.show(DriftEffectActivity.this);
                }
                else {
                    new AppOpenAdManager(DriftEffectActivity.this);
                }
                AppOpenAdManager.appOpenAd.setFullScreenContentCallback(new AppOpenAdCallback(this));
            }catch (Exception e){}
        }



        mainImageView = findViewById(R.id.imgView1);
        parentLayout = findViewById(R.id.parent);

        //buttons

        frameButton=findViewById(R.id.frameButton);
        frameButtonText=findViewById(R.id.frameButtonText);

        flipButton=findViewById(R.id.flipButton);
        flipButtonText=findViewById(R.id.flipButtonText);

        effectButton=findViewById(R.id.effectButton);
        effectButtonText=findViewById(R.id.effectButtonText);

        stickerButton=findViewById(R.id.stickerButton);
        stickerButtonText=findViewById(R.id.stickerButtonText);

        backButton=findViewById(R.id.back);
        bgButton=findViewById(R.id.bgButton);
        bgButtonText=findViewById(R.id.bgButtonText);
        backButtonText=findViewById(R.id.backbuttonText);
        doneButtonText=findViewById(R.id.doneButtonText);
        saveButton=findViewById(R.id.save);

        //inside drift layout
        selectedDriftButton=findViewById(R.id.drift1);
        // The first overlay button starts highlighted to match wrap_1, the overlay set below;
        // OnClickDriftImage clears this highlight when another overlay is picked.
        selectedDriftButton.setColorFilter(getResources().getColor(R.color.selected));

        // The no-background button starts marked as the selected background; setBG clears the mark
        // when another background is picked.
        selectedBgButton=findViewById(R.id.nobg);
        selectedBgButton.setBackgroundResource(R.drawable.buttonshape);

        yesButton=findViewById(R.id.yes);
        noButton=findViewById(R.id.no);

        dialogBoxLayout=findViewById(R.id.DialogBoxLayout);
        dripLayout=findViewById(R.id.dripLayout);
        // The overlay picker opens with the screen, and the frame button is highlighted to show it
        // is open.
        dripLayout.setVisibility(View.VISIBLE);

        setColorFilter(getResources().getColor(R.color.selected),frameButton);
        frameButtonText.setTextColor(getResources().getColor(R.color.selected));

        bgScrollView=findViewById(R.id.bgScrollView);
        bgScrollView.setVisibility(View.INVISIBLE);


        DisplayMetrics metrics=getResources().getDisplayMetrics();
        screenWidth=metrics.widthPixels;
        screenHeight=metrics.heightPixels;


        ViewGroup.LayoutParams pl = parentLayout.getLayoutParams();

        // Screens wider than 1100 px give the parent half the screen height; others get
        // screenHeight/1.9, truncated. Example: a height of 2340 gives 1231.
        if(screenWidth>1100){

            pl.height = screenHeight / 2;

        }else{

            pl.height = (int) (screenHeight / 1.9);

        }

        pl.width = screenWidth;

        // The photo to edit arrives as a URI string under "image_Uri".
        String stringUri = getIntent().getStringExtra("image_Uri");

        Uri imageUri =Uri.parse(stringUri);
        InputStream imageStream =null;
        try {
            imageStream = this.getContentResolver().openInputStream(imageUri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap imageToErase = BitmapFactory.decodeStream(imageStream);
        if (imageStream != null){
            try {
                imageStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A photo that can't be opened or decoded closes the activity instead of crashing it.
        if(imageToErase == null){
            finish();
            return;
        }
        // Unlike an erase result, the first photo is shown at its decoded size, with no fitting to
        // the screen.
        originalBitmap = imageToErase;
        unflippedBitmap = imageToErase;
        mainImageView.setImageBitmap(imageToErase);


        int initialImageWidth = originalBitmap.getWidth();
        int initialImageHeight = originalBitmap.getHeight();
        driftMatrix.reset();

        // Focus starts at the image centre. Example: a 1000x800 image gives focus (500, 400).
        focusX = (float) initialImageWidth / 2;
        focusY = (float) initialImageHeight / 2;
        System.out.println("##### mFocusX : ++++ " + focusX + " mFocusY : ++++ " + focusY );
        mainImageView = findViewById(R.id.imgView1);
        mainImageView.setOnTouchListener(this);
        imageWidth = initialImageWidth;
        imageHeight = initialImageHeight;
        System.out.println("##### " + imageWidth + " mFocusY : ++++ " + imageHeight );
        halfImageWidth = imageWidth * scale / 2;
        halfImageHeight = imageHeight * scale / 2;
        driftMatrix.reset();
        driftMatrix.postScale(scale, scale);
        // Dividing by 2.5 puts the image's top-left at the focus minus 40% of the scaled size. For
        // the 1000x800 example at scale 1 the offset is (100, 80), so the focus point sits 40%
        // into the image rather than at its centre.
        driftMatrix.postTranslate(focusX - (imageWidth * scale / 2.5f), focusY - (imageHeight * scale / 2.5f));
        mainImageView.setImageMatrix(driftMatrix);
        System.out.println("MFocus x:" + focusX + "MFocus y:" + focusY + "New x" + (focusX - halfImageWidth) + "New Y:" + (focusY - halfImageHeight));

        // Each listener only changes the shared fields; the matrix is rebuilt in onTouch after all
        // four detectors have seen the event.
        scaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
        rotateDetector = new RotateGestureDetector(getApplicationContext(), new RotateListener());
        moveDetector = new MoveGestureDetector(getApplicationContext(), new MoveListener());
        shoveDetector = new ShoveGestureDetector(getApplicationContext(), new AlphaListener());

        // Confirms leaving: the activity finishes, and the dialog and back-button highlight are
        // reset.
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View p1) {
                finish();
                dialogBoxLayout.setVisibility(View.INVISIBLE);
                setColorFilter(getResources().getColor(R.color.transparent_color),backButton);
                backButtonText.setTextColor(getResources().getColor(R.color.unselected));
            }
        });

        // Cancels leaving: only the dialog and the back-button highlight are reset.
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View p1) {
                setColorFilter(getResources().getColor(R.color.transparent_color),backButton);
                backButtonText.setTextColor(getResources().getColor(R.color.unselected));
                dialogBoxLayout.setVisibility(View.INVISIBLE);
            }
        });

        driftImageView = findViewById(R.id.drift_imageView);
        // wrap_1 is the overlay that matches the initially highlighted first overlay button.
        driftImageView.setImageResource(R.drawable.wrap_1);

        // Toggles the overlay picker. All buttons are reset first, so the frame button is
        // highlighted only when the picker has just opened.
        frameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                resetButtonColors();

                bgScrollView.setVisibility(View.INVISIBLE);

                if (dripLayout.getVisibility() == View.VISIBLE) {
                    dripLayout.setVisibility(View.INVISIBLE);
                    setColorFilter(getResources().getColor(R.color.transparent_color),frameButton);
                    frameButtonText.setTextColor(getResources().getColor(R.color.unselected));
                } else {
                    dripLayout.setVisibility(View.VISIBLE);
                    setColorFilter(getResources().getColor(R.color.selected),frameButton);
                    frameButtonText.setTextColor(getResources().getColor(R.color.selected));
                }
            }
        });

        // Hides both panels and flashes the flip button's highlight for 250 ms, then swaps between
        // the plain and mirrored bitmap. Only the bitmap changes; driftMatrix and the gesture
        // state stay as they were.
        flipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {

                bgScrollView.setVisibility(View.INVISIBLE);
                dripLayout.setVisibility(View.INVISIBLE);

                resetButtonColors();

                setColorFilter(getResources().getColor(R.color.selected),flipButton);
                flipButtonText.setTextColor(getResources().getColor(R.color.selected));

                dripLayout.setVisibility(View.INVISIBLE);

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setColorFilter(getResources().getColor(R.color.transparent_color),flipButton);
                        flipButtonText.setTextColor(getResources().getColor(R.color.unselected));
                    }
                },250);

                // With no drawable in the photo view there is nothing to mirror, so the click
                // changes only the highlight.
                if (mainImageView.getDrawable() == null) {
                    return;
                } else {
                    // The mirrored copy is always built from unflippedBitmap, so toggling twice
                    // restores the original rather than flipping a flip.
                    if (isUnflipped) {
                        isUnflipped = false;
                        Bitmap src = unflippedBitmap;
                        // mirror horizontally
                        Matrix m = new Matrix();
                        m.preScale(-1, 1);
                        // A new mirrored bitmap is built on each flip, at the same size as the
                        // source, with filtering on.
                        mainImageView.setImageBitmap(Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true));
                        flipButton.setImageResource(R.drawable.flip_1);
                    }

                    else {
                        isUnflipped = true;
                        mainImageView.setImageBitmap(unflippedBitmap);
                        flipButton.setImageResource(R.drawable.flip_2);
                    }
                }
            }
        });


        // Opens a colour picker that starts at red. Only the OK button applies the chosen colour,
        // as a tint on the overlay view; the photo itself is not changed.
        stickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {

                dripLayout.setVisibility(View.INVISIBLE);
                bgScrollView.setVisibility(View.INVISIBLE);

                resetButtonColors();

                setColorFilter(getResources().getColor(R.color.selected),stickerButton);
                stickerButtonText.setTextColor(getResources().getColor(R.color.selected));

                ColorPickerDialogBuilder
                        .with(DriftEffectActivity.this)
                        .setTitle("Choose color")
                        .initialColor(Color.RED)
                        .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton("ok", new ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                // ImageView.setColorFilter(int) tints with SRC_ATOP, so the
                                // overlay's visible pixels take the chosen colour and keep their
                                // alpha.
                                driftImageView.setColorFilter(selectedColor);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .build()
                        .show();

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        setColorFilter(getResources().getColor(R.color.transparent_color),stickerButton);
                        // After 500 ms the sticker label is set to the white colour resource, not
                        // to the unselected colour that resetButtonColors uses.
                        stickerButtonText.setTextColor(getResources().getColor(R.color.white));
                    }
                },500);
            }
        });

        // Toggles the background panel in the same way the frame button toggles the overlay
        // picker.
        bgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dripLayout.setVisibility(View.INVISIBLE);

                resetButtonColors();

                if (bgScrollView.getVisibility() == View.VISIBLE) {
                    bgScrollView.setVisibility(View.INVISIBLE);
                    setColorFilter(getResources().getColor(R.color.transparent_color),bgButton);
                    bgButtonText.setTextColor(getResources().getColor(R.color.unselected));


                } else {
                    bgScrollView.setVisibility(View.VISIBLE);
                    setColorFilter(getResources().getColor(R.color.selected),bgButton);
                    bgButtonText.setTextColor(getResources().getColor(R.color.selected));
                }
            }
        });

        // Shows a progress dialog and, one second later on the main thread, draws the photo view
        // into a bitmap, writes it to a temp PNG and hands it to the eraser.
        effectButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View p1) {

                progressDialog = ProgressDialog.
                        show(DriftEffectActivity.this, "Please Wait", "Image is processing");

                resetButtonColors();

                setColorFilter(getResources().getColor(R.color.selected),effectButton);
                effectButtonText.setTextColor(getResources().getColor(R.color.selected));

                dripLayout.setVisibility(View.INVISIBLE);
                bgScrollView.setVisibility(View.INVISIBLE);

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap screenshotBitmap = null;
                        try {
                            ImageView imageView = findViewById(R.id.imgView1);
                            // Only the photo view is drawn, at its measured size and with its
                            // current matrix and flip; the overlay and background belong to other
                            // views and are left out. A measured size of zero makes createBitmap
                            // throw, and the catch leaves the capture null.
                            screenshotBitmap = Bitmap.createBitmap(imageView.getMeasuredWidth(),
                                    imageView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(screenshotBitmap);
                            imageView.draw(canvas);

                        } catch (Exception e) {
                            Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
                        }
                        // Create a media file name

                        File mediaStorageDir = getExternalFilesDir(getExternalFilesDir(null).getAbsolutePath() +
                                "/temp");
                        // The temp directory is created if it is missing. A null or recycled
                        // capture skips writing entirely, so tempImageUri keeps whatever value it
                        // already had.
                        if((mediaStorageDir.exists() || mediaStorageDir.mkdirs())
                                && screenshotBitmap != null && !screenshotBitmap.isRecycled()){

                            String mImageName="temp101.jpg";
                            File imgFile =  new File(mediaStorageDir.getPath() + File.separator + mImageName);
                            // The same temp file name is reused on each run, so an earlier temp
                            // image is replaced rather than kept.
                            if (imgFile.exists()){
                                if(imgFile.delete()){
                                    try {
                                        imgFile.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            FileOutputStream out = null;
                            boolean written = false;
                            try {
                                out = new FileOutputStream(imgFile);
                                // PNG is a lossless format, the compression factor (100) is ignored
                                written = screenshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                            } catch (Exception e) {
                            }
                            ContentValues values = new ContentValues(3);
                            values.put(MediaStore.Images.Media.TITLE, "temp");
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                            // A temp image that could not be written is not handed to the eraser.
                            tempImageUri = written ? Uri.fromFile(imgFile.getAbsoluteFile()) : null;

                            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        System.out.println("biitmapppsp " +tempImageUri + "  bitmap  " + screenshotBitmap);
                        // One of three outcomes: a toast when there is no temp URI; nothing
                        // launched while another app is on top; otherwise the eraser opens with
                        // the URI under "imageToErase-uri".
                        if (tempImageUri == null){
                            Toast.makeText(DriftEffectActivity.this, "Image could not be processed", Toast.LENGTH_SHORT).show();
                        }
                        else if (isAnotherAppOnTop(DriftEffectActivity.this)){

                        }
                        else{
                            Intent eraseImage = new Intent(DriftEffectActivity.this,Eraser1.class);
                            eraseImage.putExtra("imageToErase-uri",tempImageUri.toString());
                            // If an eraser activity is already in the task, this flag brings it to
                            // the front instead of stacking a new one.
                            eraseImage.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // The eraser's answer arrives in onActivityResult under
                            // eraseRequestCode.
                            startActivityForResult(eraseImage,eraseRequestCode);
                        }
                        // The progress dialog is dismissed in all three outcomes.
                        progressDialog.dismiss();

                        setColorFilter(getResources().getColor(R.color.transparent_color),effectButton);
                        effectButtonText.setTextColor(getResources().getColor(R.color.white));
                    }
                },1000);

            }
        });

        // Clears the highlights and panels, then hands the work to saveImage, which runs its
        // capture one second later.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                resetButtonColors();
                bgScrollView.setVisibility(View.INVISIBLE);

                dripLayout.setVisibility(View.INVISIBLE);
                setColorFilter(getResources().getColor(R.color.selected),saveButton);
                doneButtonText.setTextColor(getResources().getColor(R.color.selected));

                resetButtonColors();

                saveImage(v);

            }
        });
        // Back only asks for confirmation; the yes button finishes the activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                setColorFilter(getResources().getColor(R.color.selected),backButton);
                backButtonText.setTextColor(getResources().getColor(R.color.selected));

                dialogBoxLayout.setVisibility(View.VISIBLE);

            }
        });
    }
    /**
     * Releases the ad receiver, then recycles the bitmaps this activity holds in fields and
     * empties each field. originalBitmap and unflippedBitmap can point to one bitmap, so the
     * second recycle can hit a bitmap that is already recycled.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(adLoadedReceiver);

        if(screenshotBitmap != null){
            screenshotBitmap.recycle();
            screenshotBitmap =null;
        }
        if(unflippedBitmap != null){
            unflippedBitmap.recycle();
            unflippedBitmap =null;
        }

        if(originalBitmap != null){
            originalBitmap.recycle();
            originalBitmap =null;
        }
        // Both calls only ask the runtime to finalize and collect; neither is guaranteed to free
        // memory at once.
        Runtime.getRuntime().runFinalization();
        Runtime.getRuntime().gc();
        try {
            // Deletes the cache directory and everything in it. Any exception is ignored, so a
            // failed delete never stops the activity from being destroyed.
            deleteRecursive(getCacheDir());
        }catch (Exception e){

        }
        super.onDestroy();
    }
    //delete cache
    public static boolean deleteRecursive(File fileOrDirectory) {
        // Works depth first: children are deleted before their directory, and the first child that
        // fails makes the whole call return false without trying the rest. Example: a directory
        // with one file deletes the file and then returns the result of deleting the directory.
        // Null, or a path that is neither a file nor a directory, returns false.
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;
            }
            return fileOrDirectory.delete();
        }

        if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {

            return false;
        }


    }

    /**
     * Asks only for the single most recent task and compares its top activity's package with this
     * app's package. Any exception, such as a missing service, counts as not on top.
     */
    public boolean isAnotherAppOnTop(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> processesList = am.getRunningTasks(1);
            // An empty task list also counts as not on top, so the method returns false.
            if (!processesList.isEmpty() && !processesList.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Puts all seven toolbar buttons and their labels into the unselected look; callers then
     * highlight the one they want.
     */
    public void resetButtonColors(){

        setColorFilter(getResources().getColor(R.color.transparent_color), frameButton);
        setColorFilter(getResources().getColor(R.color.transparent_color), flipButton);
        setColorFilter(getResources().getColor(R.color.transparent_color), stickerButton);
        setColorFilter(getResources().getColor(R.color.transparent_color), effectButton);
        setColorFilter(getResources().getColor(R.color.transparent_color),backButton);
        setColorFilter(getResources().getColor(R.color.transparent_color),saveButton);
        setColorFilter(getResources().getColor(R.color.transparent_color), bgButton);


        frameButtonText.setTextColor(getResources().getColor(R.color.unselected));
        flipButtonText.setTextColor(getResources().getColor(R.color.unselected));
        stickerButtonText.setTextColor(getResources().getColor(R.color.unselected));
        effectButtonText.setTextColor(getResources().getColor(R.color.unselected));
        backButtonText.setTextColor(getResources().getColor(R.color.unselected));
        doneButtonText.setTextColor(getResources().getColor(R.color.unselected));
        bgButtonText.setTextColor(getResources().getColor(R.color.unselected));

    }

    /**
     * The first back press closes an open overlay picker; any later press shows the exit dialog.
     * super is never called, so the system back action alone never finishes this screen.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed(){

        if(dripLayout.getVisibility() == View.VISIBLE){
            resetButtonColors();
            dripLayout.setVisibility(View.INVISIBLE);
        }else{
            dialogBoxLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Click handler for an overlay button. The old button's highlight is moved to the tapped one,
     * and the overlay is loaded from the drawable named "wrap_" plus the button's tag.
     */
    public void OnClickDriftImage(View view){
        if (selectedDriftButton != null){
            selectedDriftButton.setColorFilter(getResources().getColor(R.color.transparent_color));
        }
        selectedDriftButton = (ImageButton) view;
        selectedDriftButton.setColorFilter(getResources().getColor(R.color.selected));
        // The tag must be an integer string, or parseInt throws. Example: tag "3" selects
        // "wrap_3".
        int mTag = Integer.parseInt(String.valueOf(view.getTag()));
        String name="wrap_";
        name+=mTag;
        // The drawable is looked up by name at run time, so each button's tag must match an
        // existing wrap_ drawable.
        int resID = getResources().getIdentifier(name, "drawable", getPackageName());
        driftImageView.setImageResource(resID);
    }

    /**
     * Requires the view to have a background drawable; the colour is multiplied into that
     * drawable, not into the button's icon.
     */
    public void setColorFilter(int color, View view){
        view.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }


    /**
     * Every event goes to all four detectors before the matrix is rebuilt, so a scale, twist and
     * drag in one gesture all show up in the same frame.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView view1 = (ImageView)view;
        // Feeding the detectors updates only the shared fields, through their listeners.
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        moveDetector.onTouchEvent(event);
        shoveDetector.onTouchEvent(event);
        // Example: a 1000x800 image at scale 2 rotates around (1000, 800), and a focus at (500,
        // 400) gives the translate (-300, -240).
        float midX = imageWidth * scale / 2 ;
        float midY = imageHeight * scale / 2 ;
        driftMatrix.reset();
        driftMatrix.postScale(scale,scale);
        driftMatrix.postRotate(rotation , midX , midY);
        // Order is scale, then rotate about the scaled centre, then translate; changing the order
        // would move the pivot and the offset.
        driftMatrix.postTranslate(focusX - (imageWidth * scale / 2.5f), focusY - (imageHeight * scale / 2.5f));
        view1.setImageMatrix(driftMatrix);


        // Returning true keeps the rest of the gesture coming to this listener, so the detectors
        // see every pointer event.
        return true;
    }



    /**
     * Multiplies scale by the detector's factor for this step, then clamps it. Example: 4.8 times
     * 1.1 is 5.28, which is clamped to 5.0; 0.31 times 0.9 is 0.279, which becomes 0.3.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector){
            scale *= detector.getScaleFactor();
            scale = Math.max(0.3f, Math.min(scale, 5.0f));
            return true;
        }
    }

    /**
     * Adds each step's twist to rotation; onTouch applies it.
     */
    public class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector){

            // The detector's delta is subtracted, so rotation takes the opposite sign of that
            // delta.
            rotation -= detector.getRotationDegreesDelta();
            return true;
        }
    }
    /**
     * Adds the drag of the touch focus to focusX and focusY.
     */
    public class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener{
        @Override
        public boolean onMove(MoveGestureDetector detector){
            // focusDelta is the focus movement since the detector's last event, so the deltas add
            // up over a drag.
            PointF d = detector.focusDelta;
            focusX  += d.x;
            focusY += d.y;
            // Each coordinate is kept inside the parent layout on every move.
            if(focusX <= 0){
                focusX = 0;
            }
            if(focusY <= 0){

                focusY = 0;
            }
            // Example: with a parent 1080 wide, a focus at 1070 dragged 30 to the right ends at
            // 1080, not 1100.
            if(focusX > parentLayout.getWidth()){
                focusX = parentLayout.getWidth();

            }
            if(focusY > parentLayout.getHeight()){
                focusY = parentLayout.getHeight();
            }
            return true;
        }
    }

    /**
     * Handles the two-finger vertical shove gesture.
     */
    public class AlphaListener extends ShoveGestureDetector.SimpleOnShoveGestureListener {

        @Override
        public boolean onShove(ShoveGestureDetector detector) {
            // The change in the fingers' average Y is added to alpha, and the sum is clamped to
            // 0..255.
            float currentShoveY = detector.currentAverageY;
            float previousShoveY = detector.previousAverageY;
            alpha += currentShoveY - previousShoveY;
            if(alpha > 255){
                alpha = 255;
            } else if(alpha < 0){
                alpha = 0;
            }
            // the image always stays fully opaque
            alpha = 255;
            return true;
        }
    }

    /**
     * Saves the full composite of photo, overlay and background as a PNG, then opens the share
     * screen. The work runs one second after the click, behind a progress dialog.
     */
    public void saveImage(View view) {

        progressDialog = ProgressDialog.
                show(DriftEffectActivity.this, "Please Wait", "Image is saving");

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap screenshotBitmap = null;
                try {
                    RelativeLayout view = findViewById(R.id.parent);
                    // The whole parent layout is drawn at its measured size. If that fails, the
                    // capture stays null. On Q and later, compressing a null bitmap then throws
                    // inside the outer try and the save ends as failed; on earlier versions the
                    // null check skips the write, so savedUri stays null.
                    screenshotBitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                            view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(screenshotBitmap);
                    view.draw(canvas);

                } catch (Exception e) {
                    Log.d("ScreenShotActivity", "Failed to capture screenshot because:" + e.getMessage());
                }
                // Kept in the field so onDestroy can recycle it.
                DriftEffectActivity.this.screenshotBitmap = screenshotBitmap;

                final int minimum = 0;
                final int maximum = 1000;
                final Random rn = new Random();
                // nextInt(1000) yields 0 to 999, so names can repeat across saves. On the pre-Q
                // path a name already taken gets the time added, so no earlier photo is replaced.
                final int saveFileInt = rn.nextInt(maximum - minimum) + minimum;
                // A save that fails leaves savedUri null, so neither an earlier image nor an empty
                // entry is shared.
                savedUri = null;
                try  {
                    // Q and later: a MediaStore row in Pictures/NeonPhotoEditor is inserted first,
                    // and the PNG is written through the resolver's stream to that row.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        ContentResolver resolver = getContentResolver();
                        String saveFileName = "neonphoto" + saveFileInt + ".png";
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, saveFileName);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "NeonPhotoEditor");

                        savedUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        FileOutputStream stream = (FileOutputStream) resolver.openOutputStream(savedUri);
                        // A false result from compress is turned into an exception, so the outer
                        // catch sets savedUri back to null.
                        boolean written = screenshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.close();
                        if (!written){
                            throw new IOException("PNG not written");
                        }
                    }
                    else{
                        if (screenshotBitmap != null && !screenshotBitmap.isRecycled()){
                            String folderName = "NeonPhotoEditor";
                            // Before Q the name uses an underscore. Example: the number 42 gives
                            // "neonphoto_42.png" here, while the Q path writes "neonphoto42.png".
                            String mImageName = String.format("%s_%d.png","neonphoto",saveFileInt);
                            // The folder sits at the root of external storage and is created if
                            // missing.
                            String file_path = Environment.getExternalStorageDirectory() +
                                    "/" + folderName;
                            File dir = new File(file_path);

                            if (!dir.exists()){
                                dir.mkdirs();
                            }

                            savedFile = new File(dir, mImageName);
                            // Example: if "neonphoto_42.png" already exists, the file becomes
                            // "neonphoto_42_" plus the current milliseconds plus ".png".
                            if (savedFile.exists()) {
                                savedFile = new File(dir, String.format("%s_%d_%d.png","neonphoto",saveFileInt,System.currentTimeMillis()));
                            }
                            // Only when the time-stamped name is also taken is that file deleted
                            // and created again before the write.
                            if (savedFile.exists()) {
                                if (savedFile.delete()) {
                                    try {
                                        savedFile.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(savedFile);
                                // PNG is a lossless format, the compression factor (100) is ignored
                                boolean written = screenshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.close();
                                if (!written){
                                    throw new IOException("PNG not written");
                                }

                            } catch (Exception e) {
                                // A failed write reaches the outer catch: nothing is registered.
                                throw e;
                            }
                            // The file is registered with its absolute path in the DATA column,
                            // and the share screen is given a file URI for it.
                            ContentValues values = new ContentValues(3);
                            values.put(MediaStore.Images.Media.TITLE, "neonphoto");
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                            values.put(MediaStore.Images.Media.DATA, savedFile.getAbsolutePath());
                            savedUri = Uri.fromFile(savedFile.getAbsoluteFile());
                            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                }catch (Exception e){
                    savedUri = null;
                }
                // The share screen opens only while this app is in the foreground and the image
                // was saved. Otherwise only the button state is reset.
                if (savedUri == null || isAnotherAppOnTop(DriftEffectActivity.this)){
                    // The toast appears only for a failed save; when the app is merely in the
                    // background, the only change is the button reset.
                    if (savedUri == null){
                        Toast.makeText(DriftEffectActivity.this, "Image could not be saved", Toast.LENGTH_SHORT).show();
                    }
                    setColorFilter(getResources().getColor(R.color.transparent_color),saveButton);

                    doneButtonText.setTextColor(getResources().getColor(R.color.unselected));
                    progressDialog.dismiss();
                }
                else{
                    // The share screen receives the saved image's URI string under
                    // "imageToShare-uri".
                    Intent shareActivityIntent = new Intent(DriftEffectActivity.this,ShareImage.class);
                    shareActivityIntent.putExtra("imageToShare-uri",savedUri.toString());
                    startActivity(shareActivityIntent);
                    progressDialog.dismiss();
                    setColorFilter(getResources().getColor(R.color.transparent_color),saveButton);
                    doneButtonText.setTextColor(getResources().getColor(R.color.unselected));
                }
            }
        },1000);
    }

    /**
     * Click handler for a background button. The selection mark moves to the tapped button, and
     * the parent layout gets the drawable named "bgd_" plus the tag. Example: tag "5" selects
     * "bgd_5"; tag 0 clears the background.
     */
    public void setBG(View view){
        if (selectedBgButton != null){
            selectedBgButton.setBackgroundResource(0);
        }

        selectedBgButton = (ImageButton) view;
        selectedBgButton.setBackgroundResource(R.drawable.buttonshape);
        int mTag = Integer.parseInt(String.valueOf(view.getTag()));
        // Choosing a background also sets the overlay tint to the white colour resource, replacing
        // any colour picked earlier.
        driftImageView.setColorFilter(getResources().getColor(R.color.white));
        String name="bgd_";
        name+=mTag;
        int resID = getResources().getIdentifier(name, "drawable", getPackageName());
        // Tag 0 removes the background instead of looking up a drawable.
        if(mTag != 0) {
            parentLayout.setBackgroundResource(resID);
        }else{
            parentLayout.setBackgroundResource(0);
        }
    }

}
