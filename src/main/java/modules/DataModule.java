/*
 * Each call builds a fresh CallerData over the given context; none is cached.
 */
package modules;

import android.content.Context;

import data.CallerData;

/**
 * Provides the app's settings store.
 */
public class DataModule {
    public CallerData provideCallerData(Context context) {
        return new CallerData(context);
    }
}
