/*
 * Rotates a decoded picture to match the orientation tag in its file's EXIF data.
 */
package com.zalvilor.android.airshare.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapUtils {

    /**
     * Turns a picture decoded from the file at path upright, as its EXIF orientation says; other
     * pictures come back as they are.
     */
    public static Bitmap processBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            // Only the three plain rotations are handled; mirrored orientations and a missing tag,
            // which defaults to normal, leave degrees at 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // An unreadable file or EXIF block returns the bitmap unrotated rather than failing.
            return bitmap;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on for smooth edges; for 90 and 270 the width and height swap, e.g.
        // 4000x3000 becomes 3000x4000, and the input bitmap is not recycled.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
