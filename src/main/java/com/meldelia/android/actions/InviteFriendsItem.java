/*
 * Defines an action item whose click opens an app chooser for inviting friends. A mailto view
 * intent, with subject and body taken from string resources, is wrapped in a chooser. Send intents
 * aimed at one Facebook package and a fixed list of Twitter client packages are added to that
 * chooser as extra initial choices. The click listener keeps no state and reads every text from
 * the clicked view's context on each click.
 */
package com.meldelia.android.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.meldelia.android.app.R;

/**
 * Invite friends action.
 */
public class InviteFriendsItem extends ActionItem {

    protected static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    protected static final String[] TWITTER_PACKAGES = { "com.hootsuite.droid.full",
            "com.hootsuite.droid.lite", "com.levelup.touiteur", "com.levelup.touiteurpremium",
            "com.seesmic", "com.swift_app.app", "com.handmark.tweetcaster",
            "com.handmark.tweetcaster.premium", "com.twidroid", "com.twidroidpro",
            "com.twitter.android", "jp.r246.twicca" };

    /**
     * Constructor.
     */
    public InviteFriendsItem() {
        super(R.drawable.ic_list_add, R.string.friends_invite_title,
                R.string.friends_invite_description, new InviteFriendsClickListener());
    }

    /**
     * Invite friends click listener.
     */
    protected static class InviteFriendsClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            Context context = view.getContext();

            String subject = context.getString(R.string.global_invite_subject);
            String body = context.getString(R.string.global_invite_body);
            // String.format puts the resource texts into the query of a mailto URI that has no
            // recipient.
            Uri uri = Uri.parse(String.format("mailto:?subject=%s&body=%s", subject, body));

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            Intent chooseIntent = Intent.createChooser(intent,
                    context.getString(R.string.friends_invite_chooser_title));

            // Offer Facebook and known Twitter clients alongside the mail chooser.
            int twitterPackagesLength = TWITTER_PACKAGES.length;
            String twitterText = context.getString(R.string.friends_invite_twitter_text);
            // Slot 0 holds Facebook and each Twitter package gets one slot after it, so the 12
            // listed packages give an array of 13.
            Intent[] intents = new Intent[twitterPackagesLength + 1];

            // Each targeted intent copies this base, so all of them share the ACTION_SEND action
            // and the plain-text type.
            Intent base = new Intent(Intent.ACTION_SEND).setType("text/plain");

            intents[0] = new Intent(base).setPackage(FACEBOOK_PACKAGE).putExtra(
                    Intent.EXTRA_TEXT,
                    context.getString(R.string.friends_invite_facebook_url));

            // The index runs from 1 to length so the Twitter packages fill the slots after
            // Facebook; TWITTER_PACKAGES[i - 1] maps slot 1 to the first package.
            for (int i = 1; i <= twitterPackagesLength; i++) {
                intents[i] = new Intent(base).setPackage(TWITTER_PACKAGES[i - 1]).putExtra(
                        Intent.EXTRA_TEXT, twitterText);
            }

            // EXTRA_INITIAL_INTENTS shows these targeted intents in the chooser next to the apps
            // that match the mailto intent.
            chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);

            context.startActivity(chooseIntent);
        }
    }
}
