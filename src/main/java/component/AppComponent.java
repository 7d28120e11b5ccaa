/*
 * Declares what the app's component can supply: one shared CallerData provider to read directly,
 * and an inject method for each class that needs fields set. Each class passes itself to its
 * method before using those fields, as DalbelixCustCallingScreen does at the start of onCreate.
 * DaggerAppComponent implements every method, leaving the DalbelixSelectedThemes one empty.
 */
package component;

import app.gallery.CustomGifFragment;
import app.setup.SetupFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.MainActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.DalbelixIncomingCallReceiver;
import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.ForeGroundStarter;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColor;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustCallingScreen;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustImageList;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDownloadGifActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixGetAllContacts;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixSelectedThemes;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.MainActivityCall;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixNotificationListnerService;
import data.CallerData;
import di.LazyProvider;

/**
 * Hands the app-wide objects to the classes that need them, through their injector classes.
 */
public interface AppComponent {
    /**
     * Gives the same provider that the inject methods hand out, for code such as ColorFragment
     * that reads settings without being injected.
     */
    LazyProvider<CallerData> callerDataProvider();

    void inject(DalbelixNotificationListnerService service);

    void inject(ForeGroundStarter service);

    /**
     * Named differently from the inject overloads but does the same job for the call receiver.
     */
    void injectReceiver(DalbelixIncomingCallReceiver receiver);

    void inject(DalbelixCustCallingScreen activity);

    void inject(ActivityMainColor activity);

    void inject(CustomGifFragment fragment);

    void inject(MainActivityCall activity);

    void inject(DalbelixDownloadGifActivity activity);

    void inject(DalbelixGetAllContacts activity);

    void inject(DalbelixCustImageList activity);

    void inject(DalbelixSelectedThemes activity);

    void inject(MainActivity activity);

    void inject(SetupFragment fragment);
}
