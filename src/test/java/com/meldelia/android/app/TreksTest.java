/*
 * Drives the trek screens against the seeded data. It covers the treks list reached from the
 * dashboard, the trek tab activity with its header, its places, activity and info tabs, and the
 * full trek map with its additional maps. Each next activity is built from the intent the previous
 * one started, because Robolectric records starts without performing them. waitUntil covers
 * everything loaded in the background. Most tests open the trek with id 1 through harborWalk and
 * openTrek, and the selected tab's page is reached through getCurrentActivity.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.meldelia.android.models.Attempt;
import com.meldelia.android.models.Participation;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.Trek;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Treks: the list, a trek's tabs, its maps.
 */
public class TreksTest extends StandInTestBase {

    /**
     * A minimal JSON with only id 1 and the title, enough to open the trek of that id; it is
     * package-visible, so other tests can build the same model.
     */
    static Trek harborWalk() throws Exception {
        return new Trek(new JSONObject("{\"id\": 1, \"title\": \"Harbor Walk\"}"));
    }

    /**
     * Reads the rows in order: a Trek gives its title, a Participation gives "mine: " plus its
     * trek's title, and any other row is skipped, so the size counts trek rows only.
     */
    private static List<String> trekTitles(final ListAdapter adapter) {
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object item = adapter.getItem(i);
            if (item instanceof Trek) {
                titles.add(((Trek) item).title);
            } else if (item instanceof Participation) {
                titles.add("mine: " + ((Participation) item).trek.title);
            }
        }
        return titles;
    }

    /**
     * The intent comes from TrekMinitabActivity.createIntentFor, so it carries exactly what that
     * factory puts in for the trek.
     */
    private TrekMinitabActivity openTrek() throws Exception {
        return Robolectric.buildActivity(TrekMinitabActivity.class,
                TrekMinitabActivity.createIntentFor(mApp, harborWalk())).setup().get();
    }

    @Test
    public void treksFromTheDashboardListMineThenNearbyWithImagesAndRefresh() {
        signInAsAda();
        // The fix at PlacesTest's coordinates is in place before the dashboard and treks list are
        // built.
        giveFix(PlacesTest.LAT, PlacesTest.LNG);
        final MainTabActivity dashboard = Robolectric.buildActivity(MainTabActivity.class)
                .setup().get();
        dashboard.findViewById(R.id.home_btn_treks).performClick();
        final TreksPage treks = Robolectric.buildActivity(TreksPage.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        final ListView list = treks.getListView();
        // Three trek rows are expected in all, one participation and two other treks, in the order
        // the assertion lists.
        waitUntil(() -> list.getAdapter() != null && trekTitles(list.getAdapter()).size() == 3);
        assertEquals(List.of("mine: Harbor Walk", "Mill Race", "Gallery Loop"),
                trekTitles(list.getAdapter()));
        // Mill Race is found by title rather than a fixed index, so non-trek rows ahead of it
        // don't shift the lookup.
        final int millRace = positionOf(list.getAdapter(), "Mill Race");
        final ImageView image = (ImageView) list.getAdapter().getView(millRace, null, list)
                .findViewById(R.id.thumbnail);
        // The thumbnail is set in the background; the wait ends only once a bitmap 48 pixels wide
        // is showing.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48);

        // The refresh item hides the list at once, checked before any wait, and the list shows
        // again when the reload ends.
        treks.onOptionsItemSelected(new RoboMenuItem(R.id.treks_refresh));
        assertTrue(list.getVisibility() != View.VISIBLE);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Called with null for the clicked view; the wait also needs three rows again, so the
        // reload must refill the list.
        treks.onTitleRefreshClicked(null);
        waitUntil(() -> list.getVisibility() == View.VISIBLE
                && trekTitles(list.getAdapter()).size() == 3);

        // The tip bumper goes for good once closed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.close).performClick();
        // The default of true keeps the wait going until show_treks_bumper has been written as
        // false.
        waitUntil(() -> !Preferences.getBoolean(mApp, "show_treks_bumper", true));
    }

    /**
     * Position of the first Trek row with exactly that title, or -1; Participation rows never
     * match, even when their trek has that title.
     */
    private static int positionOf(final ListAdapter adapter, final String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Trek && title.equals(((Trek) adapter.getItem(i))
                    .title)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aTrekOpensWithItsHeaderAndThreeTabs() throws Exception {
        signInAsAda();
        final TrekMinitabActivity trek = openTrek();
        // Three tabs, reached in the tests below by index: 0 places, which is shown first, 1
        // activity and 2 info.
        assertEquals(3, trek.getTabWidget().getTabCount());
        assertEquals("Harbor Walk", ((TextView) trek.findViewById(R.id.subtitle)).getText()
                .toString());
        final TextView points = (TextView) trek.findViewById(R.id.trek_header_points_value);
        // Points arrive from a background load and are waited for; the done count 3/8 is read
        // right after, without a wait of its own.
        waitUntil(() -> "45".equals(points.getText().toString()));
        assertEquals("3/8", ((TextView) trek.findViewById(
                R.id.trek_header_challenges_done_value)).getText().toString());
        final ImageView image = (ImageView) trek.findViewById(R.id.trek_header_thumbnail);
        // The header image counts as loaded only once a bitmap 96 pixels wide is set.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);
    }

    @Test
    public void placesTabListsThePlacesOnAMapThatOpensTheFullMap() throws Exception {
        signInAsAda();
        // No tab is selected, so the current page is the first tab's, the places page.
        final TrekPlacesPage places = (TrekPlacesPage) openTrek().getCurrentActivity();
        final ListView list = (ListView) places.findViewById(android.R.id.list);
        // PlaceTest.itemsOf collects rows of one class, so only the three Place rows count,
        // whatever else the list holds.
        waitUntil(() -> list.getAdapter() != null && PlaceTest.itemsOf(list.getAdapter(),
                Place.class).size() == 3);
        final MapView map = (MapView) places.findViewById(R.id.map);
        // The pins are taken as the last overlay on the map and cast to PlacesOverlay below to
        // reach createItem.
        final ItemizedOverlay<?> pins = (ItemizedOverlay<?>) map.getOverlays().get(
                map.getOverlays().size() - 1);
        assertEquals(3, pins.size());
        // The small map is zoomed so that each of the trek's places lies within it.
        for (int i = 0; i < pins.size(); i++) {
            // toPixels maps each pin to screen pixels at the current zoom and centre; each must
            // fall within 0..width and 0..height.
            final Point at = map.toPixels(((PlacesOverlay) pins).createItem(i).getPoint());
            assertTrue(at.x >= 0 && at.x <= map.getWidth() && at.y >= 0
                    && at.y <= map.getHeight());
        }

        final int first = positionOfPlace(list.getAdapter());
        // The click passes a null view and the position of the first Place row; that is enough to
        // start the place screen.
        list.performItemClick(null, first, 0);
        assertEquals(PlaceMinitabActivity.class.getName(), shadowOf(places)
                .getNextStartedActivity().getComponent().getClassName());

        // A lone ACTION_UP at 5,5, with no ACTION_DOWN before it, opens the full trek map, whose
        // intent carries trek_id 1.
        map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 5, 5, 0));
        final Intent full = shadowOf(places).getNextStartedActivity();
        assertEquals(TrekMapPage.class.getName(), full.getComponent().getClassName());
        assertEquals(1, full.getLongExtra("trek_id", 0));
    }

    private static int positionOfPlace(final ListAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Place) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theFullMapShowsPinsWhoseBalloonOpensThePlaceAndTheAdditionalMaps()
            throws Exception {
        signInAsAda();
        // Built directly with the trek_id and trek_name extras rather than from a started intent.
        final TrekMapPage page = Robolectric.buildActivity(TrekMapPage.class, new Intent(mApp,
                TrekMapPage.class).putExtra("trek_id", 1L).putExtra("trek_name", "Harbor Walk"))
                .setup().get();
        final View more = page.findViewById(R.id.additional_maps_button_container);
        waitUntil(() -> more.getVisibility() == View.VISIBLE);
        final MapView map = (MapView) page.findViewById(R.id.map);
        // Measured and laid out by hand at 480 by 640, so that toPixels and the tap below have a
        // real size to work on.
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 640);
        ItemizedOverlay<?> pins = null;
        // Keeps the last PlacesOverlay in the list and passes over overlays of any other type.
        for (final Object overlay : map.getOverlays()) {
            if (overlay instanceof PlacesOverlay) {
                pins = (ItemizedOverlay<?>) overlay;
            }
        }
        assertEquals(3, pins.size());

        // A tap just above the lighthouse's point hits its pin.
        final Point lighthouse = map.toPixels(new GeoPoint(42342000, -71066000));
        // GeoPoint takes microdegrees, so this is 42.342, -71.066; a down and an up 3 pixels above
        // that point make one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, lighthouse.x,
                lighthouse.y - 3, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, lighthouse.x,
                lighthouse.y - 3, 0));
        // The balloon for the tapped pin is the map's last child view.
        final View balloon = map.getChildAt(map.getChildCount() - 1);
        assertEquals("Harbor Lighthouse", ((TextView) balloon.findViewById(android.R.id.text1))
                .getText().toString());
        balloon.performClick();
        assertEquals(1, shadowOf(page).getNextStartedActivity().getLongExtra("place_id", 0));

        // Called directly with the container as the clicked view.
        page.viewAdditionalMapsClicked(more);
        final TrekAdditionalMapsActivity maps = Robolectric.buildActivity(
                TrekAdditionalMapsActivity.class, shadowOf(page).getNextStartedActivity())
                .setup().get();
        final TextView title = (TextView) maps.findViewById(R.id.title);
        // Two additional maps; next steps through them and wraps from the second back to the
        // first.
        assertEquals("1 of 2", title.getText().toString());
        maps.findViewById(R.id.next).performClick();
        assertEquals("2 of 2", title.getText().toString());
        maps.findViewById(R.id.next).performClick();
        assertEquals("1 of 2", title.getText().toString());
    }

    @Test
    public void activityTabListsDoneAttemptsWhoseRowOpensThePlace() throws Exception {
        signInAsAda();
        final TrekMinitabActivity trek = openTrek();
        trek.getTabHost().setCurrentTab(1);
        final TrekActivityPage activity = (TrekActivityPage) trek.getCurrentActivity();
        waitUntil(() -> activity.getListAdapter() != null);
        // Only Attempt rows are collected; the first must belong to the challenge "Count the
        // steps".
        final List<Attempt> attempts = PlaceTest.itemsOf(activity.getListAdapter(),
                Attempt.class);
        assertEquals("Count the steps", attempts.get(0).challenge.title);
        final ListView list = activity.getListView();
        // Clicking row 0 opens the place screen with place_id 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getLongExtra("place_id", 0));
    }

    @Test
    public void infoTabShowsTheDescriptionAndTheRankingsOfAFriendlyTrek() throws Exception {
        signInAsAda();
        final TrekMinitabActivity trek = openTrek();
        trek.getTabHost().setCurrentTab(2);
        final TrekInfoPage info = (TrekInfoPage) trek.getCurrentActivity();
        waitUntil(() -> info.getListAdapter() != null);
        final ListView list = info.getListView();
        // Row 0 is a plain TextView holding the description; the rankings are the Participation
        // rows among the rest.
        assertEquals("A walk along the harbor, from the lighthouse to the square.",
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        final List<Participation> ranked = PlaceTest.itemsOf(list.getAdapter(),
                Participation.class);
        assertEquals(3, ranked.size());
        // The first participation holds the top rank, given as the string "1st".
        assertEquals("Ben Ortiz", ranked.get(0).user.name);
        assertEquals("1st", ranked.get(0).rank);
    }
}
