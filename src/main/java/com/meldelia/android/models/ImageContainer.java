package com.meldelia.android.models;

import android.util.DisplayMetrics;

import com.meldelia.android.api.JsonFormat;
import com.meldelia.android.thumbnail.BetterSimpleWebImageCache;
import com.meldelia.android.thumbnail.BetterThumbnailBus;
import com.meldelia.android.thumbnail.BetterThumbnailMessage;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Holds the URLs for various resolutions of one image.
 */
public final class ImageContainer implements Serializable {

    /**
     * URL to the original image.
     */
    private static final String IMAGE_URL = "image_url";

    /**
     * URL to the extra large image (HDPI version).
     */
    private static final String IMAGE_URL_EXTRA_LARGE_HDPI = "image_url_extra_large_hdpi";

    /**
     * URL to the extra large image (MDPI version).
     */
    private static final String IMAGE_URL_EXTRA_LARGE_MDPI = "image_url_extra_large";

    /**
     * URL to the large image (HDPI version).
     */
    private static final String IMAGE_URL_LARGE_HDPI = "image_url_large_hdpi";

    /**
     * URL to the large image (MDPI version).
     */
    private static final String IMAGE_URL_LARGE_MDPI = "image_url_large";

    /**
     * URL to the medium image (HDPI version).
     */
    private static final String IMAGE_URL_MEDIUM_HDPI = "image_url_medium_hdpi";

    /**
     * URL to the medium image (MDPI version).
     */
    private static final String IMAGE_URL_MEDIUM_MDPI = "image_url_medium";

    /**
     * URL to the small image (HDPI version).
     */
    private static final String IMAGE_URL_SMALL_HDPI = "image_url_small_hdpi";

    /**
     * URL to the small image (MDPI version).
     */
    private static final String IMAGE_URL_SMALL_MDPI = "image_url_small";

    /**
     * The serial version ID, for when the user updates the app but still had a serialized version
     * of the object.
     */
    private static final long serialVersionUID = -1184784005594257381L;

    /**
     * URL to the extra large image (HDPI version), potentially HTTPS.
     */
    private String mExtraLargeHdpi;

    /**
     * URL to the extra large image (MDPI version), potentially HTTPS.
     */
    private String mExtraLargeMdpi;

    /**
     * URL to the large image (HDPI version), potentially HTTPS.
     */
    private String mLargeHdpi;

    /**
     * URL to the large image (MDPI version), potentially HTTPS.
     */
    private String mLargeMdpi;

    /**
     * URL to the medium image (HDPI version), potentially HTTPS.
     */
    private String mMediumHdpi;

    /**
     * URL to the medium image (MDPI version), potentially HTTPS.
     */
    private String mMediumMdpi;

    /**
     * URL to the small image (HDPI version), potentially HTTPS.
     */
    private String mSmallHdpi;

    /**
     * URL to the small image (MDPI version), potentially HTTPS.
     */
    private String mSmallMdpi;

    /**
     * URL to the original image, potentially HTTPS.
     */
    public String original;

    /**
     * Instances come only from fromJson.
     */
    private ImageContainer() {
    }

    /**
     * Removes the stored sized image URLs from the given cache.
     * 
     * @param thumbnailCache The cache to use.
     */
    public void clearCachedImages(
            BetterSimpleWebImageCache<BetterThumbnailBus, BetterThumbnailMessage> thumbnailCache) {
        // Only the eight sized URLs are removed; the original URL is not touched here. Images
        // are cached under the HTTP URLs that the getters give, so those are the keys removed.
        thumbnailCache.remove(getExtraLarge(DisplayMetrics.DENSITY_HIGH));
        thumbnailCache.remove(getExtraLarge(DisplayMetrics.DENSITY_MEDIUM));
        thumbnailCache.remove(getLarge(DisplayMetrics.DENSITY_HIGH));
        thumbnailCache.remove(getLarge(DisplayMetrics.DENSITY_MEDIUM));
        thumbnailCache.remove(getMedium(DisplayMetrics.DENSITY_HIGH));
        thumbnailCache.remove(getMedium(DisplayMetrics.DENSITY_MEDIUM));
        thumbnailCache.remove(getSmall(DisplayMetrics.DENSITY_HIGH));
        thumbnailCache.remove(getSmall(DisplayMetrics.DENSITY_MEDIUM));
    }

    /**
     * @param jsonObject the source object
     * @return a new ImageContainer set from a given source.
     */
    public static ImageContainer fromJson(final JSONObject jsonObject) {
        ImageContainer image = new ImageContainer();

        // A missing or blank key leaves its field null, and isEmpty and the getters rely on that.
        image.original = JsonFormat.notBlankStringOrNull(jsonObject, IMAGE_URL);
        image.mExtraLargeHdpi = JsonFormat.notBlankStringOrNull(jsonObject,
                IMAGE_URL_EXTRA_LARGE_HDPI);
        image.mExtraLargeMdpi = JsonFormat.notBlankStringOrNull(jsonObject,
                IMAGE_URL_EXTRA_LARGE_MDPI);
        image.mLargeHdpi = JsonFormat.notBlankStringOrNull(jsonObject, IMAGE_URL_LARGE_HDPI);
        image.mLargeMdpi = JsonFormat.notBlankStringOrNull(jsonObject, IMAGE_URL_LARGE_MDPI);
        image.mMediumHdpi = JsonFormat.notBlankStringOrNull(jsonObject, IMAGE_URL_MEDIUM_HDPI);
        image.mMediumMdpi = JsonFormat.notBlankStringOrNull(jsonObject, IMAGE_URL_MEDIUM_MDPI);
        image.mSmallHdpi = JsonFormat.notBlankStringOrNull(jsonObject, IMAGE_URL_SMALL_HDPI);
        image.mSmallMdpi = JsonFormat.notBlankStringOrNull(jsonObject, IMAGE_URL_SMALL_MDPI);

        return image;
    }

    /**
     * @param density The density of the device; 240 (HDPI) selects the HDPI version.
     * @return the extra large image at the given density
     */
    public String getExtraLarge(final int density) {
        // Only a density of exactly DENSITY_HIGH (240) picks the HDPI URL. Every other value,
        // including higher densities such as 320, gets the MDPI URL.
        return getImageUrl(mExtraLargeHdpi, mExtraLargeMdpi, density);
    }

    /**
     * @param density The density of the device; 240 (HDPI) selects the HDPI version.
     * @return the large image at the given density
     */
    public String getLarge(final int density) {
        return getImageUrl(mLargeHdpi, mLargeMdpi, density);
    }

    /**
     * @param density The density of the device; 240 (HDPI) selects the HDPI version.
     * @return the medium image at the given density
     */
    public String getMedium(final int density) {
        return getImageUrl(mMediumHdpi, mMediumMdpi, density);
    }

    /**
     * @param density The density of the device; 240 (HDPI) selects the HDPI version.
     * @return the small image at the given density
     */
    public String getSmall(final int density) {
        return getImageUrl(mSmallHdpi, mSmallMdpi, density);
    }

    /**
     * @param density The density of the device; 240 (HDPI) selects the HDPI version.
     * @return the small image at the given density, falling back to the HTTP MDPI version if
     *         the one for the density isn't defined
     */
    public String getSmallWithFallback(final int density) {
        // The fallback only matters at high density, since other densities already get the MDPI
        // URL. For example, at 240 with no small HDPI URL, the MDPI URL is returned with "https"
        // turned into "http". If both are null, the result is null.
        String httpFallback = mSmallMdpi;

        if (mSmallMdpi != null) {
            httpFallback = httpFallback.replaceFirst("^https", "http");
        }

        return StringUtils.defaultIfEmpty(getImageUrl(mSmallHdpi, mSmallMdpi, density),
                httpFallback);
    }

    /**
     * Returns whether or not this ImageContainer is "empty".
     * 
     * @return true if the "original" image is not present
     */
    public boolean isEmpty() {
        // Only the original URL counts, so an empty container may still hold sized URLs.
        return original == null;
    }

    /**
     * @param hdpi The HDPI URL
     * @param mdpi THE MDPI URL
     * @param density The screen density
     * @return The URL to display, as HTTP
     */
    private static String getImageUrl(final String hdpi, final String mdpi, final int density) {
        // MDPI is the default and is replaced only at high density, even when the HDPI URL is
        // null.
        String url = mdpi;

        if (density == DisplayMetrics.DENSITY_HIGH) {
            url = hdpi;
        }

        if (url != null) {
            url = url.replaceFirst("^https", "http");
        }

        return url;
    }
}
