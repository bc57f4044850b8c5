/*
 * Test helpers that the other tests share, together with one test that renders the camera screen
 * to a PNG file. The order matters: cameras must be registered before launch, because the activity
 * opens one at start, and the surface is created afterwards by calling the holder's callbacks
 * directly.
 */
package com.valtaza.gadgets.swift.hd.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the Android host and its ShadowCamera the camera device. This does
 * the host's part only, then renders the camera screen to target/camera-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenExample {
    /** Registers two stand-in cameras: 0 faces back, 1 faces front. */
    static void addCameras() {
        // Both ids must exist before launch, because the activity opens id 0 during setup.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Also used on its own after ShadowCamera.clearCameraInfo() to set up a single camera.
     */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Launches the activity that the manifest names as launcher. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity is declared as launcher, and the
        // next line then throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Creates the preview surface as the window system would, through its holder's callbacks. */
    static SurfaceHolder createSurface(Activity activity) {
        CameraSurfaceView view = (CameraSurfaceView) activity.findViewById(R.id.camera_surface_view);
        // The view's first child is the SurfaceView that the camera draws into.
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        // Calls every registered callback, created and then changed, with format 0 and the
        // container's laid-out size.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
        // Runs work that the callbacks posted to the main looper, such as starting the preview.
        shadowOf(Looper.getMainLooper()).idle();
        return holder;
    }

    @Test
    public void start() throws Exception {
        addCameras();
        Activity activity = launch();
        createSurface(activity);
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target folder makes the
        // stream throw.
        File png = new File("target/camera-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Camera screen: " + png.getAbsolutePath());
    }
}
