/*
 * Starts false; the atomic flag lets any thread set or read it.
 */
package state;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether the announcers may speak.
 */
public class ServiceReadyState {
    public static final AtomicBoolean ready = new AtomicBoolean(false);
}
