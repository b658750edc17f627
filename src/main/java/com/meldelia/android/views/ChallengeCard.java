package com.meldelia.android.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelia.android.app.R;
import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.Badge;
import com.meldelia.android.models.Challenge;
import com.meldelia.android.models.Reward;
import com.meldelia.android.util.ImageUtils;

/**
 * A card which represents an item such as a {@link Challenge}, an
 * {@link Attempt}, a {@link Badge} or a {@link Reward}.
 */
public final class ChallengeCard extends RelativeLayout implements
        TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Shadow radius of the action button text.
     */
    private static final float BUTTON_SHADOW_RADIUS = 2f;

    /**
     * Color of gold card description and button text.
     */
    private static final int COLOR_BADGE_TEXT = 0xff604b00;

    /**
     * Color of gold card title text.
     */
    private static final int COLOR_BADGE_TITLE = 0xff947300;

    /**
     * Color for the 'finding bumpers' text when a request is out.
     */
    private static final int COLOR_BUMP_WAITING_TEXT = 0xffaaaaaa;

    /**
     * Color of the gold text shadow (goes with "title", "description" and the
     * action button).
     */
    private static final int COLOR_GOLD_TEXT_SHADOW = 0xfffce26c;

    /**
     * Color of green text shadow (goes with "title" and "description").
     */
    private static final int COLOR_GREEN_TEXT_SHADOW = 0xff1e8d16;

    /**
     * Color of red text shadow (goes with "title" and "description").
     */
    private static final int COLOR_RED_TEXT_SHADOW = 0xff881811;

    /**
     * Blue tint for the media play button.
     */
    private static final int COLOR_TINT_BLUE = 0x886583bb;

    /**
     * Gold tint for the action button.
     */
    private static final int COLOR_TINT_GOLD = 0x88f9d146;

    /**
     * Green tint for the action button and points of completed attempts.
     */
    private static final int COLOR_TINT_GREEN = 0x88249419;

    /**
     * Red tint for the action button and points of failed attempts.
     */
    private static final int COLOR_TINT_RED = 0xcc880808;

    /**
     * Shadow radius of the description text.
     */
    private static final float TEXT_SHADOW_RADIUS = 1f;

    /**
     * Shadow radius of the title text.
     */
    private static final float TITLE_SHADOW_RADIUS = 2f;

    /**
     * Minimum height (in dip) of the info section at the top of the card.
     */
    private static final int TOP_SECTION_MIN_HEIGHT = 150;

    /**
     * The "bump in progress" text view.
     */
    private final TextView mBumpMessage;

    /**
     * The 'loading' indicator.
     */
    private final View mLoadingIndicator;

    /**
     * The edit text field for the answer.
     */
    private final EditText mEditText;

    /**
     * The action button.
     */
    private final Button mActionButton;

    /**
     * The listener for challenge callbacks.
     */
    private final ChallengeCardActionListener mListener;

    /**
     * The description text view.
     */
    private final TextView mDescription;

    /**
     * The lock/unlock icon.
     */
    private final ImageView mUnlockIcon;

    /**
     * The title text view.
     */
    private final TextView mTitle;

    /**
     * The multimedia play button.
     */
    private final Button mMediaButton;

    /**
     * The points text view.
     */
    private final TextView mPoints;

    /**
     * Whether we can submit.
     */
    private boolean mCanSubmit = true;

    /**
     * Creates a challenge card with the given contents layout.
     * 
     * @param context the Context
     * @param contentsLayoutId the layout that will be inflated into the
     *        challenge info section.
     * @param listener the listener for card callbacks
     */
    public ChallengeCard(final Context context, final int contentsLayoutId,
            final ChallengeCardActionListener listener) {
        super(context);
        mListener = listener;
        // The base layout goes straight into this card. Every findViewById below depends on it,
        // and the contents layout needs the info section from it as its parent.
        inflate(getContext(), R.layout.challenge_card, this);
        inflate(context, contentsLayoutId,
                (ViewGroup) findViewById(R.id.challenge_card_info_section));

        // Full width, height wraps the content. CENTER_VERTICAL only has an effect when the parent
        // is a RelativeLayout.
        final LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        setLayoutParams(layoutParams);

        // Each id must exist in one of the two inflated layouts. Otherwise a lookup returns null
        // and the listener calls below throw NullPointerException.
        mActionButton = (Button) findViewById(android.R.id.button1);
        mBumpMessage = (TextView) findViewById(R.id.bump_message);
        mEditText = (EditText) findViewById(R.id.challenge_answer);
        mMediaButton = (Button) findViewById(R.id.button_media_play);
        mLoadingIndicator = findViewById(R.id.loading);
        mPoints = (TextView) findViewById(R.id.points);
        mUnlockIcon = (ImageView) findViewById(R.id.unlock_icon);

        mActionButton.setOnClickListener(this);
        mMediaButton.setOnClickListener(this);
        mEditText.setOnEditorActionListener(this);

        mDescription = (TextView) findViewById(R.id.description);
        mTitle = (TextView) findViewById(android.R.id.title);
    }

    /**
     * Creates a challenge card that shows an Attempt.
     * 
     * @param context the Context
     * @param attempt the Attempt to show
     */
    public ChallengeCard(final Context context, final Attempt attempt,
            final ChallengeCardActionListener listener) {
        // Attempt cards have no image, so the no-image contents layout is used.
        this(context, R.layout.challenge_card_contents_noimage, listener);

        mTitle.setText(attempt.challenge.title);
        mDescription.setText(attempt.responseMessage);
        mPoints.setBackgroundResource(R.drawable.points_bg_light);

        mActionButton
            .setText(R.string.challenge_what_else_is_going_on_here);

        mTitle.setTextColor(Color.WHITE);
        mDescription.setTextColor(Color.WHITE);
        mActionButton.setTextColor(Color.WHITE);

        // An attempt is shown as a result, so there is no answer field and the action button takes
        // the full width.
        hideEditText();

        // Done attempts get a green card and every other attempt a red one. Both show points with
        // a plus sign, e.g. 10 points gives "+10".
        if (attempt.isDone()) {
            /* Green card. */
            setBackgroundResource(R.drawable.challenge_green_card_bg);
            mPoints.setText("+" + attempt.points);
            mPoints.setTextColor(COLOR_TINT_GREEN);
            ImageUtils.tintView(mActionButton, COLOR_TINT_GREEN);
            mTitle.setShadowLayer(TITLE_SHADOW_RADIUS, 0, 0,
                    COLOR_GREEN_TEXT_SHADOW);

            mDescription.setShadowLayer(TEXT_SHADOW_RADIUS, 0, 0,
                    COLOR_GREEN_TEXT_SHADOW);
            mActionButton.setShadowLayer(BUTTON_SHADOW_RADIUS, 0, 0,
                    COLOR_GREEN_TEXT_SHADOW);
        } else {
            /* Red card. */
            setBackgroundResource(R.drawable.challenge_red_card_bg);
            mPoints.setText("+" + attempt.points);
            mPoints.setTextColor(COLOR_TINT_RED);
            ImageUtils.tintView(mActionButton, COLOR_TINT_RED);
            mTitle.setShadowLayer(TITLE_SHADOW_RADIUS, 0, 0,
                    COLOR_RED_TEXT_SHADOW);

            mDescription.setShadowLayer(TEXT_SHADOW_RADIUS, 0, 0,
                    COLOR_RED_TEXT_SHADOW);
            mActionButton.setShadowLayer(BUTTON_SHADOW_RADIUS, 0, 0,
                    COLOR_RED_TEXT_SHADOW);
        }
    }

    /**
     * Creates a challenge card that shows a Badge and loads its thumbnail.
     * 
     * @param context the Context
     * @param badge The badge to show.
     */
    public ChallengeCard(final Context context, final Badge badge,
            final ChallengeCardActionListener listener) {
        this(context, R.layout.challenge_card_contents_image_right, listener);

        // This must run after this(...) so the view fields it styles are assigned. It sets the
        // button text and hides the answer field.
        setupGoldCard();

        mTitle.setText(badge.name);
        mDescription.setText(badge.description);
        // The placeholder shows at once. setThumbnail gets the same id as the fallback for the web
        // load.
        setDefaultImageResource(R.drawable.challenge_badge_placeholder);
        // Picks the medium image for this screen's density. The context must be an Activity (see
        // setThumbnail).
        setThumbnail(badge.image.getMedium(getResources().getDisplayMetrics().densityDpi),
                R.drawable.challenge_badge_placeholder);
    }

    /**
     * Creates a challenge card. Nothing else is required (since a Challenge has
     * all data needed to display itself).
     * 
     * @param context the Context
     * @param challenge the Challenge to show
     */
    public ChallengeCard(final Context context, final Challenge challenge,
            final boolean verified, final ChallengeCardActionListener listener) {
        this(context, R.layout.challenge_card_contents_image_right, listener);

        mTitle.setText(challenge.title);
        mDescription.setText(challenge.description);
        setBackgroundResource(R.drawable.challenge_grey_card_bg);
        setDefaultImageResource(R.drawable.challenge_challenge_placeholder);
        setThumbnail(challenge.image.getMedium(getResources().getDisplayMetrics().densityDpi),
                R.drawable.challenge_challenge_placeholder);

        // Points are set visible explicitly. The text depends on whether the account is verified.
        mPoints.setVisibility(View.VISIBLE);
        mPoints.setText(challenge.getPointsDisplay(verified));

        // If the challenge has multimedia, show the play button...
        if (null != challenge.multimediaUrl) {
            mMediaButton.setText(R.string.challenge_play_multimedia);
            mMediaButton.setVisibility(View.VISIBLE);
            ImageUtils.tintView(mMediaButton, COLOR_TINT_BLUE);

            final RelativeLayout infoSection =
                    (RelativeLayout) findViewById(R.id.challenge_card_info_section);

            // measure(0, 0) passes UNSPECIFIED specs, so the button reports its natural height
            // before layout. The info section's minimum is 150 dip less that height, e.g. density
            // 2.0 and a 60 px button give 300 - 60 = 240 px (cast truncates).
            mMediaButton.measure(0, 0);
            infoSection.setMinimumHeight((int) (TOP_SECTION_MIN_HEIGHT
                    * getResources().getDisplayMetrics().density - mMediaButton
                        .getMeasuredHeight()));
        }

        // Check if this is a photo, QR or social check-in challenge....
        if (challenge.isPhoto()) {
            hideEditText();
            mActionButton.setText(R.string.challenge_action_take_picture);
        } else if (challenge.isQr()) {
            hideEditText();
            mActionButton.setText(R.string.challenge_action_scan_qr_code);
        } else if (challenge.isSocialCheckin()) {
            hideEditText();
            mActionButton.setText(R.string.challenge_action_start_social_checkin);
        } else {
            // Open challenges only relabel the button. The answer field stays visible.
            if (challenge.isOpen()) {
                mActionButton.setText(R.string.challenge_action_open);
            }
            mEditText.setOnEditorActionListener(this);
        }
    }

    /**
     * Creates a challenge card that shows a Reward. You should set the
     * thumbnail separately.
     * 
     * @param context the Context
     * @param reward the reward to show.
     */
    public ChallengeCard(final Context context, final Reward reward,
            final ChallengeCardActionListener listener) {
        // The image keeps the default reward icon until the caller calls setThumbnail.
        this(context, R.layout.challenge_card_contents_image_right, listener);

        setupGoldCard();

        mTitle.setText(reward.title);
        mDescription.setText(reward.readyMessage);
        setDefaultImageResource(R.drawable.reward_icon_large);
    }

    /**
     * Clear the current user answer.
     */
    public void clearAnswer() {
        mEditText.setText("");
    }

    /**
     * Hide loading indicator and enable action button.
     */
    public void hideLoadingIndicatorAndEnableAction() {
        // Undoes both showLoadingIndicatorAndDisableAction and the bump messages. Resetting
        // mCanSubmit is what lets the action button submit again.
        mLoadingIndicator.setVisibility(View.GONE);
        mBumpMessage.setVisibility(View.GONE);
        mActionButton.setVisibility(View.VISIBLE);
        mCanSubmit = true;
    }

    /**
     * onClick() handler for both the media and action buttons.
     * 
     * @param v the clicked view
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                // Action clicks are dropped while mCanSubmit is false. Media clicks always reach
                // the listener.
                if (mCanSubmit) {
                    mListener.onAnswerClicked(v);
                }
                break;
            case R.id.button_media_play:
                mListener.onMediaClicked(v);
                break;
            default:
                break;
        }
    }

    /**
     * onEditorAction() handler for the edit text. Clicking action on the editor
     * triggers {@link #onClick(View)} with the action button (see
     * {@link #onClick(View)}).
     * 
     * @param v the clicked view
     * @param actionId the action identifier
     * @param event the key event
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId,
            final KeyEvent event) {
        /*
         * Dispatch only one just event, so that the IME_ACTION_GO e.g. won't
         * get dispatched in addition to ACTION_DOWN.
         */
        final boolean wasHandled;

        // A null event is an IME action. A key event submits only on ACTION_DOWN, and ACTION_UP
        // returns false. Going through onClick keeps the mCanSubmit check, and the event still
        // counts as handled when submitting is blocked.
        if ((null == event) || (KeyEvent.ACTION_DOWN == event.getAction())) {
            onClick(mActionButton);
            wasHandled = true;
        } else {
            wasHandled = false;
        }
        return wasHandled;
    }

    /**
     * Set a thumbnail image (e.g. a change image, avatar, or arbitrary url).
     * 
     * @param thumb the url of the thumbnail image
     * @param defaultResId a placeholder resource id
     */
    public void setThumbnail(final String thumb, final int defaultResId) {
        // The context must be an Activity, or this cast throws ClassCastException.
        final Activity activity = (Activity) getContext();
        ((MeldeliaApplication) activity.getApplication()).loadWebImage(activity,
                this, R.id.challenge_image, thumb, defaultResId);
    }

    /**
     * Show the "bump now!" message.
     */
    public void showBumpNowMessage() {
        // The button is GONE here. While loading it is only INVISIBLE.
        mActionButton.setVisibility(View.GONE);
        // Drops any animation left from an earlier call before the pulse starts.
        mBumpMessage.setAnimation(null);
        mBumpMessage.setText(R.string.challenge_bump_now);
        mBumpMessage.setVisibility(View.VISIBLE);
        mBumpMessage.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        mBumpMessage.setTextColor(Color.BLACK);
        mBumpMessage.startAnimation(AnimationUtils.loadAnimation(
                getContext(), R.anim.pulse_forever));

    }

    /**
     * Show the "finding bumpers" message.
     */
    public void showBumpWaitingMessage() {
        // Stops the pulse left over from the "bump now" state.
        mBumpMessage.setAnimation(null);
        mBumpMessage.setVisibility(View.VISIBLE);
        mBumpMessage.setTextColor(COLOR_BUMP_WAITING_TEXT);
        mBumpMessage.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        mBumpMessage.setText(R.string.challenge_finding_bumpers);

        // This also hides the action button and blocks submitting until
        // hideLoadingIndicatorAndEnableAction.
        showLoadingIndicatorAndDisableAction();
    }

    /**
     * Show the loading indicator and disable the action button.
     */
    public void showLoadingIndicatorAndDisableAction() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the button's space in the layout, so the card does not change size while
        // loading.
        mActionButton.setVisibility(View.INVISIBLE);
        mCanSubmit = false;
    }

    /**
     * Hide the EditText area, and stretch the action button to fill the
     * available space.
     */
    private void hideEditText() {
        mEditText.setVisibility(View.GONE);
        // The existing params are changed in place, so only the width differs from the layout's.
        final ViewGroup.LayoutParams params = mActionButton.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        mActionButton.setLayoutParams(params);
    }

    /**
     * Set the default image resources for the challenge's image.
     * 
     * @param testImageResource the resource to use
     */
    private void setDefaultImageResource(final int imageResId) {
        final ImageView image = (ImageView) findViewById(R.id.challenge_image);
        image.setImageResource(imageResId);
    }

    /**
     * Setup the gold UI card style specifically for this item.
     */
    private void setupGoldCard() {
        mTitle.setTextColor(COLOR_BADGE_TITLE);
        mDescription.setTextColor(COLOR_BADGE_TEXT);
        mActionButton.setTextColor(COLOR_BADGE_TEXT);

        mTitle.setShadowLayer(TITLE_SHADOW_RADIUS, 0, 0, COLOR_GOLD_TEXT_SHADOW);
        mDescription.setShadowLayer(TEXT_SHADOW_RADIUS, 0, 0,
                COLOR_GOLD_TEXT_SHADOW);
        mActionButton.setShadowLayer(BUTTON_SHADOW_RADIUS, 0, 0,
                COLOR_GOLD_TEXT_SHADOW);

        // INVISIBLE still reserves the points' space in the layout.
        mPoints.setVisibility(View.INVISIBLE);
        mUnlockIcon.setVisibility(View.VISIBLE);

        // The new params take the title's width and height. RIGHT_OF then puts the title beside
        // the unlock icon.
        final RelativeLayout.LayoutParams titleLayoutParams =
                new RelativeLayout.LayoutParams(mTitle.getLayoutParams());
        titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.unlock_icon);
        mTitle.setLayoutParams(titleLayoutParams);

        mActionButton.setText(R.string.challenge_sweet);
        hideEditText();

        setBackgroundResource(R.drawable.challenge_gold_card_bg);
        ImageUtils.tintView(mActionButton, COLOR_TINT_GOLD);
    }
}
