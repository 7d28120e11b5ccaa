/*
 * Plain mutable statics with no locking: every field is null until first set, and the last writer
 * wins.
 */
package shared;

/**
 * The last SMS that the announcers parsed (sender and message, under the names each announcer
 * uses), and the texts that their log lines report.
 */
public class DebugConstants {
    public static String sender;
    public static String message;
    public static String senderName;
    public static String messageBody;
    public static String status;
    public static String errorInfo;
}
