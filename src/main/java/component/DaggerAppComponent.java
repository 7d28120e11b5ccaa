/*
 * Implements AppComponent by hand: the constructor wraps the two modules in lazy providers, and
 * every inject method passes the shared callerDataProvider to a static injector class in the
 * target's package, which writes the package-private field. DalbelixGetAllContacts also receives
 * the Context provider. The context is only created on the first get() of either provider, and
 * CallerData is built from that context.
 */
package component;

import android.content.Context;

import app.gallery.CustomGifFragment;
import app.gallery.CustomGifFragmentInjector;
import app.setup.SetupFragment;
import app.setup.SetupFragmentInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.MainActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.MainActivityInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.DalbelixIncomingCallReceiver;
import com.dalbelix.callername.sms.announcer.callerid.free.callReceivers_dalbelix.StateProviderInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.ForeGroundStarter;
import com.dalbelix.callername.sms.announcer.callerid.free.callServices_dalbelix.ForegroundStarterHelper;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColor;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.ActivityMainColorInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.CustImageListInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustCallingScreen;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustCallingScreenInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixCustImageList;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDownloadGifActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixGetAllContacts;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixSelectedThemes;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DownloadGifActivityInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.GetAllContactsInjector;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.MainActivityCall;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.MainActivityCallInjector;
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
    /**
     * Resolves through AppModule.provideContext; the CallerData provider also pulls from it on
     * first use.
     */
    private final LazyProvider<Context> contextProvider;
    private final LazyProvider<CallerData> callerDataProvider;

    private DaggerAppComponent(Builder builder) {
        // A bound method reference checks appModule for null right here, so appModule must be set
        // on the builder before build(), or construction throws NullPointerException.
        contextProvider = new LazyProvider<>(builder.appModule::provideContext);
        // The lambda reads builder.dataModule only when first resolved, so a missing dataModule
        // fails at the first get(), not at build().
        callerDataProvider = new LazyProvider<>(() -> builder.dataModule.provideCallerData(contextProvider.get()));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public LazyProvider<CallerData> callerDataProvider() {
        // Returns the field itself, so direct callers and injected classes share one provider.
        return callerDataProvider;
    }

    @Override
    public void inject(DalbelixNotificationListnerService service) {
        NotificationListenerSetter.injectSettingsProvider(service, callerDataProvider);
    }

    @Override
    public void inject(ForeGroundStarter service) {
        ForegroundStarterHelper.injectCallerData(service, callerDataProvider);
    }

    @Override
    public void injectReceiver(DalbelixIncomingCallReceiver receiver) {
        StateProviderInjector.injectStateProvider(receiver, callerDataProvider);
    }

    @Override
    public void inject(DalbelixCustCallingScreen activity) {
        DalbelixCustCallingScreenInjector.inject(activity, callerDataProvider);
    }

    @Override
    public void inject(ActivityMainColor activity) {
        ActivityMainColorInjector.inject(activity, callerDataProvider);
    }

    @Override
    public void inject(CustomGifFragment fragment) {
        CustomGifFragmentInjector.injectGifStore(fragment, callerDataProvider);
    }

    @Override
    public void inject(MainActivityCall activity) {
        MainActivityCallInjector.inject(activity, callerDataProvider);
    }

    @Override
    public void inject(DalbelixDownloadGifActivity activity) {
        DownloadGifActivityInjector.injectThemeStore(activity, callerDataProvider);
    }

    @Override
    public void inject(DalbelixGetAllContacts activity) {
        // This activity is the only one also given the Context provider; it needs both calls.
        GetAllContactsInjector.injectCallerDataProvider(activity, callerDataProvider);
        GetAllContactsInjector.injectContext(activity, contextProvider);
    }

    @Override
    public void inject(DalbelixCustImageList activity) {
        CustImageListInjector.injectCallerDataProvider(activity, callerDataProvider);
    }

    @Override
    public void inject(DalbelixSelectedThemes activity) {
        // DalbelixSelectedThemes has no injected field.
    }

    @Override
    public void inject(MainActivity activity) {
        MainActivityInjector.injectCallerDataProvider(activity, callerDataProvider);
    }

    @Override
    public void inject(SetupFragment fragment) {
        SetupFragmentInjector.injectCallerDataProvider(fragment, callerDataProvider);
    }

    /**
     * Setters return the builder for chaining; each build() makes a new component with its own
     * providers, so two built components never share a CallerData.
     */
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
