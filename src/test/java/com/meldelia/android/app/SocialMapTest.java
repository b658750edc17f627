/*
 * Exercises SocialMapActivity, whose MapView holds a SocialMapOverlay of pins for friends' latest
 * visits. A slider narrows those pins by age, and a pin's balloon opens the visit. open lays the
 * map out at 480 by 640 so projections and touches resolve, then waits until the overlay has been
 * added once the visits load. overlay returns the last SocialMapOverlay on the map, which matters
 * once a refresh may have added another. Pins are read through createItem and their marker
 * drawables, and a hidden pin shows as a marker with an intrinsic width within 1 of zero.
 */
package com.meldelia.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.meldelia.android.models.StreamItem;
import com.meldelia.android.models.Visit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The map of friends' latest visits.
 */
public class SocialMapTest extends StandInTestBase {

    /**
     * The map is returned through a one-slot array, so the caller gets both the activity and its
     * view. Measure and layout must come before any toPixels call or touch, because the map has no
     * size until then.
     */
    private SocialMapActivity open(final MapView[] map) {
        final SocialMapActivity social = Robolectric.buildActivity(SocialMapActivity.class)
                .setup().get();
        map[0] = (MapView) social.findViewById(R.id.map);
        map[0].measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        map[0].layout(0, 0, 480, 640);
        waitUntil(() -> overlay(map[0]) != null);
        return social;
    }

    /**
     * Returns the last match in overlay order, so after a refresh it finds the newest layer.
     */
    private static SocialMapOverlay overlay(final MapView map) {
        SocialMapOverlay found = null;
        for (final Overlay overlay : map.getOverlays()) {
            if (overlay instanceof SocialMapOverlay) {
                found = (SocialMapOverlay) overlay;
            }
        }
        return found;
    }

    @Test
    public void pinsOfFriendsLatestVisitsGetTheirPicturesAroundMyLocation() {
        signInAsAda();
        giveFix(PlacesTest.LAT, PlacesTest.LNG);
        final MapView[] map = new MapView[1];
        open(map);
        final SocialMapOverlay pins = overlay(map[0]);
        // Ben, Dev and Ada, each once.
        assertEquals(3, pins.size());
        // The pin frames the user's picture in place of the grey placeholder.
        waitUntil(() -> centre(pins.createItem(0).getMarker(0)) != 0xFFBDBDBD);
        // GeoPoint takes millionths of a degree, hence the 1E6 scale; the int cast truncates
        // toward zero.
        final Point me = map[0].toPixels(new GeoPoint((int) (PlacesTest.LAT * 1E6),
                (int) (PlacesTest.LNG * 1E6)));
        // The device's fix must project to the middle of the 480 by 640 map, meaning the map was
        // centred on it.
        assertEquals(new Point(map[0].getWidth() / 2, map[0].getHeight() / 2), me);
    }

    private static int centre(final Drawable pin) {
        // Reads the marker bitmap's middle pixel. The cast fails if the marker is not a
        // BitmapDrawable.
        final Bitmap bitmap = ((BitmapDrawable) pin).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void theSliderHidesPinsOlderThanItsHours() {
        signInAsAda();
        final MapView[] map = new MapView[1];
        final SocialMapActivity social = open(map);
        final SocialMapOverlay pins = overlay(map[0]);
        // The marker from before the change is kept, so the test can check that the slider swaps
        // in a new drawable.
        final Drawable dev = pins.createItem(1).getMarker(0);
        ((SeekBar) social.findViewById(R.id.time_window_slider)).setProgress(1);
        // Slider progress 1 reads as two hours; progress 0 reads as one.
        assertEquals("Last 2 hours", ((TextView) social.findViewById(R.id.time_window_status))
                .getText().toString());
        // Ben's visit half an hour ago stays; Dev's, three hours ago, goes.
        assertNotSame(pins.createItem(1).getMarker(0), dev);
        // A hidden pin's marker has an intrinsic width within 1 of zero, while a visible pin's
        // stays wider than 1.
        assertEquals(0, pins.createItem(1).getMarker(0).getIntrinsicWidth(), 1);
        assertTrue(pins.createItem(0).getMarker(0).getIntrinsicWidth() > 1);
        ((SeekBar) social.findViewById(R.id.time_window_slider)).setProgress(0);
        assertEquals("Last hour", ((TextView) social.findViewById(R.id.time_window_status))
                .getText().toString());
    }

    @Test
    public void aPinsBalloonTellsWhoWhereAndWhenAndOpensTheVisit() {
        signInAsAda();
        final MapView[] map = new MapView[1];
        final SocialMapActivity social = open(map);
        // Ben's latest visit, at the mill park.
        final Point pin = map[0].toPixels(new GeoPoint(42339000, -71071000));
        // Down and up are sent at one point, 5 pixels above the pin's projected position, so the
        // map sees a tap.
        map[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pin.x,
                pin.y - 5, 0));
        map[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pin.x,
                pin.y - 5, 0));
        // The balloon is taken to be the map's last child view, added by the tap.
        final View balloon = map[0].getChildAt(map[0].getChildCount() - 1);
        assertEquals("Ben Ortiz", ((TextView) balloon.findViewById(android.R.id.text1))
                .getText().toString());
        assertEquals("@Old Mill Park", ((TextView) balloon.findViewById(android.R.id.text2))
                .getText().toString());
        assertEquals("30 minutes ago", ((TextView) balloon.findViewById(R.id.time)).getText()
                .toString());
        balloon.performClick();
        final Intent details = shadowOf(social).getNextStartedActivity();
        assertEquals(StreamItemDetailsActivity.class.getName(), details.getComponent()
                .getClassName());
        // The started intent carries the visit as a serialized StreamItem, whose source must be
        // Visit 3.
        assertEquals(3, ((Visit) ((StreamItem) details.getSerializableExtra(
                "serialized_stream_item")).source).id);
    }

    @Test
    public void menuAndTitleRefreshReloadThePins() {
        signInAsAda();
        final MapView[] map = new MapView[1];
        final SocialMapActivity social = open(map);
        final SocialMapOverlay first = overlay(map[0]);
        final ViewSwitcher controls = (ViewSwitcher) social.findViewById(
                R.id.social_map_controls);
        // A menu refresh must switch the controls to child 0 at once, and back to child 1 when
        // loading ends.
        social.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(0, controls.getDisplayedChild());
        waitUntil(() -> controls.getDisplayedChild() == 1);
        social.onTitleRefreshClicked(null);
        // The second refresh must also leave a new overlay layer, a different object from the
        // first one found.
        waitUntil(() -> controls.getDisplayedChild() == 1 && overlay(map[0]) != first);
        // After the refreshes the slider hides Dev's visit of three hours ago on every layer.
        ((SeekBar) social.findViewById(R.id.time_window_slider)).setProgress(1);
        // Every SocialMapOverlay on the map is checked, since earlier layers may still be present
        // after the refreshes.
        for (final Overlay layer : map[0].getOverlays()) {
            if (layer instanceof SocialMapOverlay) {
                assertEquals(0, ((SocialMapOverlay) layer).createItem(1).getMarker(0)
                        .getIntrinsicWidth(), 1);
            }
        }
    }
}
