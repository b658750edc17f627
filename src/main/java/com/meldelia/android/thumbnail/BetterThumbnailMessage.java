package com.meldelia.android.thumbnail;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Tells the receiver registered under its key that the image at its URL has been fetched.
 */
public class BetterThumbnailMessage {

    private final String mKey;

    private String mUrl;

    private ImageView mImageView;

    /**
     * @param key the bus filter of the receiver this message is for.
     */
    public BetterThumbnailMessage(final String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageView(final ImageView imageView) {
        mImageView = imageView;
    }

    /**
     * Shows the fetched image in the message's image view, unless the view has since been given
     * another image's URL (a recycled row). Call on the UI thread.
     *
     * @param bitmap the fetched image, or null.
     */
    public void showFetchedImage(final Bitmap bitmap) {
        if (bitmap != null && mUrl.equals(mImageView.getTag())) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
