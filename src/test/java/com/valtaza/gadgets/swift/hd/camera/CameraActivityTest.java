/*
 * Robolectric tests for CameraActivity: each one registers two cameras, launches the activity,
 * acts on it through clicks, key events or the picture callback, and then checks the camera's
 * state through ShadowCamera and the activity's "camera" field. Results that the activity produces
 * on a worker thread are awaited with waitFor, which sleeps and then idles the main looper so that
 * posted results run. Several tests depend on the order of steps: the preview surface is created
 * only after setup, and the camera's parameters are set before launch.
 */
package com.valtaza.gadgets.swift.hd.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    /**
     * The public Pictures directory plus "Camera", where saved photos must land. One test creates
     * this path as a plain file so that the folder cannot be made.
     */
    private final File appDir = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");

    @Before
    public void addCameras() {
        // Runs before every test, so ids 0 (back) and 1 (front) exist when the activity opens a
        // camera during launch. The one-camera test clears them and registers only id 0.
        CameraScreenExample.addCameras();
    }

    private static Camera cameraOf(Activity activity) {
        // Reads the private field named "camera" by reflection, so renaming that field breaks
        // every test here. It returns whichever camera is current at call time, which is why tests
        // call it again after a switch.
        return ReflectionHelpers.getField(activity, "camera");
    }

    /** Runs the main looper until the worker thread's outcome has been handled. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep, about five seconds in all. Each round idles the
        // main looper so that results posted from the worker thread get handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void launchingStartsPreviewOfBackCameraAndPausingReleasesIt() throws Exception {
        // setup() runs the activity through create, start and resume and makes it visible.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        // The surface is created only after launch, so the preview display is attached through the
        // holder callbacks.
        SurfaceHolder holder = CameraScreenExample.createSurface(controller.get());
        Camera camera = cameraOf(controller.get());
        // Id 0 is the back-facing camera registered in addCameras.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(800, camera.getParameters().getPictureSize().width);
        // The 640x480 preview is laid out at 4:3 across the view's width.
        View preview = ((CameraSurfaceView) controller.get().findViewById(R.id.camera_surface_view)).getChildAt(0);
        // Uses integer arithmetic, so for example a width of 320 must give a height of exactly
        // 240.
        assertEquals(preview.getWidth() * 3 / 4, preview.getHeight());

        // Pausing must release the camera so that other apps can open it.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void shutterWritesPhotoWithExifIntoAppFolderAndOpensPreview() throws Exception {
        // The cast also checks that the manifest's launcher is CameraActivity.
        CameraActivity activity = (CameraActivity) CameraScreenExample.launch();
        activity.findViewById(R.id.take_picture_button).performClick();
        // The stand-in camera's picture is empty; a real camera hands over JPEG bytes.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes an 8x8 bitmap at quality 90 so that the saved file is a real JPEG that can carry
        // EXIF tags.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The clicked capture also ends in a started activity. Clearing it first means the second
        // wait sees only the result of the direct onPictureTaken call.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).clearNextStartedActivities();
        // Calls the picture callback directly with the encoded bytes and the activity's current
        // camera.
        activity.onPictureTaken(jpeg.toByteArray(), cameraOf(activity));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The toast text is the saved file's path.
        File photo = new File(ShadowToast.getTextOfLatestToast());
        assertEquals(appDir, photo.getParentFile());
        assertTrue(photo.getName().matches("IMG_\\d+\\.jpg"));
        // Takes the second broadcast the activity sent, which the test expects to be the media
        // scan for this photo.
        Intent scan = shadowOf(activity).getBroadcastIntents().get(1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The path travels in the "PREVIEW_IMAGE" extra, the same key that PreviewActivityTest
        // sends.
        assertEquals(photo.getAbsolutePath(), preview.getStringExtra("PREVIEW_IMAGE"));
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        assertEquals("Camera", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("Camera", exif.getAttribute(ExifInterface.TAG_MODEL));
        // EXIF dates use the form yyyy:MM:dd HH:mm:ss, with colons in the date part.
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void captureForAnotherAppWritesToExtraOutputAndReturnsOk() throws Exception {
        // Lies in the Pictures directory, outside appDir, so the test shows that the caller's
        // location is used.
        File output = new File(appDir.getParentFile(), "out.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        activity.findViewById(R.id.take_picture_button).performClick();
        // In capture mode the activity finishes itself once the file is written, so finishing
        // marks the end.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(output.exists());
        // Capture for another app returns a result instead of opening the preview.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unopenableTargetShowsCantCreateFile() throws Exception {
        // Creating appDir as an empty file blocks the folder. The assertion makes sure the path
        // did not exist before.
        assertTrue(appDir.createNewFile());
        CameraActivity activity = (CameraActivity) CameraScreenExample.launch();
        activity.findViewById(R.id.take_picture_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Can't create file", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A camera stops its preview to take a picture; it must run again for the next one.
        assertTrue(shadowOf(cameraOf(activity)).isPreviewing());
    }

    @Test
    public void switchCameraOpensNextCameraWrappingAndReattachesPreview() throws Exception {
        CameraActivity activity = (CameraActivity) CameraScreenExample.launch();
        SurfaceHolder holder = CameraScreenExample.createSurface(activity);
        Camera back = cameraOf(activity);
        View button = activity.findViewById(R.id.switch_camera_button);
        // The old camera must be released before the next one is opened and attached to the same
        // holder.
        button.performClick();
        Camera front = cameraOf(activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertSame(holder, shadowOf(front).getPreviewDisplay());
        assertTrue(shadowOf(front).isPreviewing());
        button.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
    }

    @Test
    public void switchCameraWithOneCameraDoesNothing() throws Exception {
        // Leaves only camera 0, so there is no other camera to switch to.
        ShadowCamera.clearCameraInfo();
        CameraScreenExample.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        CameraActivity activity = (CameraActivity) CameraScreenExample.launch();
        Camera camera = cameraOf(activity);
        activity.findViewById(R.id.switch_camera_button).performClick();
        // The same object, not released, shows that the click neither closed nor reopened the
        // camera.
        assertSame(camera, cameraOf(activity));
        assertFalse(shadowOf(camera).isReleased());
    }

    @Test
    public void volumeKeysZoomOneStepWithinZeroToMax() throws Exception {
        // Sets zoom support with a maximum of 2 on camera 0's parameters before launch; the test
        // relies on the activity's camera reporting these values.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "2");
        CameraActivity activity = (CameraActivity) CameraScreenExample.launch();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Returning true means the activity consumed the key, so the system volume does not
        // change.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(1, cameraOf(activity).getParameters().getZoom());
        // Three more presses starting from 1 stop at the maximum of 2 instead of going past it.
        for (int i = 0; i < 3; i++) {
            activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        }
        assertEquals(2, cameraOf(activity).getParameters().getZoom());
        // Three presses from 2 reach 0 and then stay there, and each press is still consumed.
        for (int i = 0; i < 3; i++) {
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        }
        assertEquals(0, cameraOf(activity).getParameters().getZoom());
        // Camera 1 has no zoom: after the switch, the keys keep their default behaviour.
        activity.findViewById(R.id.switch_camera_button).performClick();
        // Returning false hands the key back to the system.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(0, cameraOf(activity).getParameters().getZoom());
    }

    @Test
    public void tappingPreviewRequestsAutoFocus() throws Exception {
        CameraActivity activity = (CameraActivity) CameraScreenExample.launch();
        // The click lands on the CameraSurfaceView container, not on its SurfaceView child.
        activity.findViewById(R.id.camera_surface_view).performClick();
        assertTrue(shadowOf(cameraOf(activity)).hasRequestedAutoFocus());
    }
}
