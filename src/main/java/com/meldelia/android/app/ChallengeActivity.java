package com.meldelia.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.commonsware.android.shaker.Shaker;
import com.meldelia.android.animation.Flip3dAnimation;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.Badge;
import com.meldelia.android.models.Challenge;
import com.meldelia.android.models.Reward;
import com.meldelia.android.resources.AttemptResource;
import com.meldelia.android.resources.ChallengeResource;
import com.meldelia.android.tasks.AsyncFacebookPublishTask;
import com.meldelia.android.tasks.AsyncFlagChallengeTask;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.tasks.AsyncTwitterPublishTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTaskBase;
import com.meldelia.android.tasks.WeakAsyncProgressDialogTask;
import com.meldelia.android.util.HashMapUtils;
import com.meldelia.android.util.ImageUtils;
import com.meldelia.android.views.ChallengeCard;
import com.meldelia.android.views.ChallengeCardActionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Show a single challenge on a card.
 */
public final class ChallengeActivity extends AnalyticsRotatingBackgroundActivity implements
        AsyncFacebookPublishTask.FacebookPublisher, AsyncTwitterPublishTask.TwitterPublisher,
        AsyncFlagChallengeTask.ChallengeFlagger {

    /**
     * The event to be tagged when an attempt is made on a challenge. The
     * attributes will indicate what kind of challenge it was, and if it was
     * successful.
     */
    public static final String ANALYTICS_EVENT_ATTEMPT = "Challenge - Attempt";

    /**
     * The event to be tagged when an attempt is published externally.
     * Attributes will indicate whether we're publishing to facebook or twitter.
     */
    public static final String ANALYTICS_EVENT_EXTERNAL_PUBLISH = "Challenge - External Publish";

    /**
     * If the motion of bump is felt above this threshold, fire a message.
     */
    protected static final double BUMP_FORCE_THRESHOLD_GS = 1.275;
    /**
     * If the motion of bump is felt above {@link #BUMP_FORCE_THRESHOLD_GS} in
     * this many milliseconds, fire a message.
     */
    protected static final int BUMP_FORCE_WINDOW_MILLISECONDS = 250;
    /**
     * The bundle key for the ID of the attempt used to publish to Facebook.
     */
    public static final String BUNDLE_KEY_ATTEMPT_ID = "ChallengeAttemptId";

    /**
     * Fill the photo challenge to this width or height before upload.
     */
    public static final int PHOTO_CHALLENGE_MAX_WIDTH_AND_HEIGHT = 1024;

    /**
     * Upload the photo-type challenge image at this quality.
     */
    public static final int UPLOAD_JPEG_QUALITY = 75;

    /**
     * The pattern for the bump-type challenge haptic feedback.
     */
    protected static final long[] BUMP_VIBRATE_PATTERN = new long[] {
            100, 100, 100, 250
    };

    /**
     * Upload a single photo challenge to this image file.
     */
    protected static final File TEMP_CHALLENGE_IMAGE_FILE = new File(Environment
            .getExternalStorageDirectory(), "meldelia_challenge_image.jpg");

    private static final String TAG = ChallengeActivity.class.getName();

    /**
     * The delay before scrolling down after showing a try-again view.
     */
    private static final long TRY_AGAIN_SCROLL_DELAY_MILLISECONDS = 100;

    /**
     * The side of the card that explains the result of the {@link Attempt}.
     */
    public ChallengeCard mAnswerSide;

    /**
     * After the card explains the {@link Challenge}, we'll show a
     * {@link ChallengeCard} for the {@link Reward} or {@link Badge}. We store
     * that card here so we can flip from it to the answer side.
     */
    public ChallengeCard mBadgeSide;

    /**
     * The parent of the question and answer cards.
     */
    protected RelativeLayout mCard;

    /**
     * The carried-around challenge for all its relevant details.
     */
    protected Challenge mChallenge;

    /**
     * The carried-around challenge's ID.
     */
    protected long mChallengeId;

    /**
     * The ID of the finished attempt. Used to perform the publish action more
     * easily.
     */
    protected long mDoneAttemptId;

    /**
     * The front of the card that asks the user to complete the {@link Challenge}
     * .
     */
    protected ChallengeCard mQuestionSide;

    /**
     * The listener for anything happening on the front of the card that asks
     * the user to complete the {@link Challenge}.
     */
    protected QuestionCardActionListener mQuestionSideActionListener;

    /**
     * Treat this {@link Challenge} like it's a verification challenge.
     */
    protected boolean mVerified;

    /**
     * Set this to true if Facebook share has already been done.
     */
    protected boolean mFacebookPublished = false;

    /**
     * Whether an attempt is currently being submitted.
     */
    protected boolean mSubmitting = false;

    /**
     * Set this to true if Twitter share has already been done.
     */
    protected boolean mTwitterPublished = false;
    
    /**
     * The place ID for background loading
     */
    private long mPlaceId;
    
    /**
     * If this is true, don't show the question side, just show a single gold
     * reward.
     */
    private boolean mJustShowingBadge = false;
    /**
     * Set to true when the activity was restarted while a Facebook publish was
     * in progress; the activity finishes once that publish is done.
     */
    private boolean mRestartedDuringPublish = false;

    /**
     * The Facebook task to keep a reference to in case we need to call it back
     * after restart.
     */
    private AsyncFacebookPublishTask<ChallengeActivity> mFacebookPublishTask;

    /*
     * (non-Javadoc)
     * 
     * @see com.meldelia.android.tasks.AsyncFacebookPublishTask.FacebookPublisher#
     * disablePublishing()
     */
    @Override
    public void disablePublishing() {
        // After a restart mid-publish, the activity only waits for the publish result and then
        // finishes, so the buttons are left untouched.
        if (!mRestartedDuringPublish) {
            findViewById(R.id.facebook_publish).setClickable(false);
            findViewById(R.id.twitter_publish).setClickable(false);
        }
    }

    /**
     * Give the user the appropriate UI in response to the given finished
     * attempt.
     * 
     * @param finishedAttempt the finished attempt
     */
    public void handleFinishedAttempt(final Attempt finishedAttempt) {
        mSubmitting = false;
        // Done and failed attempts set RESULT_OK so the caller knows the challenge changed. An
        // incomplete attempt leaves the result as is and keeps the question side for another try.
        if (finishedAttempt.isDone()) {
            setResult(RESULT_OK);
            showDoneAttempt(finishedAttempt);
        } else if (finishedAttempt.isFail()) {
            setResult(RESULT_OK);
            showFailAttempt(finishedAttempt);
        } else {
            showIncompleteAttempt(finishedAttempt);
        }
        
        // This is tagged for every outcome, including incomplete attempts. The status value is the
        // attempt's own status string.
        final HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("type", mChallenge.kind);
        eventParams.put("status", finishedAttempt.status);
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_ATTEMPT, eventParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldelia.android.tasks.AsyncFlagChallengeTask.ChallengeFlagger#
     * handleSuccessfulChallengeFlag()
     */
    @Override
    public void handleSuccessfulChallengeFlag() {
        // Flagging closes the activity with the same result code as a finished attempt.
        setResult(RESULT_OK);
        finish();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean menuCreated;
        // There is no challenge to flag in the single-badge mode. Returning false shows no menu.
        if (mJustShowingBadge) {
            menuCreated = false;
        } else {
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.challenge, menu);
            menuCreated = true;
        }
        return menuCreated;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean matched;
        if (item.getItemId() == R.id.challenge_flag) {
            matched = true;
            // The place ID comes first and the challenge ID second.
            new AsyncFlagChallengeTask<ChallengeActivity>(this).execute(Long.valueOf(mPlaceId), Long
                    .valueOf(mChallengeId));
        } else {
            matched = false;
        }
        return matched;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, so the transition override set right after it
        // applies to that exit.
        if (mJustShowingBadge) {
            overridePendingTransition(R.anim.hold, R.anim.push_down_out);
        }
    }

    /**
     * FB-style onClick handler, starts off Facebook sharing chain.
     * 
     * @param view ignored
     */
    public void onFacebookPublishClicked(final View view) {
        // The task is kept in a field so onActivityResult can pass it the auth result and
        // onSaveInstanceState can save it. Its being non-null is also what triggers that save.
        mFacebookPublishTask = new AsyncFacebookPublishTask<ChallengeActivity>(this, this);
        mFacebookPublishTask.execute(Long.valueOf(mDoneAttemptId));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldelia.android.tasks.AsyncFacebookPublishTask.FacebookPublisher#
     * onFacebookPublishFail()
     */
    @Override
    public void onFacebookPublishFail() {
        // When restarted during a publish, success and failure both end the activity. Otherwise
        // the button label and spinner are reset and the untouched buttons become clickable again.
        if (mRestartedDuringPublish) {
            finish();
        } else {
            final View publishView = findViewById(R.id.facebook_publish);
            ((TextView) publishView.findViewById(android.R.id.text1))
                    .setText(R.string.challenge_facebook_publish);
            publishView.findViewById(android.R.id.progress).setVisibility(View.GONE);
            enablePublishing();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldelia.android.tasks.AsyncFacebookPublishTask.FacebookPublisher#
     * onPrepareFacebookPublish()
     */
    @Override
    public void onPrepareFacebookPublish() {
        if (!mRestartedDuringPublish) {
            final View publishView = findViewById(R.id.facebook_publish);
            ((TextView) publishView.findViewById(android.R.id.text1)).setText("");
            publishView.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldelia.android.tasks.AsyncTwitterPublishTask.TwitterPublisher#
     * onPrepareTwitterPublish()
     */
    @Override
    public void onPrepareTwitterPublish() {
        final View publishView = findViewById(R.id.twitter_publish);
        ((TextView) publishView.findViewById(android.R.id.text1)).setText("");
        publishView.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.meldelia.android.tasks.AsyncFacebookPublishTask.FacebookPublisher#
     * onSuccessfulFacebookPublish(com.meldelia.android.models.Attempt)
     */
    @Override
    public void onSuccessfulFacebookPublish(final Attempt publishedAttempt) {
        // Same rule as the fail path: a restarted activity simply finishes once the publish
        // returns.
        if (mRestartedDuringPublish) {
            finish();
        } else {
            final View publishView = findViewById(R.id.facebook_publish);
            ((TextView) publishView.findViewById(android.R.id.text1))
                    .setText(R.string.challenge_publish_success);
            publishView.findViewById(android.R.id.progress).setVisibility(View.GONE);
            mFacebookPublished = true;
            final HashMap<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("from", "challenge details");
            eventParams.put("to", "Facebook");
            mLocalyticsSession.tagEvent(ANALYTICS_EVENT_EXTERNAL_PUBLISH, eventParams);
            // This call does not report a Twitter failure. disablePublishing made both buttons
            // unclickable, and the fail handler is the one path that restores the Twitter button's
            // label, hides its spinner and re-enables it. mFacebookPublished must already be true
            // here, otherwise enablePublishing would make the Facebook button clickable again.
            if (!mTwitterPublished) {
                onTwitterPublishFail();
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.meldelia.android.tasks.AsyncTwitterPublishTask.TwitterPublisher#onSuccessfulTwitterPublish
     * (com.meldelia.android.models.Attempt)
     */
    @Override
    public void onSuccessfulTwitterPublish(final Attempt publishedAttempt) {
        final View publishView = findViewById(R.id.twitter_publish);
        ((TextView) publishView.findViewById(android.R.id.text1))
                .setText(R.string.challenge_publish_success);
        publishView.findViewById(android.R.id.progress).setVisibility(View.GONE);
        mTwitterPublished = true;
        final HashMap<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("from", "challenge details");
        eventParams.put("to", "Twitter");
        mLocalyticsSession.tagEvent(ANALYTICS_EVENT_EXTERNAL_PUBLISH, eventParams);
        // Same pattern as the Facebook success handler. Calling the Facebook fail handler restores
        // the Facebook button, and setting mTwitterPublished first keeps the Twitter button
        // unclickable.
        if (!mFacebookPublished) {
            onFacebookPublishFail();
        }
    }

    /**
     * FB-style onClick handler, starts off Twitter sharing chain.
     * 
     * @param view ignored
     */
    public void onTwitterPublishClicked(final View view) {
        // The Twitter task is not kept, so unlike the Facebook one it is not restored after a
        // restart.
        new AsyncTwitterPublishTask<ChallengeActivity>(this, this).execute(Long
                .valueOf(mDoneAttemptId));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.meldelia.android.tasks.AsyncTwitterPublishTask.TwitterPublisher#onTwitterPublishFail()
     */
    @Override
    public void onTwitterPublishFail() {
        final View publishView = findViewById(R.id.twitter_publish);
        ((TextView) publishView.findViewById(android.R.id.text1))
                .setText(R.string.challenge_twitter_publish);
        publishView.findViewById(android.R.id.progress).setVisibility(View.GONE);
        enablePublishing();
    }

    /**
     * Set up everything so that the user can submit an answer now.
     */
    public void stopLoadingAndEnableAction() {
        // Any pending bump listener is closed, so a late bump cannot start another attempt while
        // the user retries. A new tap on the answer button creates a fresh one.
        mQuestionSideActionListener.removeShakeListener();
        mQuestionSide.hideLoadingIndicatorAndEnableAction();
    }

    /**
     * Enable clicking on the publish buttons if necessary.
     */
    protected void enablePublishing() {
        // Targets already published stay unclickable, so each share can run at most once in this
        // activity instance.
        if (!mFacebookPublished) {
            findViewById(R.id.facebook_publish).setClickable(true);
        }
        if (!mTwitterPublished) {
            findViewById(R.id.twitter_publish).setClickable(true);
        }
    }

    /**
     * DO the card flip.
     * 
     * @param startView the view to flip from
     * @param endView the view to flip to
     */
    protected void flipCard(final View startView, final View endView) {
        final View card = mCard;
        // Both numeric arguments are half the card's width: 240 for a 480-pixel card.
        card.startAnimation(new Flip3dAnimation(startView, endView, card.getWidth() / 2, card
                .getWidth() / 2, true));
    }

    /**
     * Flip to the answer side of the card, and show the publish options if the
     * {@link Attempt} was done.
     * 
     * @param startView the view to flip from
     * @param completedAttempt the finished {@link Attempt}
     */
    protected void flipCardToAnswerSide(final View startView, final Attempt completedAttempt) {
        flipCard(startView, mAnswerSide);
        // The publish row appears only for done attempts; failed ones flip without it.
        if (completedAttempt.isDone()) {
            findViewById(R.id.publish).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/challenges/challenge";
    }

    @Override
    protected int getBackgroundResourceId() {
        return R.drawable.challenge_bg;
    }

    @Override
    protected int getRootViewId() {
        return R.id.scrollview;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED counts as a successful scan. The code is read from
        // the "qr_code" extra of the returned intent.
        if ((requestCode == R.id.request_code_qr_code) && (resultCode != RESULT_CANCELED)) {
            // scan was successful
            new AsyncSubmitAnswerTask(this).execute(data.getStringExtra("qr_code").toString());
        } else if ((requestCode == R.id.request_code_photo) && (resultCode != RESULT_CANCELED)) {
            // check to see if intent has thumbnail info; write if needed.
            try {
                // This fills the temp file from the returned intent's thumbnail when the camera
                // left the file empty. A failure is only logged, and the caption dialog still
                // opens.
                ImageUtils.writeIntentThumbnailIfEmpty(data, TEMP_CHALLENGE_IMAGE_FILE);
            } catch (final FileNotFoundException fne) {
                Log.e(TAG, "Error getting image/thumbnail", fne);
            }
            final FrameLayout viewFrame = (FrameLayout) View.inflate(this,
                    R.layout.challenge_caption_dialog_contents, null);
            final EditText captionEditor = (EditText) viewFrame.findViewById(android.R.id.text1);

            final PhotoCaptionActionClickedListener listener = new PhotoCaptionActionClickedListener(
                    captionEditor);
            /*
             * Pad-out the title so that it shows up at full-width.
             */
            final String title = getString(R.string.challenge_caption_dialog_title) + "            ";
            // Done, Skip and cancelling all reach the same listener, so every path uploads the
            // photo. Only Done sends a caption.
            new AlertDialog.Builder(this).setTitle(title).setPositiveButton(R.string.global_done,
                    listener).setNegativeButton(R.string.global_skip, listener)
                    .setOnCancelListener(listener).setView(viewFrame).show();
        } else if ((requestCode != R.id.request_code_qr_code)
                && (requestCode != R.id.request_code_photo)) {
            mFacebookPublishTask.onExternalAuthIntentReturn(requestCode, resultCode, data);
            if (mRestartedDuringPublish) {
                final ProgressDialog progressDialog = new ProgressDialog(ChallengeActivity.this);
                progressDialog.setMessage(getString(R.string.global_loading));
                progressDialog.show();
            }
        }
    }

    @SuppressWarnings("boxing")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and its layout set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.challenge);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.challenge_title);
        mCard = (RelativeLayout) findViewById(R.id.loaded_layout);
        final Bundle extras = getIntent().getExtras();
        // If either extra is present, the activity shows only that gold card and never loads a
        // challenge. When both are present, the reward is shown.
        final Badge justEarnedBadge = (Badge) extras.getSerializable("serialized_badge");
        final Reward justEarnedReward = (Reward) extras.getSerializable("serialized_reward");
        if ((justEarnedReward == null) && (justEarnedBadge == null)) {
            mVerified = extras.getBoolean("challenge_verified", false);
            // Missing extras read as 0 here and false for verified.
            mChallengeId = extras.getLong("challenge_id");
            mPlaceId = extras.getLong("place_id");
            new AsyncFindChallengeTask(this).execute(mChallengeId);
            // The publish task is restored only when both keys are present. onSaveInstanceState
            // writes them together, and only while a Facebook task exists. The challenge is still
            // loaded above, so the question card comes back as usual.
            if ((savedInstanceState != null)
                    && savedInstanceState.containsKey(WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE)
                    && savedInstanceState.containsKey(BUNDLE_KEY_ATTEMPT_ID)) {
                mDoneAttemptId = savedInstanceState.getLong(BUNDLE_KEY_ATTEMPT_ID);
                final Bundle auth = savedInstanceState
                        .getBundle(WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE);
                mFacebookPublishTask = new AsyncFacebookPublishTask<ChallengeActivity>(this, this,
                        auth, mDoneAttemptId);
                // From here on the Facebook callbacks finish the activity instead of updating the
                // publish buttons.
                mRestartedDuringPublish = true;
            }
        } else {
            mJustShowingBadge = true;
            // No challenge is loaded in this mode, so the venue shown in the title comes from the
            // extras.
            populateSubtitle(extras.getString("place_name"),
                    extras
                    .getString("place_address"));

            if (justEarnedReward != null) {
                showInterstitialGoldView(justEarnedReward);
            } else {
                showInterstitialGoldView(justEarnedBadge);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @SuppressWarnings("null")
    @Override
    protected void onPause() {
        /*
         * The listener only exists once the challenge has been loaded.
         */
        if (mQuestionSideActionListener != null) {
            // The accelerometer is released while paused. onResume resumes it only if a bump
            // listener still exists.
            mQuestionSideActionListener.pauseShakeListener();
        }
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        /*
         * The listener only exists once the challenge has been loaded.
         */
        if (mQuestionSideActionListener != null) {
            mQuestionSideActionListener.startShakeListenerIfPaused();
        }
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a live Facebook task is saved. The attempt ID goes with it because the restored
        // task is built from that ID in onCreate.
        if (mFacebookPublishTask != null) {
            outState.putLong(BUNDLE_KEY_ATTEMPT_ID, mDoneAttemptId);
            mFacebookPublishTask.saveState(outState);
        }
    }

    /**
     * Set up the views as the challenge provided dictates.
     * 
     * @param foundChallenge the {@link Challenge} to populate the views from.
     */
    protected void populateViews(final Challenge foundChallenge) {
        mChallenge = foundChallenge;
        // The listener must exist before the card that uses it. Until this runs, onPause and
        // onResume see it as null.
        mQuestionSideActionListener = new QuestionCardActionListener();
        final ChallengeCard question = new ChallengeCard(this, foundChallenge, mVerified,
                mQuestionSideActionListener);
        populateSubtitle(foundChallenge.place.name, foundChallenge.place.streetAddress);
        showChallengeView();
        mCard.addView(question);
        mQuestionSide = question;
    }

    /**
     * Set up the views as a {@link Challenge} view dictates.
     */
    protected void showChallengeView() {
        mCard.setVisibility(View.VISIBLE);
    }

    /**
     * Set up the views as they would be after a successful {@link Attempt}.
     * 
     * @param finishedAttempt the completed {@link Attempt}.
     */
    protected void showDoneAttempt(final Attempt finishedAttempt) {
        final Badge newBadgeEarned = finishedAttempt.badge;
        final Reward newRewardEarned = finishedAttempt.reward;
        final ChallengeCard explanation = new ChallengeCard(this, finishedAttempt,
                new AttemptCardActionListener());
        mAnswerSide = explanation;
        // Kept for the publish buttons on the answer side and for saving state during a Facebook
        // publish.
        mDoneAttemptId = finishedAttempt.id;
        mCard.addView(explanation);
        // The answer card is added hidden; the flip is what makes it visible.
        explanation.setVisibility(View.GONE);
        // The card flips straight to the answer side unless there is a badge or a reward whose
        // advance is ready. A reward that is not ready counts as no reward. When both a ready
        // reward and a badge exist, the reward card is shown. Its listener later flips from it to
        // the answer side.
        if ((newBadgeEarned == null)
                && ((newRewardEarned == null) || !newRewardEarned.advance.isReady())) {
            flipCardToAnswerSide(mQuestionSide, finishedAttempt);
        } else {
            final ChallengeCard badge;
            if ((newRewardEarned != null) && newRewardEarned.advance.isReady()) {
                badge = new ChallengeCard(this, newRewardEarned, new BadgeCardActionListener(
                        finishedAttempt));
            } else {
                badge = new ChallengeCard(this, newBadgeEarned, new BadgeCardActionListener(
                        finishedAttempt));
            }
            badge.setVisibility(View.GONE);
            mCard.addView(badge);
            flipCard(mQuestionSide, badge);
            mBadgeSide = badge;
        }
    }

    /**
     * Set up the views as they would be after a failed {@link Attempt}.
     * 
     * @param failedAttempt the failed {@link Attempt}.
     */
    protected void showFailAttempt(final Attempt failedAttempt) {
        final ChallengeCard explanation = new ChallengeCard(this, failedAttempt,
                new AttemptCardActionListener());
        mAnswerSide = explanation;
        mAnswerSide.setVisibility(View.GONE);
        mCard.addView(explanation);
        flipCardToAnswerSide(mQuestionSide, failedAttempt);
    }

    /**
     * Set up the views as they would be after an attempt that fell short of
     * completion.
     * 
     * @param incomplete the incomplete {@link Attempt}.
     */
    protected void showIncompleteAttempt(final Attempt incomplete) {
        final ScrollView scrollview = (ScrollView) findViewById(R.id.scrollview);
        // This is inflated into mCard with id try_again. Each submit task removes it before the
        // next attempt.
        final View tryView = View.inflate(this, R.layout.challenge_try_again, mCard);
        final TextView messageView = (TextView) tryView.findViewById(R.id.try_again_message);
        messageView.setText(incomplete.responseMessage);
        // The question side stays up for another try, with the answer cleared and input
        // re-enabled.
        stopLoadingAndEnableAction();
        mQuestionSide.clearAnswer();
        /* Give the views just a moment to set up. */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollview.smoothScrollTo(0, scrollview.getHeight());
            }
        }, TRY_AGAIN_SCROLL_DELAY_MILLISECONDS);
    }

    /**
     * Show an interstitial {@link Badge} instead of showing the view for this
     * {@link ChallengeActivity} which hasn't been loaded yet.
     * 
     * @param badge the just earned {@link Badge} to show.
     */
    protected void showInterstitialGoldView(final Badge badge) {
        // There is no attempt in interstitial mode. The slide-down exit matches the one in
        // onBackPressed.
        showInterstitialGoldView(new ChallengeCard(this, badge, new BadgeCardActionListener(null,
                R.anim.hold, R.anim.push_down_out)));
    }

    /**
     * Show an interstitial {@link Reward} instead of showing the view for this
     * {@link ChallengeActivity} which hasn't been loaded yet.
     * 
     * @param reward the just earned {@link Reward} to show.
     */
    protected void showInterstitialGoldView(final Reward reward) {
        showInterstitialGoldView(new ChallengeCard(this, reward, new BadgeCardActionListener(null,
                R.anim.hold, R.anim.push_down_out)));

    }

    /**
     * Inflate the challenge title bar with the data from the given venue.
     * 
     * @param name The venue's name to populate.
     * @param streetAddress The venue's address to populate.
     */
    private void populateSubtitle(final String name, final String streetAddress) {
        final View subtitle = findViewById(R.id.place_subtitle);
        ((TextView) subtitle.findViewById(R.id.place_name)).setText(name);
        ((TextView) subtitle.findViewById(R.id.place_street_address)).setText(StringUtils
                .defaultString(streetAddress));
    }

    /**
     * Show the given card on its own in place of the question side.
     * 
     * @param badgeView the card to show.
     */
    private void showInterstitialGoldView(final ChallengeCard badgeView) {
        // This is null when called from onCreate in interstitial mode, since no question card
        // exists then.
        if (mQuestionSide != null) {
            mCard.removeView(mQuestionSide);
        }
        findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        // The added card fades in through the layout animation.
        mCard.getLayoutAnimation().setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        mBadgeSide = badgeView;
        mCard.addView(badgeView);
        showChallengeView();
    }

    /**
     * Listen for user input after a photo question has been completed (but
     * before the caption has been sent up), and react by sending the caption.
     */
    private final class PhotoCaptionActionClickedListener implements
            DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        /**
         * The {@link EditText} whose {@link Editable} holds the user's entered
         * caption.
         */
        private final EditText mCaptionEditor;

        /**
         * Instantiate a new instance.
         * 
         * @param captionEditText The {@link EditText} whose
         *        {@link EditText#getText()} will hold the {@link Editable} with
         *        the user's caption.
         */
        public PhotoCaptionActionClickedListener(final EditText captionEditText) {
            mCaptionEditor = captionEditText;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.DialogInterface.OnCancelListener#onCancel(android.
         * content.DialogInterface)
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            dialog.dismiss();
            // A null caption uploads the photo without one.
            new AsyncPostPhotoTask(ChallengeActivity.this).execute((String) null);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.DialogInterface.OnClickListener#onClick(android.content
         * .DialogInterface, int)
         */
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            /* Skipping the caption behaves like cancelling the dialog. */
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Skip and cancel both upload with a null caption.
                onCancel(dialog);
            } else {
                /* User clicked "DONE." */
                dialog.dismiss();
                new AsyncPostPhotoTask(ChallengeActivity.this).execute(mCaptionEditor.getText()
                        .toString());
            }
        }
    }

    /**
     * Submit a typed or scanned answer to the challenge.
     */
    private static final class AsyncSubmitAnswerTask extends
            WeakAsyncApiTask<String, String, Attempt, ChallengeActivity> {
        /**
         * Instantiate a new instance.
         * 
         * @param activity the activity to submit the answer for.
         */
        public AsyncSubmitAnswerTask(final ChallengeActivity activity) {
            super(activity);
            // The constructor runs where the task is created, so this is where the answer is
            // locked and any earlier try-again message is removed. Without the removal, repeated
            // incomplete attempts would stack try-again views in mCard.
            activity.mQuestionSide.showLoadingIndicatorAndDisableAction();
            activity.mCard.removeView(activity.findViewById(R.id.try_again));
        }

        @Override
        protected void afterErrorDialogDismissed(final ChallengeActivity activity) {
            activity.stopLoadingAndEnableAction();
        }

        @Override
        protected Attempt doApiCall(final ChallengeActivity activity, final String[] args) {
            return new AttemptResource(activity).create(activity.mChallengeId, args[0],
                    activity.mVerified);
        }

        @Override
        protected void handleResult(final ChallengeActivity activity, final Attempt result) {
            activity.handleFinishedAttempt(result);
        }
    }

    /**
     * Upload a photo challenge answer.
     */
    private static final class AsyncPostPhotoTask extends
            WeakAsyncProgressDialogTask<String, Attempt, ChallengeActivity> {
        /**
         * Instantiate a new instance of this task configured to post a photo
         * for the given activity.
         * 
         * @param activity the activity to post a photo for.
         */
        public AsyncPostPhotoTask(final ChallengeActivity activity) {
            super(activity, R.string.challenge_uploading_photo_dialog_title);
            // Unlike the other submit tasks, this one tolerates a question side that has not been
            // loaded yet.
            if (activity.mQuestionSide != null) {
                activity.mQuestionSide.showLoadingIndicatorAndDisableAction();
            }
            activity.mCard.removeView(activity.findViewById(R.id.try_again));
        }

        @Override
        protected void afterErrorDialogDismissed(final ChallengeActivity activity) {
            activity.stopLoadingAndEnableAction();
        }

        @Override
        protected Attempt doApiCall(final ChallengeActivity activity, final String[] args) {
            // The temp file is overwritten in place with the scaled, rotated JPEG at quality 75
            // before upload. It is deleted once create returns.
            final File photoFile = TEMP_CHALLENGE_IMAGE_FILE;
            final String caption = args[0];
            try {
                final Bitmap scaledBitmap = ImageUtils.getRotatedScaledImage(photoFile,
                        PHOTO_CHALLENGE_MAX_WIDTH_AND_HEIGHT);
                final FileOutputStream photoStream = new FileOutputStream(photoFile);
                try {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY,
                            photoStream);
                } finally {
                    IOUtils.closeQuietly(photoStream);
                }
                scaledBitmap.recycle();
            } catch (final FileNotFoundException fnfe) {
                throw new ExternalStorageException(fnfe);
            }
            final Attempt result = new AttemptResource(activity).create(activity.mChallengeId,
                    photoFile, caption, activity.mVerified, this);
            photoFile.delete();
            return result;
        }

        @Override
        protected void handleResult(final ChallengeActivity activity, final Attempt challengeAttempt) {
            activity.handleFinishedAttempt(challengeAttempt);
        }
    }

    /**
     * Load the challenge of interest by its ID.
     */
    private static final class AsyncFindChallengeTask extends
            AsyncLoadingLayoutApiTask<Long, String, Challenge, ChallengeActivity> {

        /**
         * Instantiate a new instance.
         * 
         * @param activity the activity to load the challenge for.
         */
        public AsyncFindChallengeTask(final ChallengeActivity activity) {
            super(activity);
        }

        @Override
        protected Challenge doApiCall(final ChallengeActivity activity, final Long[] args) {
            return new ChallengeResource(activity).findById(args[0]);
        }

        @Override
        protected void handleResult(final ChallengeActivity activity, final Challenge result) {
            activity.populateViews(result);
        }

    }

    /**
     * Create a bump attempt and poll it until it is no longer waiting.
     */
    private static final class AsyncBumpTask extends
            WeakAsyncApiTask<Long, String, Attempt, ChallengeActivity> {

        /**
         * Instantiate a new instance.
         * 
         * @param activity the activity to create the bump attempt for.
         */
        public AsyncBumpTask(final ChallengeActivity activity) {
            super(activity);
            activity.mQuestionSide.showBumpWaitingMessage();
            activity.mCard.removeView(activity.findViewById(R.id.try_again));
        }

        @Override
        protected void afterErrorDialogDismissed(final ChallengeActivity activity) {
            activity.stopLoadingAndEnableAction();
        }

        @SuppressWarnings("null")
        @Override
        protected Attempt doApiCall(final ChallengeActivity activity, final Long[] args) {
            // args[0] is the challenge ID. Each poll needs the attempt ID and the user ID from the
            // latest response, and the loop returns only once the attempt is no longer waiting.
            Attempt challengeAttempt = new AttemptResource(activity).create(args[0].longValue(),
                    activity.mVerified);
            while (challengeAttempt.isWaiting()) {
                /* Keep pinging until we get a real answer. */
                challengeAttempt = new AttemptResource(activity).findById(challengeAttempt.id,
                        challengeAttempt.user.id);
            }
            return challengeAttempt;
        }

        @Override
        protected void handleResult(final ChallengeActivity activity, final Attempt challengeAttempt) {
            activity.handleFinishedAttempt(challengeAttempt);
        }

    }

    /**
     * Listen for actions on the question side of the card.
     */
    protected final class QuestionCardActionListener implements ChallengeCardActionListener,
            Shaker.OnShakeListener {

        /**
         * Allow the use of the device accelerometer as an answer.
         */
        protected Shaker mShaker;

        /**
         * Register for accelerometer notifications.
         */
        public void listenForBump() {
            mQuestionSide.showBumpNowMessage();
            // shakingStarted fires when a bump above 1.275 g is felt within 250 ms.
            mShaker = new Shaker(ChallengeActivity.this, BUMP_FORCE_THRESHOLD_GS,
                    BUMP_FORCE_WINDOW_MILLISECONDS, this);
        }

        @Override
        public void onAnswerClicked(final View view) {
            // The answer is dispatched by challenge type: QR scan, photo, bump, or otherwise the
            // typed text.
            if (mChallenge.isQr()) {
                startActivityForResult(new Intent(ChallengeActivity.this, QrCaptureActivity.class),
                        R.id.request_code_qr_code);
            } else if (mChallenge.isPhoto()) {
                // The camera is asked to write the full image to the shared temp file that
                // AsyncPostPhotoTask later scales and uploads.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(TEMP_CHALLENGE_IMAGE_FILE)),
                        R.id.request_code_photo);
            } else if (mChallenge.isSocialCheckin()) {
                listenForBump();
            } else {
                final EditText editText = (EditText) findViewById(R.id.challenge_answer);
                new AsyncSubmitAnswerTask(ChallengeActivity.this).execute(editText.getText()
                        .toString());
                // The keyboard is hidden after the submit task has started.
                final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(editText.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        @Override
        public void onMediaClicked(final View view) {
            final Intent intent = mChallenge.getMultimediaIntent(view.getContext());
            // This is tagged even when the challenge has no media intent to start.
            mLocalyticsSession.tagEvent("Challenge - Media Played", HashMapUtils.newMap(
                    "content-type", mChallenge.multimediaContentType));
            if (intent != null) {
                startActivity(intent);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.commonsware.android.shaker.Shaker.OnShakeListener#shakingStarted
         * ()
         */
        @Override
        public void shakingStarted() {
            // The shaker is closed first so that one bump starts exactly one AsyncBumpTask. In the
            // vibrate pattern the first value is the initial delay. So 100, 100, 100, 250 means
            // wait 100 ms, buzz 100 ms, pause 100 ms, then buzz 250 ms: 550 ms in all. A repeat
            // index of -1 plays it once.
            mShaker.close();
            mShaker = null;
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(BUMP_VIBRATE_PATTERN, -1);
            new AsyncBumpTask(ChallengeActivity.this).execute(mChallengeId);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.commonsware.android.shaker.Shaker.OnShakeListener#shakingStopped
         * ()
         */
        @Override
        public void shakingStopped() {
            /* There's no need to note when this happens. */
        }

        /**
         * @see Shaker#pause()
         */
        public void pauseShakeListener() {
            if (mShaker != null) {
                mShaker.pause();
            }
        }

        /**
         * @see Shaker#resume()
         */
        public void startShakeListenerIfPaused() {
            if (mShaker != null) {
                mShaker.resume();
            }
        }

        /**
         * @see Shaker#close()
         */
        public void removeShakeListener() {
            if (mShaker != null) {
                mShaker.close();
                mShaker = null;
            }
        }
    }

    /**
     * Provide a listener for {@link ChallengeCard} views that should allow the
     * user to proceed to the next {@link ChallengeCard}.
     */
    protected class BadgeCardActionListener implements ChallengeCardActionListener {
        /**
         * The attempt that will prompt the activity's finishing steps on click.
         */
        private final Attempt mAttempt;
        private final int mEnterAnim;
        private final int mExitAnim;

        /**
         * Call {@link #BadgeCardActionListener(Attempt, int, int)} and do not
         * specify any enter/exit animations.
         * 
         * @param attempt the {@link #mAttempt}
         */
        public BadgeCardActionListener(final Attempt attempt) {
            // Zeros mean no override transition on finish.
            this(attempt, 0, 0);
        }

        @SuppressWarnings("hiding")
        public BadgeCardActionListener(final Attempt attempt, final int enterAnim,
                final int exitAnim) {
            mAttempt = attempt;
            mEnterAnim = enterAnim;
            mExitAnim = exitAnim;
        }

        @Override
        public final void onAnswerClicked(final View view) {
            // A loaded challenge means the badge card sits between the question and answer sides.
            // The question card is dropped and the badge card flips to the answer. With no
            // challenge (the interstitial mode from onCreate), the tap closes the activity
            // instead.
            if (mChallenge != null) {
                mCard.removeView(mQuestionSide);
                flipCardToAnswerSide(mBadgeSide, mAttempt);
            } else {
                finish();
                // Zero means no animation was given. An override is applied only when both ids are
                // non-zero.
                if ((mEnterAnim != 0) && (mExitAnim != 0)) {
                    overridePendingTransition(mEnterAnim, mExitAnim);
                }
            }
        }

        @Override
        public final void onMediaClicked(final View view) {
            /* Do nothing. */
        }

    }

    /**
     * Listener for use on the back side card (the {@link Attempt} completion
     * details) of the challenge activity.
     */
    protected class AttemptCardActionListener implements ChallengeCardActionListener {

        @Override
        public final void onAnswerClicked(final View view) {
            // The answer card's button asks for the place's activity tab. RESULT_SHOW_ACTIVITY is
            // distinct from RESULT_OK (-1), which the done and fail paths set. The caller can
            // therefore tell a tap on the answer card's button from a finished attempt.
            setResult(PlaceMinitabActivity.RESULT_SHOW_ACTIVITY);
            finish();
        }

        @Override
        public final void onMediaClicked(final View view) {
            /* Do nothing. */
        }
    }

}
