/*
 * Decodes an image file scaled down toward a requested width and height. It first reads only the
 * file's bounds, then decodes again with a whole-number sample size derived from those bounds.
 */
package com.valtaza.gadgets.swift.hd.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapSampler {
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // When either side exceeds its target, the smaller of the two rounded ratios is used, so
        // no side is shrunk more than the other needs; e.g. 4000x3000 against 1080x1920 gives
        // width ratio round(3.70)=4 and height ratio round(1.56)=2, so 2.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels, which
        // calculateInSampleSize needs before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }
}
