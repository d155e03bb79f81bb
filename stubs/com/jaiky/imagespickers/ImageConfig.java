// Stand-in for the image picker library: the picker settings made by ImageConfig.Builder, as plain data.
// The stand-in picker has no camera and no cropper, so showCamera, crop and filePath are kept but unused.
package com.jaiky.imagespickers;

import java.io.Serializable;

/**
 * Picker settings filled in by Builder, which changes the one instance its constructor makes;
 * build returns that same instance, so later Builder calls still change it. Defaults:
 * multi-select, at most 9 images.
 */
public class ImageConfig implements Serializable {
    final ImageLoader imageLoader;
    int steepToolBarColor, titleBgColor, titleSubmitTextColor, titleTextColor;
    boolean multiSelect = true, showCamera, crop;
    int maxSize = 9;
    int requestCode;
    String filePath;

    ImageConfig(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public static class Builder {
        private final ImageConfig config;

        public Builder(ImageLoader imageLoader) {
            config = new ImageConfig(imageLoader);
        }

        public Builder steepToolBarColor(int color) {
            config.steepToolBarColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            config.titleBgColor = color;
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            config.titleSubmitTextColor = color;
            return this;
        }

        public Builder titleTextColor(int color) {
            config.titleTextColor = color;
            return this;
        }

        public Builder singleSelect() {
            config.multiSelect = false;
            return this;
        }

        public Builder mutiSelect() {
            config.multiSelect = true;
            return this;
        }

        public Builder mutiSelectMaxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public Builder showCamera() {
            config.showCamera = true;
            return this;
        }

        public Builder filePath(String filePath) {
            config.filePath = filePath;
            return this;
        }

        public Builder crop() {
            config.crop = true;
            return this;
        }

        public Builder requestCode(int requestCode) {
            config.requestCode = requestCode;
            return this;
        }

        public ImageConfig build() {
            return config;
        }
    }
}
