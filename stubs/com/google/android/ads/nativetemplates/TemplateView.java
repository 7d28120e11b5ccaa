// Stand-in for the native-templates sample module's TemplateView (published nowhere): an empty view
// that takes a style and an ad, of which none ever fills here.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends LinearLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
    }

    /**
     * Does nothing in this stub, whereas the real view fills its layout from the ad.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
