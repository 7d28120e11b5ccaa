// Stand-in for Google Mobile Ads' LoadAdError (the ads SDK is not served).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /**
     * Takes only a message here, whereas the real class also carries a code and a domain.
     */
    public LoadAdError(String message) {
        super(message);
    }

    /** The only answer this stand-in gives: no ad to fill the request. */
    static LoadAdError noFill() {
        return new LoadAdError("No fill.");
    }
}
