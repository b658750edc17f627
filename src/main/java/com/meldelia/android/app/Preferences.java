package com.meldelia.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A class for dealing with preferences in a unified way.
 */
public final class Preferences {

    /**
     * Base path that the web server is hosted at.
     */
    public static final String PREF_API_BASE_PATH = "api_path";

    /**
     * Host name for the API servers.
     */
    public static final String PREF_API_HOSTNAME = "api_base_uri";

    /**
     * Auth key representing the current client.
     */
    private static final String PREF_AUTH_TOKEN = "auth_token";

    /**
     * Shared preference name for whether or not the "find friends" actions
     * should be shown on a place page.
     */
    public static final String PREF_SHOW_GETTING_STARTED_FIND_FACEBOOK_FRIENDS =
        "show_getting_started_find_facebook_friends";

    /**
     * Shared preference name for whether or not the "take photo" actions should
     * be shown on a place page.
     */
    public static final String PREF_SHOW_GETTING_STARTED_TAKE_PROFILE_PHOTO =
        "show_getting_started_take_profile_photo";

    /**
     * Used to store the timestamp of the last notification that was read.
     */
    public static final String PREF_LAST_READ_NOTIFICATION_TIMESTAMP =
            "last_read_notification_timestamp";

    /**
     * Will be true if the current user has seen the reward bumper on a place
     * view yet. After they have, it isn't shown again.
     */
    public static final String PREF_SHOW_REWARD_PLACE_BUMPER = "show_reward_place_bumper";

    /**
     * Will be true if the current user has seen the trek bumpers on a place
     * view yet. After they have, it isn't shown again.
     */
    public static final String PREF_SHOW_TREK_PLACE_BUMPER = "show_trek_place_bumper";

    /**
     * Will be true if the current user has seen the trek bumpers on a place
     * view yet. After they have, it isn't shown again.
     */
    public static final String PREF_SHOW_TREK_PLACES_BUMPER = "show_trek_places_bumper";

    /**
     * Will be true if the current user has seen the treks bumpers on a place
     * view yet. After they have, it isn't shown again.
     */
    public static final String PREF_SHOW_TREKS_BUMPER = "show_treks_bumper";

    /**
     * Will be true if the current user has seen the reward bumper on an info
     * tab view yet. After they have, it isn't shown again.
     */
    public static final String PREF_SHOW_INFO_TAB_REWARD_BUMPER = "show_info_tab_reward_bumper";

    /**
     * User ID for the current user. Should be always set before records have
     * been retrieved that have anything to do with the user that could change.
     */
    private static final String PREF_USER_ID = "user_id";

    /**
     * The Next Tip to display on the dashboard
     */
    public static final String PREF_DASHBOARD_NEXT_TIP = "dashboard_next_tip";

    /**
     * Disallows instantiation for this utility class.
     */
    private Preferences() {
        // Throwing here means even a reflective call cannot create an instance.
        throw new AssertionError();
    }

    /**
     * Retrieves the current auth user.
     * 
     * @param context
     * @return an auth user or null if no auth user is set.
     * @see #hasAuthToken(Context)
     */
    public static String getAuthToken(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // null marks a logged-out user, and hasAuthToken relies on this default.
        return preferences.getString(PREF_AUTH_TOKEN, null);
    }

    /**
     * @param context
     * @return the user ID for the current user or -1 if the current user is not
     *         logged in.
     */
    public static long getUserId(Context context) {
        // Returns -1 when no id is stored, for example after removeAuthTokenAndUserId.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                PREF_USER_ID, -1);
    }

    /**
     * @param context
     * @return true if an auth token is available that says the current user has
     *         logged in.
     * @see #getAuthToken(Context)
     */
    public static boolean hasAuthToken(Context context) {
        // Only a missing token returns false. Any stored string counts, including an empty one.
        return (getAuthToken(context) != null);
    }

    /**
     * Retrieves a boolean from the default shared preferences.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param defaultValue the default value.
     * @return a boolean.
     * @see PreferenceManager#getDefaultSharedPreferences(Context)
     * @see SharedPreferences#getBoolean(String, boolean)
     */
    public static boolean getBoolean(final Context context, final String prefKey,
            final boolean defaultValue) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey,
                defaultValue);
    }

    /**
     * Retrieves a int from the default shared preferences.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param defaultValue the default value.
     * @return a int.
     * @see PreferenceManager#getDefaultSharedPreferences(Context)
     * @see SharedPreferences#getInt(String, int)
     */
    public static int getInt(final Context context, final String prefKey, final int defaultValue) {
        // As with getBoolean, a non-int value under this key throws ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(prefKey, defaultValue);
    }

    /**
     * Retrieves a string from the default shared preferences.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param defaultValue the default value.
     * @return a string.
     * @see PreferenceManager#getDefaultSharedPreferences(Context)
     * @see SharedPreferences#getString(String, String)
     */
    public static String getString(final Context context, final String prefKey,
            final String defaultValue) {
        // As with getBoolean, a non-string value under this key throws ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefKey,
                defaultValue);
    }

    /**
     * Removes any saved auth token or user. Does not do in background; call
     * from a thread.
     * 
     * @param context
     */
    public static void removeAuthTokenAndUserId(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        // Both keys are removed in one commit, so the token and the user id disappear together.
        editor.remove(PREF_AUTH_TOKEN);
        editor.remove(PREF_USER_ID);
        // commit() writes to disk synchronously on the calling thread, and its boolean result is
        // ignored.
        editor.commit();
    }

    /**
     * Removes all the state preferences for getting started challenges.
     * 
     * @param context
     */
    public static void removeGettingStartedChallengeStates(final Context context) {
        final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Only these two keys are cleared. The bumper flags are left as they are.
        editor.remove(PREF_SHOW_GETTING_STARTED_FIND_FACEBOOK_FRIENDS);
        editor.remove(PREF_SHOW_GETTING_STARTED_TAKE_PROFILE_PHOTO);
        editor.commit();
    }

    /**
     * Removes all notification state preferences. Call only from background
     * threads.
     * 
     * @param context
     */
    public static void removeNotificationState(final Context context) {
        final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Only the timestamp is cleared.
        editor.remove(PREF_LAST_READ_NOTIFICATION_TIMESTAMP);
        editor.commit();
    }

    /**
     * Saves an auth token and a user ID. Should be done in a thread.
     * 
     * @param context
     * @param authToken
     * @param userId
     */
    public static void saveAuthTokenAndUserId(Context context, String authToken, long userId) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        // One editor holds both values so they are committed together and a token is never stored
        // without its user id.
        prefs.putString(PREF_AUTH_TOKEN, authToken);
        prefs.putLong(PREF_USER_ID, userId);
        prefs.commit();
    }

    /**
     * Saves a boolean to the default preferences.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param value The value to set
     */
    public static void setBoolean(final Context context, final String prefKey, final boolean value) {
        // commit() blocks the caller during the disk write. The InBackground variants move that
        // write onto a new thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefKey, value)
                .commit();
    }

    /**
     * Saves a boolean to the default preferences in a new thread.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param value The value to set
     */
    public static void setBooleanInBackground(final Context context, final String prefKey,
            final boolean value) {
        // Each call starts a new thread. Two background writes to the same key have no guaranteed
        // order, and the last one to commit wins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Preferences.setBoolean(context, prefKey, value);
            }
        }).start();
    }

    /**
     * Saves an integer to the default preferences.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param value The value to set
     */
    public static void setInt(final Context context, final String prefKey, final int value) {
        // Blocks the caller like setBoolean. Use setIntInBackground to write from another thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(prefKey, value)
                .commit();
    }

    /**
     * Saves an integer to the default preferences in a new thread.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param value The value to set
     */
    public static void setIntInBackground(final Context context, final String prefKey,
            final int value) {
        // Same ordering rule as setBooleanInBackground: concurrent writes to one key may land in
        // either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Preferences.setInt(context, prefKey, value);
            }
        }).start();
    }

    /**
     * Saves an string to the default preferences.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param value The value to set
     */
    public static void setString(final Context context, final String prefKey, final String value) {
        // Blocks the caller like setBoolean. Use setStringInBackground to write from another
        // thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefKey, value)
                .commit();
    }

    /**
     * Saves an string to the default preferences in a new thread.
     * 
     * @param context Context (to load the shared preferences file).
     * @param prefKey The shared preference key
     * @param value The value to set
     */
    public static void setStringInBackground(final Context context, final String prefKey,
            final String value) {
        // Same ordering rule as setBooleanInBackground: concurrent writes to one key may land in
        // either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Preferences.setString(context, prefKey, value);
            }
        }).start();
    }

}
