// Stand-in for the native-templates sample module's style class (published nowhere): a style that
// a TemplateView takes.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {
    public static class Builder {
        /**
         * Drops the color in this stub, whereas the real builder keeps it for the template.
         */
        public Builder withMainBackgroundColor(ColorDrawable mainBackgroundColor) {
            return this;
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
