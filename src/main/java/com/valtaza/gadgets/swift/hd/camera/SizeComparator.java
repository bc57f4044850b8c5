package com.valtaza.gadgets.swift.hd.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders Camera.Size by width and height; it never returns a positive value.
 */
public class SizeComparator implements Comparator {
    public int compareSizes(Camera.Size sizeA, Camera.Size sizeB) {
        if (sizeA.width < sizeB.width || sizeA.height < sizeB.height) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object objectA, Object objectB) {
        return compareSizes((Camera.Size) objectA, (Camera.Size) objectB);
    }
}
