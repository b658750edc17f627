package com.meldelia.android.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelia.android.models.Attempt;
import com.meldelia.android.resources.AttemptResource;
import com.meldelia.android.tasks.WeakAsyncApiTask;

import org.apache.commons.lang.StringUtils;

/**
 * This activity is launched when a thumbnail photo is tapped in an attempt list. It displays the
 * full-sized photo and an option for flagging the photo. This activity uses a WebView for
 * viewing the verified challenge photo.
 */
public final class AttemptPhotoViewActivity extends AnalyticsActivity {

    /**
     * The MIME type of the HTML loaded into the WebView.
     */
    private static final String MIME_TYPE_TEXT_HTML = "text/html";

    /**
     * The dialog id for the flagging progress dialog.
     */
    private static final int DIALOG_FLAGGING_ID = 1;

    /**
     * The initial scale for the WebView in dp.
     */
    private static final int INITIAL_SCALE = 57;

    /**
     * Value corresponding to 100% complete for the web view loader.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * The attempt ID associated with this photo.
     */
    private long mAttemptId;

    /**
     * The WebView that is used to display the photo.
     */
    private WebView mWebView;

    /**
     * The challenge name associated with this photo, to be used in the caption.
     */
    private String mChallengeName;

    /**
     * The user name, to be used in the caption.
     */
    private String mUserName;

    /**
     * An async task used to flag the attempt associated with this photo.
     */
    private static class AsyncFlagTask extends
            WeakAsyncApiTask<Long, String, Attempt, AttemptPhotoViewActivity> {

        /**
         * AsyncFlagTask constructor.
         *
         * @param context
         *            the attempt photo view activity context
         */
        public AsyncFlagTask(final AttemptPhotoViewActivity context) {
            super(context);
            // The progress dialog appears as soon as the task is constructed, so it must be built
            // on the UI thread. Both afterError and handleResult dismiss it.
            context.showDialog(DIALOG_FLAGGING_ID);
        }

        @Override
        protected void afterError(final AttemptPhotoViewActivity context) {
            // Without this, a failed flag request would leave the progress dialog showing.
            context.dismissDialog(DIALOG_FLAGGING_ID);
        }

        @Override
        protected Attempt doApiCall(final AttemptPhotoViewActivity context, final Long[] params) {
            // params[0] is the boxed attempt ID passed from the flag menu item.
            return new AttemptResource(context).flag(params[0]);
        }

        @Override
        protected void handleResult(final AttemptPhotoViewActivity context, final Attempt result) {
            context.dismissDialog(DIALOG_FLAGGING_ID);
            Toast.makeText(context, R.string.attempt_photo_view_flag_successful, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.attempt_photo_view, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.attempt_photo_flag) {
            // Each tap starts a new flag request and shows the progress dialog again.
            new AsyncFlagTask(this).execute(Long.valueOf(mAttemptId));

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/attempts/attempt/photo";
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // The launching intent must carry extras and a data URI. Both are dereferenced without
        // checks.
        final Bundle extras = getIntent().getExtras();
        final String answer = extras.getString("attempt_answer");

        setContentView(R.layout.attempt_photo_view);

        // getLong returns 0 when the extra is missing.
        mAttemptId = extras.getLong("attempt_id");
        mChallengeName = extras.getString("challenge_title");
        mUserName = extras.getString("user_name");

        // A user "sam" on challenge "Lake Walk" gives "sam - Lake Walk". A missing extra shows as
        // "null" in the caption.
        final String captionTitle = String.format("%s - %s", mUserName, mChallengeName);
        final TextView photoBarText = (TextView) findViewById(R.id.attempt_photo_bar);
        photoBarText.setText(captionTitle);

        // A missing or whitespace-only answer hides the caption view entirely.
        if (StringUtils.isNotBlank(answer)) {
            final TextView captionText = (TextView) findViewById(R.id.photo_caption);
            captionText.setText(answer);
        } else {
            findViewById(R.id.photo_caption).setVisibility(View.GONE);
        }

        // For the WebView to be able to show the loading spinner, we must
        // override onProgressChanged to be notified on what % the page is
        // loaded. Once we reach 100%, then it is safe to hide the loading area.
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                // Only hide at 100%, never show or partially hide.
                if (newProgress >= MAX_PROGRESS) {
                    findViewById(R.id.webview_loading_area).setVisibility(View.GONE);
                }
            }
        });

        // The photo URL doubles as the base URL, so relative references in the frame HTML resolve
        // against it.
        final String photoUrl = getIntent().getData().toString();
        // The frame HTML is a format string resource that receives the photo URL.
        final String photoHtml = getResources().getString(R.string.photo_frame_html, photoUrl);

        mWebView.loadDataWithBaseURL(photoUrl, photoHtml, MIME_TYPE_TEXT_HTML,
                Xml.Encoding.UTF_8.name(), null);

        mWebView.getSettings().setBuiltInZoomControls(true);
        // Scale is in percent, adjusted for screen density. At density 1.5, 57 * 1.5 = 85.5, which
        // truncates to 85%.
        mWebView.setInitialScale((int) (
                INITIAL_SCALE * this.getResources().getDisplayMetrics().density));
        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        ProgressDialog dialog = null;

        // Only the flagging dialog is built here. Any other ID returns null.
        if (id == DIALOG_FLAGGING_ID) {
            final String loadingMessage = getString(R.string.global_loading);

            dialog = new ProgressDialog(this);
            dialog.setTitle(loadingMessage);
            dialog.setMessage(loadingMessage);
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, which then uploads analytics events.
        mWebView.destroy();
        super.onDestroy();
    }

}
