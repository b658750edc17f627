/*
 * Tests FriendsFeedActivity's two tabs under Robolectric, reading each tab's subpage through
 * getCurrentActivity and its list adapter. The recent tab adds older visits when its trailing
 * loading row is drawn, loads thumbnails in the background, and on refresh hides the list until a
 * new adapter arrives. The popular tab lists without a loading row, and FriendsFeedSubpage opened
 * alone shows that same stream. Every background load is awaited with waitUntil.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The friends feed: its tabs, images, paging and refresh.
 */
public class FriendsFeedTest extends StandInTestBase {

    @Test
    public void recentTabListsFriendsVisitsWithImagesAndPagesOlderOnesAtTheEnd() {
        signInAsAda();
        final FriendsFeedActivity feed = Robolectric.buildActivity(FriendsFeedActivity.class)
                .setup().get();
        assertEquals(2, feed.getTabWidget().getTabCount());
        final FriendsFeedSubpage recent = (FriendsFeedSubpage) feed.getCurrentActivity();
        final ListView list = recent.getListView();
        waitUntil(() -> list.getAdapter() != null);
        final ListAdapter adapter = list.getAdapter();
        // Five visits and the row that loads more.
        assertEquals(6, adapter.getCount());

        // The wait needs a bitmap 48 pixels wide, so any earlier drawable does not pass.
        final View firstRow = adapter.getView(0, null, list);
        final ImageView userImage = (ImageView) firstRow.findViewById(R.id.user_thumbnail);
        waitUntil(() -> userImage.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) userImage.getDrawable()).getBitmap().getWidth() == 48);

        // Drawing row 5, the loading row, requests the next page, and the count grows from 6 to 9.
        adapter.getView(5, null, list);
        waitUntil(() -> adapter.getCount() == 9);
        // Row 8 is drawn again until it is no longer a loading row. The count must still be 9, so
        // the end of the feed adds nothing more.
        adapter.getView(8, null, list);
        waitUntil(() -> adapter.getView(8, null, list).findViewById(R.id.loading_row) == null);
        assertEquals(9, adapter.getCount());

        // Refresh hides the list at once. The wait then needs the list visible with a different
        // adapter, back to the first page's 6 rows.
        feed.onTitleRefreshClicked(null);
        assertTrue(list.getVisibility() != View.VISIBLE);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != adapter);
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void popularTabListsTheMostPlusOnedFirstWithoutPaging() {
        signInAsAda();
        final FriendsFeedActivity feed = Robolectric.buildActivity(FriendsFeedActivity.class)
                .setup().get();
        feed.getTabHost().setCurrentTabByTag(FriendsFeedActivity.TAB_POPULAR);
        final FriendsFeedSubpage popular = (FriendsFeedSubpage) feed.getCurrentActivity();
        waitUntil(() -> popular.getListView().getAdapter() != null);
        final ListAdapter adapter = popular.getListView().getAdapter();
        // Five rows with no loading row, unlike the recent tab's six.
        assertEquals(5, adapter.getCount());
        // Ben's visit to the lighthouse has two +1s.
        assertEquals("2 +1s", ((TextView) adapter.getView(0, null,
                popular.getListView()).findViewById(R.id.plus_ones_count)).getText().toString());

        // Opened without a subtab, the page shows the popular stream too.
        final FriendsFeedSubpage plain = Robolectric.buildActivity(FriendsFeedSubpage.class)
                .setup().get();
        // The five rows match the popular tab's count.
        waitUntil(() -> plain.getListView().getAdapter() != null);
        assertEquals(5, plain.getListView().getAdapter().getCount());
    }
}
