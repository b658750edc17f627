/*
 * Routes each BetterThumbnailMessage only to the receivers whose String filter equals the
 * message's key, so each adapter hears only about the images it asked for.
 */
package com.meldelia.android.thumbnail;

import com.commonsware.cwac.bus.AbstractBus;

/**
 * The bus on which the image cache tells its users that an image has been fetched. A message
 * goes to the receivers registered under its key.
 */
public class BetterThumbnailBus extends AbstractBus<BetterThumbnailMessage, String> {

    @Override
    protected boolean isMatch(final BetterThumbnailMessage message, final String filter) {
        return filter.equals(message.getKey());
    }
}
