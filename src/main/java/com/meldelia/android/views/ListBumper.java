package com.meldelia.android.views;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.android.app.Preferences;
import com.meldelia.android.app.R;

/**
 * A row to bump a user into using a feature that they have previously not
 * tried. A bump row indicates an action they may wish to take and can be
 * dismissed at any time.
 */
public final class ListBumper implements Animation.AnimationListener,
        View.OnClickListener {
    /**
     * The list view to "bump" onto.
     */
    private final ListView mListView;

    /**
     * The shared preference key name. The bump disappears when the user
     * clicks on the "close" icon and this value will be set to
     * <code>false</code> in <code>SharedPreferences</code>.
     */
    private final String mBumperPrefKey;

    /**
     * The header view that we add to the list view.
     */
    private final View mBumperView;

    /**
     * Create a new Bumper into the given listView.
     * 
     * @param iconResId the icon resource id
     * @param infoResId the info string resource id
     * @param listView the list to add the row to
     * @param bumperPrefKey the preference to look up.
     */
    private ListBumper(final int iconResId, final int infoResId,
            final ListView listView, final String bumperPrefKey) {

        // Only addListBumperIfNeeded creates instances. The object stays reachable as the close
        // button's click listener.
        mListView = listView;
        mBumperPrefKey = bumperPrefKey;

        final Context context = listView.getContext();
        Preferences.getBoolean(
                context, bumperPrefKey, true);

        final View bumper = View.inflate(context, R.layout.list_bumper, null);

        ((ImageView) bumper.findViewById(R.id.thumbnail))
            .setImageResource(iconResId);
        ((TextView) bumper.findViewById(android.R.id.text1))
            .setText(infoResId);
        bumper.findViewById(R.id.close)
            .setOnClickListener(this);
        // Added as a non-selectable header with no data. On older Android versions headers must be
        // added before the list's adapter is set.
        listView.addHeaderView(bumper, null, false);
        mBumperView = bumper;
    }

    /**
     * A convenience method for creating an {@link ListBumper}, if the
     * "hide" preference is not set.
     *
     * @param iconResId the icon to show in the bumper
     * @param infoResId the info string to show
     * @param listView the list to add the bumper to
     * @param bumperPrefKey the preference to check and update
     */
    public static void addListBumperIfNeeded(final int iconResId,
            final int infoResId, final ListView listView,
            final String bumperPrefKey) {
        // Defaults to true: the bumper shows until its key is stored as false.
        if (Preferences.getBoolean(listView.getContext(), bumperPrefKey, true)) {
            new ListBumper(iconResId, infoResId, listView, bumperPrefKey);
        }
    }

    /**
     * The animation has ended.
     *
     * @param animation the animation
     */
    @Override
    public void onAnimationEnd(final Animation animation) {
        // Removed only when the fade ends, so the fade stays visible.
        mListView.removeHeaderView(mBumperView);
    }

    /**
     * The animation has repeated.
     *
     * @param animation the animation
     */
    @Override
    public void onAnimationRepeat(final Animation animation) {
        // No action
    }


    /**
     * The animation has started.
     *
     * @param animation the animation
     */
    @Override
    public void onAnimationStart(final Animation animation) {
        // No action
    }

    /**
     * The close button was clicked.
     * 
     * @param view the view that was clicked
     */
    @Override
    public void onClick(final View view) {
        final Context context = mBumperView.getContext();

        // Saved before the fade starts, so later addListBumperIfNeeded calls skip this bumper even
        // though removal waits for the animation.
        Preferences.setBooleanInBackground(context,
                mBumperPrefKey, false);

        final Animation anim = AnimationUtils.loadAnimation(
                context, R.anim.fade_out_quick);
        // This object listens so onAnimationEnd can remove the header.
        anim.setAnimationListener(this);
        mBumperView.startAnimation(anim);
    }
}
