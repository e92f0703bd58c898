package com.obvenix.healthmonitor.ccxmonitor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Fetches images over HTTP, scaled down to the given size.
 */
public class ImageFetcher extends ImageWorker {

    private static final String TAG = "ImageFetcher";
    private final int mImageSize;

    /**
     * @param imageSize a dimension resource id; images whose larger side exceeds it are scaled down
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context);
        mImageSize = context.getResources().getDimensionPixelSize(imageSize);
    }

    @Override
    protected Bitmap processBitmap(String url) {
        try {
            Bitmap bitmap = Utilities.executeBitmapWebService(url, "GET", null, null, null, TAG);
            int side = bitmap == null ? 0 : Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side > mImageSize) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * mImageSize / side,
                        bitmap.getHeight() * mImageSize / side, true);
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Image fetch failed for " + url + ": " + e.getMessage());
            return null;
        }
    }
}
