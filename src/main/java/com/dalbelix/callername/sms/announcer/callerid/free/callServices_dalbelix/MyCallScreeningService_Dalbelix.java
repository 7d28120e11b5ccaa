package com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix;

import android.telecom.Call;
import android.telecom.CallScreeningService;

/**
 * Keeps the number of the latest screened call in static fields and lets every call through.
 */
public class MyCallScreeningService_Dalbelix extends CallScreeningService {

    // Static variables to store the last caller's number and ID.
    // These can be accessed by other components if needed.
    public static String lastCallerNumber = "";
    /**
     * Both fields are empty until a call arrives with a handle, and are cleared by a call without
     * one (a withheld number).
     */
    public static String lastCallerId = "";

    @Override
    public void onScreenCall(Call.Details details) {
        try {
            // Check if the call details and handle are not null
            if (details.getHandle() != null && details.getHandle().getSchemeSpecificPart() != null) {

                // Store the caller's number
                lastCallerNumber = details.getHandle().getSchemeSpecificPart();

                // Store the caller's ID (using the number as the ID)
                lastCallerId = details.getHandle().getSchemeSpecificPart();
            } else {
                lastCallerNumber = "";
                lastCallerId = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        respondToCall(details, new CallResponse.Builder().build());
    }
}
