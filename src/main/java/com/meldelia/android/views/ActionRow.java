package com.meldelia.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.app.R;

/**
 * Display an {@link ActionItem}, with optional image, text1 (headline?) and text2 (description?).
 */
public final class ActionRow extends LinearLayout {

    /**
     * setMinimumHeight takes raw pixels, so this value is not scaled for screen density.
     */
    private static final short MIN_HEIGHT = 45;
    private ActionItem mActionItem;
    private TextView mText1;
    private TextView mText2;
    private ImageView mThumbnail;

    /**
     * Creates the view.
     * 
     * @param context the {@link Context} in which to create the view.
     */
    public ActionRow(final Context context) {
        super(context);
        // Every constructor calls setupViews first, because the child view fields stay null until
        // it runs.
        setupViews();
    }

    /**
     * Create the view based on an ActionItem.
     * 
     * @param ai is the item on which to base the view.
     * @param context the {@link Context} in which to create the view.
     */
    public ActionRow(final Context context, final ActionItem ai) {
        super(context);
        setupViews();
        populateWithActionItem(ai);
    }

    /**
     * Creates the view with attributes.
     *
     * @param context - Java context
     * @param attrs - used for inflation
     */
    public ActionRow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    /**
     * Perform a click.
     */

    public void doClick() {
        // kick off the underlying listener.
        if (mActionItem != null) {
            // Does nothing before populateWithActionItem. Once an item is set, its onClickListener
            // must not be null.
            mActionItem.onClickListener.onClick(this);
        }
    }

    /**
     * Given an {@link ActionItem}, this populates the fields within the {@link ActionRow}, including
     * text1, text2, drawable, and onClickListener.
     *
     * @param ai the item in the row.
     */
    public void populateWithActionItem(final ActionItem ai) {
        // ai must not be null.
        mActionItem = ai;

        // A resource ID of 0 means "none" and hides the view. Visibility is set in both branches,
        // so a repopulated row keeps nothing from the previous item.
        if (ai.text1 == 0) {
            mText1.setVisibility(View.GONE);
        } else {
            mText1.setVisibility(View.VISIBLE);
            mText1.setText(ai.text1);
        }

        if (ai.text2 == 0) {
            mText2.setVisibility(View.GONE);
        } else {
            mText2.setVisibility(View.VISIBLE);
            mText2.setText(ai.text2);
        }

        if (ai.drawable == 0) {
            mThumbnail.setVisibility(View.GONE);
        } else {
            mThumbnail.setVisibility(View.VISIBLE);
            mThumbnail.setImageResource(ai.drawable);
        }

        setOnClickListener(ai.onClickListener);
    }

    /**
     * Sets the row description.
     * 
     * @param textId the string resource ID.
     */
    public void setDescription(final int textId) {
        // Visibility is left unchanged, so text2 stays hidden if the last populated item had text2
        // == 0.
        mText2.setText(textId);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#setEnabled(boolean)
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // Only the two text views follow the enabled state; the thumbnail is left as is.
        super.setEnabled(enabled);
        mText1.setEnabled(enabled);
        mText2.setEnabled(enabled);
    }

    /**
     * Setup components.
     */
    protected void setupViews() {
        // With this row as the root, the layout's children attach directly to it, and action_row
        // must contain text1, text2 and thumbnail.
        inflate(getContext(), R.layout.action_row, this);

        setMinimumHeight(MIN_HEIGHT);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        setBackgroundResource(android.R.drawable.list_selector_background);
        mText1 = (TextView) findViewById(android.R.id.text1);
        mText2 = (TextView) findViewById(android.R.id.text2);

        mThumbnail = (ImageView) findViewById(R.id.thumbnail);
    }
}
