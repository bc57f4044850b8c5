/*
 * Tests PreviewActivity and BitmapSampler: the activity gets a photo path in the "PREVIEW_IMAGE"
 * extra, decodes it off the main thread with a sample size worked out from the screen, and shares
 * it through a chooser. The decode is awaited with CameraActivityTest.waitFor, and the sample size
 * is also checked directly on made-up bounds.
 */
package com.valtaza.gadgets.swift.hd.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {
    /**
     * Written to the cache directory with a name in the IMG_ form that CameraActivity produces.
     */
    private final File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_1.jpg");

    private PreviewActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("PREVIEW_IMAGE", photo.getAbsolutePath());
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    @Test
    public void showsPhotoDownsampledTowardsScreen() throws Exception {
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 2000x1000 JPEG, so a sample size of 2 shows up as a width of 1000.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PreviewActivity activity = launch();
        ImageView image = (ImageView) activity.findViewById(R.id.preview_image);
        // The image is set only after the background decode, so the test pumps the looper until a
        // drawable appears.
        CameraActivityTest.waitFor(() -> image.getDrawable() != null);
        // On the 320x470 screen: 1000/470 rounds to 2 and 2000/320 to 6, so the sample size is 2.
        assertEquals(1000, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void sampleSizeKeepsSmallerRoundedRatioAndNeverScalesUp() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Against 1080 and 1920, 4000/1080 is about 3.7 and rounds to 4, while 3000/1920 is about
        // 1.56 and rounds to 2; the smaller value, 2, is kept.
        options.outWidth = 4000;
        options.outHeight = 3000;
        assertEquals(2, BitmapSampler.calculateInSampleSize(options, 1080, 1920));
        // Both ratios are below one, yet the result stays 1, because a sample size under 1 would
        // enlarge the image.
        options.outWidth = 100;
        options.outHeight = 100;
        assertEquals(1, BitmapSampler.calculateInSampleSize(options, 1080, 1920));
    }

    @Test
    public void shareSendsPhotoThroughChooser() {
        PreviewActivity activity = launch();
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual ACTION_SEND intent, which carries the JPEG type and the
        // photo's file URI as its stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
