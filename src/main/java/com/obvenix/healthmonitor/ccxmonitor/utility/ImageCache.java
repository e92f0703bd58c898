package com.obvenix.healthmonitor.ccxmonitor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * A memory cache of bitmaps keyed by URL, sized in kilobytes.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    public ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap get(String url) {
        return mMemoryCache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
    }

    public void clear() {
        mMemoryCache.evictAll();
    }

    public static class ImageCacheParams {
        private int memCacheSize;

        /**
         * The cache lives in memory only, so diskCacheDir just names it; the default size is an
         * eighth of the app's memory.
         */
        public ImageCacheParams(Context context, String diskCacheDir) {
            setMemCacheSizePercent(0.125f);
        }

        /** Sets the memory cache size as a fraction of the app's maximum memory. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
