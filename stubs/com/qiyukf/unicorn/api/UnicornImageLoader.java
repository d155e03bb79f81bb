// Stand-in for the Qiyu customer-service SDK's image loader hook (the app's core.GlideImageLoader
// implements it). Written from the app's calls; nothing leaves this machine.
package com.qiyukf.unicorn.api;

public interface UnicornImageLoader {
    void loadImage(String uri, int width, int height, ImageLoaderListener listener);
}
