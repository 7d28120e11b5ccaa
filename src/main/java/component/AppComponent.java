package component;

import app.setup.SetupFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.MainActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixNotificationListnerService;

import data.CallerData;
import di.LazyProvider;

/**
 * Hands the app-wide objects to the classes that need them, through their injector classes.
 */
public interface AppComponent {
    LazyProvider<CallerData> callerDataProvider();

    // Message and battery announcers
    void inject(DalbelixNotificationListnerService service);

    // Incoming calls
    void inject(com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.ForeGroundStarter service);

    void injectReceiver(com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.DalbelixIncomingCallReceiver receiver);

    void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustCallingScreen activity);

    // Announcer settings screens

    // Colour call screens
    void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColor activity);

    void inject(app.gallery.CustomGifFragment fragment);

    void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.MainActivityCall activity);

    void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDownloadGifActivity activity);

    void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixGetAllContacts activity);

    void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustImageList activity);

    void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixSelectedThemes activity);

    // Home and start
    void inject(MainActivity activity);

    void inject(SetupFragment fragment);
}
