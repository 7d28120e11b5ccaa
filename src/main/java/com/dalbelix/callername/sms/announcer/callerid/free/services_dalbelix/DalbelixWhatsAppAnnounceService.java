/*
 * Announces WhatsApp notifications aloud through text-to-speech. handleNotification keeps only
 * notifications from com.whatsapp with non-empty ticker text and counts them in messageCount. On
 * the first one since the last reset, it stores the text in pendingText and builds a TextToSpeech
 * engine with this service as its init listener. When the engine is ready, onInit picks the
 * language, checks the ringer mode against the preferences and calls speak, which trims the text
 * and chooses a phrase. onUtteranceCompleted then clears the count and pending text and shuts the
 * engine down, so the next notification starts a fresh engine.
 */
package com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import shared.DebugConstants;
import state.ServiceReadyState;

public class DalbelixWhatsAppAnnounceService extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    /**
     * Set in handleNotification; onInit uses it to read and set the media volume in silent mode.
     */
    AudioManager audioManager;
    /**
     * Ticker text waiting for the engine to be ready; set when messageCount reaches 1 and cleared
     * to null by onUtteranceCompleted.
     */
    public String pendingText;
    /**
     * The SpeakCallerName preferences, loaded in handleNotification and read by onInit and speak,
     * so handleNotification has to run before either.
     */
    private SharedPreferences preferences;
    private TextToSpeech textToSpeech;
    /**
     * Gates the reset in onUtteranceCompleted; the shown code only ever sets it to true.
     */
    boolean canReset = true;
    boolean enabled = true;
    int startCount = 0;
    /**
     * WhatsApp notifications seen since the last reset. Only the one that brings it to 1 builds an
     * engine, so notifications arriving while one is pending are counted but not spoken.
     */
    public int messageCount=0;

    /**
     * Ringer mode captured when the notification arrived and checked later in onInit.
     */
    int ringerMode;

    /**
     * Needs ServiceReadyState.ready, which onInit sets before calling here; otherwise it returns
     * without queuing anything. Missed calls and other call texts use the utterance id
     * stringIdDouble, and messages use stringId.
     */
    private void speak(String txt) {
        if (!ServiceReadyState.ready.get()) {
            return;
        }Log.d("WhatsappTesting","inside Speak");
        HashMap<String, String> speakParam = new HashMap<>();
        speakParam.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
        HashMap<String, String> speakParamDouble = new HashMap<>();
        speakParamDouble.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringIdDouble");
        boolean callLog = false;
        boolean message = false;
        int queued = TextToSpeech.ERROR;
        // Example: "Message from Bob Stone" becomes "bob stone". A number also loses its spaces, so
        // "Message from +1 555 0100" becomes "+15550100".
        if (txt != null && txt.length() > 0 && !txt.contains("call")) {
            txt = txt.toLowerCase().replace("message from", "").trim();
            message = true;
        } else if (txt != null && txt.length() > 0 && txt.toLowerCase().contains("missed")) {
            // Reached only for text containing call. With missed, the prefix is stripped and the
            // text is treated as a missed call, so "Missed call from Ann" becomes "ann".
            txt = txt.toLowerCase().replace("missed call from", "").trim();
            callLog = true;
        } else
            Log.i("checkNum", "speakWhatsApp:founddddd " + txt);
        // A name keeps its spaces, because spaces are dropped only when the spaceless result is a
        // phone number.
        if (txt != null && PhoneNumberUtils.isGlobalPhoneNumber(txt.replace(" ", ""))) txt = txt.replace(" ", "");
        if (PhoneNumberUtils.isGlobalPhoneNumber(txt)) {
            Log.i("WhatsappTesting", "speakWhatsApp: inside" + txt);
            // numbers are spaced out so they are read digit by digit
            if (callLog) {
                // A missed call from a number is spoken only with whatsAppMessageContent on, and a
                // message from a number only with whatsAppSenderName on.
                if (preferences.getBoolean("whatsAppMessageContent", false)) {
                    // replace("", " ") puts a space before and after every character, so
                    // "+15550100" becomes " + 1 5 5 5 0 1 0 0 "; that leading space separates the
                    // digits from the phrase.
                    queued = textToSpeech.speak("You have a new whatsApp missed call from" + txt.replace("", " "), TextToSpeech.QUEUE_FLUSH, speakParamDouble);
                }
            } else {
                if (preferences.getBoolean("whatsAppSenderName", false)) {
                    if (txt != null) {
                        queued = textToSpeech.speak(("You have a new whatsApp Message from") + txt.replace("", " "), TextToSpeech.QUEUE_FLUSH, speakParam);
                    }
                }
            }
        } else {
            // Messages from a named sender need whatsAppSenderName; everything else needs
            // whatsAppMessageContent.
            if (message) {
                if (preferences.getBoolean("whatsAppSenderName", false)) {
                    queued = textToSpeech.speak("You have a new whatsApp message from " + txt, TextToSpeech.QUEUE_FLUSH, speakParam);
                }
            } else {
                if (preferences.getBoolean("whatsAppMessageContent", false)) {
                    if (callLog) {
                        queued = textToSpeech.speak("You have a new whatsApp missed call from " + txt, TextToSpeech.QUEUE_FLUSH, speakParamDouble);

                    } else {
                        // Call text without missed keeps its original case, so "Incoming voice
                        // call" is spoken as "You have a new whatsApp Incoming voice call".
                        queued = textToSpeech.speak("You have a new whatsApp " + txt, TextToSpeech.QUEUE_FLUSH, speakParamDouble);
                    }
                }
            }
        }
        // With nothing queued no completion comes, so the count is reset and the engine freed here.
        if (queued != TextToSpeech.SUCCESS) onUtteranceCompleted(null);
    }


    /**
     * Runs once for each posted notification. The preferences and ringer mode are read again on
     * every call, so onInit sees the state from the latest notification. Any exception is printed
     * and the notification is dropped.
     */
    void handleNotification(Context context, StatusBarNotification sbn) {
        Log.d("WhatsappTesting","inside create");
        preferences = context.getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        Log.i("numberCheck", "createHuawSms:  huaweiiiiiiiiii dfdfdfdfdfdf ");
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();
        String packageName = sbn.getPackageName();
        try {
                if (packageName.equalsIgnoreCase("com.whatsapp")) {
                    Log.i("iaminn", "onNotificationPosted: createeeeee 1111 555");
                    if (sbn.getNotification() != null && sbn.getNotification().tickerText != null && sbn.getNotification().tickerText.toString().length() > 0) {
                        String tickerText = sbn.getNotification().tickerText.toString();
                        Log.i("iaminn", "onNotificationPosted: createeeeee 1111 555  firsttttt" + tickerText);
                        // Empty ticker text, or the bare word whatsapp, resets the count without
                        // speaking.
                        if (tickerText.length() > 0 && !tickerText.equalsIgnoreCase("whatsapp")) {
                            Log.i("iaminn", "onNotificationPosted: createeeeee insideee 222222" + messageCount);
                            preferences = context.getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
                            // These checks are case sensitive. When that kind of notice is off,
                            // the count drops to 0 and the increment below brings it to 1, so an
                            // engine is still built and speak decides later. Example: count 3, a
                            // Message ticker with whatsAppSenderName off gives 0, then 1.
                            if (tickerText.contains("Message")) {
                                if (!preferences.getBoolean("whatsAppSenderName", false))
                                    messageCount = 0;
                            }
                            if (tickerText.contains("call")) {
                                if (!preferences.getBoolean("whatsAppMessageContent", false))
                                    messageCount = 0;
                            }
                            messageCount++;
                          // Only the first notification since a reset builds an engine; onInit
                          // runs later, asynchronously, and reads pendingText.
                          if (messageCount == 1) {
                              pendingText = tickerText;
                              Log.i("iaminn", "onNotificationPosted:  Insideeeeeeeee ");
                              textToSpeech = new TextToSpeech(context, this);
                          }
                        } else {
                            messageCount = 0;
                        }
                    } else {
                        messageCount = 0;
                    }

                }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startCount = 0;
    }

    @Override
    public void onDestroy() {
        // Stops any speech and releases the engine when the service goes away.
        try {
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * Only runs on API 28 and below. On newer versions nothing is spoken from here. If the
     * language is missing or unsupported, nothing is spoken and the count is reset at once.
     */
    @Override
    public void onInit(int status) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (status == TextToSpeech.SUCCESS) {
                // The engine is ready, so the announcers may speak.
                ServiceReadyState.ready.set(true);
                Log.i("iaminn", "notiiiiiii  successss = succccccc " + pendingText);
                int res = 0;
                try {
                    if (preferences.getString("speakingLocale", "us") != null) {
                        String localeKey = preferences.getString("speakingLocale", "us");
                        if (localeKey != null) {
                            res = textToSpeech.setLanguage(localeFor(localeKey));
                        } else
                            res = textToSpeech.setLanguage(Locale.ENGLISH);
                    } else {
                        res = textToSpeech.setLanguage(Locale.ENGLISH);
                    }
                } catch (Exception e) {
                    // Any exception while reading the key or setting the language falls back to
                    // English.
                    res  =textToSpeech.setLanguage(Locale.ENGLISH);
                    e.printStackTrace();
                }
                int  finalRes = res;

                // Registered once the language is set, so the end of the utterance triggers the
                // reset in onUtteranceCompleted.
                textToSpeech.setOnUtteranceCompletedListener(this);

                if (finalRes == TextToSpeech.LANG_MISSING_DATA || finalRes == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Language data is missing or the language set is not supported.
                    onUtteranceCompleted(null);
                } else {
                    // With both announcement preferences off, nothing is spoken and no reset
                    // happens here.
                    if (preferences.getBoolean("whatsAppSenderName", false) || preferences.getBoolean("whatsAppMessageContent", false)) {
                        // Silent and vibrate modes each need their own opt-in preference,
                        // otherwise nothing is spoken and the count is reset at once.
                        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                            if (preferences.getBoolean("AnnouncewhileSilentModeWhats", false)) {
                                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                int mediavol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                // A non-zero media volume is written back unchanged. At zero it is
                                // raised to four below the maximum, so a maximum of 15 gives 11.
                                if (mediavol != 0) {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediavol, 0);
                                } else {
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max - 4, 0);
                                }
                                if (preferences.getBoolean("whatsAppSenderName", false) || preferences.getBoolean("whatsAppMessageContent", false))
                                    speak(pendingText);
                            } else
                                onUtteranceCompleted(null);
                        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                            if (preferences.getBoolean("AnnouncewhileVibrateModeWhats", false)) {
                                if (preferences.getBoolean("whatsAppSenderName", false) || preferences.getBoolean("whatsAppMessageContent", false))
                                    speak(pendingText);
                            } else
                                onUtteranceCompleted(null);
                        } else {
                            if (preferences.getBoolean("whatsAppSenderName", false) || preferences.getBoolean("whatsAppMessageContent", false))
                                speak(pendingText);
                        }
                        canReset = true;
                    }

                }
            }else if (status == TextToSpeech.ERROR)
                Log.i("iaminn", "notiiiiiii  successss = errrorrrrrrrrr "+ DebugConstants.errorInfo);
        }
    }

    /**
     * Maps the stored speakingLocale key to a Locale; any key not listed, such as es, gives
     * Locale.US.
     */
    private Locale localeFor(String key) {
        switch (key) {
            case "us":
                return Locale.US;
            case "fr":
                return Locale.FRANCE;
            case "it":
                return Locale.ITALY;
            case "de":
                return Locale.GERMANY;
            case "tr":
                return new Locale("tr");
            case "hi":
                return new Locale("hi");
            case "ja":
                return Locale.JAPAN;
            case "pt":
                return new Locale("pt");
            case "ru":
                return new Locale("ru");
            case "zh":
                return Locale.CHINA;
        }
        return Locale.US;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Log.i("inUttorance", "onUtteranceCompleted: yessssssss");
            if (canReset) {
                messageCount = 0;
                pendingText = null;
                try {
                    if (textToSpeech != null) {
                        textToSpeech.stop();
                        textToSpeech.shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
