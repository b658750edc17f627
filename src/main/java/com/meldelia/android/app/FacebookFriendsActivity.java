/*
 * Lists the user's Facebook friends who also have accounts here and lets the user send them friend
 * requests. onCreate either starts AsyncFindFacebookFriendsTask or, when saved state holds an
 * auth-delegate bundle, rebuilds that task from the bundle; onActivityResult forwards results to
 * the task. The task's handleResult calls populateListView, which stores the users in mResults,
 * builds the adapter and clears the task field. Tapping a row's add button marks that user as
 * loading and runs AsyncAddFriendTask: on success the user is removed from the list, and on error
 * the add button comes back. While any user is loading, tapping a row does not open a profile.
 */
package com.meldelia.android.app;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.meldelia.android.adapters.FacebookFriendsAdapter;
import com.meldelia.android.models.Friendship;
import com.meldelia.android.models.User;
import com.meldelia.android.resources.FriendshipResource;
import com.meldelia.android.resources.UserResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTaskBase;
import com.meldelia.android.thumbnail.BetterThumbnailAdapter;
import com.meldelia.android.util.HashMapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Displays a list of the users that are your Facebook friends, and are MELDELIA
 * users.
 *
 */
public final class FacebookFriendsActivity extends
        AnalyticsBetterThumbnailActivity implements View.OnClickListener {
    private static final int[] IMAGE_IDS = new int[] { R.id.thumbnail, };

    /**
     * Non-null from onCreate until populateListView clears it; onSaveInstanceState and
     * onActivityResult both go through this field.
     */
    private AsyncFindFacebookFriendsTask mFacebookFriendsTask;
    private FacebookFriendsAdapter mFacebookFriendsAdapter;
    /**
     * This is the same list that is passed to the adapter, and its users' isLoading flags track
     * pending add requests.
     */
    private ArrayList<User> mResults;

    @Override
    public void onClick(final View view) {
        // Clicks on the add button and on the row itself both go to onUserRowClicked, which tells
        // them apart by view ID.
        onUserRowClicked(view);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return mResults;
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(SearchActivity.getIntentForPeople(this));
        return true;
    }

    /**
     * Finds a user in the results data.
     *
     * @param userId User ID of the user to find.
     * @return The user object found or null if not found.
     */
    protected User findUserById(final long userId) {
        User user = null;
        // Scans mResults linearly and returns the first user with a matching ID, or null; mResults
        // is set only once populateListView has run.
        for (final User aUser : mResults) {
            if (aUser.id == userId) {
                user = aUser;
                break;
            }
        }

        return user;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/friends/facebook";
    }

    @Override
    protected int[] getImageIdArray() {
        return IMAGE_IDS;
    }

    protected void hideLoadingViewInRow(final View row, final long userId) {
        final User user = findUserById(userId);
        if (null != user) {
            user.isLoading = false;
        }
        // The row is reset only if its tag still holds this user's ID, so a row now showing
        // another user is left alone, while the loading flag above is cleared either way.
        if (userId == ((Long) row.getTag()).longValue()) {
            row.findViewById(R.id.add).setVisibility(View.VISIBLE);
            row.findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code, result code and data are all passed on unchanged to the friends task.
        mFacebookFriendsTask.onExternalAuthIntentReturn(requestCode,
                resultCode, data);
    }

    protected void onAddFriendSuccess(final User user) {
        // The user is removed from the list before the toast and the analytics event, so the row
        // disappears once the request succeeds.
        removeUser(user);
        Toast.makeText(
                this,
                getString(R.string.facebook_friends_add_friend_success,
                        user.name), Toast.LENGTH_LONG).show();
        mLocalyticsSession.tagEvent(FriendsManagementPage.ANALYTICS_EVENT_FRIEND_REQUESTED,
                HashMapUtils.newMap(
                        "source", "Facebook"));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.facebook_friends);

        // When the saved state carries the auth-delegate bundle, the task is rebuilt from that
        // bundle and not executed; otherwise a new task starts the fetch.
        if (savedInstanceState != null
                && savedInstanceState
                        .containsKey(WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE)) {
            mFacebookFriendsTask = new AsyncFindFacebookFriendsTask(
                    this,
                    savedInstanceState
                            .getBundle(WeakAsyncApiTaskBase.BUNDLE_KEY_STATE_AUTH_DELEGATE));
        } else {
            mFacebookFriendsTask = new AsyncFindFacebookFriendsTask(this);
            mFacebookFriendsTask.execute();
        }
    }

    @Override
    protected void onListItemClick(final ListView parent, final View v,
            final int position, final long id) {
        onUserRowClicked(v);
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only save state if we have it. If it's finished, then it will be
        // null/unneeded info.
        if (null != mFacebookFriendsTask) {
            mFacebookFriendsTask.saveState(savedInstanceState);
        }
    }

    protected void populateListView(final ArrayList<User> result) {
        // Clearing the field here is what makes onSaveInstanceState skip saving task state once
        // the list has loaded.
        mFacebookFriendsTask = null;
        mResults = result;

        mFacebookFriendsAdapter = new FacebookFriendsAdapter(this, result,
                this);
        setListAdapter(mFacebookFriendsAdapter);

        // Once a list has loaded, the getting-started prompt for finding Facebook friends is
        // turned off, and the preference is written in the background.
        Preferences.setBooleanInBackground(this,
                Preferences.PREF_SHOW_GETTING_STARTED_FIND_FACEBOOK_FRIENDS, false);
    }

    protected void removeUser(final User user) {
        // The user is removed through the adapter, and then the list's adapter, cast to
        // BetterThumbnailAdapter, is notified so the list redraws.
        mFacebookFriendsAdapter.remove(user);
        ((BetterThumbnailAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private void onUserRowClicked(final View view) {
        switch (view.getId()) {
            case R.id.add: {
                // Both the add button and its parent row carry the user's Long ID as their tag,
                // and the row is what the loading views and the add task work with.
                final View viewParent = (View) view.getParent();
                showLoadingViewInRow(viewParent);
                new AsyncAddFriendTask(this, viewParent)
                        .execute((Long) view.getTag());
                break;
            }
            default: {
                // The profile opens only when no user in mResults is marked as loading.
                if (!requestsInProgress()) {
                    startActivity(ProfileActivity.createIntentFor(this,
                            ((Long) view.getTag()).longValue()));
                }
                break;
            }
        }
    }

    /**
     * Searches for the first user in the list marked as isLoading.
     *
     * @return True if a user with isLoading = true is found, false otherwise.
     */
    private boolean requestsInProgress() {
        boolean requestsInProgress = false;
        for (final User user : mResults) {
            if (user.isLoading) {
                requestsInProgress = true;
                break;
            }
        }

        return requestsInProgress;
    }

    private void showLoadingViewInRow(final View row) {
        final User user = findUserById((Long) row.getTag());
        user.isLoading = true;
        row.findViewById(R.id.add).setVisibility(View.GONE);
        row.findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    private static class AsyncFindFacebookFriendsTask
            extends
            AsyncLoadingLayoutApiTask<Void, Void, ArrayList<User>, FacebookFriendsActivity> {
        public AsyncFindFacebookFriendsTask(
                final FacebookFriendsActivity activity) {
            super(activity);
        }

        public AsyncFindFacebookFriendsTask(
                final FacebookFriendsActivity activity,
                final Bundle authDelegateState) {
            super(activity, authDelegateState);
        }

        @Override
        public void executeAgain(final FacebookFriendsActivity activity,
                final Void... params) {
            // The loading indicator is shown before the fresh task starts, so a retry looks the
            // same as the first load.
            showLoadingIndicator(activity);

            new AsyncFindFacebookFriendsTask(activity).execute();
        }

        @Override
        protected ArrayList<User> doApiCall(
                final FacebookFriendsActivity activity, final Void[] params) {
            // Friends are looked up for the logged-in user ID stored in Preferences.
            final long userId = Preferences.getUserId(activity);

            return new UserResource(activity).findFacebookFriends(userId);
        }

        @Override
        protected void handleResult(final FacebookFriendsActivity activity,
                final ArrayList<User> result) {
            activity.populateListView(result);

            // The list size is logged through newBucketedMap rather than as a raw number.
            activity.mLocalyticsSession.tagEvent("Facebook Friends - Loaded",
                    HashMapUtils.newBucketedMap("count", result.size()));
        }
    }

    private static final class AsyncAddFriendTask
            extends
            WeakAsyncApiTask<Long, String, Friendship, FacebookFriendsActivity> {
        /**
         * Taken from the add button's tag when the task is built, so afterError still knows which
         * user to reset.
         */
        private final long mUserId;
        /**
         * The row is held weakly, so a pending request does not keep the view alive.
         */
        private final WeakReference<View> mViewTarget;

        public AsyncAddFriendTask(final FacebookFriendsActivity activity,
                final View view) {
            super(activity);

            mUserId = (Long) view.getTag();
            mViewTarget = new WeakReference<View>(view);
        }

        @Override
        protected void afterError(final FacebookFriendsActivity activity) {
            activity.hideLoadingViewInRow(mViewTarget.get(), mUserId);
        }

        @Override
        protected Friendship doApiCall(
                final FacebookFriendsActivity activity, final Long[] params) {
            // Creates a friendship from the stored user ID to the ID passed to execute, which is
            // the add button's tag.
            return new FriendshipResource(activity).create(
                    Preferences.getUserId(activity), params[0]);
        }

        @Override
        protected void handleResult(final FacebookFriendsActivity activity,
                final Friendship result) {
            // The friend taken from the returned friendship is the user that onAddFriendSuccess
            // removes from the list.
            activity.onAddFriendSuccess(result.friend);
        }
    }
}
