/*
 * Turns phone-state broadcasts into caller-name announcements, a custom calling screen and the
 * stopping of those features when the call is answered or ends. Each PHONE_STATE broadcast first
 * injects dependencies, reads the SpeakCallerName preferences, turns off the torch and SOS light
 * services if they are running, and then branches on RINGING, OFFHOOK or IDLE. From Android P on,
 * each state goes to handleRinging, handleOffHook or handleIdle, which start or stop
 * ForeGroundStarter or TTS_Service. Below P the same states are handled inline:
 * DalbelixCallService gets "mainServ" or "stopServ", and DalbelixGifModel events go out on
 * EventBus. Call progress lives in static flags that survive between broadcasts, and IDLE resets
 * them for the next call.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.ForeGroundStarter;
import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.MyCallScreeningService_Dalbelix;
import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.TTS_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustCallingScreen;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixCallService;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.SMSAnnouncer_Service;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixMyTorchLightServiceControler;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixSOSLight_Service;

import database.AnnouncerDatabase;

import org.greenrobot.eventbus.EventBus;

import data.CallerData;

import di.LazyProvider;

/**
 * Reacts to PHONE_STATE broadcasts. From Android P on, the work goes to handleRinging,
 * handleOffHook and handleIdle, which read the number from MyCallScreeningService_Dalbelix. Below
 * P, everything happens inline using the number in the broadcast extras.
 */
public class DalbelixIncomingCallReceiver extends BroadcastReceiver {
    /**
     * Cleared when a RINGING broadcast is first accepted.
     */
    static boolean initialState = true;
    /**
     * Below P, holds the number from the RINGING broadcast extras. Being static, it is still set
     * when the later OFFHOOK and IDLE broadcasts test it for null.
     */
    public static String incomingNumber;
    AudioManager audioManager;
    /**
     * Result of the AnnouncerList filter below P. Because it is static, an AnnouncerList value
     * outside 0 to 2 leaves the value from the previous call in place.
     */
    public static boolean shouldAnnounce;
    public static int repeatCount = 1;
    AnnouncerHelper announcerHelper;
    /**
     * Both fields open the same "SpeakCallerName" preferences file. prefsWriter is the one used
     * for the "isEnabled" writes and the message-pref checks in the P+ handlers.
     */
    SharedPreferences callPrefs, prefsWriter;
    Intent callServiceIntent;
    /**
     * Copy of MyCallScreeningService_Dalbelix.lastCallerId taken by each P+ handler. handleIdle
     * resets it to "".
     */
    static String callerNumber = "";
    /**
     * busy makes repeated RINGING broadcasts be ignored until OFFHOOK or IDLE clears it. ringing
     * is set only by handleRinging and cleared by handleIdle, so handleOffHook acts only on a call
     * that rang first. offHookHandled tells the idle path whether OFFHOOK already stopped the
     * services.
     */
    static boolean busy, ringing, offHook, offHookHandled = false;
    /**
     * Set when a ringing call is processed below P and cleared on IDLE. In the shown code it is
     * only logged otherwise.
     */
    static boolean announcing;
    /**
     * Checked by the delayed calling-screen runnable, and reset to false on IDLE.
     */
    static boolean alreadyAttended;

    /**
     * Filled by StateProviderInjector during the injectReceiver call in onReceive. It supplies the
     * CallerData flags isCallerEnabled and isColorCallEnabled.
     */
    LazyProvider<CallerData> stateProvider;

    Context appContext;
    /**
     * A new Handler is created for every PHONE_STATE broadcast. Below P it carries the delayed
     * start of the calling screen.
     */
    Handler handler;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is dropped before any service or preference is touched.
        if (intent == null){
            return;
        }

        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            ((DalbelixApp) context.getApplicationContext()).getAppComponent().injectReceiver(this);
            String phoneState = intent.getStringExtra("state");
            handler = new Handler();
            appContext = context;

            announcerHelper = new AnnouncerHelper(context);
            callPrefs = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
            prefsWriter = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

            // The call service is started here only below P: as a plain service below O, and as a
            // foreground service on O up to P-1. From P on, nothing is started at this point.
            try {
                callServiceIntent = new Intent(context, DalbelixCallService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                {
                    context.getApplicationContext().startForegroundService(callServiceIntent);
                }
                } else {
                    context.getApplicationContext().startService(callServiceIntent);
                }
                // Any NullPointerException from the service start is logged, so a later line may
                // meet a null audioManager when it reads the ringer mode.
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // A running torch or SOS light service is sent "Turn Off" when any phone state
            // arrives. Failures are only logged, so the call handling below still runs.
            try {

                if (isServiceRunning((DalbelixMyTorchLightServiceControler.class), context))
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        context.startForegroundService(new Intent(context, DalbelixMyTorchLightServiceControler.class).setAction("Turn Off"));
                    }
                    else {
                        context.startService(new Intent(context,DalbelixMyTorchLightServiceControler.class).setAction("Turn Off"));
                    }
                }
                if (isServiceRunning(DalbelixSOSLight_Service.class, context))
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        context.startForegroundService(new Intent(context, DalbelixSOSLight_Service.class).setAction("Turn Off"));
                    }
                    else {
                        context.startService(new Intent(context,DalbelixSOSLight_Service.class).setAction("Turn Off"));
                    }
                }
            }  catch (Exception e) {
                e.printStackTrace();
            }

            // The state extra is compared without regard to case against the three
            // TelephonyManager state strings. A state matching none of them does nothing past this
            // point.
            if (phoneState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {

                // Only the first RINGING of a call passes. busy stays true until an OFFHOOK or
                // IDLE broadcast clears it.
                if (!busy) {
                    busy = true;

                    initialState = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    {
                        handleRinging(context);
                    } else {

                        // Below P the number comes straight from the broadcast extra.
                        incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        Log.d("CallServiceTesting" , "Android 8");
                        // Posts a panel-state event to EventBus subscribers before any calling
                        // screen is scheduled.
                        DalbelixGifModel customisedCallerPanel = new DalbelixGifModel();
                        customisedCallerPanel.setCheckboxChecked(true);
                        customisedCallerPanel.setActive(false);
                        customisedCallerPanel.setActivityShouldFinish(true);
                        EventBus.getDefault().post(customisedCallerPanel);
                        try {
                            if (!offHook) {
                                announcing = true;
                                // The custom calling screen needs both the caller feature and the
                                // color-call feature enabled.
                                if (stateProvider.get().isCallerEnabled() && stateProvider.get().isColorCallEnabled()) {
                                    String number = incomingNumber;
                                    String name = number;
                                    // Without READ_CONTACTS the name stays equal to the number, so
                                    // no callingName extra is added. With the permission, an
                                    // unknown number comes back as "Unknown Number". For example,
                                    // "5551234" not in contacts gives name "Unknown Number", which
                                    // differs from the number, so that text is sent as
                                    // callingName.
                                    if (hasContactsPermission(context)) {
                                        name = getContactName(context, number);
                                    }
                                    Intent callingScreenIntent = new Intent(context, DalbelixCustCallingScreen.class);
                                    // NEW_TASK is required to start an activity from a receiver's
                                    // context. CLEAR_TOP reuses an existing instance of the
                                    // calling screen.
                                    callingScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    callingScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    callingScreenIntent.putExtra("callingNumber", number);
                                    if (!name.equals(number)) {
                                        callingScreenIntent.putExtra("callingName", name);
                                    }
                                    // Show the calling screen shortly after ringing, unless the call was picked up meanwhile
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs 850 ms after RINGING. If an OFFHOOK broadcast
                                            // arrived in between, the static offHook is true and
                                            // the screen is not started for an answered call.
                                            if (!offHook) {
                                                offHook = false;
                                                Log.i("checkHook", "run:isAlreadyAttend " + alreadyAttended);
                                                if (!alreadyAttended) {
                                                    context.startActivity(callingScreenIntent);
                                                    alreadyAttended = false;
                                                }

                                            }
                                        }
                                    }, 850);
                                }
                            }

                            // The "call" preference gates the whole announcer part. The calling
                            // screen above does not depend on it.
                            if (callPrefs.getBoolean("call", false)) {
                                // "incoming_number" is the value of
                                // TelephonyManager.EXTRA_INCOMING_NUMBER. Without it, the else
                                // branch only sends "stopServ".
                                if (intent.hasExtra("incoming_number")) {
                                    // For an empty number nothing is started or stopped, and
                                    // serviceActive is left unchanged.
                                    if (incomingNumber.isEmpty()) // Check if number is unknown
                                    {
                                        Log.i("onReceive", "onReceive: empty number");
                                    } else {
                                        // AnnouncerList selects the filter. 0 announces every
                                        // caller, 1 announces only numbers in AnnouncerDatabase,
                                        // and 2 announces only numbers missing from contacts.
                                        switch (callPrefs.getInt("AnnouncerList", 0)) {
                                            case 0:
                                                Log.i("contactExists", "contactExists: 0");
                                                shouldAnnounce = true;
                                                break;
                                            case 1:
                                                Log.i("contactExists", "contactExists: 1");
                                                // Only announce numbers stored in the announcer database
                                                final AnnouncerDatabase announcerDb = new AnnouncerDatabase(context);
                                                if (!incomingNumber.isEmpty()) {
                                                    // Three lookups are tried: the raw number, its
                                                    // formatted form, and a suffix match on everything
                                                    // after the first four characters. For example,
                                                    // "+15551234" is checked as suffix "51234". A number
                                                    // of four characters or fewer has no such suffix,
                                                    // so it needs an exact match.
                                                    shouldAnnounce = announcerDb.contains(incomingNumber) || (announcerDb.contains(PhoneNumberUtils.formatNumber(incomingNumber))) || (incomingNumber.length() > 4 && announcerDb.containsSuffix(incomingNumber.substring(4)));
                                                }
                                                break;
                                            case 2: // only announce numbers that are not in contacts
                                                Log.i("contactExists", "contactExists: 2");

                                                // Without READ_CONTACTS, mode 2 cannot tell
                                                // strangers from contacts and announces nobody.
                                                if(hasContactsPermission(context))
                                                {
                                                    if (!contactExists(context, incomingNumber))
                                                    {
                                                    // if the number is a stranger
                                                        shouldAnnounce = true;
                                                    }

                                                    // if the number is already in contact list
                                                    else {
                                                        shouldAnnounce = false;
                                                    }
                                                }
                                                else
                                                {
                                                    shouldAnnounce = false;
                                                }
                                        }
                                        // Each path that starts "mainServ" sets serviceActive to
                                        // true and then returns, which skips the reset at the end
                                        // of this block. The paths that end in break reach that
                                        // reset and leave serviceActive false. For example,
                                        // VIBRATE with AnnouncewhileVibrateMode off sends
                                        // "stopServ", breaks, and clears serviceActive.
                                        if (shouldAnnounce) {
                                            Log.i("SendBroadcast2Normal", "Sent2 sfss aaaaaa");
                                            // NORMAL announces unconditionally. SILENT and VIBRATE
                                            // announce only when their matching preference is on.
                                            switch (audioManager.getRingerMode()) {
                                                case AudioManager.RINGER_MODE_SILENT:
                                                    if (callPrefs.getBoolean("AnnouncewhileSilentMode", false)) {
                                                        if (callPrefs.getBoolean("AnnouncewhileSilentMode", false)) {
                                                            DalbelixCallService.serviceActive = true;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("mainServ"));
                                                            } else {
                                                                context.startService(new Intent(context, DalbelixCallService.class).setAction("mainServ"));
                                                            }
                                                            Log.e("Send Broadcast2 silent", "Sent2");
                                                            return;
                                                        } else {
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                            } else {
                                                                context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                            }
                                                        }
                                                    } else
                                                        return;
                                                    break;

                                                case AudioManager.RINGER_MODE_NORMAL:
                                                    DalbelixCallService.serviceActive = true;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("mainServ"));
                                                    } else {
                                                        context.startService(new Intent(context, DalbelixCallService.class).setAction("mainServ"));
                                                    }
                                                    Log.i("SendBroadcast2Normal", "Sent2 sfss");
                                                    return;

                                                case AudioManager.RINGER_MODE_VIBRATE:
                                                    if (callPrefs.getBoolean("AnnouncewhileVibrateMode", false)) {
                                                        DalbelixCallService.serviceActive = true;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("mainServ"));
                                                        } else {
                                                            context.startService(new Intent(context, DalbelixCallService.class).setAction("mainServ"));
                                                        }
                                                        Log.e("Send Broadcast2 vibrate", "Sent2");
                                                        return;
                                                    } else {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                        } else {
                                                            context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                        }
                                                    }
                                                    break;

                                                // Any other ringer mode returns before serviceActive
                                                // is touched.
                                                default:
                                                    return;
                                            }
                                        } else {
                                            // A caller the list leaves out is not announced: every
                                            // mode that would start "mainServ" sends "stopServ".
                                            switch (audioManager.getRingerMode()) {
                                                case AudioManager.RINGER_MODE_SILENT:
                                                    if (callPrefs.getBoolean("AnnouncewhileSilentMode", false)) {
                                                        if (callPrefs.getBoolean("AnnouncewhileSilentMode", false)) {
                                                            DalbelixCallService.serviceActive = false;
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                            } else {
                                                                context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                            }
                                                            Log.e("Send Broadcast2 silent", "Sent2");
                                                            return;
                                                        } else {
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                            } else {
                                                                context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                            }
                                                        }
                                                    } else
                                                        return;
                                                    break;

                                                case AudioManager.RINGER_MODE_NORMAL:
                                                    DalbelixCallService.serviceActive = false;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                    } else {
                                                        context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                    }
                                                    Log.i("SendBroadcast2Normal", "Sent2 sfss");
                                                    return;

                                                case AudioManager.RINGER_MODE_VIBRATE:
                                                    if (callPrefs.getBoolean("AnnouncewhileVibrateMode", false)) {
                                                        DalbelixCallService.serviceActive = false;
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                        } else {
                                                            context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                        }
                                                        Log.e("Send Broadcast2 vibrate", "Sent2");
                                                        return;
                                                    } else {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                            context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                        } else {
                                                            context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                                        }
                                                    }
                                                    break;

                                                default:
                                                    return;
                                            }
                                        }
                                        // Reached only by the cases that break out of the
                                        // ringer-mode switch.
                                        DalbelixCallService.serviceActive = false;
                                    }
                                } else {

                                    // A missing number extra while "call" is on still sends
                                    // "stopServ" to the call service.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                    } else {
                                        context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }


            } else if (phoneState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // Clearing busy here lets the next RINGING be processed.
                busy = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    handleOffHook(context);
                } else {
                    // offHook is what the delayed calling-screen runnable checks. Setting it here
                    // keeps that runnable from opening the screen after the call is answered.
                    offHook = true;
                    offHookHandled = true;

                    if (handler != null) {
                        Log.i("checkHook", "onCallStateChanged: shkrrrrr ");
                        handler.removeCallbacks(null);
                        handler.removeCallbacksAndMessages(null);

                        handler = null;
                    }
                    //sending "off" to parameter to custom class
                    DalbelixGifModel customisedCallerPanel = new DalbelixGifModel();
                    customisedCallerPanel.setActive(true);
                    customisedCallerPanel.setActivityShouldFinish(true);
                    EventBus.getDefault().post(customisedCallerPanel);

                    // Both branches set serviceActive to false and send "stopServ". On O up to P-1
                    // the command is sent only if DalbelixCallService is running. Below O, a null
                    // number also requires the service to be running, while a known number sends
                    // the command regardless.
                    if (callPrefs.getBoolean("call", false)) {
                        if (incomingNumber == null) {
                            DalbelixCallService.serviceActive = false;

                            if (isServiceRunning(DalbelixCallService.class, context)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                                    {
                                        if (isServiceRunning(DalbelixCallService.class, context))
                                        {
                                            context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                        }
                                    }
                                } else {
                                    context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                }
                            }
                        } else {
                            DalbelixCallService.serviceActive = false;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                                {
                                    if (isServiceRunning(DalbelixCallService.class, context))
                                    {
                                        context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                    }
                                }
                            } else {
                                context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                            }
                        }
                    }
                }

            } else if (phoneState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                // IDLE also clears busy so the next call's RINGING is accepted.
                busy = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    handleIdle(context);
                } else {
                    // Same stop rules as the OFFHOOK branch: serviceActive is cleared and
                    // "stopServ" is sent, with a running-service check on O up to P-1.
                    if (callPrefs.getBoolean("call", false)) {
                        String number = incomingNumber;
                        DalbelixCallService.serviceActive = false;
                        if (number == null) {
                            if (isServiceRunning(DalbelixCallService.class, context)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                                    {
                                        context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                    }
                                } else {
                                    context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                }
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                                {
                                if (isServiceRunning(DalbelixCallService.class, context))
                                {
                                    context.startForegroundService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));
                                }
                                }
                            } else {
                                context.startService(new Intent(context, DalbelixCallService.class).setAction("stopServ"));

                            }
                        }
                    }

                    Log.i("checkHookNow", "onCallStateChanged: idleeeee" + announcing);

                    // When both features are on, the IDLE state resets alreadyAttended, posts a
                    // panel event that asks not to finish, and sends an implicit broadcast with
                    // action "avengers" and extra flashAven=finish to receivers of that action.
                    if (stateProvider.get().isCallerEnabled() && stateProvider.get().isColorCallEnabled()) {
                        alreadyAttended = false;
                        //sending "off" to parameter to custom class
                        DalbelixGifModel customisedCallerPanel = new DalbelixGifModel();
                        customisedCallerPanel.setCheckboxChecked(false);
                        customisedCallerPanel.setActive(true);
                        customisedCallerPanel.setActivityShouldFinish(false);
                        EventBus.getDefault().post(customisedCallerPanel);

                        Intent finishIntent = new Intent("avengers");
                        finishIntent.putExtra("flashAven", "finish");
                        context.sendBroadcast(finishIntent);
                    }

                        announcing = false;


                    // Resetting these flags on IDLE means the next call's RINGING and OFFHOOK
                    // start from a clean state.
                    offHook = false;
                    offHookHandled = false;
                }

            }
        }

    }

    private boolean hasContactsPermission(Context context){
        // Runtime permission check. Callers fall back to treating the number as its own name, or
        // as not a contact, when it returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Queries the PhoneLookup filter URI for the number and returns true as soon as a first row
     * exists. A null cursor, an empty result or any exception returns false. The cursor is closed
     * in the finally block on every path after the query.
     */
    private boolean contactExists(Context context, String number) {
        try {
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = {PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME};
            Cursor cur = context.getContentResolver().query(lookupUri, projection, null, null, null);
            try {
                if (cur != null && cur.moveToFirst()) {
                    Log.i("contactExists", "contactExists: true");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null) cur.close();
            }
        } catch (Exception e){ e.printStackTrace(); }
        Log.i("contactExists", "contactExists: false");
        return false;
    }

    //Checking Background Service is Running Or Not
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Handles RINGING from Android P on. The number is taken from
     * MyCallScreeningService_Dalbelix.lastCallerId, and a null or empty value means nothing is
     * started.
     */
    private void handleRinging(Context appContext)
    {
        // ringing marks that this call rang, which handleOffHook needs before it stops anything.
        // offHookHandled is cleared so a later IDLE without OFFHOOK runs the stop path.
        busy = true;
        ringing = true;
        offHookHandled = false;
        initialState = false;
        Log.d("TestingTTS", "isEnabled : " + callPrefs.getBoolean("call", false));
        // The screening service's static value is the only number source on P and later. A null or
        // empty value leaves the flags above set and starts nothing.
        callerNumber = MyCallScreeningService_Dalbelix.lastCallerId;
        if (callerNumber != null)
        {
            try
            {
                if(!callerNumber.equals(""))
                {
                    if(isServiceRunning(SMSAnnouncer_Service.class, appContext))
                    {
                        // While SMSAnnouncer_Service is running, "isEnabled" is written false
                        // during the call. handleIdle writes it back to true when any message or
                        // battery announcement preference is on.
                        prefsWriter.edit().putBoolean("isEnabled", false).apply();
                    }

                    // An enabled feature starts ForeGroundStarter with start=true. Otherwise, if
                    // "call" is set, TTS_Service is started with the number and the saved prefix.
                    if(stateProvider.get().isColorCallEnabled())
                    {
                        String name = callerNumber;
                        // getContactName returns the number itself only when the resolver yields
                        // no cursor. A missing contact, or a lookup that throws, gives "Unknown
                        // Number", which then goes out as callingName.
                        name = getContactName(appContext, callerNumber);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        {
                            Intent foreGroundStarterIntent = new Intent(appContext, ForeGroundStarter.class);
                            foreGroundStarterIntent.putExtra("start", true);
                            foreGroundStarterIntent.putExtra("callingNumber", callerNumber);
                            if (!name.equals(callerNumber))
                            {
                                foreGroundStarterIntent.putExtra("callingName", name);
                            }
                            appContext.startForegroundService(foreGroundStarterIntent);
                        }
                    }
                    else
                    {
                        if (callPrefs.getBoolean("call", false))
                        {
                            Intent ttsIntent = new Intent(appContext, TTS_Service.class);
                            ttsIntent.putExtra("number", callerNumber);
                            ttsIntent.putExtra("start", true);
                            // The prefix is passed with the number, and an unset preference sends
                            // an empty string.
                            ttsIntent.putExtra("prefixText", callPrefs.getString("prefixText", ""));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            {
                                appContext.startForegroundService(ttsIntent);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }


    }

    /**
     * Runs on OFFHOOK from P on. The flags are set first so handleIdle skips its stop path for an
     * answered call.
     */
    private void handleOffHook(Context appContext)
    {

        offHook = true;
        offHookHandled = true;

        callerNumber = MyCallScreeningService_Dalbelix.lastCallerId;
        if (callerNumber != null)
        {
            try
            {
                if(!callerNumber.equals(""))
                {

                    if(isServiceRunning(SMSAnnouncer_Service.class, appContext))
                    {
                        prefsWriter.edit().putBoolean("isEnabled", false).apply();
                    }

                    // An outgoing call reaches OFFHOOK without RINGING, so ringing is false and
                    // neither ForeGroundStarter nor TTS_Service is told to stop.
                    if (ringing)
                    {
                        // ForeGroundStarter receives start=false when the color call is enabled.
                        // Otherwise TTS_Service receives the number with start=false, if "call" is
                        // on.
                        if (stateProvider.get().isColorCallEnabled())
                        {
                            busy = false;
                            DalbelixGifModel customisedCallerPanel = new DalbelixGifModel();
                            customisedCallerPanel.setCheckboxChecked(false);
                            customisedCallerPanel.setActive(true);
                            EventBus.getDefault().post(customisedCallerPanel);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            {
                                Intent foreGroundStarterIntent = new Intent(appContext, ForeGroundStarter.class);
                                foreGroundStarterIntent.putExtra("start", false);
                                appContext.startForegroundService(foreGroundStarterIntent);
                            }
                            Log.d("callTest", "Interface IDLE Line check");
                        }
                        else
                        {
                            if (callPrefs.getBoolean("call", false))
                            {
                                Intent ttsIntent = new Intent(appContext, TTS_Service.class);
                                ttsIntent.putExtra("number", callerNumber);
                                ttsIntent.putExtra("start", false);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                {
                                    appContext.startForegroundService(ttsIntent);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Sending Off Hook to Flash Activity
        DalbelixGifModel customisedCallerPanel = new DalbelixGifModel();
        // This event is posted even when no number was found, so subscribers learn of OFFHOOK for
        // unknown callers too.
        customisedCallerPanel.setActive(true);
        customisedCallerPanel.setActivityShouldFinish(true);
        EventBus.getDefault().post(customisedCallerPanel);
    }

    /**
     * Runs on IDLE from P on, and ends a call that was never answered, such as a missed or
     * rejected one.
     */
    private void handleIdle(Context appContext)
    {
        busy = false;

        callerNumber = MyCallScreeningService_Dalbelix.lastCallerId;
        if (callerNumber != null)
        {
            try
            {
                if(!callerNumber.equals(""))
                {
                    // If any of the five message or battery announcement preferences is on,
                    // "isEnabled" is restored to true after the call.
                    if (prefsWriter.getBoolean("whatsAppSenderName", false) || prefsWriter.getBoolean("whatsAppMessageContent", false)
                            || prefsWriter.getBoolean("sms", false) || prefsWriter.getBoolean("smscontent", false) || prefsWriter.getBoolean("isBatteryAnnounce", false))
                    {
                        prefsWriter.edit().putBoolean("isEnabled", true).apply();
                    }

                    // Skipped when handleOffHook already sent the stop commands for an answered
                    // call.
                    if (!offHookHandled)
                    {

                        if (stateProvider.get().isColorCallEnabled())
                        {
                            busy = false;
                            DalbelixGifModel customisedCallerPanel = new DalbelixGifModel();
                            customisedCallerPanel.setCheckboxChecked(false);
                            customisedCallerPanel.setActive(true);
                            EventBus.getDefault().post(customisedCallerPanel);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            {
                                // Unlike handleOffHook, the stop intents here go out only when the
                                // target service is already running.
                                if(isServiceRunning(ForeGroundStarter.class, appContext))
                                {
                                    Intent foreGroundStarterIntent = new Intent(appContext, ForeGroundStarter.class);
                                    foreGroundStarterIntent.putExtra("start", false);
                                    appContext.startForegroundService(foreGroundStarterIntent);
                                }
                            }
                        }
                        else
                        {
                            if (callPrefs.getBoolean("call", false))
                            {
                                if(isServiceRunning(TTS_Service.class, appContext))
                                {
                                    Intent ttsIntent = new Intent(appContext, TTS_Service.class);
                                    ttsIntent.putExtra("number", callerNumber);
                                    ttsIntent.putExtra("start", false);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    {
                                        appContext.startForegroundService(ttsIntent);
                                    }
                                }
                            }
                        }
                    }

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // These resets run even when no number was available, so every IDLE leaves ringing,
        // offHookHandled and alreadyAttended false and callerNumber empty.
        offHookHandled = false;

        ringing = false;
        alreadyAttended = false;
        callerNumber ="";
    }

    /**
     * Looks up the display name of the first contact matching the number through PhoneLookup. It
     * returns the number itself when the resolver gives no cursor, and "Unknown Number" when no
     * row matches or the query throws, for example without READ_CONTACTS. It therefore does not
     * return null.
     */
    public String getContactName(Context context, String phoneNumber) {
        String contactName = null;
        try {
            Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                null, null, null);

            if (cursor == null) {
                return phoneNumber;
            } else if (cursor.moveToFirst()) {
                // getColumnIndex is applied to the DISPLAY_NAME column named in the projection
                // above.
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactName != null ? contactName : "Unknown Number";
    }
}
