/*
 * Robolectric tests open a place's tabbed screen and check its challenges, info and activity
 * pages. They build a Place from JSON and open it with one of PlaceMinitabActivity's intent
 * factories. Before the screen can show distance-dependent state, giveFix sets the device
 * location. itemsOf and positionOf pull typed rows out of a list adapter. footer and rowTexts
 * build row views directly from the adapter to read their texts and enabled state.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.meldelia.android.models.Challenge;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.Reward;
import com.meldelia.android.models.StreamItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A place's tabs: challenges, info and activity.
 */
public class PlaceTest extends StandInTestBase {

    /** The lighthouse, as the places list hands it on. */
    static Place lighthouse() throws Exception {
        // Package-visible and static, so other tests in the package can build the same place;
        // rewards_count of 2 is the only field that the mill below lacks.
        return new Place(new JSONObject("{\"id\": 1, \"name\": \"Harbor Lighthouse\","
                + " \"lat\": 42.342, \"lng\": -71.066, \"radius\": 150.0, \"rewards_count\": 2}"));
    }

    /**
     * Keeps adapter order and drops rows of other types, so get(i) is the i-th matching item, not
     * the item at adapter position i.
     */
    static <T> List<T> itemsOf(final ListAdapter adapter, final Class<T> type) {
        final List<T> items = new ArrayList<T>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                // The cast cannot fail because isInstance has just passed.
                items.add(type.cast(adapter.getItem(i)));
            }
        }
        return items;
    }

    private PlaceMinitabActivity open(final Intent intent) {
        return Robolectric.buildActivity(PlaceMinitabActivity.class, intent).setup().get();
    }

    @Test
    public void aPlaceOpensOnTheRequestedTabOfItsThree() throws Exception {
        signInAsAda();
        // createIntentFor opens on the challenges page, and createIntentForInfoTab opens on the
        // info page.
        final PlaceMinitabActivity place = open(PlaceMinitabActivity.createIntentFor(mApp,
                lighthouse()));
        assertEquals(3, place.getTabWidget().getTabCount());
        assertTrue(place.getCurrentActivity() instanceof PlaceChallengesPage);
        assertEquals("Harbor Lighthouse", ((TextView) place.findViewById(R.id.subtitle))
                .getText().toString());

        final PlaceMinitabActivity info = open(PlaceMinitabActivity.createIntentForInfoTab(mApp,
                lighthouse()));
        assertTrue(info.getCurrentActivity() instanceof PlaceInfoPage);
        // The lighthouse has rewards left: the third tab says so.
        waitUntil(() -> info.findViewById(R.id.info_tab_overlay_indicator).getVisibility()
                == View.VISIBLE);
    }

    @Test
    public void infoTabShowsThePlaceItsMapAndRewardsWhichActivateAndOpen() throws Exception {
        signInAsAda();
        final PlaceMinitabActivity place = open(PlaceMinitabActivity.createIntentForInfoTab(mApp,
                lighthouse()));
        final PlaceInfoPage info = (PlaceInfoPage) place.getCurrentActivity();
        final ListView list = (ListView) info.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        // Both rewards are listed, postcard first and tour second.
        assertEquals(List.of("Lighthouse postcard", "Lamp room tour"),
                titles(itemsOf(list.getAdapter(), Reward.class)));

        info.findViewById(R.id.phone).performClick();
        final Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals("tel", call.getScheme());
        // Only the end of the number is checked, so any prefix the dial intent adds is allowed.
        assertTrue(call.getDataString().endsWith("617-555-0101"));
        info.findViewById(R.id.url).performClick();
        assertEquals("http://lighthouse.example/", shadowOf(info).getNextStartedActivity()
                .getDataString());
        final MapView map = (MapView) info.findViewById(R.id.map);
        // The first overlay holds one item: the place's own marker.
        assertEquals(1, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
        // obtain takes downTime 0, eventTime now, ACTION_UP at x 10, y 10 and metaState 0; the up
        // event on the map starts an intent whose data holds the coordinates with six decimals,
        // 42.342 becoming 42.342000.
        map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(shadowOf(info).getNextStartedActivity().getDataString()
                .contains("42.342000,-71.066000"));

        // The paused tour is activated; the postcard pauses.
        final int tour = positionOf(list.getAdapter(), "Lamp room tour");
        // button1 on the paused tour's row activates the tour, and the postcard is then expected
        // to be paused.
        list.getAdapter().getView(tour, null, list).findViewById(android.R.id.button1)
                .performClick();
        // The order stays postcard then tour after the update, so get(1) is still the tour.
        waitUntil(() -> itemsOf(list.getAdapter(), Reward.class).size() == 2
                && itemsOf(list.getAdapter(), Reward.class).get(1).advance.isActive());
        assertTrue(itemsOf(list.getAdapter(), Reward.class).get(0).advance.isPaused());

        // The position is looked up again because the list was rebuilt after the activation.
        final int postcard = positionOf(list.getAdapter(), "Lighthouse postcard");
        list.performItemClick(null, postcard, 0);
        // The reward screen is started for a result, so it is read from the for-result queue
        // rather than getNextStartedActivity.
        final Intent reward = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(RewardActivity.class.getName(), reward.getComponent().getClassName());
        assertEquals(1, reward.getLongExtra("reward_id", 0));
    }

    private static List<String> titles(final List<Reward> rewards) {
        final List<String> titles = new ArrayList<String>();
        for (final Reward reward : rewards) {
            titles.add(reward.title);
        }
        return titles;
    }

    /**
     * Returns -1 when no reward has that title; getView on -1 would then fail the test rather than
     * click a wrong row.
     */
    private static int positionOf(final ListAdapter adapter, final String rewardTitle) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Reward
                    && rewardTitle.equals(((Reward) adapter.getItem(i)).title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void activityTabListsThePlacesStreamAndPagesOn() throws Exception {
        signInAsAda();
        final PlaceMinitabActivity place = open(PlaceMinitabActivity.createIntentFor(mApp,
                lighthouse()));
        // Tab 1 is the activity page: challenges is tab 0, and info is the third tab.
        place.getTabHost().setCurrentTab(1);
        final PlaceActivityPage activity = (PlaceActivityPage) place.getCurrentActivity();
        waitUntil(() -> activity.getListAdapter() != null);
        final ListAdapter adapter = activity.getListAdapter();
        assertEquals(5, itemsOf(adapter, StreamItem.class).size());
        // Building the last row's view makes the page load more items, raising the stream from
        // five items to six.
        adapter.getView(adapter.getCount() - 1, null, activity.getListView());
        waitUntil(() -> itemsOf(adapter, StreamItem.class).size() == 6);
    }

    @Test
    public void challengesTabSortsChallengesVerifiesTheLocationAndOffersToCreate()
            throws Exception {
        signInAsAda();
        // The fix is 0.0001 degrees from the lighthouse on each axis: about 11 m north and 8 m
        // west, roughly 14 m in all, well inside its 150 m radius.
        giveFix(42.3421, -71.0661);
        final PlaceMinitabActivity place = open(PlaceMinitabActivity.createIntentFor(mApp,
                lighthouse()));
        final PlaceChallengesPage challenges = (PlaceChallengesPage) place.getCurrentActivity();
        final ListView list = challenges.getListView();
        // The footer text is checked against the enabled create description, so the wait also
        // proves that creating is offered here.
        waitUntil(() -> challenges.getListAdapter() != null
                && footer(list).findViewById(android.R.id.text2) != null
                && mApp.getString(R.string.challenge_create_action_item_description).equals(
                        ((TextView) footer(list).findViewById(android.R.id.text2)).getText()
                                .toString()));
        assertTrue(footer(list).isEnabled());
        final List<String> order = new ArrayList<String>();
        for (final Challenge challenge : itemsOf(list.getAdapter(), Challenge.class)) {
            order.add(challenge.title);
        }
        assertEquals(List.of("Spot the ships", "Check in at the lighthouse", "Count the steps",
                "Photograph the lamp", "Find the code by the door", "Best bench"), order);
        // At the lighthouse: the location is verified and challenges earn their points.
        assertEquals(View.GONE, challenges.findViewById(R.id.location_footer).getVisibility());
        // Inside the radius a challenge row shows the points it earns, "+10".
        assertTrue(rowTexts(list).contains("+10"));

        // The reward bumper goes for good once closed.
        final View bumper = list.getAdapter().getView(0, null, list);
        bumper.findViewById(R.id.close).performClick();
        // The preference defaults to true, so the wait ends only once closing has written false.
        waitUntil(() -> !Preferences.getBoolean(mApp, "show_reward_place_bumper", true));
    }

    @Test
    public void farFromThePlaceTheLocationIsNotVerifiedAndCreatingIsOffOnlyWhereThePlaceSays()
            throws Exception {
        signInAsAda();
        // The fix is 0.011 degrees north of the mill (about 1.2 km) and 0.004 degrees west (about
        // 330 m), far outside its 200 m radius.
        giveFix(42.3500, -71.0750);
        // With no rewards_count, the mill shows no reward bumper, and its own data switches
        // creating off.
        final Place mill = new Place(new JSONObject("{\"id\": 2, \"name\": \"Old Mill Park\","
                + " \"lat\": 42.339, \"lng\": -71.071, \"radius\": 200.0}"));
        final PlaceMinitabActivity place = open(PlaceMinitabActivity.createIntentFor(mApp, mill));
        final PlaceChallengesPage challenges = (PlaceChallengesPage) place.getCurrentActivity();
        final ListView list = challenges.getListView();
        waitUntil(() -> footer(list).findViewById(android.R.id.text2) != null
                && mApp.getString(R.string.challenge_create_action_item_description_disabled)
                        .equals(((TextView) footer(list).findViewById(android.R.id.text2))
                                .getText().toString()));
        assertFalse(footer(list).isEnabled());
        final ViewSwitcher switcher = (ViewSwitcher) challenges.findViewById(
                R.id.location_footer_switcher);
        // Child 1 of the switcher is the not-verified view.
        waitUntil(() -> switcher.getDisplayedChild() == 1);
        assertEquals(View.VISIBLE, challenges.findViewById(R.id.location_footer).getVisibility());
        // Away from the place, challenges show "+0" instead of "+10".
        assertTrue(rowTexts(list).contains("+0"));
    }

    /**
     * With no adapter yet, a detached blank View is returned, so findViewById gives null instead
     * of throwing; the waits above check for that null first.
     */
    private static View footer(final ListView list) {
        return list.getAdapter() == null ? new View(list.getContext())
                : list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** @return the texts of every row's views. */
    private static List<String> rowTexts(final ListView list) {
        // Texts are collected depth-first, row by row, into one flat list, so contains only tells
        // whether some view shows the text, not which row does.
        final List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collectTexts(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collectTexts(final View view, final List<String> texts) {
        // TextView is checked before ViewGroup; since Button extends TextView, button labels are
        // collected too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
