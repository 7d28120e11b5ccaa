package l9;

import android.content.Context;

/**
 * Made by DalbelixIncomingCallReceiver on each PHONE_STATE broadcast with the broadcast's context;
 * the receiver calls nothing on it.
 */
public class AnnouncerHelper {
    private final Context context;

    public AnnouncerHelper(Context context) {
        this.context = context;
    }
}
