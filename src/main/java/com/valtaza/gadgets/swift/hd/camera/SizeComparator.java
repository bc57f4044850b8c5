/*
 * Supplies the ordering used to sort camera sizes in ascending order, so callers can take the
 * largest from the end of a sorted list.
 */
package com.valtaza.gadgets.swift.hd.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders Camera.Size by width, then by height, smallest first.
 */
public class SizeComparator implements Comparator<Camera.Size> {
    /**
     * Returns -1, 0 or 1 by comparing rather than subtracting; e.g. 640x480 sorts before 640x720,
     * which sorts before 800x480.
     */
    public int compareSizes(Camera.Size sizeA, Camera.Size sizeB) {
        if (sizeA.width != sizeB.width) {
            return sizeA.width < sizeB.width ? -1 : 1;
        } else if (sizeA.height != sizeB.height) {
            return sizeA.height < sizeB.height ? -1 : 1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Camera.Size sizeA, Camera.Size sizeB) {
        return compareSizes(sizeA, sizeB);
    }
}
