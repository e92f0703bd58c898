package com.obvenix.healthmonitor.ccxmonitor.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps into ImageViews off the main thread, in the format set at the time of the
 * loadImage call, keeping them in a memory cache once addImageCache has been called.
 */
public abstract class ImageWorker {

    public enum ImageFormat { REGULAR, ROUNDED }

    private final Resources mResources;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The URL each view is waiting for; a later request for the same view replaces it. */
    private final Map<ImageView, String> mPendingUrls = new WeakHashMap<ImageView, String>();
    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;
    private ImageFormat mImageFormat = ImageFormat.REGULAR;
    private int mRoundRadius = 0;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /** Fetches the image at url, runs on a worker thread. Null when it cannot be had. */
    protected abstract Bitmap processBitmap(String url);

    public void addImageCache(FragmentActivity activity, String diskCacheDir) {
        mImageCache = new ImageCache(new ImageCache.ImageCacheParams(activity, diskCacheDir));
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void setImageFormat(ImageFormat format) {
        mImageFormat = format;
    }

    /** Corner radius in px for ROUNDED images; 0 makes them circles. */
    public void setImageRoundRadius(int radius) {
        mRoundRadius = radius;
    }

    public void clearCache() {
        if (mImageCache != null) mImageCache.clear();
    }

    /**
     * Shows the image at url in imageView once it has been fetched. Must be called on the main
     * thread.
     */
    public void loadImage(final String url, final ImageView imageView) {
        if (url == null || imageView == null) return;
        final ImageFormat format = mImageFormat;
        final int radius = mRoundRadius;
        Bitmap cached = mImageCache == null ? null : mImageCache.get(url);
        if (cached != null) {
            mPendingUrls.remove(imageView);
            setImage(imageView, cached, format, radius, false);
            return;
        }
        mPendingUrls.put(imageView, url);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = processBitmap(url);
                if (bitmap != null && mImageCache != null) mImageCache.put(url, bitmap);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view recycled for another URL meanwhile keeps its newer image.
                        if (bitmap != null && url.equals(mPendingUrls.get(imageView))) {
                            mPendingUrls.remove(imageView);
                            setImage(imageView, bitmap, format, radius, mFadeInBitmap);
                        }
                    }
                });
            }
        });
    }

    /** Shows bitmap in imageView in the current format. */
    public void loadImage(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null || imageView == null) return;
        mPendingUrls.remove(imageView);
        setImage(imageView, bitmap, mImageFormat, mRoundRadius, false);
    }

    private void setImage(ImageView imageView, Bitmap bitmap, ImageFormat format, int radius, boolean fadeIn) {
        if (format == ImageFormat.ROUNDED) {
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(mResources, bitmap);
            if (radius > 0) rounded.setCornerRadius(radius);
            else rounded.setCircular(true);
            imageView.setImageDrawable(rounded);
        } else {
            imageView.setImageBitmap(bitmap);
        }
        if (fadeIn) {
            imageView.setAlpha(0f);
            imageView.animate().alpha(1f).setDuration(200);
        }
    }
}
