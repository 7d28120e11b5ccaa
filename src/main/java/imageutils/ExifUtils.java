/*
 * Reads a content image's EXIF rotation through a static Companion instance, called as
 * ExifUtils.Companion.getRotation.
 */
package imageutils;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * Reads the rotation that a picked image's EXIF orientation asks for.
 */
public final class ExifUtils {
    public static final Companion Companion = new Companion();

    private ExifUtils() {
    }

    public static final class Companion {
        private Companion() {
        }

        /** 0, 90, 180 or 270 degrees; 0 when the image cannot be read or has no orientation. */
        public float getRotation(Uri uri, Context context) {
            // Try-with-resources closes the stream. Any failure, such as a missing file or refused
            // access, falls to the catch and yields 0 instead of an exception.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return in == null ? 0f : new ExifInterface(in).getRotationDegrees();
            } catch (Exception e) {
                return 0f;
            }
        }
    }
}
