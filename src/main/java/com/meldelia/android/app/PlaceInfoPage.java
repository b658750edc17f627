package com.meldelia.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.meldelia.android.adapters.PlaceRewardsAdapter;
import com.meldelia.android.models.Place;
import com.meldelia.android.models.Reward;
import com.meldelia.android.resources.RewardResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.util.ViewUtils;
import com.meldelia.android.views.ListBumper;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * The place page shows a place's information.
 * 
 */
public final class PlaceInfoPage extends AnalyticsMapActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * The default map zoom level.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 16;

    /**
     * The URL format of the google maps URL to create.
     */
    private static final String MAPS_URL_FORMAT = "http://maps.google.com/maps?f=q&q=%f,%f+(%s)";

    /**
     * The header to show in the list. This allows us to populate the same view several times, as the same header can
     * safely appear in a list more than once.
     */
    private LinearLayout mHeader;

    /**
     * The place loaded from the service, for use in launching navigation intents.
     */
    private Place mLoadedPlace;

    /**
     * Should the list of rewards be reloaded when the activity resumes.
     */
    private boolean mReloadListOnResume = true;

    /**
     * The ID of the place to display the activity for.
     */
    protected long mPlaceId;

    /**
     * The adapter for the place's rewards.
     */
    private PlaceRewardsAdapter mRewardsAdapter;

    @Override
    public void onClick(final View v) {
        // The clicked view's tag must be an Integer row position in mRewardsAdapter.
        final int pos = (Integer) v.getTag();

        final Reward reward = mRewardsAdapter.getItem(pos);

        // A paused reward is activated in place. Any other reward opens its detail with
        // REQUEST_REDEEM_REWARD, which onActivityResult checks.
        if (reward.advance.isPaused()) {
            new AsyncActivateRewardTask(this).execute(reward.id);
        } else {
            startActivityForResult(RewardActivity.getIntentFor(this, reward.id),
                    PlaceMinitabActivity.REQUEST_REDEEM_REWARD);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        final Reward reward = (Reward) parent.getItemAtPosition(position);

        startActivityForResult(RewardActivity.getIntentFor(this, reward.id),
                PlaceMinitabActivity.REQUEST_REDEEM_REWARD);
    }

    @Override
    public boolean onSearchRequested() {
        this.startActivity(SearchActivity.getIntentForPlaces(this));
        return true;
    }

    /**
     * Starts an activity which dials the phone associated with this location.
     * 
     * @param v unused
     */
    public void openPhone(final View v) {
        // Requires populateViews to have set mLoadedPlace. A null phone does nothing; otherwise a
        // tel: URI is opened.
        if (null != mLoadedPlace.phone) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("tel")
                    .path(mLoadedPlace.phone).build()));
        }
    }

    /**
     * Starts an activity which opens the place's URL.
     * 
     * @param v unused
     */
    public void openUrl(final View v) {
        if (null != mLoadedPlace.url) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLoadedPlace.url)));
        }
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/places/place/info";
    }

    /**
     * Builds and returns a new google maps URI from the given latitude and longitude.
     * 
     * @param latitude the latitude to place the marker at
     * @param longitude the longitude to place the marker at
     * @param label the label to place with the marker.
     * @return a new URI as an instance of {@link Uri}
     */
    protected static Uri getMapsUri(final double latitude, final double longitude, final String label) {
        // Locale.US keeps a decimal point, so the comma between the coordinates stays unambiguous.
        // For example, 40.5, -75.25, "Cafe" gives "q=40.500000,-75.250000+(Cafe)". The label is
        // URI-encoded, so spaces become %20.
        return Uri.parse(String.format(Locale.US, MAPS_URL_FORMAT, latitude, longitude, Uri.encode(label)));
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ((PlaceMinitabActivity) this.getParent()).handleChildActivityResult(requestCode, resultCode, data);

        // Only reload the rewards list on resume when the reward activity
        // finished with an OK result.
        if (PlaceMinitabActivity.REQUEST_REDEEM_REWARD != requestCode || RESULT_OK != resultCode) {
            mReloadListOnResume = false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = this.getIntent().getExtras();

        this.setContentView(R.layout.place_info);

        final ListView view = (ListView) this.findViewById(android.R.id.list);
        view.setOnItemClickListener(this);
        view.setEmptyView(this.findViewById(android.R.id.empty));

        mPlaceId = bundle.getLong("place_id");
        mLoadedPlace = null;
        // The header is inflated once and reused by every populateViews call, so settings made on
        // its views carry over between loads.
        mHeader = (LinearLayout) View.inflate(this, R.layout.place_info_header, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is reset so that later resumes reload again.
        if (mReloadListOnResume) {
            new AsyncFindPlaceAndRewardsTask(this).execute(mPlaceId);
        } else {
            // Reset the flag.
            mReloadListOnResume = true;
        }
    }

    /**
     * Displays a list of merged views, including details about the place, a tappable map, and some rewards for the
     * place.
     * 
     * @param place The place to display
     * @param rewards The rewards at the place
     */
    protected void populateViews(final Place place, final ArrayList<Reward> rewards) {

        mLoadedPlace = place;

        final ListView list = (ListView) this.findViewById(android.R.id.list);
        final MergeAdapter adapter = new MergeAdapter();

        // Section separators are only shown when the place has rewards.

        if (place.rewardsCount > 0) {
            // Section separators appear only when the place reports rewards.
            adapter.addView(ViewUtils.getSeparator(this, R.string.global_info));
            // The map is in the header.
            adapter.addView(mHeader);
            adapter.addView(ViewUtils.getSeparator(this, R.string.global_rewards));
        } else {
            // No separators; only the header is added.
            adapter.addView(mHeader);
        }

        // With no rewards loaded, an empty-rewards row is added only if rewardsCount > 0.
        // Otherwise the list holds just the header.
        if (null != rewards && rewards.size() > 0) {

            // The bumper is considered only on the first population, while the list still has no
            // adapter.
            if (null == list.getAdapter()) {
                ListBumper.addListBumperIfNeeded(R.drawable.reward_icon_small, R.string.place_info_reward_bumper, list,
                        Preferences.PREF_SHOW_INFO_TAB_REWARD_BUMPER);
            }

            mRewardsAdapter = new PlaceRewardsAdapter(this, rewards, this);

            adapter.addAdapter(mRewardsAdapter);

        } else if (place.rewardsCount > 0) {
            adapter.addView(View.inflate(this, R.layout.empty_place_rewards, null));
        }

        list.setAdapter(adapter);

        final MapView map = (MapView) mHeader.findViewById(R.id.map);
        final TextView address = (TextView) mHeader.findViewById(R.id.address);
        final TextView name = (TextView) mHeader.findViewById(R.id.name);

        final TextView urlText = (TextView) mHeader.findViewById(R.id.url);
        final TextView description = (TextView) mHeader.findViewById(R.id.description);

        // Fill in the header texts.

        final String formatted = place.getFormattedAddress(false);
        address.setText(formatted);
        name.setText(place.name);
        urlText.setText(place.url);
        description.setText(place.description);

        if (null == place.url) {
            mHeader.findViewById(R.id.url).setVisibility(View.GONE);
        } else {
            // Reset the text of the URL button and make it visible.
            final TextView url = (TextView) mHeader.findViewById(R.id.url);
            url.setText(place.url);
            url.setVisibility(View.VISIBLE);
        }

        if (null == place.phone) {
            mHeader.findViewById(R.id.phone).setVisibility(View.GONE);
        } else {
            final Button phone = (Button) mHeader.findViewById(R.id.phone);
            phone.setText(place.phone);
            phone.setVisibility(View.VISIBLE);
        }

        // A null, empty or whitespace-only description hides both the description and its
        // separator.
        if (StringUtils.isBlank(place.description)) {
            mHeader.findViewById(R.id.description_separator).setVisibility(View.GONE);
            mHeader.findViewById(R.id.description).setVisibility(View.GONE);
        }

        map.getController().setCenter(place.getGeoPoint());
        map.getController().setZoom(DEFAULT_ZOOM_LEVEL);
        // The header's map is reused, so the last load's overlay makes way for this one.
        map.getOverlays().clear();
        map.getOverlays().add(new PlaceOverlay(place));
        map.setClickable(true);
    }

    /**
     * Asynchronous load operation for the place's information.
     * 
     */
    private static class AsyncFindPlaceAndRewardsTask extends
            AsyncLoadingLayoutApiTask<Long, String, Pair<Place, ArrayList<Reward>>, PlaceInfoPage> {

        /**
         * The interval to sleep between checks for the parent activity's place.
         */
        private static final long PARENT_PLACE_WAIT_INTERVAL_MILLISECONDS = 50;

        /**
         * @param activity the activity to hand off to the super class.
         */
        public AsyncFindPlaceAndRewardsTask(final PlaceInfoPage activity) {
            super(activity);
        }

        @Override
        protected Pair<Place, ArrayList<Reward>> doApiCall(final PlaceInfoPage activity, final Long[] params) {
            final long placeId = params[0];

            // The parent must be a PlaceMinitabActivity.
            final PlaceMinitabActivity parent = (PlaceMinitabActivity) activity.getParent();

            // Wait until the parent activity has loaded the place.
            while (null == parent.place) {
                try {
                    // Polls every 50 ms on the background thread. There is no time limit, and an
                    // interruption is logged while waiting continues.
                    Thread.sleep(PARENT_PLACE_WAIT_INTERVAL_MILLISECONDS);
                } catch (final InterruptedException e) {
                    Log.e(TAG, "Error sleeping waiting for Place from parent activity; ignoring.", e);
                }
            }

            // The parent's place is read once, so the pair holds a single consistent reference.
            final Place parentPlace = parent.place;

            final ArrayList<Reward> result = new RewardResource(activity).findByPlaceId(placeId);

            return new Pair<Place, ArrayList<Reward>>(parentPlace, result);
        }

        @Override
        protected void handleResult(final PlaceInfoPage activity, final Pair<Place, ArrayList<Reward>> result) {
            activity.populateViews(result.first, result.second);
        }
    }

    /**
     * Asynchronous load operation for activating a reward.
     */
    private static class AsyncActivateRewardTask extends
            AsyncLoadingLayoutApiTask<Long, String, Reward, PlaceInfoPage> {

        /**
         * @param activity the activity to hand off to the super class.
         */
        public AsyncActivateRewardTask(final PlaceInfoPage activity) {
            super(activity);
        }

        @Override
        protected Reward doApiCall(final PlaceInfoPage activity, final Long[] params) {

            return new RewardResource(activity).activateReward(params[0]);
        }

        @Override
        protected void handleResult(final PlaceInfoPage activity, final Reward results) {
            // Reload the place and its rewards so the list shows the
            // activated reward.

            new AsyncFindPlaceAndRewardsTask(activity).execute(activity.mPlaceId);
        }

    }

    /**
     * Overlay that points to the place and allows a click action to start Google Maps
     * 
     */
    protected final class PlaceOverlay extends ItemizedOverlay<OverlayItem> {

        private OverlayItem mItem = null;

        /**
         * The place this overlay points to.
         */
        private final Place mPlace;

        public PlaceOverlay(final Place place) {
            // boundCenterBottom anchors the star's bottom centre on the place's point.
            super(boundCenterBottom(PlaceInfoPage.this.getResources().getDrawable(android.R.drawable.star_big_on)));
            mPlace = place;
            mItem = new OverlayItem(place.getGeoPoint(), null, null);
            // populate() reads createItem, so mItem must be set before this call. size() is fixed
            // at 1.
            this.populate();
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        protected OverlayItem createItem(final int i) {
            return mItem;
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
            // Only ACTION_UP opens Maps, but every touch is reported as handled.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                // build the link
                final Place place = this.mPlace;
                String mapLabel = place.name;

                if (StringUtils.isNotEmpty(place.streetAddress)) {
                    // For example, "Joe's" with street "12 Main St" gives the label "Joe's - 12
                    // Main St".
                    mapLabel = mapLabel + " - " + place.streetAddress;
                }

                final Uri uri = PlaceInfoPage.getMapsUri(place.latitude, place.longitude, mapLabel);

                PlaceInfoPage.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }

            return true;
        }
    }
}
