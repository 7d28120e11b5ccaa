/*
 * Rotates bitmaps for display.
 */
package imageutils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns a bitmap upright.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** A new bitmap: the given one rotated clockwise by the given degrees. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The matrix is applied to the whole source, so width and height swap for 90 or 270
        // degrees; filtering set to true smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
