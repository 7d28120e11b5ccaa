// Stand-in for Google Mobile Ads' AdLoader (the ads SDK is not served). It never fills: every load
// fails with a no-fill LoadAdError, delivered on the main thread, so the app's no-ad branch runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final AdListener listener;

    private AdLoader(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the request and always reports no fill, whereas the real loader fetches an ad.
     */
    public void loadAd(AdRequest request) {
        failOnMainThread(listener);
    }

    /** Hands a no-fill error to the listener on the main thread; shared with the interstitial stand-in. */
    public static void failOnMainThread(AdListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(LoadAdError.noFill()));
        }
    }

    public static class Builder {
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
        }

        /**
         * Drops the listener, so onNativeAdLoaded is never called in this stub.
         */
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
