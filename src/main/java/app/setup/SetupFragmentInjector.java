/*
 * Gives a SetupFragment the shared CallerData provider when DaggerAppComponent injects it.
 */
package app.setup;

import data.CallerData;
import di.LazyProvider;

/**
 * Lives in the fragment's package because callerDataProvider is package-private.
 */
public final class SetupFragmentInjector {
    public static void injectCallerDataProvider(SetupFragment fragment, LazyProvider<CallerData> callerDataProvider) {
        fragment.callerDataProvider = callerDataProvider;
    }
}
