/*
 * Tests CameraSurfaceView alone, without an activity: a camera opened straight from ShadowCamera
 * is given to the view, the view is measured and laid out at set sizes, and the SurfaceView
 * child's bounds show which preview size was picked and where it was placed. Supported sizes are
 * changed through the camera's parameter strings before setCamera, so the view reads them.
 */
package com.valtaza.gadgets.swift.hd.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceViewTest {
    /**
     * Measures with EXACTLY specs and lays the view out at the origin, so the child's bounds come
     * back in the view's own coordinates.
     */
    private static Rect layOut(CameraSurfaceView view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        View child = view.getChildAt(0);
        return new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
    }

    @Test
    public void previewSizeFollowsViewRatioElseClosestHeightAndIsLetterboxed() {
        Camera camera = Camera.open(0);
        camera.getParameters().set("preview-size-values", "960x720,1280x720");
        CameraSurfaceView view = new CameraSurfaceView(RuntimeEnvironment.getApplication());
        view.addSurface();
        // For 1080x1920, 960x720 scaled to the width of 1080 is 1080*720/960 = 810 high, and
        // centring puts its top at (1920-810)/2 = 555.
        view.setCamera(camera);
        // 960x720 (1.33) is skipped for a 1.78 view, so 1280x720 fills it.
        assertEquals(new Rect(0, 0, 1280, 720), layOut(view, 1280, 720));
        // No size is near 0.56: the first closest in height, 960x720, is 810 high and centred.
        assertEquals(new Rect(0, 555, 1080, 1365), layOut(view, 1080, 1920));
    }

    @Test
    public void surfaceChangedStartsPreviewAtLargestPictureSizeAndWaitsWithoutCamera() {
        // Has a surface but no camera yet, to show that surfaceChanged copes with a null camera.
        CameraSurfaceView view = new CameraSurfaceView(RuntimeEnvironment.getApplication());
        view.addSurface();
        SurfaceHolder holder = ((SurfaceView) view.getChildAt(0)).getHolder();
        // No back camera: the surface still gets its size.
        view.surfaceChanged(holder, 0, 640, 480);
        Camera camera = Camera.open(0);
        // 1600x900 is wider but shorter than 1200x1000.
        camera.getParameters().set("picture-size-values", "1200x1000,1600x900");
        // Set after the size change, so the next surfaceChanged call is the one that starts the
        // preview.
        view.setCamera(camera);
        view.surfaceChanged(holder, 0, 640, 480);
        // 1600x900 covers 1,440,000 pixels against 1,200,000, so the pick agrees with the larger
        // area, not the larger height.
        assertEquals(1600, camera.getParameters().getPictureSize().width);
        assertTrue(shadowOf(camera).isPreviewing());
    }
}
