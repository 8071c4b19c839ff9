/*
 * Decodes image bytes into a bitmap turned upright by its EXIF orientation tag, and wraps it as a
 * drawable using the application's resources. decodeBitmap decodes the bytes, then
 * applyExifRotation reads the tag from the same bytes and rotates only when the angle is above
 * zero.
 */
package com.cyvifen.android.design;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.exifinterface.media.ExifInterface;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;

abstract public class ExifBitmapUtils {

    /**
     * Any exception or error while decoding, reading EXIF or rotating is swallowed and null is
     * returned, so callers must handle a missing drawable.
     */
    static Drawable createDrawable(byte[] bytes) {
        try {
            return new BitmapDrawable(
                    CyviFenApplication.instance.getResources(), decodeBitmap(bytes));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the orientation from the EXIF data and returns it as a rotation
     * of 0, 90, 180 or 270 degrees.
     */
    private static int readExifRotation(byte[] bytes) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            // A missing tag defaults to normal orientation, and mirrored or transposed values fall
            // to the default case, giving 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Unreadable EXIF data counts as no rotation, leaving the bitmap as decoded.
            return 0;
        }
    }

    public static Bitmap decodeBitmap(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return applyExifRotation(bitmap, bytes);
    }

    /**
     * Rotates the bitmap by the given number of degrees.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        // With a 90-degree turn a 640x480 source yields a 480x640 bitmap; the true flag filters
        // pixels while transforming.
        mtx.postRotate(rotation);

        // Rotating Bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    private static Bitmap applyExifRotation(Bitmap bitmap, byte[] bytes) {
        int exifRotation = readExifRotation(bytes);
        if (exifRotation > 0) {
            return rotateBitmap(bitmap, exifRotation);
        }
        return bitmap;
    }
}
