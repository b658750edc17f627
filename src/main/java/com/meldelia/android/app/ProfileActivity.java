/*
 * Shows one user's profile: a header, that user's activity stream, friend add and remove options,
 * and a profile photo upload that works only on the viewer's own profile. onCreate works out
 * mUserId from the "user_id" extra and then starts two background tasks. One fills the list
 * through populateList, and the other sets mUser and the header through populateProfileHeader.
 * mUser stays null until that header task returns, and the options menu, the friend tasks and the
 * friend dialogs all read it. Changing the photo runs startPhotoChooser, then the chooser dialog's
 * onClick starts the gallery or the camera, then onActivityResult starts an upload task, and that
 * task's result reaches handlePostPhoto.
 */
package com.meldelia.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.meldelia.android.adapters.InfiniteStreamScrollAdapter;
import com.meldelia.android.adapters.StreamItemsAdapter;
import com.meldelia.android.models.Friendship;
import com.meldelia.android.models.StreamItem;
import com.meldelia.android.models.User;
import com.meldelia.android.resources.FriendshipResource;
import com.meldelia.android.resources.StreamItemResource;
import com.meldelia.android.resources.UserResource;
import com.meldelia.android.tasks.AsyncLoadingLayoutApiTask;
import com.meldelia.android.tasks.WeakAsyncApiTask;
import com.meldelia.android.tasks.WeakAsyncProgressDialogTask;
import com.meldelia.android.util.HashMapUtils;
import com.meldelia.android.util.ImageUtils;
import com.meldelia.android.views.ProfileHeaderView;
import com.meldelia.android.views.VisitRow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as the listener for the photo chooser dialog and the header thumbnail, and as the loader
 * that InfiniteStreamScrollAdapter calls for later pages.
 */
public final class ProfileActivity
        extends AnalyticsBetterThumbnailActivity
        implements DialogInterface.OnClickListener, View.OnClickListener,
        InfiniteStreamScrollAdapter.StreamLoader<StreamItem> {
    /**
     * Managed dialog ids passed to showDialog and dismissDialog and handled by onCreateDialog;
     * each must be distinct.
     */
    private static final int DIALOG_CHOOSE_PHOTO_ID = 1;

    private static final int DIALOG_FRIEND_ADDED_ID = 2;

    private static final int DIALOG_FRIEND_REMOVED_ID = 3;

    private static final int DIALOG_LOADING_ID = 4;

    /**
     * Order value given to menu.add so the dynamically added friend item sorts among the items
     * inflated from R.menu.profile.
     */
    private static final short MENU_ORDER_ADD_REMOVE = 3;

    /**
     * Longest edge in pixels passed to ImageUtils.getRotatedScaledImage for both gallery and
     * camera uploads.
     */
    public static final int PROFILE_PHOTO_MAX_WIDTH_AND_HEIGHT = 1024;

    /**
     * Request codes for startActivityForResult; onActivityResult tests REQUEST_PICK_PHOTO by value
     * and sends other non-stream request codes to its camera branch.
     */
    private static final int REQUEST_NEW_PHOTO = 2;

    private static final int REQUEST_PICK_PHOTO = 1;

    /**
     * JPEG quality on Bitmap.compress's 0 to 100 scale, used when writing the scaled photo before
     * upload.
     */
    public static final int UPLOAD_JPEG_QUALITY = 75;

    protected static final String TAG = ProfileActivity.class.getName();

    /**
     * Single fixed path on external storage shared by the camera (as its EXTRA_OUTPUT) and by the
     * upload task, which overwrites it with the scaled JPEG, uploads it and then deletes it.
     */
    protected static final File TEMP_PROFILE_IMAGE_FILE = new File(Environment
            .getExternalStorageDirectory(), "meldelia_profile_image.jpg");

    /**
     * onCreate reads the id back from "user_id"; passing 0 makes the activity show the viewer's
     * own profile.
     */
    public static Intent createIntentFor(final Context context, final long userId) {
        final Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("user_id", userId);
        return intent;
    }

    public static Intent createIntentFor(final Context context, final User user) {
        return createIntentFor(context, user.id);
    }

    /**
     * Set from the "profile_upload_photo" extra only when the profile is the viewer's own; cleared
     * before startPhotoChooser is called so the chooser opens once.
     */
    protected boolean mChoosingPhoto = false;

    protected ProfileHeaderView mProfileHeader;

    /**
     * Null until AsyncFindProfileTask delivers a result; replaced again by handlePostPhoto after
     * an upload.
     */
    protected User mUser;

    protected long mUserId;

    /**
     * True when mUserId equals the stored viewer id; it gates the friend menu items and the photo
     * chooser.
     */
    protected boolean mOwnProfile = false;

    /**
     * Starts true and is only set false in onResume, so populateProfileHeader skips its
     * visible-only steps if the result arrives while paused.
     */
    private boolean mPaused = true;

    /**
     * Sends a friend request from the stored viewer id to the user id given as the single
     * parameter.
     */
    private static final class AsyncAddFriendTask
            extends WeakAsyncApiTask<Long, Void, Friendship, ProfileActivity> {
        public AsyncAddFriendTask(final ProfileActivity activity) {
            super(activity);
        }

        @Override
        protected void afterError(final ProfileActivity activity) {
            /*
             * No result results in this method being called so you can close the
             * progress dialog.
             */
            activity.dismissDialog(DIALOG_LOADING_ID);
        }

        @Override
        protected Friendship doApiCall(final ProfileActivity activity, final Long[] params) {
            final FriendshipResource resource = new FriendshipResource(activity);
            // params[0] is mUser.id, passed in from onOptionsItemSelected.
            return resource.create(Preferences.getUserId(activity), params[0]);
        }

        @Override
        protected void handleResult(final ProfileActivity activity, final Friendship friendship) {
            activity.dismissDialog(DIALOG_LOADING_ID);
            activity.showDialog(DIALOG_FRIEND_ADDED_ID);

            /*
             * Just update the user's state so that it gets picked up the next
             * time items get updated.
             */
            activity.mUser.friendship = friendship;

            // Tag a Localytics event.
            activity.mLocalyticsSession.tagEvent(FriendsManagementPage.ANALYTICS_EVENT_FRIEND_REQUESTED,
                    HashMapUtils.newMap("source", "profile options menu"));
        }
    }

    /**
     * Loads the User for the given id and hands it to populateProfileHeader.
     */
    private static final class AsyncFindProfileTask extends
            WeakAsyncApiTask<Long, Void, User, ProfileActivity> {
        public AsyncFindProfileTask(final ProfileActivity activity) {
            super(activity);
        }

        @Override
        public void executeAgain(final ProfileActivity activity, final Long... id) {
            // A fresh task is created for a retry because an AsyncTask instance can be executed
            // only once.
            new AsyncFindProfileTask(activity).execute(id);
        }

        @Override
        protected User doApiCall(final ProfileActivity activity, final Long[] params) {
            final UserResource resource = new UserResource(activity);
            return resource.findById(params[0]);
        }

        @Override
        protected void handleResult(final ProfileActivity activity, final User user) {
            activity.populateProfileHeader(user);
            // Once the viewer's own profile has a photo, the getting-started reminder to take one
            // is turned off.
            if (user.hasProfilePhoto() && activity.mOwnProfile) {
                Preferences.setBoolean(activity, Preferences.PREF_SHOW_GETTING_STARTED_TAKE_PROFILE_PHOTO, false);
            }
        }
    }

    /**
     * Loads the first page of the user's stream items and passes them to populateList.
     */
    private static final class AsyncGetUserActivityStreamTask extends
            AsyncLoadingLayoutApiTask<Long, String, ArrayList<StreamItem>, ProfileActivity> {
        public AsyncGetUserActivityStreamTask(final ProfileActivity activity) {
            super(activity);
        }

        @Override
        public void executeAgain(final ProfileActivity activity, final Long... id) {
            new AsyncGetUserActivityStreamTask(activity).execute(id);
        }

        @Override
        protected ArrayList<StreamItem> doApiCall(final ProfileActivity activity,
                final Long[] params) {
            final StreamItemResource resource = new StreamItemResource(activity);
            // No timestamp is passed here, unlike loadMoreItems, so this requests the first page.
            return resource.findByUserId(params[0].longValue());
        }

        @Override
        protected void handleResult(final ProfileActivity activity,
                final ArrayList<StreamItem> results) {
            activity.populateList(results);
        }
    }

    /**
     * Upload variant whose input is the InputStream opened from the gallery content URI in
     * onActivityResult.
     */
    private static final class AsyncPostGalleryPhotoTask extends
            AsyncPostPhotoTask<InputStream> {
        public AsyncPostGalleryPhotoTask(final ProfileActivity activity) {
            super(activity);
        }

        @Override
        Bitmap getScaledBitmap(final InputStream[] params) throws IOException {
            return ImageUtils.getRotatedScaledImage(params[0],
                    ProfileActivity.PROFILE_PHOTO_MAX_WIDTH_AND_HEIGHT);
        }
    }

    /**
     * Upload pipeline shared by both photo sources: a subclass supplies the scaled Bitmap, and
     * this class writes it as a JPEG to TEMP_PROFILE_IMAGE_FILE, uploads that file for mUserId and
     * returns the updated User.
     */
    private abstract static class AsyncPostPhotoTask<Params> extends
            WeakAsyncProgressDialogTask<Params, User, ProfileActivity> {
        public AsyncPostPhotoTask(final ProfileActivity activity) {
            super(activity, R.string.profile_uploading_photo_dialog_title);
        }

        @Override
        protected User doApiCall(final ProfileActivity activity, final Params[] params) {
            Bitmap bm;
            try {
                bm = getScaledBitmap(params);
                final FileOutputStream fos = new FileOutputStream(TEMP_PROFILE_IMAGE_FILE);
                // The bitmap is written before recycle, because a recycled bitmap can no longer be
                // compressed.
                bm.compress(Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY, fos);
                bm.recycle(); // Free the bitmap's memory now that it is written.
                try {
                    fos.close();
                } catch (IOException e) {
                    // A close failure is only logged, and the upload below still goes ahead.
                    Log.e(TAG, "Error closing outputstream for profile photo. Ignoring.", e);
                }

                final UserResource resource = new UserResource(activity);
                final User user = resource.updateProfilePhoto(activity.mUserId,
                        TEMP_PROFILE_IMAGE_FILE, this);

                // Delete file once uploaded
                TEMP_PROFILE_IMAGE_FILE.delete();

                return user;
            } catch (IOException ioe) {
                // doApiCall declares no checked exceptions, so scaling, writing and upload
                // IOExceptions are wrapped in ExternalStorageException.
                throw new ExternalStorageException(ioe);
            }
        }

        @Override
        protected void handleResult(final ProfileActivity activity, final User user) {
            activity.handlePostPhoto(user);
        }

        abstract Bitmap getScaledBitmap(Params[] params) throws IOException;
    }

    /**
     * Upload variant that reads the camera output, which onActivityResult passes as
     * TEMP_PROFILE_IMAGE_FILE; the same file is then overwritten with the scaled JPEG.
     */
    private static final class AsyncPostNewPhotoTask extends AsyncPostPhotoTask<File> {
        public AsyncPostNewPhotoTask(final ProfileActivity activity) {
            super(activity);
        }

        @Override
        Bitmap getScaledBitmap(final File[] params) throws IOException {
            return ImageUtils
                    .getRotatedScaledImage(params[0],
                            ProfileActivity.PROFILE_PHOTO_MAX_WIDTH_AND_HEIGHT);
        }
    }

    /**
     * Removes a friendship by calling ignore with the stored viewer id and the friendship id given
     * as the single parameter.
     */
    private static final class AsyncRemoveFriendTask extends
            WeakAsyncApiTask<Long, Void, Friendship, ProfileActivity> {
        public AsyncRemoveFriendTask(final ProfileActivity activity) {
            super(activity);
        }

        @Override
        protected void afterError(final ProfileActivity activity) {
            /*
             * No result results in this method being called so you can close the
             * progress dialog.
             */
            activity.dismissDialog(DIALOG_LOADING_ID);
        }

        @Override
        protected Friendship doApiCall(final ProfileActivity activity, final Long[] params) {
            final FriendshipResource resource = new FriendshipResource(activity);
            resource.ignore(Preferences.getUserId(activity), params[0]);

            // The result is the existing friendship, so the result is not null and handleResult,
            // not afterError, runs; the value itself is not used.
            return activity.mUser.friendship;
        }

        @Override
        protected void handleResult(final ProfileActivity activity, final Friendship friendship) {
            activity.dismissDialog(DIALOG_LOADING_ID);
            activity.showDialog(DIALOG_FRIEND_REMOVED_ID);

            // Clearing the friendship makes the next onPrepareOptionsMenu offer an enabled Add
            // item again.
            activity.mUser.friendship = null;
        }
    }

    @Override
    public ArrayList<StreamItem> loadMoreItems(final String timestamp) {
        final StreamItemResource resource = new StreamItemResource(this);
        return resource.findByUserId(
                mUserId, timestamp);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.profile_add_friend:
                // Show the loading dialog
                showDialog(DIALOG_LOADING_ID);

                // Start request
                new AsyncAddFriendTask(this).execute(mUser.id);

                return true;
            case R.id.profile_remove_friend:
                // Show the loading dialog
                showDialog(DIALOG_LOADING_ID);

                // Start request
                new AsyncRemoveFriendTask(this).execute(mUser.friendship.id);

                return true;
            case R.id.profile_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // onPrepareOptionsMenu runs before the menu is shown each time, so it clears and
        // re-inflates; otherwise the added friend items would pile up.
        menu.clear();
        this.getMenuInflater().inflate(R.menu.profile, menu);

        // User data is loaded in AsyncFindProfileTask; until it has finished
        // only the base menu is shown.
        if (mUser == null) {
            return true;
        }

        final Friendship friendship = mUser.friendship;

        // Own profile gets only the base menu. For another user, no friendship gives an enabled
        // Add, a pending friendship gives a disabled Add, and an accepted one gives Remove.
        if (!mOwnProfile) {
            if (friendship == null || !friendship.isAccepted()) {
                menu.add(0, R.id.profile_add_friend, ProfileActivity.MENU_ORDER_ADD_REMOVE, R.string.profile_options_menu_add_friend )
                    .setIcon(R.drawable.ic_menu_invite)
                    .setEnabled(friendship == null); // If awaiting accept, disable add friend.
            } else {
                menu.add(0, R.id.profile_remove_friend, ProfileActivity.MENU_ORDER_ADD_REMOVE, R.string.profile_options_menu_remove_friend )
                    .setIcon(R.drawable.ic_menu_blocked_user);
            }
        }
        return true;
    }

    /**
     * called when the badges hub is clicked
     */
    public void onBadgesClicked(final View view) {
        // Opens badges for the profile being viewed, not always for the viewer.
        startActivity(new Intent(this,BadgesActivity.class).putExtra("user_id",
                mUserId));
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();

        // which is the index into the chooser's options array: 0 is "choose existing" and 1 is
        // "take photo".
        if (which == 0) {
            /* Allow user to pick a new profile pic from gallery */
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_PHOTO);
        } else {
            /* Allow user to take photo and use that for profile pic */
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                    MediaStore.EXTRA_OUTPUT, Uri.fromFile(TEMP_PROFILE_IMAGE_FILE)),
                    REQUEST_NEW_PHOTO);
        }
    }

    @Override
    public void onClick(final View view) {
        // Registered in onCreate only on the header thumbnail, so tapping it opens the photo
        // chooser on the viewer's own profile.
        startPhotoChooser();
    }

    public void onFriendsClicked(final View view) {
        startActivity(new Intent(this, FriendsAllActivity.class).putExtra("user_id",
                mUserId));
    }

    @Override
    public boolean onSearchRequested() {
        // Override default search

        startActivity(SearchActivity.getIntentForPeople(this));

        // Returning true reports the search request as handled after starting the people search.
        return true;
    }

    @Override
    protected String getAnalyticsEventName() {
        return "/profile";
    }

    @Override
    protected int[] getImageIdArray() {
        return VisitRow.IMAGE_IDS_WITH_BADGES;
    }

    /**
     * Shows the newly uploaded photo. It blanks the thumbnail and evicts the old user's cached
     * images before replacing mUser, so the new large image is fetched for the screen density
     * rather than served from cache.
     */
    protected void handlePostPhoto(final User user) {
        final ProfileHeaderView headerView = (ProfileHeaderView) findViewById(R.id.profile_header);
        headerView.setThumbnail(null);

        if (mUser != null) {
            mUser.image.clearCachedImages(MeldeliaApplication.getThumbnailCache());
        }

        mUser = user;
        headerView.setThumbnail(user.image.getLarge(getResources().getDisplayMetrics().densityDpi));
        // The getting-started reminder stays on only while the returned user still has no profile
        // photo.
        Preferences.setBooleanInBackground(this,
                Preferences.PREF_SHOW_GETTING_STARTED_TAKE_PROFILE_PHOTO, !user.hasProfilePhoto());
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            // Cancellation is checked first, so a cancelled gallery pick, camera capture or stream
            // edit does nothing.
            if (resultCode == RESULT_CANCELED) {
                // The user cancelled taking or selecting a picture
                return;
            } else if (requestCode == StreamItemsAdapter.REQUEST_MODIFIED_STREAM_ITEM
                    && resultCode == RESULT_OK) {
                // An edited stream item reloads the first page of the stream.
                new AsyncGetUserActivityStreamTask(this).execute(mUserId);
            } else if (requestCode == REQUEST_PICK_PHOTO) {
                // Process photo from gallery
                final Uri selectedImage = intent.getData();
                final ContentResolver cr = getContentResolver();
                // The stream is opened here, but it is read on the upload task's background
                // thread.
                final AssetFileDescriptor photoAssetFileDescriptor = cr.openAssetFileDescriptor(
                        selectedImage, "r");
                final InputStream photoInputStream = photoAssetFileDescriptor.createInputStream();
                new AsyncPostGalleryPhotoTask(this).execute(photoInputStream);
            } else {
                // Process photo from camera
                try {
                    // First, write the intent's thumbnail if the file is empty
                    ImageUtils.writeIntentThumbnailIfEmpty(intent, TEMP_PROFILE_IMAGE_FILE);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Error getting image/thumbnail",e);
                }

                new AsyncPostNewPhotoTask(this).execute(TEMP_PROFILE_IMAGE_FILE);
            }
        } catch (IOException e) {
            // IOExceptions from opening the gallery content are wrapped in the unchecked
            // ExternalStorageException.
            throw new ExternalStorageException(e);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        setContentView(R.layout.profile_activity);

        /* Get ID for user whose profile we are viewing */
        final Bundle extras = intent.getExtras();
        final long viewerId = Preferences.getUserId(this);
        // With viewer 7: no extras gives 7; "user_id" 0 gives 7; "user_id" 42 gives 42, so
        // mOwnProfile is false and the upload extra is ignored.
        mUserId = viewerId;

        if (extras != null) {
            mUserId = extras.getLong("user_id");
            // Fall back to the viewer when no user id was passed
            if (mUserId == 0)
                mUserId = viewerId;
            if (mUserId == viewerId)
                mChoosingPhoto = extras.getBoolean("profile_upload_photo", false);
        }

        mOwnProfile = (mUserId == viewerId);

        // Kick off async stream loading
        new AsyncGetUserActivityStreamTask(this).execute(mUserId);

        final ProfileHeaderView headerView = (ProfileHeaderView) findViewById(R.id.profile_header);
        // Thumbnail taps reach onClick(View), which calls startPhotoChooser.
        headerView.mHeaderThumbnail.setOnClickListener(this);

        // The stream and profile requests run independently, so the list may fill before mUser is
        // set or after.
        new AsyncFindProfileTask(this).execute(mUserId);

        // The flag is cleared before opening the chooser, so populateProfileHeader will not open
        // it a second time.
        if (mChoosingPhoto) {
            mChoosingPhoto = false;
            startPhotoChooser();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Unknown ids fall through the switch and return null.
        Dialog dialog = null;

        switch (id) {
            // Dialog to pick a photo
            case DIALOG_CHOOSE_PHOTO_ID:

                final Resources resources = getResources();

                // Will be filled in with data from /res/values/strings.xml
                final String[] options = new String[] {
                        resources.getString(R.string.global_choose_existing),
                        resources.getString(R.string.global_take_photo)
                };

                // Create the dialog and allow event trigger on selection
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.profile_update_picture_title)
                        .setIcon(R.drawable.ic_tab_profile)
                        .setItems(options, this)
                        .create();
                break;
            case DIALOG_FRIEND_ADDED_ID:
                // mUser.name is safe to read because the friend tasks that show these dialogs
                // start only from menu items that require a loaded mUser.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.profile_add_friend_success_title)
                        .setMessage(
                                String.format(getString(R.string.profile_add_friend_success_message), mUser.name))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;
            case DIALOG_FRIEND_REMOVED_ID:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.profile_remove_friend_success_title)
                        .setMessage(
                                String.format(getString(R.string.profile_remove_friend_success_message), mUser.name))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;
            case DIALOG_LOADING_ID:
                // Shown before each friend request and dismissed in that task's handleResult or
                // afterError.
                dialog = new ProgressDialog(this);
                final ProgressDialog progress = (ProgressDialog) dialog;

                final CharSequence message = getString(R.string.global_loading);
                progress.setMessage(message);

                break;
        }

        return dialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
    }

    protected void populateList(final ArrayList<StreamItem> streamItems) {
        // Example: when the page holds at least NUM_ITEMS_TO_ATTEMPT_PAGE items, the adapter is
        // wrapped in InfiniteStreamScrollAdapter, seeded with the last item's timestamp, so that
        // it can call loadMoreItems. A shorter page gets the plain adapter and no paging row.
        final StreamItemsAdapter adapter = new StreamItemsAdapter(this, streamItems);
        adapter.setListDividers(getListView());

        if (streamItems.size() >= StreamItemResource.NUM_ITEMS_TO_ATTEMPT_PAGE) {
            final String timestamp = streamItems.get(streamItems.size() - 1).timestamp;
            setListAdapter(new InfiniteStreamScrollAdapter<>(this,
                    adapter, R.layout.stream_paging_indicator_row, timestamp));
        } else {
            setListAdapter(adapter);
        }
    }

    /**
     * Always stores the user and fills the header. The subtitle and a pending photo chooser are
     * handled only while the activity is resumed.
     */
    protected void populateProfileHeader(final User user) {
        mUser = user;

        final ProfileHeaderView headerView = (ProfileHeaderView) findViewById(R.id.profile_header);
        headerView.populateFromUser(user);

        if (!mPaused) {
            final TextView subtitle = (TextView) findViewById(R.id.subtitle);
            subtitle.setText(user.name);

            if (mChoosingPhoto) {
                mChoosingPhoto = false;
                startPhotoChooser();
            }
        }
    }

    /**
     * Does nothing on other users' profiles, so neither the thumbnail tap nor the upload extra can
     * open the chooser for them.
     */
    protected void startPhotoChooser() {
        /* We should only be able to change our own profile picture */
        if (mOwnProfile) {
            showDialog(DIALOG_CHOOSE_PHOTO_ID);
        }
    }
}
