/*
 * Robolectric tests drive the friends screens as the signed-in user, so each test calls
 * signInAsAda before building any activity. openFindTab builds the tabbed hub and waits until its
 * first page lists two Friendship rows: one request and one suggestion. The tests click row views
 * taken from the adapter, then wait for the number of Friendship rows to change. userAsAdaSeesThem
 * then opens a fresh ProfileActivity to read the friendship status that resulted.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.models.Friendship;
import com.meldelia.android.models.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The friends hub: requests and suggestions, all friends, the leaderboard and invitations.
 */
public class FriendsHubTest extends StandInTestBase {

    /** @return the rows of a list whose items are of the type, by position. */
    private static <T> List<Integer> positionsOf(final ListAdapter adapter, final Class<T> type) {
        // Positions are adapter positions, counting rows of every kind, so they can go straight to
        // getView or performItemClick; they are not indices among the matching items.
        final List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // isInstance also matches subclasses and is false for a null item, so null rows are
            // skipped rather than failing.
            if (type.isInstance(adapter.getItem(i))) {
                positions.add(i);
            }
        }
        return positions;
    }

    private FriendsManagementPage openFindTab() {
        final FriendsMinitabActivity hub = Robolectric.buildActivity(
                FriendsMinitabActivity.class).setup().get();
        // The cast below fails with a ClassCastException unless the first page shown is a
        // FriendsManagementPage.
        assertEquals(3, hub.getTabWidget().getTabCount());
        final FriendsManagementPage find = (FriendsManagementPage) hub.getCurrentActivity();
        // Exactly two Friendship rows are expected; every test that calls this relies on the
        // request coming first and the suggestion second.
        waitUntil(() -> positionsOf(find.getListAdapter(), Friendship.class).size() == 2);
        return find;
    }

    @Test
    public void findTabListsARequestAndASuggestionWithImagesAndARowOpensTheProfile() {
        signInAsAda();
        final FriendsManagementPage find = openFindTab();
        final ListView list = find.getListView();
        final int request = positionsOf(find.getListAdapter(), Friendship.class).get(0);
        // A null convertView makes the adapter build a fresh row, detached from the list, whose
        // texts and buttons the test reads and clicks.
        final View row = list.getAdapter().getView(request, null, list);
        assertEquals("Chloe Park", ((TextView) row.findViewById(R.id.text1)).getText()
                .toString());
        assertEquals("Accept", ((TextView) row.findViewById(R.id.accept)).getText().toString());
        // The suggestion sits two positions after the request, so one row of another kind lies
        // between them.
        final View suggestion = list.getAdapter().getView(request + 2, null, list);
        assertEquals("Eli Novak", ((TextView) suggestion.findViewById(R.id.text1)).getText()
                .toString());
        assertEquals("Add", ((TextView) suggestion.findViewById(R.id.accept)).getText()
                .toString());
        final ImageView image = (ImageView) suggestion.findViewById(R.id.thumbnail);
        // Any drawable is not enough: the wait ends only once the thumbnail holds a bitmap 48
        // wide.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48);

        list.performItemClick(row, request, 0);
        final Intent profile = shadowOf(find).getNextStartedActivity();
        // The default of 0 makes a missing extra fail the check instead of matching; 3 is the id
        // of the request's user.
        assertEquals(3, profile.getLongExtra("user_id", 0));
    }

    @Test
    public void acceptARequestAndAddASuggestionThatBecomesPending() {
        signInAsAda();
        final FriendsManagementPage find = openFindTab();
        final ListView list = find.getListView();
        final int request = positionsOf(find.getListAdapter(), Friendship.class).get(0);
        // The click goes to the Accept button of a freshly built row, not one laid out in the
        // list, so the row's listeners must be set when the row is built.
        list.getAdapter().getView(request, null, list).findViewById(R.id.accept).performClick();
        // Accepting removes the request's row, leaving only the suggestion; that is why get(0)
        // below now finds the suggestion.
        waitUntil(() -> positionsOf(find.getListAdapter(), Friendship.class).size() == 1);
        assertEquals("ACCEPTED", userAsAdaSeesThem(3).friendship.status);

        final int suggestion = positionsOf(find.getListAdapter(), Friendship.class).get(0);
        list.getAdapter().getView(suggestion, null, list).findViewById(R.id.accept)
                .performClick();
        // Adding the suggestion removes its row too, so no Friendship rows remain, and user 5's
        // status becomes PENDING rather than ACCEPTED.
        waitUntil(() -> positionsOf(find.getListAdapter(), Friendship.class).isEmpty());
        assertEquals("PENDING", userAsAdaSeesThem(5).friendship.status);
    }

    @Test
    public void ignoringARequestRemovesItsRowAndTheRequest() {
        signInAsAda();
        final FriendsManagementPage find = openFindTab();
        final ListView list = find.getListView();
        final int request = positionsOf(find.getListAdapter(), Friendship.class).get(0);
        list.getAdapter().getView(request, null, list).findViewById(R.id.ignore).performClick();
        waitUntil(() -> positionsOf(find.getListAdapter(), Friendship.class).size() == 1);
        // Ignoring leaves no friendship at all, whereas accepting leaves one with status ACCEPTED.
        assertNull(userAsAdaSeesThem(3).friendship);
    }

    @Test
    public void allFriendsListsAcceptedFriendsAndAnEmptyListOffersToInvite() {
        signInAsAda();
        // The id is put as a long (1L) because getLongExtra returns its default for an int extra.
        final FriendsAllActivity all = Robolectric.buildActivity(FriendsAllActivity.class,
                new Intent(mApp, FriendsAllActivity.class).putExtra("user_id", 1L)).setup().get();
        waitUntil(() -> all.getListAdapter() != null);
        assertEquals(2, all.getListAdapter().getCount());
        assertEquals("Ben Ortiz", ((User) all.getListAdapter().getItem(0)).name);
        // A null view is enough because only the position is used; row 1 is the second friend,
        // user 4.
        all.getListView().performItemClick(null, 1, 0);
        assertEquals(4, shadowOf(all).getNextStartedActivity().getLongExtra("user_id", 0));

        final FriendsAllActivity none = Robolectric.buildActivity(FriendsAllActivity.class,
                new Intent(mApp, FriendsAllActivity.class).putExtra("user_id", 5L)).setup().get();
        waitUntil(() -> none.getListAdapter() != null);
        // User 5 has no accepted friends, so the list holds two ActionItem rows instead, and the
        // second is the invitation.
        assertEquals(2, positionsOf(none.getListAdapter(), ActionItem.class).size());
        assertEquals(R.string.friends_invite_title,
                ((ActionItem) none.getListAdapter().getItem(1)).text1);
    }

    @Test
    public void leaderboardRanksFriendsAndHighlightsTheUsersOwnRow() {
        signInAsAda();
        final FriendsRankingsActivity board = Robolectric.buildActivity(
                FriendsRankingsActivity.class).setup().get();
        waitUntil(() -> board.getListAdapter() != null);
        final ListView list = board.getListView();
        assertEquals(3, list.getAdapter().getCount());
        final View first = list.getAdapter().getView(0, null, list);
        assertEquals("1st", ((TextView) first.findViewById(R.id.position)).getText().toString());
        assertEquals("Ben Ortiz", ((TextView) first.findViewById(R.id.name)).getText()
                .toString());
        assertEquals("510 pts", ((TextView) first.findViewById(R.id.points)).getText()
                .toString());
        assertEquals("20 Challenges", ((TextView) first.findViewById(R.id.challenges)).getText()
                .toString());
        // Row 1 is the signed-in user's own entry, ranked second, and only its background comes
        // from the highlighted selector.
        final View own = list.getAdapter().getView(1, null, list);
        assertEquals("2nd", ((TextView) own.findViewById(R.id.position)).getText().toString());
        assertEquals(R.drawable.list_selector_background_highlighted,
                shadowOf(own.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theInviteRowOpensAChooserWithTheInvitation() {
        signInAsAda();
        final FriendsManagementPage find = openFindTab();
        final ListView list = find.getListView();
        // get(2) takes the third ActionItem row on the find tab, the invitation.
        final int invite = positionsOf(find.getListAdapter(), ActionItem.class).get(2);
        // performClick on the row view itself, not performItemClick, so the row's own click
        // listener handles it.
        list.getAdapter().getView(invite, null, list).performClick();
        final Intent chooser = shadowOf(find).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mailto intent in EXTRA_INTENT.
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject and body strings are compared as they are, so the expected data string holds
        // them unencoded.
        assertEquals("mailto:?subject=" + mApp.getString(R.string.global_invite_subject)
                + "&body=" + mApp.getString(R.string.global_invite_body),
                mail.getData().toString());
        assertEquals(13, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    /**
     * Opens the profile for the id and waits until mUser is loaded, so a status read after an
     * accept, add or ignore reflects what the signed-in user now sees.
     */
    private User userAsAdaSeesThem(final long id) {
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntentFor(mApp, id)).setup().get();
        waitUntil(() -> profile.mUser != null);
        return profile.mUser;
    }
}
