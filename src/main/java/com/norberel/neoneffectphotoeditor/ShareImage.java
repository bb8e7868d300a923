/*
 * Decodes the image at the intent's URI into the preview once, on creation. The share button sends
 * that same URI as an ACTION_SEND stream of type image/png through the system chooser. The URI is
 * parsed once and captured by the listener, so the shared content is the one that was opened for
 * the preview.
 */
package com.norberel.neoneffectphotoeditor;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image saved by an editor (extra "imageToShare-uri") and shares it through a chooser.
 */
public class ShareImage extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_image);

        final Uri imageUri = Uri.parse(getIntent().getStringExtra("imageToShare-uri"));
        ImageView imageView = findViewById(R.id.share_imageView);
        try (InputStream imageStream = getContentResolver().openInputStream(imageUri)) {
            // Decoding only fills the preview; if opening fails the error is printed and the
            // button still sends the URI.
            imageView.setImageBitmap(BitmapFactory.decodeStream(imageStream));
        } catch (IOException e) {
            e.printStackTrace();
        }

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/png");
                send.putExtra(Intent.EXTRA_STREAM, imageUri);
                // createChooser asks the user to pick a target every time instead of using a
                // default app.
                startActivity(Intent.createChooser(send, "Share"));
            }
        });
    }
}
