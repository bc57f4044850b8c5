/*
 * Runs a camera screen. It opens a camera on resume and hands it to the CameraSurfaceView,
 * releases it on pause, maps the volume keys to zoom and cycles through cameras on request.
 * takePicture records the capture time and storage directory, and the camera then calls
 * onPictureTaken with JPEG bytes. A background thread (run) writes those bytes and EXIF tags, then
 * posts a Message to the main-thread handler. handleMessage reports the outcome and either opens
 * PreviewActivity or, when started with an output URI through the image-capture intent, returns
 * RESULT_OK and finishes.
 */
package com.valtaza.gadgets.swift.hd.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends Activity implements Camera.PictureCallback,
        Handler.Callback, Runnable {
    private CameraSurfaceView surfaceView;
    private Camera camera;
    private int currentCameraId;
    private int cameraCount;
    private int backCameraId;
    private boolean zoomSupported;
    private int maxZoom;

    /**
     * Bytes of the last capture, passed from onPictureTaken to the save thread and cleared after a
     * successful write.
     */
    private byte[] pictureData;
    /**
     * Created on the main thread in onCreate, so messages posted from the save thread are handled
     * there.
     */
    private Handler handler;

    private File picturesDir;
    private File photoFile;
    /**
     * Set only when launched with ACTION_IMAGE_CAPTURE and EXTRA_OUTPUT; when non-null, run writes
     * the picture to this URI instead of photoFile, and handleMessage finishes with RESULT_OK
     * instead of opening the preview.
     */
    private Uri outputUri;
    /**
     * Set in takePicture and written by run as the EXIF date.
     */
    private Date captureTime;

    /**
     * Steps the zoom index by direction and clamps it to 0..maxZoom; e.g. at zoom 0 a step of -1
     * stays 0, and at maxZoom a step of +1 stays at maxZoom. Reads and writes through camera, so
     * it needs an open camera.
     */
    private void adjustZoom(int direction) {
        Camera.Parameters parameters = camera.getParameters();
        int currentZoom = parameters.getZoom();
        int newZoom = currentZoom + direction;
        if (newZoom < 0) {
            newZoom = 0;
        } else if (newZoom > maxZoom) {
            newZoom = maxZoom;
        }
        parameters.setZoom(newZoom);
        camera.setParameters(parameters);
    }

    /**
     * Builds a path in a subfolder named after the app under picturesDir, which takePicture must
     * set first; mkdirs creates the folder when missing, and the file name is built from the
     * current time in milliseconds.
     */
    private File createOutputFile() {
        File cameraDir = new File(picturesDir, getString(R.string.app_name));
        cameraDir.mkdirs();
        String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
        return new File(cameraDir, fileName);
    }

    public void openPreview() {
        Intent previewIntent = new Intent(this, PreviewActivity.class);
        previewIntent.putExtra("PREVIEW_IMAGE", photoFile.getAbsolutePath());
        startActivity(previewIntent);
    }

    /**
     * Runs on the main thread with the result posted by run: arg1 of 1 marks a save result, and
     * arg2 is 0 for success, -1 when the output could not be opened and -2 when writing failed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.arg1 == 1) {
            switch (msg.arg2) {
                case 0:
                    Uri contentUri = Uri.fromFile(photoFile);
                    // Asks the media scanner to index the new file so it appears in galleries.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
                    Toast.makeText(this, photoFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    // When no caller supplied an output URI, the saved file is shown in the
                    // preview screen; otherwise the caller gets RESULT_OK and this screen closes.
                    if (outputUri == null) {
                        openPreview();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                    break;
                case -1:
                    Toast.makeText(this, "Can't create file", Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(this, "Can't save file", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        return true;
    }

    /**
     * Tapping the preview starts an autofocus pass with no completion callback.
     */
    public void onClickCameraSurfaceView(View view) {
        if (camera != null) {
            camera.autoFocus(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
        setContentView(R.layout.activity_camera);
        surfaceView = (CameraSurfaceView) findViewById(R.id.camera_surface_view);
        surfaceView.addSurface();

        cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Keeps the index of a back-facing camera; with several back cameras the highest index
        // wins, and backCameraId stays 0 if none faces back.
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            }
        }

        // A caller using ACTION_IMAGE_CAPTURE may pass EXTRA_OUTPUT, and that URI then becomes the
        // save target.
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        outputUri = (Uri) bundle.get(MediaStore.EXTRA_OUTPUT);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Volume up and down change zoom by one step each and are consumed; other keys, and every
        // key when zoom is unsupported, go to the default handling.
        if (zoomSupported) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    adjustZoom(+1);
                    result = true;
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    adjustZoom(-1);
                    result = true;
                    break;
                default:
                    result = super.onKeyDown(keyCode, event);
                    break;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view is detached before release so it no longer uses the camera, and the field is
        // cleared so other handlers see that no camera is open.
        if (camera != null) {
            surfaceView.setCamera(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The camera stops its preview to take a picture; it runs again for the next one.
        camera.startPreview();
        // photoFile is chosen on the main thread before the save thread starts, because run and
        // handleMessage both read it.
        photoFile = createOutputFile();
        pictureData = data;
        // Writing runs on its own thread so file I/O does not block the UI thread.
        Thread saveThread = new Thread(this);
        saveThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Camera.open() without an argument opens the first back-facing camera, or returns null if
        // there is none, which the toast reports.
        camera = Camera.open();
        if (camera == null) {
            Toast.makeText(this, R.string.could_not_open_camera, Toast.LENGTH_LONG).show();
        }
        // switchCamera steps onward from this index.
        currentCameraId = backCameraId;

        surfaceView.setCamera(camera);

        // Zoom support and its limit are read from the opened camera; switchCamera reloads them
        // for each camera it opens.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            zoomSupported = parameters.isZoomSupported();
            maxZoom = parameters.getMaxZoom();
        }
    }

    /**
     * Runs on the save thread. It writes pictureData either to photoFile or, for an image-capture
     * request, to outputUri through the content resolver. It then tags photoFile with EXIF make,
     * model and capture time, and finally posts the result code to handler.
     */
    @Override
    public void run() {
        Message msg = Message.obtain();
        msg.arg1 = 1;
        BufferedOutputStream outStream = null;
        try {
            if (outputUri == null) {
                outStream = new BufferedOutputStream(new FileOutputStream(photoFile));
            } else {
                outStream = new BufferedOutputStream(getContentResolver().openOutputStream(outputUri));
            }
            outStream.write(pictureData);
            outStream.flush();
            outStream.close();
            // Drops the reference so the picture bytes can be garbage collected.
            pictureData = null;

            msg.arg2 = 0;
        } catch (FileNotFoundException e) {
            msg.arg2 = -1;
        } catch (IOException e) {
            msg.arg2 = -2;
            try {
                outStream.close();
            } catch (IOException closeError) {
                // The failed write is already reported through msg.
            }
        }
        // EXIF tags are written into photoFile after the stream is closed; the date follows the
        // EXIF pattern, and Locale.US keeps the digits ASCII.
        try {
            ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_MAKE, getString(R.string.app_name));
            exif.setAttribute(ExifInterface.TAG_MODEL, getString(R.string.app_name));
            exif.setAttribute(ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(captureTime));
            exif.saveAttributes();
        } catch (IOException e) {
            // Missing EXIF tags are not treated as an error
        }
        // The message is sent whether saving and tagging succeeded or not.
        handler.sendMessage(msg);
    }

    /**
     * Steps to the next camera index and wraps around; e.g. with 2 cameras and currentCameraId 1
     * it opens camera 0. The current camera is first stopped, detached and released, and zoom
     * settings are then reloaded for the new one. Does nothing when cameraCount is 1.
     */
    public void switchCamera(View view) {
        if (cameraCount != 1) {
            if (camera != null) {
                camera.stopPreview();
                surfaceView.setCamera(null);
                camera.release();
                camera = null;
            }
            camera = Camera.open((currentCameraId + 1) % cameraCount);
            currentCameraId = (currentCameraId + 1) % cameraCount;
            surfaceView.switchCamera(camera);
            camera.startPreview();
            Camera.Parameters parameters = camera.getParameters();
            zoomSupported = parameters.isZoomSupported();
            maxZoom = parameters.getMaxZoom();
        }
    }

    /**
     * Does nothing without an open camera, and stops with a toast when the public Pictures
     * directory comes back null. Otherwise it records the capture time and requests a JPEG, which
     * arrives in onPictureTaken.
     */
    public void takePicture(View view) {
        if (camera != null) {
            picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (picturesDir == null) {
                Toast.makeText(this, R.string.please_insert_sd_card_to_take_picture_, Toast.LENGTH_LONG).show();
                return;
            }
            captureTime = new Date();
            camera.takePicture(null, null, this);
        }
    }
}
