package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * ImageLoader over a given bitmap cache, normally QuavaRenVolley.getSharedImageCache(), so every
 * loader of the process finds the images the others have already decoded.
 */
public class CacheImageLoader extends ImageLoader {

    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
