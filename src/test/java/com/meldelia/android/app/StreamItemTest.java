package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.android.views.VisitRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * A stream item's details: +1, comments; and an attempt's photo.
 */
public class StreamItemTest extends StandInTestBase {

    private StreamItemDetailsActivity openVisit(final long visitId) {
        final StreamItemDetailsActivity details = Robolectric.buildActivity(
                StreamItemDetailsActivity.class, new Intent(mApp, StreamItemDetailsActivity.class)
                        .putExtra("visit_id", visitId)).setup().get();
        waitUntil(() -> details.getListAdapter() != null);
        return details;
    }

    @Test
    public void plusOneAndTakeItBack() {
        signInAsAda();
        // Ben's visit to the lighthouse, which Ada and Dev gave +1.
        final StreamItemDetailsActivity details = openVisit(2);
        final Button plusOne = (Button) details.findViewById(R.id.plus_one_button);
        final TextView message = (TextView) details.findViewById(R.id.plus_one_message);
        // The label reads -1 before any click because the signed-in user's +1 is already in the
        // seed; the message counts that user plus one other.
        assertEquals("-1", plusOne.getText().toString());
        assertEquals("Ada Walker and 1 other gave this a +1.", message.getText().toString());

        plusOne.performClick();
        // Waiting for the button to be visible again marks the end of the toggle request.
        waitUntil(() -> plusOne.getVisibility() == View.VISIBLE);
        assertEquals("+1", plusOne.getText().toString());
        assertEquals("1 person gave this a +1.", message.getText().toString());
        // The shadow reports the result code the activity set, although it has not finished; a
        // changed +1 leaves it at RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        plusOne.performClick();
        waitUntil(() -> "-1".equals(plusOne.getText().toString()));
        // Open again: the stand-in holds Ada's +1.
        assertEquals("-1", ((Button) openVisit(2).findViewById(R.id.plus_one_button)).getText()
                .toString());
    }

    @Test
    public void publishAndClearACommentAndOpenACommentersProfile() {
        signInAsAda();
        final StreamItemDetailsActivity details = openVisit(1);
        final ListView list = details.getListView();
        // Row count before publishing, so the new comment is expected at index rows, the end of
        // the list.
        final int rows = list.getAdapter().getCount();
        final EditText entry = (EditText) details.findViewById(R.id.comment_entry);
        // Focusing the entry is what makes the comment button bar visible, as the assertion
        // checks.
        entry.requestFocus();
        assertEquals(View.VISIBLE, details.findViewById(R.id.comment_buttons).getVisibility());

        entry.setText("Drafted");
        // Clearing needs no wait: the entry is empty straight after the click.
        details.findViewById(R.id.comment_clear).performClick();
        assertEquals("", entry.getText().toString());

        entry.setText("See you there!");
        details.findViewById(R.id.comment_publish).performClick();
        waitUntil(() -> list.getAdapter().getCount() == rows + 1);
        assertEquals("", entry.getText().toString());
        final View newRow = list.getAdapter().getView(rows, null, list);
        assertEquals("See you there!", ((TextView) newRow.findViewById(R.id.comment_content))
                .getText().toString());
        // A fresh load shows the extra row too, so the comment was stored and not only shown.
        assertEquals(rows + 1, openVisit(1).getListView().getAdapter().getCount());

        // The first comment is Ben's.
        list.performItemClick(list.getAdapter().getView(rows - 1, null, list), rows - 1, 0);
        // The row at rows - 1, the last one before the new comment, starts ProfileActivity for its
        // author, user_id 2.
        final Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getLongExtra("user_id", 0));
    }

    @Test
    public void aFeedRowsPhotoOpensTheAttemptPhotoWhoseMenuFlagsIt() {
        signInAsAda();
        final FriendsFeedSubpage feed = Robolectric.buildActivity(FriendsFeedSubpage.class,
                new Intent(mApp, FriendsFeedSubpage.class).putExtra("active_minitab",
                        FriendsFeedActivity.TAB_RECENT)).setup().get();
        waitUntil(() -> feed.getListAdapter() != null);
        // Ada's lighthouse visit, the fourth, holds her photo of the lamp.
        final View row = feed.getListAdapter().getView(3, null, feed.getListView());
        // A row holds several web images; the loop keeps the last one with the challenge thumbnail
        // id that is visible.
        View thumbnail = null;
        for (final View candidate : ((VisitRow) row).getWebImageViews()) {
            if (candidate.getId() == R.id.challenge_thumbnail
                    && candidate.getVisibility() == View.VISIBLE) {
                thumbnail = candidate;
            }
        }
        thumbnail.performClick();
        final Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(AttemptPhotoViewActivity.class.getName(), intent.getComponent()
                .getClassName());

        // Built from the intent the feed row started, so it shows whatever attempt the row put
        // into that intent.
        final AttemptPhotoViewActivity view = Robolectric.buildActivity(
                AttemptPhotoViewActivity.class, intent).setup().get();
        assertEquals("Ada Walker - Photograph the lamp", ((TextView) view.findViewById(
                R.id.attempt_photo_bar)).getText().toString());
        assertEquals("At dusk", ((TextView) view.findViewById(R.id.photo_caption)).getText()
                .toString());
        // The flag item is selected directly through a RoboMenuItem, with no inflated menu; its
        // outcome appears as a toast.
        view.onOptionsItemSelected(new RoboMenuItem(R.id.attempt_photo_flag));
        // ShadowToast's latest text is null until a toast is shown, so this waits for the flag
        // request to answer.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mApp.getString(R.string.attempt_photo_view_flag_successful),
                ShadowToast.getTextOfLatestToast());
    }
}
