package component;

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

    // Announcer settings screens

    // Colour call screens

    // Home and start
}
