package com.meldelia.android.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldelia.android.app.MeldeliaApplication;
import com.meldelia.android.app.R;
import com.meldelia.android.app.StandInTestBase;
import com.meldelia.android.models.ImageContainer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rules of web images in list rows.
 */
public class BetterThumbnailAdapterTest extends StandInTestBase {

    /** @return rows whose image views show the given URLs. */
    private static ArrayAdapter<String> rows(final Activity host, final String... urls) {
        // Each call reuses convertView when one is given, else builds a new ImageView, and sets
        // the id and the URL tag every time, so a recycled row carries only the URL of its new
        // position.
        return new ArrayAdapter<String>(host, 0, Arrays.asList(urls)) {
            @Override
            public View getView(final int position, final View convertView,
                    final ViewGroup parent) {
                final ImageView row = convertView != null ? (ImageView) convertView
                        : new ImageView(host);
                row.setId(R.id.thumbnail);
                row.setTag(getItem(position));
                return row;
            }
        };
    }

    @Test
    public void aRecycledRowShowsItsOwnImageAndACachedImageIsNotFetchedAgain() throws Exception {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final String first = mStandIn.imageUrl("first", "_small");
        final String second = mStandIn.imageUrl("second", "_small");
        final ArrayAdapter<String> rows = rows(host, first, second);
        final BetterThumbnailAdapter adapter = new BetterThumbnailAdapter(host, rows,
                MeldeliaApplication.getThumbnailCache(), new int[] {R.id.thumbnail},
                R.drawable.placeholder_small);
        final ListView list = new ListView(host);

        // The row is recycled for the second image before the first one arrives.
        final ImageView row = (ImageView) adapter.getView(0, null, list);
        // The row is reused for position 1 at once, so the fetch for first is still pending; the
        // checks below need that late image to reach the cache but not the row.
        adapter.getView(1, row, list);
        // Both fetches must reach the cache before the row is checked, so the late first image has
        // had its chance to land on the row before the assert.
        waitUntil(() -> MeldeliaApplication.getThumbnailCache().get(first) != null
                && MeldeliaApplication.getThumbnailCache().get(second) != null);
        waitUntil(() -> row.getDrawable() instanceof BitmapDrawable);
        assertEquals(MeldeliaApplication.getThumbnailCache().get(second),
                ((BitmapDrawable) row.getDrawable()).getBitmap());

        // With the server gone, the cached image still shows at once.
        mStandIn.stop();
        // With convertView null a fresh row is built, and with the server stopped a BitmapDrawable
        // can only come from the cache; there is no waitUntil because it must show at once.
        final ImageView again = (ImageView) adapter.getView(0, null, list);
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
        assertEquals(MeldeliaApplication.getThumbnailCache().get(first),
                ((BitmapDrawable) again.getDrawable()).getBitmap());

        // An image named by its https address is dropped under the http one it was cached by.
        ImageContainer.fromJson(new JSONObject().put("image_url_small", first.replaceFirst(
                "^http", "https"))).clearCachedImages(MeldeliaApplication.getThumbnailCache());
        assertNull(MeldeliaApplication.getThumbnailCache().get(first));
    }

    @Test
    public void aListStillShowsImagesAfterTheSharedCacheIsDropped() {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final BetterThumbnailAdapter adapter = new BetterThumbnailAdapter(host,
                rows(host, mStandIn.imageUrl("kept", "_small")),
                MeldeliaApplication.getThumbnailCache(), new int[] {R.id.thumbnail},
                R.drawable.placeholder_small);
        // Leaving a screen drops the shared cache; a screen below still holds it.
        MeldeliaApplication.removeThumbnailCache();
        // The view is asked for only after the drop, so this checks that an adapter built before
        // it keeps loading images.
        final ImageView row = (ImageView) adapter.getView(0, null, new ListView(host));
        // Checking only for a BitmapDrawable would also pass on a bitmap placeholder, so the width
        // is checked as well.
        waitUntil(() -> row.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth() == 48);
    }
}
