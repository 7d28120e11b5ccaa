package component;

import app.setup.SetupFragment;
import com.dalbelix.callername.sms.announcer.callerid.free.MainActivity;
import data.CallerData;
import di.LazyProvider;

/**
 * Hands the app-wide objects to the classes that need them, through their injector classes.
 */
public interface AppComponent {
    LazyProvider<CallerData> callerDataProvider();

    // Message and battery announcers

    // Incoming calls

    // Announcer settings screens

    // Colour call screens

    // Home and start
    void inject(MainActivity activity);

    void inject(SetupFragment fragment);
}
