// Stands for GalleryFinal's theme settings: the title bar colour of the picker (and the status bar tint).
package cn.finalteam.galleryfinal;

import android.graphics.Color;

public class ThemeConfig {

    private final int titleBarBgColor;

    private ThemeConfig(Builder builder) {
        titleBarBgColor = builder.titleBarBgColor;
    }

    public int getTitleBarBgColor() {
        return titleBarBgColor;
    }

    public static class Builder {
        private int titleBarBgColor = Color.DKGRAY;

        public Builder setTitleBarBgColor(int color) {
            titleBarBgColor = color;
            return this;
        }

        public ThemeConfig build() {
            return new ThemeConfig(this);
        }
    }
}
