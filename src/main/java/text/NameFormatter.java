/*
 * Replaces every space but no other whitespace: "my photo 1" with "_" becomes "my_photo_1".
 */
package text;

/**
 * Formats a saved image's file name for display.
 */
public final class NameFormatter {
    private NameFormatter() {
    }

    /** The name with each space replaced by the separator; null stays null. */
    public static String format(String name, String separator) {
        return name == null ? null : name.replace(" ", separator);
    }
}
