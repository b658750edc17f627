/*
 * Covers SearchActivity as opened from the places, friends and treks screens, and the
 * PlaceCreateActivity a failed place search leads to. Each source screen's onSearchRequested
 * starts SearchActivity, and the test replays that intent so the search opens as the app would
 * open it. The search helper types a query and fires the keyboard's search action. results waits
 * for a given result list to have an adapter and be shown. The last test fills the create form
 * from a geocoded address and checks which screen opens after adding.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.meldelia.android.actions.ActionItem;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.Trek;
import com.meldelia.android.models.User;
import com.meldelia.android.shadows.DeviceGeocoder;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Searching places, people and treks, and adding a place.
 */
public class SearchTest extends StandInTestBase {

    /**
     * The query is set first, then IME_ACTION_SEARCH is sent to the box, taking the same path as
     * pressing search on the keyboard.
     */
    private SearchActivity search(final Intent intent, final String query) {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent)
                .setup().get();
        final EditText box = (EditText) search.findViewById(R.id.search_query);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    /**
     * A list counts as ready only once it has an adapter and is on screen; until then the wait
     * keeps stepping the looper.
     */
    private static ListView results(final SearchActivity search, final int id) {
        final ListView list = (ListView) search.findViewById(id);
        waitUntil(() -> list.getAdapter() != null && list.isShown());
        return list;
    }

    @Test
    public void searchingPlacesFindsMatchesOrOffersToAddThePlace() {
        signInAsAda();
        giveFix(PlacesTest.LAT, PlacesTest.LNG);
        final PlacesPage places = Robolectric.buildActivity(PlacesPage.class).setup().get();
        places.onSearchRequested();
        // This one intent is reused for both searches below, so both open with the same extras.
        final Intent intent = shadowOf(places).getNextStartedActivity();

        final SearchActivity found = search(intent, "light");
        final ListView list = results(found, R.id.places_search_results);
        final List<Place> matches = PlaceTest.itemsOf(list.getAdapter(), Place.class);
        assertEquals(1, matches.size());
        assertEquals("Harbor Lighthouse", matches.get(0).name);
        list.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf((Activity) found).getNextStartedActivity().getLongExtra("place_id", 0));

        // A query with no match must give no Place rows, only a single ActionItem row offering to
        // add the place.
        final SearchActivity none = search(intent, "Gull Rock");
        final ListView empty = results(none, R.id.places_search_results);
        assertTrue(PlaceTest.itemsOf(empty.getAdapter(), Place.class).isEmpty());
        assertEquals(1, PlaceTest.itemsOf(empty.getAdapter(), ActionItem.class).size());
        // Row 0's built view goes with the click. The action must start PlaceCreateActivity with
        // the query carried over as "place_name".
        empty.performItemClick(empty.getAdapter().getView(0, null, empty), 0, 0);
        final Intent add = shadowOf((Activity) none).getNextStartedActivity();
        assertEquals(PlaceCreateActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Gull Rock", add.getStringExtra("place_name"));
    }

    @Test
    public void searchingPeopleFromTheFriendsHubOpensAProfile() {
        signInAsAda();
        final FriendsMinitabActivity hub = Robolectric.buildActivity(
                FriendsMinitabActivity.class).setup().get();
        hub.onSearchRequested();
        final SearchActivity search = search(shadowOf((Activity) hub).getNextStartedActivity(), "ben");
        // Opened from the friends hub, the search must start on its "people" tab.
        assertEquals("people", search.getTabHost().getCurrentTabTag());
        final ListView list = results(search, R.id.friends_search_results);
        final List<User> users = PlaceTest.itemsOf(list.getAdapter(), User.class);
        assertEquals(1, users.size());
        assertEquals("Ben Ortiz", users.get(0).name);
        list.performItemClick(null, 0, 0);
        assertEquals(2, shadowOf((Activity) search).getNextStartedActivity().getLongExtra("user_id", 0));
    }

    @Test
    public void searchingTreksFromTheTreksScreenOpensATrek() {
        signInAsAda();
        giveFix(PlacesTest.LAT, PlacesTest.LNG);
        final TreksPage treks = Robolectric.buildActivity(TreksPage.class).setup().get();
        treks.onSearchRequested();
        // The query "mill" must find exactly one trek, whose id 2 the click passes on as
        // "trek_id".
        final SearchActivity search = search(shadowOf(treks).getNextStartedActivity(), "mill");
        final ListView list = results(search, R.id.treks_search_results);
        final List<Trek> found = PlaceTest.itemsOf(list.getAdapter(), Trek.class);
        assertEquals(1, found.size());
        assertEquals("Mill Race", found.get(0).title);
        list.performItemClick(null, 0, 0);
        assertEquals(2, shadowOf((Activity) search).getNextStartedActivity().getLongExtra("trek_id", 0));
    }

    @Test
    public void aNewPlaceIsFilledFromTheQueryAndMyAddressAndOpensOnceAdded() {
        signInAsAda();
        // This fix differs from the one other tests use; its latitude is checked again on the
        // intent at the end.
        giveFix(42.3440, -71.0600);
        final Address address = new Address(Locale.US);
        address.setAddressLine(0, "8 Rock Lane");
        address.setThoroughfare("Rock Lane");
        address.setSubThoroughfare("8");
        address.setLocality("Boston");
        address.setAdminArea("MA");
        address.setPostalCode("02118");
        // DeviceGeocoder returns just this address, so the street, city and postal code fields
        // come from it.
        DeviceGeocoder.setAddresses(List.of(address));
        final PlaceCreateActivity create = Robolectric.buildActivity(PlaceCreateActivity.class,
                new Intent(mApp, PlaceCreateActivity.class).putExtra("place_name", "Gull Rock"))
                .setup().get();
        final EditText city = (EditText) create.findViewById(R.id.city);
        // The form fills from the geocoder in the background. Waiting for the city gives the fill
        // time to land before the name and postal code are checked.
        waitUntil(() -> "Boston".equals(city.getText().toString()));
        assertEquals("Gull Rock", ((EditText) create.findViewById(R.id.name)).getText()
                .toString());
        assertEquals("02118", ((EditText) create.findViewById(R.id.postal_code)).getText()
                .toString());

        // Adding finishes the screen. The activity it starts must carry the name from the form and
        // the fix's latitude, compared within 0.0001.
        create.onAddPlaceClicked(null);
        waitUntil(create::isFinishing);
        final Intent opened = shadowOf(create).getNextStartedActivity();
        assertEquals("Gull Rock", opened.getStringExtra("place_name"));
        assertEquals(42.3440, opened.getDoubleExtra("place_latitude", 0), 0.0001);
    }
}
