package component;

import android.content.Context;

import app.setup.SetupFragment;
import app.setup.SetupFragmentInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.MainActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.MainActivityInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.DalbelixNotificationListnerService;
import com.dalbelix.callername.sms.announcer.callerid.free.services_dalbelix.NotificationListenerSetter;

import data.CallerData;
import di.LazyProvider;
import modules.AppModule;
import modules.DataModule;

/**
 * The app's component, built once by DalbelixApp: one lazily made Context and one CallerData for
 * the whole process, handed on through the injector classes.
 */
public final class DaggerAppComponent implements AppComponent {
    private final LazyProvider<Context> contextProvider;
    private final LazyProvider<CallerData> callerDataProvider;

    private DaggerAppComponent(Builder builder) {
        contextProvider = new LazyProvider<>(builder.appModule::provideContext);
        callerDataProvider = new LazyProvider<>(() -> builder.dataModule.provideCallerData(contextProvider.get()));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public LazyProvider<CallerData> callerDataProvider() {
        return callerDataProvider;
    }

    // Message and battery announcers
    @Override
    public void inject(DalbelixNotificationListnerService service) {
        NotificationListenerSetter.setServiceCallback(service, callerDataProvider);
    }

    // Incoming calls
    @Override
    public void inject(com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.ForeGroundStarter service) {
        com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.ForegroundStarterHelper.setCallback(service, callerDataProvider);
    }

    @Override
    public void injectReceiver(com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.DalbelixIncomingCallReceiver receiver) {
        com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.StateProviderInjector.injectStateProvider(receiver, callerDataProvider);
    }

    @Override
    public void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustCallingScreen activity) {
        com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustCallingScreenInjector.inject(activity, callerDataProvider);
    }

    // Announcer settings screens

    // Colour call screens
    @Override
    public void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColor activity) {
        com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColorInjector.inject(activity, callerDataProvider);
    }

    @Override
    public void inject(app.gallery.CustomGifFragment fragment) {
        app.gallery.CustomGifFragmentInjector.injectGifStore(fragment, callerDataProvider);
    }

    @Override
    public void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.MainActivityCall activity) {
        com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.MainActivityCallInjector.inject(activity, callerDataProvider);
    }

    @Override
    public void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDownloadGifActivity activity) {
        com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DownloadGifActivityInjector.injectPresenter(activity, callerDataProvider);
    }

    @Override
    public void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixGetAllContacts activity) {
        com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.GetAllContactsInjector.injectPresenter(activity, callerDataProvider);
        com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.GetAllContactsInjector.injectContext(activity, contextProvider);
    }

    @Override
    public void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustImageList activity) {
        com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.CustImageListInjector.injectPresenter(activity, callerDataProvider);
    }

    @Override
    public void inject(com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixSelectedThemes activity) {
        // DalbelixSelectedThemes has no injected field.
    }

    // Home and start
    @Override
    public void inject(MainActivity activity) {
        MainActivityInjector.injectLaunchCounter(activity, callerDataProvider);
    }

    @Override
    public void inject(SetupFragment fragment) {
        SetupFragmentInjector.injectCallerDataProvider(fragment, callerDataProvider);
    }

    public static final class Builder {
        private AppModule appModule;
        private DataModule dataModule;

        public Builder appModule(AppModule appModule) {
            this.appModule = appModule;
            return this;
        }

        public Builder dataModule(DataModule dataModule) {
            this.dataModule = dataModule;
            return this;
        }

        public AppComponent build() {
            return new DaggerAppComponent(this);
        }
    }
}
