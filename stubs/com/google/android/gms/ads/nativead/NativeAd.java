// Stand-in for Google Mobile Ads' NativeAd (the ads SDK is not served): an ad that never loads here.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public void destroy() {
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
