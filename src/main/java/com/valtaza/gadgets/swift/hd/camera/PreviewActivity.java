/*
 * Shows a saved photo full screen and lets the user share it. onCreate reads the file path from
 * the PREVIEW_IMAGE extra and the screen size, then decodes a downsampled bitmap on a worker
 * thread in run. The handler then puts that bitmap into the ImageView on the main thread.
 */
package com.valtaza.gadgets.swift.hd.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class PreviewActivity extends Activity implements Handler.Callback,
        Runnable {
    private String imagePath;

    private Bitmap bitmap;
    private int screenWidth;
    private int screenHeight;
    private ImageView previewImage;
    private Handler handler;

    @Override
    public boolean handleMessage(Message msg) {
        previewImage.setImageBitmap(bitmap);
        return true;
    }

    /**
     * Sends the file as an image/jpeg stream through a chooser, and does nothing when no path was
     * supplied.
     */
    public void onClickSharePreview(View view) {
        if (imagePath != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(
                    imagePath)));
            shareIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.send_to)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                imagePath = bundle.getString("PREVIEW_IMAGE");
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                screenHeight = metrics.heightPixels;
                screenWidth = metrics.widthPixels;
                // Created on the main thread, so handleMessage runs where views may be changed.
                handler = new Handler(this);
                Thread sampleThread = new Thread(this);
                sampleThread.start();
            }
        }
    }

    @Override
    public void run() {
        // The screen dimensions cap the decode size, so a full-resolution photo is not loaded into
        // memory.
        bitmap = BitmapSampler.decodeSampledBitmap(imagePath, screenWidth, screenHeight);
        handler.sendMessage(Message.obtain());
    }
}
