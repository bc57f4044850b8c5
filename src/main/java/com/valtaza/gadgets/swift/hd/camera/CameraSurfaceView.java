/*
 * Hosts the camera preview in a single child SurfaceView and letterboxes it inside this view group
 * to keep the preview's aspect ratio. The activity calls addSurface once, then setCamera or
 * switchCamera as cameras come and go. The SurfaceHolder callbacks bind the camera to the surface,
 * apply sizes and start or stop the preview. previewSize is set both by updateCameraParameters
 * (largest supported) and by onMeasure (closest fit), and onLayout uses whichever was set last.
 */
package com.valtaza.gadgets.swift.hd.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CameraSurfaceView extends ViewGroup implements
        SurfaceHolder.Callback {
    private final String TAG = "Preview";
    private Context context;
    private SurfaceView previewSurface;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private List<Camera.Size> supportedPreviewSizes;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;

    public CameraSurfaceView(Context context) {
        super(context);
        this.context = context;
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Keeps sizes whose aspect ratio is within 0.1 of width/height and picks the one whose height
     * is closest to the target height; if none matches the ratio, it picks by height alone. A null
     * list gives null. E.g. a 1080x1920 target has ratio 0.5625, so 1920x1080 sizes (about 1.78)
     * fail the ratio test and the fallback chooses the height nearest 1920.
     */
    private Camera.Size findBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size bestSize = null;
        double minDiff = Double.MAX_VALUE;
        double targetRatio = (double) width / height;
        if (sizes == null) {
            bestSize = null;
        } else {
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > 0.1) {
                    continue;
                }
                if (Math.abs(size.height - height) < minDiff) {
                    bestSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
            if (bestSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (Math.abs(size.height - height) < minDiff) {
                        bestSize = size;
                        minDiff = Math.abs(size.height - height);
                    }
                }
            }
        }
        return bestSize;
    }

    /**
     * Creates the only child view and registers this class for its surface callbacks; it must run
     * before switchCamera, which uses surfaceHolder.
     */
    public void addSurface() {
        previewSurface = new SurfaceView(context);
        addView(previewSurface);
        surfaceHolder = previewSurface.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Sorting with SizeComparator puts the widest size last (ties broken by height), so the last
     * entries are applied as picture and preview size.
     */
    public void updateCameraParameters() {
        if (camera != null) {
            SizeComparator comparator = new SizeComparator();
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            Collections.sort(supportedPreviewSizes, comparator);
            List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
            Collections.sort(supportedPictureSizes, comparator);
            pictureSize = supportedPictureSizes.get(supportedPictureSizes
                    .size() - 1);
            previewSize = supportedPreviewSizes.get(supportedPreviewSizes
                    .size() - 1);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(parameters);
        }
    }

    /**
     * Fits the child inside this view at the preview's width/height ratio, centred along the spare
     * axis. E.g. a 1080x1920 view with a 1920x1080 preview: 1080*1080 is not greater than
     * 1920*1920, so the height becomes 1080*1080/1920 = 607 and the child spans y 656 to 1263.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed && getChildCount() > 0) {
            View child = getChildAt(0);
            final int w = r - l;
            final int h = b - t;
            int previewWidth = w;
            int previewHeight = h;
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            }
            if (w * previewHeight > h * previewWidth) {
                final int scaledChildWidth = previewWidth * h / previewHeight;
                child.layout((w - scaledChildWidth) / 2, 0,
                        (w + scaledChildWidth) / 2, h);
            } else {
                final int scaledChildHeight = previewHeight * w / previewWidth;
                child.layout(0, (h - scaledChildHeight) / 2, w,
                        (h + scaledChildHeight) / 2);
            }
        }
    }

    /**
     * Takes the size the parent offers, then picks the preview size that best fits it;
     * supportedPreviewSizes is only set once a camera has been attached.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (supportedPreviewSizes != null) {
            previewSize = findBestPreviewSize(supportedPreviewSizes, width,
                    height);
        }
    }

    /**
     * Null detaches the camera but keeps the cached size list; a non-null camera refreshes that
     * list and requests layout so onMeasure can pick a fitting size.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            supportedPreviewSizes = this.camera.getParameters()
                    .getSupportedPreviewSizes();
            requestLayout();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Called once the surface has its size, and starts the preview here if a camera is set.
        requestLayout();
        // This also resets previewSize to the largest supported size until the next measure.
        updateCameraParameters();
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Binds the new surface to the current camera; when no camera is set yet, nothing is bound
     * here.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    /**
     * Only stops the preview; releasing the camera is left to the activity.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Binds the new camera to the existing holder directly, because the surface already exists and
     * surfaceCreated is not called for it again, then applies sizes; the caller starts the
     * preview.
     */
    public void switchCamera(Camera camera) {
        setCamera(camera);
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
        updateCameraParameters();
        requestLayout();
    }
}
