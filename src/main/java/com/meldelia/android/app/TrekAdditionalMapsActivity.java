/*
 * Shows a list of map image URLs from the launching intent, one at a time, in a WebView with zoom
 * controls. Next and previous buttons move an index that wraps around the list, and loadPhoto
 * renders the image at that index inside an HTML frame from a string resource. The loading view
 * stays up until the page reports full progress. With only one URL, the paging controls and
 * counter title are hidden.
 */
package com.meldelia.android.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows additional trek maps in a web view.
 * 
 */
public final class TrekAdditionalMapsActivity extends AnalyticsActivity {
    /**
     * Progress value at which a page counts as fully loaded and the loading view is hidden.
     */
    private static final int MAX_PROGRESS = 100;

    /** String to represent the mime type we set. */
    private static final String MIME_TYPE_TEXT_HTML = "text/html";

    /**
     * Index into mImageUrls of the image shown; it wraps in both directions.
     */
    private int mCurrPage = 0;

    /**
     * Image URLs from the "image_urls" extra; loadPhoto indexes it, so it needs at least one
     * entry.
     */
    private String[] mImageUrls;

    protected View mLoadingView;

    private TextView mTitle;

    private WebView mWebView;

    /**
     * Load the next image, if any.
     * 
     * @param v
     *            unused
     */
    public void onNextClicked(final View v) {
        // Wraps forward: with 3 images, page 2 goes to (2 + 1) % 3 = 0.
        mCurrPage = (mCurrPage + 1) % mImageUrls.length;
        loadPhoto();
    }

    /**
     * Load the previous image, if any.
     * 
     * @param v
     *            unused
     */
    public void onPreviousClicked(final View v) {
        // The length is added before the modulo so the index never goes negative: with 3 images,
        // page 0 goes to (0 + 3 - 1) % 3 = 2.
        mCurrPage = (mCurrPage + mImageUrls.length - 1) % mImageUrls.length;
        loadPhoto();
    }

    /**
     * Starts a trek search.
     *
     * @return true
     */
    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForTreks(this));
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/treks/trek/maps";
    }

    /**
     * Loads the photo stored in {@link #mCurrPage}.
     */
    protected void loadPhoto() {
        final String url = mImageUrls[mCurrPage];
        // The URL is put into the photo_frame_html resource, and also used as the base URL so
        // relative links resolve against it.
        final String html = getResources().getString(R.string.photo_frame_html, url);

        mWebView.loadDataWithBaseURL(url, html, TrekAdditionalMapsActivity.MIME_TYPE_TEXT_HTML,
                Xml.Encoding.UTF_8.name(), null);
        mLoadingView.setVisibility(View.VISIBLE);

        // The counter is 1-based, so index 1 of 5 shows "2 of 5".
        mTitle.setText(String.format("%d of %d", mCurrPage + 1, mImageUrls.length));
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        mImageUrls = extras.getStringArray("image_urls");
        setContentView(R.layout.trek_additional_maps);
        mTitle = (TextView) findViewById(R.id.title);
        mLoadingView = findViewById(R.id.webview_loading_area);

        if (mImageUrls.length == 1) {
            findViewById(R.id.bottom_controls).setVisibility(View.GONE);
            findViewById(R.id.title).setVisibility(View.GONE);
        }

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                // Hides the loading view that loadPhoto showed once progress reaches MAX_PROGRESS.
                if (newProgress >= TrekAdditionalMapsActivity.MAX_PROGRESS) {
                    mLoadingView.setVisibility(View.GONE);
                }
            }
        });

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        loadPhoto();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        mWebView.destroy();
        super.onDestroy();
    }
}
