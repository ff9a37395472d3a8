/*
 * Stand-in for NativeTemplateStyle of Google's native ads templates, which no registry serves:
 * the look a TemplateView takes (here only its main background).
 */
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

public class NativeTemplateStyle {
    ColorDrawable mainBackground;

    public static class Builder {
        private final NativeTemplateStyle style = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable background) {
            style.mainBackground = background;
            return this;
        }

        public NativeTemplateStyle build() {
            return style;
        }
    }
}
