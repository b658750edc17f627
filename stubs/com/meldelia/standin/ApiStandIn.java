/*
 * Plain stand-in for the game's API server, which is not here. It speaks the app's wire format
 * (paths under the base path ending in .json, api_auth_token in the query or the body, form and
 * multipart bodies, replies wrapped in their resource's name, gzip when asked, errors as
 * {"error", "code", "data"}) over https on localhost, keeps its data in memory starting from a
 * seed file, stores what the app sends and answers later calls from what it holds.
 */
package com.meldelia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API server stand-in.
 */
public final class ApiStandIn {

    /** The seed that the start and the tests use. */
    public static final String SEED = "stubs/com/meldelia/standin/seed.json";

    /** The key pair of "localhost" that the build makes; the JVM trusts it as its trust store. */
    public static final String KEYSTORE = "target/standin.jks";

    /** The key store's password. */
    public static final String KEYSTORE_PASSWORD = "standin";

    /** The base path of the API. */
    public static final String BASE_PATH = "/v6";

    /** An attempt this old may be made again, as on another visit. */
    private static final long ATTEMPT_LIFE_MILLISECONDS = 6 * 3600 * 1000L;

    /** A bump is answered once its attempt has been asked after this many times. */
    private static final int BUMP_POLLS = 3;

    /** The most stream items in one page. */
    private static final int PAGE_SIZE = 5;

    /** The image sizes, by the suffix of their JSON keys, in pixels. */
    private static final String[][] IMAGE_SIZES = {{"", "320"}, {"_small", "48"},
        {"_medium", "96"}, {"_large", "160"}, {"_extra_large", "240"}};

    private final HttpsServer mServer;

    /** Serves the images, over plain http as the app fetches them. */
    private final HttpServer mImageServer;

    /** The verifier of each Twitter request token given out. */
    private final Map<String, String> mTwitterRequests = new HashMap<String, String>();

    /** Uploaded images by name. */
    private final Map<String, byte[]> mUploads = new HashMap<String, byte[]>();

    private final long mStartTime = System.currentTimeMillis();

    /** The collections of the seed, each a JSON array of records with an "id". */
    private final JSONObject mData;

    private final List<Route> mRoutes = new ArrayList<Route>();

    /** A failed call: its status and error body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int mStatus;
        final String mCode;
        final JSONObject mDetails;

        ApiError(final int status, final String message, final String code, final JSONObject data) {
            super(message);
            mStatus = status;
            mCode = code;
            mDetails = data;
        }

        ApiError(final int status, final String message) {
            this(status, message, null, null);
        }
    }

    /** One call: its path's values, its parameters and its caller. */
    static final class Call {
        final Matcher mPath;
        final Map<String, String> mParams;
        final Map<String, byte[]> mFiles;
        final JSONObject mUser;

        Call(final Matcher path, final Map<String, String> params, final Map<String, byte[]> files,
                final JSONObject user) {
            mPath = path;
            mParams = params;
            mFiles = files;
            mUser = user;
        }

        long id(final int group) {
            return Long.parseLong(mPath.group(group));
        }

        String param(final String name) {
            return mParams.get(name);
        }

        JSONObject user() {
            if (mUser == null) {
                throw new ApiError(401, "Please log in.");
            }
            return mUser;
        }
    }

    /** Answers the calls of one method and path. */
    interface Handler {
        Object answer(Call call) throws JSONException;
    }

    private static final class Route {
        final String mMethod;
        final Pattern mPath;
        final Handler mHandler;

        Route(final String method, final String path, final Handler handler) {
            mMethod = method;
            mPath = Pattern.compile(path);
            mHandler = handler;
        }
    }

    private ApiStandIn(final String seedPath) throws Exception {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)),
                StandardCharsets.UTF_8));

        final KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(BASE_PATH + "/", this::handle);
        mImageServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mImageServer.createContext("/images/", this::handleImage);
        mImageServer.createContext("/twitter/", this::handleServicePage);
        addRoutes();

        // The seed dates its records in minutes before the start.
        for (final Iterator<String> names = mData.keys(); names.hasNext();) {
            for (final JSONObject record : all(names.next())) {
                record.put("created_at", mStartTime - 60000L * record.optLong("minutes_ago"));
                record.remove("minutes_ago");
            }
        }
    }

    /**
     * Starts a stand-in on a free port of localhost.
     *
     * @param seedPath the seed file.
     * @return the running stand-in.
     * @throws Exception when the seed or the key store cannot be read.
     */
    public static ApiStandIn start(final String seedPath) throws Exception {
        final ApiStandIn standIn = new ApiStandIn(seedPath);
        standIn.mServer.start();
        standIn.mImageServer.start();
        return standIn;
    }

    /** @return the host setting of the app: localhost and the port. */
    public String getHost() {
        return "localhost:" + mServer.getAddress().getPort();
    }

    /** Stops the server. */
    public void stop() {
        mServer.stop(0);
        mImageServer.stop(0);
    }

    /**
     * @param name an image's name.
     * @param size the suffix of its size's key, "" for the original.
     * @return the image's address.
     */
    public String imageUrl(final String name, final String size) {
        return "http://localhost:" + mImageServer.getAddress().getPort() + "/images/" + name
                + "/" + (size.isEmpty() ? "original" : size.substring(1)) + ".png";
    }

    private void addRoutes() {
        route("POST", "sessions", this::createSession);
        route("POST", "users", this::createUser);
        route("GET", "users/(\\d+)", call -> wrap("user", userJson(find("users", call.id(1)),
                call.user())));
        route("PUT", "users/(\\d+)", this::updateUser);
        route("GET", "notifications", this::notifications);

        route("GET", "places", this::searchPlaces);
        route("POST", "places", this::createPlace);
        route("GET", "users", this::searchUsers);
        route("GET", "places/(\\d+)", call -> wrap("place", placeJson(find("places",
                call.id(1)), call.user())));
        route("PUT", "places/(\\d+)/flag_as_(duplicate|nonexistent|inappropriate)", call ->
                wrap("place", placeJson(flag(find("places", call.id(1))), call.user())));
        route("GET", "places/(\\d+)/rewards", this::placeRewards);
        route("PUT", "rewards/(\\d+)/activate", this::activateReward);
        route("GET", "rewards/(\\d+)", call -> wrap("reward", rewardJson(find("rewards",
                call.id(1)), call.user())));
        route("PUT", "rewards/(\\d+)/redeem", this::redeemReward);
        route("GET", "users/(\\d+)/rewards", this::userRewards);
        route("GET", "places/(\\d+)/stream_items", this::streamItems);
        route("GET", "places/(\\d+)/challenges", this::placeChallenges);

        route("GET", "challenges/(\\d+)", call -> wrap("challenge", challengeJson(find(
                "challenges", call.id(1)), call.user())));
        route("POST", "challenges/(\\d+)/attempts", this::createAttempt);
        route("PUT", "places/(\\d+)/challenges/(\\d+)/flag", call -> wrap("challenge",
                challengeJson(flag(find("challenges", call.id(2))))));
        route("POST", "places/(\\d+)/challenges", this::createChallenge);

        route("GET", "treks", this::searchTreks);
        route("GET", "treks/(\\d+)", call -> wrap("trek", trekJson(find("treks", call.id(1)),
                call.user())));
        route("GET", "treks/(\\d+)/places", this::trekPlaces);
        route("GET", "treks/(\\d+)/attempts/done", this::trekAttempts);
        route("GET", "treks/(\\d+)/participations/ranked", this::rankedParticipations);

        route("GET", "stream_items", this::streamItems);
        route("GET", "users/(\\d+)/stream_items", this::streamItems);
        route("GET", "visits/(\\d+)/stream_item", call -> streamItemJson(find("visits",
                call.id(1)), call.user()));
        route("POST", "visits/(\\d+)/plus_one", call -> plusOne(call, true));
        route("DELETE", "visits/(\\d+)/plus_one", call -> plusOne(call, false));
        route("POST", "visits/(\\d+)/comments", this::createComment);
        route("PUT", "attempts/(\\d+)/flag", call -> wrap("attempt", attemptJson(flag(find(
                "attempts", call.id(1))), call.user())));
        route("GET", "users/(\\d+)/attempts/badged", this::badgedAttempts);
        route("GET", "users/(\\d+)/attempts/(\\d+)", this::findAttempt);

        route("GET", "users/(\\d+)/friendships/acceptable", call -> friendships(call,
                "REQUESTED", "SUGGESTED"));
        route("GET", "users/(\\d+)/friendships/accepted", call -> friendships(call,
                "ACCEPTED"));
        route("GET", "users/(\\d+)/friendships/ranked", this::rankedFriends);
        route("PUT", "users/(\\d+)/friendships/(\\d+)/accept", this::acceptFriendship);
        route("POST", "users/(\\d+)/friendships", this::createFriendship);
        route("GET", "users/(\\d+)/friendships/facebook_suggestions", this::facebookFriends);

        route("GET", "users/(\\d+)/facebook_token", call -> facebookToken(linkedFacebook(
                ownUser(call))));
        route("POST", "users/(\\d+)/facebook_token", call -> facebookToken(ownUser(call).put(
                "facebook_email", facebookAccount(call.param("facebook_token[facebook_code]")))));
        route("PUT", "users/(\\d+)/facebook_token", call -> facebookToken(ownUser(call).put(
                "facebook_email", facebookAccount(call.param("facebook_token[facebook_token]")))));
        route("DELETE", "users/(\\d+)/facebook_token", call -> {
            ownUser(call).remove("facebook_email");
            return facebookToken(call.mUser);
        });
        route("GET", "users/(\\d+)/twitter_token", call -> twitterToken(linkedTwitter(
                ownUser(call))));
        route("POST", "users/(\\d+)/twitter_token", this::linkTwitter);
        route("DELETE", "users/(\\d+)/twitter_token", call -> {
            ownUser(call).remove("twitter_linked");
            return twitterToken(call.mUser);
        });
        route("PUT", "attempts/(\\d+)/facebook_publish", call -> publish(call,
                "facebook_published_at", linkedFacebook(call.user())));
        route("PUT", "attempts/(\\d+)/tweet", call -> publish(call, "tweeted_at",
                linkedTwitter(call.user())));
        route("DELETE", "users/(\\d+)/friendships/(\\d+)", this::deleteFriendship);
    }

    private void route(final String method, final String path, final Handler handler) {
        mRoutes.add(new Route(method, path + "\\.json", handler));
    }

    // ----- Accounts -----

    private Object createSession(final Call call) throws JSONException {
        final String code = call.param("session[facebook_token][facebook_code]") != null
                ? call.param("session[facebook_token][facebook_code]")
                : call.param("session[facebook_token][facebook_token]");
        if (code != null) {
            return facebookSession(code);
        }
        final JSONObject user = findBy("users", "email", call.param("session[email]"));
        if (user == null || !user.optString("password").equals(call.param("session[password]"))) {
            throw new ApiError(400, "Invalid email or password.");
        }
        final JSONObject userJson = userJson(user, user);
        userJson.put("api_auth_token", token(user));
        return wrap("session", wrap("user", userJson));
    }

    /**
     * Signs in with Facebook: without a code, asks for the Facebook sign-in; with one, signs in
     * the user of that Facebook account, made now if there is none.
     */
    private Object facebookSession(final String code) throws JSONException {
        if (isBlank(code)) {
            throw facebookRequired();
        }
        final String email = facebookAccount(code);
        JSONObject user = findBy("users", "facebook_email", email);
        if (user == null) {
            user = findBy("users", "email", email);
        }
        if (user == null) {
            final String[] names = email.substring(0, email.indexOf('@')).split("[._]", 2);
            user = insert("users", new JSONObject().put("email", email)
                    .put("first_name", capitalize(names[0]))
                    .put("last_name", names.length > 1 ? capitalize(names[1]) : "").put("points", 0)
                    .put("friendships_accepted_count", 0));
        }
        user.put("facebook_email", email);
        final JSONObject userJson = userJson(user, user);
        userJson.put("api_auth_token", token(user));
        return wrap("session", wrap("user", userJson));
    }

    private static String capitalize(final String word) {
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }

    private Object createUser(final Call call) throws JSONException {
        final String email = call.param("user[email]");
        final String first = call.param("user[first_name]");
        final String last = call.param("user[last_name]");
        if (isBlank(email) || !email.contains("@")) {
            throw new ApiError(400, "Please enter a valid email address.");
        }
        if (isBlank(first) || isBlank(last)) {
            throw new ApiError(400, "Please enter your first and last name.");
        }
        if (findBy("users", "email", email) != null) {
            throw new ApiError(400, "That email address is already taken.");
        }
        final JSONObject user = new JSONObject().put("email", email.trim())
                .put("first_name", first.trim()).put("last_name", last.trim()).put("points", 0)
                .put("friendships_accepted_count", 0);
        insert("users", user);
        final JSONObject userJson = userJson(user, user);
        userJson.put("api_auth_token", token(user));
        return wrap("user", userJson);
    }

    private String token(final JSONObject user) throws JSONException {
        if (user.isNull("api_auth_token")) {
            user.put("api_auth_token", UUID.randomUUID().toString());
        }
        return user.getString("api_auth_token");
    }

    /**
     * @param user a user record.
     * @param viewer who asks.
     * @return the user as the app reads it.
     */
    JSONObject userJson(final JSONObject user, final JSONObject viewer) throws JSONException {
        final JSONObject json = copy(user);
        json.remove("password");
        json.remove("email");
        json.remove("api_auth_token");
        json.remove("facebook_email");
        json.remove("twitter_linked");
        json.put("facebook_authenticated", user.has("facebook_email"))
                .put("twitter_authenticated", user.has("twitter_linked"));
        json.put("name", user.optString("first_name") + " " + user.optString("last_name"));
        putImage(json, user);
        final JSONObject friendship = findFriendship(viewer, user);
        if (friendship != null) {
            json.put("friendship", friendshipJson(friendship, null));
        }
        return json;
    }

    private Object updateUser(final Call call) throws JSONException {
        final JSONObject user = call.user();
        if (user.getLong("id") != call.id(1)) {
            throw new ApiError(403, "You can only change your own profile.");
        }
        if (call.param("user[privacy_protected]") != null) {
            user.put("privacy_protected", Boolean.parseBoolean(call.param(
                    "user[privacy_protected]")));
        }
        final byte[] image = call.mFiles.get("user[image]");
        if (image != null) {
            final String name = "upload-" + (mUploads.size() + 1);
            mUploads.put(name, image);
            user.put("image", name).put("image_updated_at", timestamp(System.currentTimeMillis()));
        }
        return wrap("user", userJson(user, user));
    }

    /**
     * Puts the image keys of a record's "image" in the JSON, if it has one.
     */
    private void putImage(final JSONObject json, final JSONObject record) throws JSONException {
        if (record.isNull("image")) {
            return;
        }
        for (final String[] size : IMAGE_SIZES) {
            json.put("image_url" + size[0], imageUrl(record.getString("image"), size[0]));
            if (!size[0].isEmpty()) {
                json.put("image_url" + size[0] + "_hdpi", imageUrl(record.getString("image"),
                        size[0]));
            }
        }
    }

    // ----- Friendships -----

    /**
     * @return the friendship of a user with another, as the first sees it, or null.
     */
    JSONObject findFriendship(final JSONObject user, final JSONObject friend)
            throws JSONException {
        if (user == null) {
            return null;
        }
        for (final JSONObject friendship : all("friendships")) {
            if (friendship.getLong("user_id") == user.getLong("id")
                    && friendship.getLong("friend_id") == friend.getLong("id")) {
                return friendship;
            }
        }
        return null;
    }

    JSONObject friendshipJson(final JSONObject friendship, final JSONObject viewer)
            throws JSONException {
        return new JSONObject().put("id", friendship.getLong("id"))
                .put("status", friendship.getString("status"))
                .put("friend", userJson(find("users", friendship.getLong("friend_id")), viewer));
    }

    /**
     * The friendships of the user that the path names, with one of the statuses.
     */
    private Object friendships(final Call call, final String... statuses) throws JSONException {
        final JSONArray reply = new JSONArray();
        for (final JSONObject friendship : all("friendships")) {
            if (friendship.getLong("user_id") == call.id(1)
                    && Arrays.asList(statuses).contains(friendship.getString("status"))) {
                reply.put(wrap("friendship", friendshipJson(friendship, call.user())));
            }
        }
        return reply;
    }

    /**
     * The caller and the caller's friends, most points first, each with the ordinal of its rank.
     */
    private Object rankedFriends(final Call call) throws JSONException {
        final JSONObject user = ownUser(call);
        final List<JSONObject> ranked = new ArrayList<JSONObject>();
        for (final JSONObject other : all("users")) {
            if (isFriendOrSelf(user, other.getLong("id"))) {
                ranked.add(other);
            }
        }
        ranked.sort((a, b) -> b.optInt("points") - a.optInt("points"));
        final JSONArray reply = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            reply.put(wrap("user", userJson(ranked.get(i), user).put("rank", ordinal(i + 1))));
        }
        return reply;
    }

    /**
     * Accepts a friend's request, both ways; a suggestion becomes a request to the friend.
     */
    private Object acceptFriendship(final Call call) throws JSONException {
        final JSONObject user = ownUser(call);
        final JSONObject friendship = find("friendships", call.id(2));
        if (friendship.getLong("user_id") != user.getLong("id")) {
            throw new ApiError(404, "Not found.");
        }
        final JSONObject friend = find("users", friendship.getLong("friend_id"));
        if ("SUGGESTED".equals(friendship.getString("status"))) {
            friendship.put("status", "PENDING");
            insert("friendships", new JSONObject().put("user_id", friend.getLong("id"))
                    .put("friend_id", user.getLong("id")).put("status", "REQUESTED")
                    .put("created_at", System.currentTimeMillis()));
        } else if ("REQUESTED".equals(friendship.getString("status"))) {
            friendship.put("status", "ACCEPTED");
            findFriendship(friend, user).put("status", "ACCEPTED");
            for (final JSONObject both : new JSONObject[] {user, friend}) {
                both.put("friendships_accepted_count",
                        both.optInt("friendships_accepted_count") + 1);
            }
        } else {
            throw new ApiError(400, "There is nothing to accept.");
        }
        return wrap("friendship", friendshipJson(friendship, user));
    }

    private Object createFriendship(final Call call) throws JSONException {
        final JSONObject user = ownUser(call);
        final JSONObject friend = find("users", Long.parseLong(call.param(
                "friendship[friend_id]")));
        if (findFriendship(user, friend) != null || friend == user) {
            throw new ApiError(400, "You have already asked to be friends.");
        }
        final JSONObject friendship = insert("friendships", new JSONObject()
                .put("user_id", user.getLong("id")).put("friend_id", friend.getLong("id"))
                .put("status", "PENDING").put("created_at", System.currentTimeMillis()));
        insert("friendships", new JSONObject().put("user_id", friend.getLong("id"))
                .put("friend_id", user.getLong("id")).put("status", "REQUESTED")
                .put("created_at", System.currentTimeMillis()));
        return wrap("friendship", friendshipJson(friendship, user));
    }

    private Object deleteFriendship(final Call call) throws JSONException {
        final JSONObject user = ownUser(call);
        final JSONObject friendship = find("friendships", call.id(2));
        if (friendship.getLong("user_id") != user.getLong("id")) {
            throw new ApiError(404, "Not found.");
        }
        final JSONObject reply = wrap("friendship", friendshipJson(friendship, user));
        final JSONObject other = findFriendship(find("users", friendship.getLong("friend_id")),
                user);
        if ("ACCEPTED".equals(friendship.getString("status"))) {
            for (final JSONObject both : new JSONObject[] {user,
                    find("users", friendship.getLong("friend_id"))}) {
                both.put("friendships_accepted_count",
                        both.optInt("friendships_accepted_count") - 1);
            }
        }
        remove("friendships", friendship);
        if (other != null) {
            remove("friendships", other);
        }
        return reply;
    }

    /**
     * @return the caller, who must be the user that the path names.
     */
    private JSONObject ownUser(final Call call) throws JSONException {
        if (call.user().getLong("id") != call.id(1)) {
            throw new ApiError(403, "Not yours.");
        }
        return call.mUser;
    }

    /**
     * @return whether the user is the viewer or one of the viewer's friends.
     */
    boolean isFriendOrSelf(final JSONObject viewer, final long userId) throws JSONException {
        if (viewer.getLong("id") == userId) {
            return true;
        }
        final JSONObject friendship = findFriendship(viewer, find("users", userId));
        return friendship != null && "ACCEPTED".equals(friendship.getString("status"));
    }

    // ----- Places, challenges, attempts, badges -----

    JSONObject placeJson(final JSONObject place) throws JSONException {
        final JSONObject json = copy(place);
        putImage(json, place);
        return json;
    }

    /**
     * @return the place with what the viewer has there: favourite, rewards.
     */
    JSONObject placeJson(final JSONObject place, final JSONObject viewer) throws JSONException {
        final JSONObject json = placeJson(place);
        final JSONArray fans = place.optJSONArray("favorite_user_ids");
        boolean favorite = false;
        for (int i = 0; fans != null && i < fans.length(); i++) {
            favorite |= fans.getLong(i) == viewer.getLong("id");
        }
        json.put("favorite", favorite);
        int rewards = 0;
        int remaining = 0;
        for (final JSONObject reward : all("rewards")) {
            if (reward.getLong("place_id") == place.getLong("id")) {
                rewards++;
                final JSONObject advance = existingAdvance(reward, viewer);
                if (advance == null || !advance.optBoolean("redeemed")) {
                    remaining++;
                }
            }
        }
        return json.put("rewards_count", rewards).put("remaining_rewards_count", remaining);
    }

    /**
     * Places near lat and lng, nearest first: matching q, with rewards, or only (or no)
     * favourites, as asked. Flagged places are left out.
     */
    private Object searchPlaces(final Call call) throws JSONException {
        final JSONObject viewer = call.user();
        final double lat = Double.parseDouble(call.param("lat"));
        final double lng = Double.parseDouble(call.param("lng"));
        final String query = call.param("q");
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (final JSONObject place : all("places")) {
            final JSONObject json = placeJson(place, viewer);
            if (!place.has("flagged") && (isBlank(query) || place.getString("name").toLowerCase()
                    .contains(query.trim().toLowerCase()))
                    && (!"true".equals(call.param("with_rewards"))
                            || json.getInt("rewards_count") > 0)
                    && (!"true".equals(call.param("favorites_only"))
                            || json.getBoolean("favorite"))
                    && (!"true".equals(call.param("skip_favorites"))
                            || !json.getBoolean("favorite"))) {
                found.add(json);
            }
        }
        found.sort((a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
        final JSONArray places = new JSONArray();
        for (final JSONObject place : found) {
            places.put(wrap("place", place));
        }
        return new JSONObject().put("places", places).put("html_attributions", new JSONArray());
    }

    /** Adds a place where the user is: a name is needed. */
    private Object createPlace(final Call call) throws JSONException {
        final JSONObject user = call.user();
        final String name = call.param("place[name]");
        if (isBlank(name)) {
            throw new ApiError(400, "Please give the place a name.");
        }
        final JSONObject place = new JSONObject().put("name", name.trim()).put("radius", 100.0)
                .put("lat", Double.parseDouble(call.param("place[lat]")))
                .put("lng", Double.parseDouble(call.param("place[lng]")))
                .put("creator_id", user.getLong("id"));
        for (final String field : new String[] {"street_address", "city", "state", "postal_code",
                "phone"}) {
            if (!isBlank(call.param("place[" + field + "]"))) {
                place.put(field, call.param("place[" + field + "]").trim());
            }
        }
        insert("places", place);
        return wrap("place", placeJson(place, user));
    }

    /** Users whose name holds q, but the caller. */
    private Object searchUsers(final Call call) throws JSONException {
        final JSONObject viewer = call.user();
        final String query = String.valueOf(call.param("q")).trim().toLowerCase();
        final JSONArray reply = new JSONArray();
        for (final JSONObject user : all("users")) {
            final String name = (user.optString("first_name") + " " + user.optString("last_name"))
                    .toLowerCase();
            if (user != viewer && !query.isEmpty() && name.contains(query)) {
                reply.put(wrap("user", userJson(user, viewer)));
            }
        }
        return reply;
    }

    /** @return the distance in metres from a record's lat and lng to a point. */
    static double distance(final JSONObject record, final double lat, final double lng) {
        final double dLat = Math.toRadians(record.optDouble("lat") - lat);
        final double dLng = Math.toRadians(record.optDouble("lng") - lng)
                * Math.cos(Math.toRadians(lat));
        return 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
    }

    // ----- Treks -----

    /**
     * @return the trek with its maps, its number of challenges and the viewer's participation.
     */
    JSONObject trekJson(final JSONObject trek, final JSONObject viewer) throws JSONException {
        final JSONObject json = copy(trek);
        json.remove("maps");
        putImage(json, trek);
        final JSONArray maps = new JSONArray();
        final JSONArray names = trek.getJSONArray("maps");
        for (int i = 0; i < names.length(); i++) {
            maps.put(wrap("map", new JSONObject().put("image_url", imageUrl(names.getString(i),
                    ""))));
        }
        json.put("maps", maps).put("challenges_count", trekChallenges(trek).size());
        if (viewer != null) {
            for (final JSONObject participation : all("participations")) {
                if (participation.getLong("trek_id") == trek.getLong("id")
                        && participation.getLong("user_id") == viewer.getLong("id")) {
                    json.put("participation", participationJson(participation, viewer));
                }
            }
        }
        return json;
    }

    /** @return the challenges at the trek's places. */
    private List<JSONObject> trekChallenges(final JSONObject trek) throws JSONException {
        final List<JSONObject> challenges = new ArrayList<JSONObject>();
        final JSONArray places = trek.getJSONArray("place_ids");
        for (final JSONObject challenge : all("challenges")) {
            for (int i = 0; i < places.length(); i++) {
                if (challenge.getLong("place_id") == places.getLong(i)
                        && !challenge.has("flagged")) {
                    challenges.add(challenge);
                }
            }
        }
        return challenges;
    }

    JSONObject participationJson(final JSONObject participation, final JSONObject viewer)
            throws JSONException {
        return copy(participation)
                .put("trek", trekJson(find("treks", participation.getLong("trek_id")), null))
                .put("user", userJson(find("users", participation.getLong("user_id")), viewer));
    }

    /**
     * Treks with a place near lat and lng, nearest first, or matching q.
     */
    private Object searchTreks(final Call call) throws JSONException {
        final JSONObject viewer = call.user();
        final String query = call.param("q");
        final double lat = call.param("lat") == null ? 0 : Double.parseDouble(call.param("lat"));
        final double lng = call.param("lng") == null ? 0 : Double.parseDouble(call.param("lng"));
        final Map<JSONObject, Double> distances = new HashMap<JSONObject, Double>();
        for (final JSONObject trek : all("treks")) {
            if (isBlank(query) || trek.getString("title").toLowerCase()
                    .contains(query.trim().toLowerCase())) {
                double nearest = Double.MAX_VALUE;
                final JSONArray places = trek.getJSONArray("place_ids");
                for (int i = 0; i < places.length(); i++) {
                    nearest = Math.min(nearest, distance(find("places", places.getLong(i)), lat,
                            lng));
                }
                distances.put(trek, nearest);
            }
        }
        final List<JSONObject> found = new ArrayList<JSONObject>(distances.keySet());
        found.sort((a, b) -> Double.compare(distances.get(a), distances.get(b)));
        final JSONArray reply = new JSONArray();
        for (final JSONObject trek : found) {
            reply.put(wrap("trek", trekJson(trek, viewer)));
        }
        return reply;
    }

    private Object trekPlaces(final Call call) throws JSONException {
        final JSONObject viewer = call.user();
        final JSONArray places = new JSONArray();
        final JSONArray ids = find("treks", call.id(1)).getJSONArray("place_ids");
        for (int i = 0; i < ids.length(); i++) {
            places.put(wrap("place", placeJson(find("places", ids.getLong(i)), viewer)));
        }
        return new JSONObject().put("places", places).put("html_attributions", new JSONArray());
    }

    /** The done attempts at the trek's challenges, newest first. */
    private Object trekAttempts(final Call call) throws JSONException {
        final List<JSONObject> challenges = trekChallenges(find("treks", call.id(1)));
        final List<JSONObject> done = new ArrayList<JSONObject>();
        for (final JSONObject attempt : all("attempts")) {
            for (final JSONObject challenge : challenges) {
                if (attempt.getLong("challenge_id") == challenge.getLong("id")
                        && "DONE".equals(attempt.getString("status"))) {
                    done.add(attempt);
                }
            }
        }
        done.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
        final JSONArray reply = new JSONArray();
        for (final JSONObject attempt : done) {
            reply.put(wrap("attempt", attemptJson(attempt, call.user())));
        }
        return reply;
    }

    /** The trek's participants, most points first, each with the ordinal of its rank. */
    private Object rankedParticipations(final Call call) throws JSONException {
        final JSONObject viewer = call.user();
        final List<JSONObject> ranked = new ArrayList<JSONObject>();
        for (final JSONObject participation : all("participations")) {
            if (participation.getLong("trek_id") == call.id(1)) {
                ranked.add(participation);
            }
        }
        ranked.sort((a, b) -> b.optInt("points") - a.optInt("points"));
        final JSONArray reply = new JSONArray();
        for (int i = 0; i < ranked.size(); i++) {
            reply.put(wrap("participation", participationJson(ranked.get(i), viewer)
                    .put("rank", ordinal(i + 1))));
        }
        return reply;
    }

    /** @return "1st", "2nd", "3rd", "4th" and so on. */
    static String ordinal(final int rank) {
        return rank + (rank % 100 / 10 == 1 ? "th" : new String[] {"th", "st", "nd", "rd", "th",
            "th", "th", "th", "th", "th"}[rank % 10]);
    }

    // ----- Rewards -----

    /** @return the viewer's advance toward a reward, or null. */
    JSONObject existingAdvance(final JSONObject reward, final JSONObject viewer)
            throws JSONException {
        for (final JSONObject advance : all("advances")) {
            if (advance.getLong("reward_id") == reward.getLong("id")
                    && advance.getLong("user_id") == viewer.getLong("id")) {
                return advance;
            }
        }
        return null;
    }

    /** @return the viewer's advance toward a reward, made when there is none. */
    JSONObject advanceOf(final JSONObject reward, final JSONObject viewer) throws JSONException {
        final JSONObject advance = existingAdvance(reward, viewer);
        return advance != null ? advance : insert("advances", new JSONObject().put("reward_id", reward.getLong("id"))
                .put("user_id", viewer.getLong("id")).put("points", 0).put("status", "PAUSED"));
    }

    JSONObject rewardJson(final JSONObject reward, final JSONObject viewer) throws JSONException {
        final JSONObject advance = advanceOf(reward, viewer);
        final JSONObject advanceJson = copy(advance);
        advanceJson.remove("redeemed");
        advanceJson.remove("redeemed_at");
        if (advance.optBoolean("redeemed")) {
            advanceJson.put("redeemed_message", "Redeemed " + inWords(advance.getLong(
                    "redeemed_at")) + ".");
        }
        advanceJson.put("status_message", "READY".equals(advance.getString("status"))
                ? reward.optString("ready_message")
                : advance.getInt("points") + " of " + reward.getInt("points") + " points");
        return copy(reward).put("advance", advanceJson)
                .put("place", placeJson(find("places", reward.getLong("place_id")), viewer));
    }

    private Object placeRewards(final Call call) throws JSONException {
        final JSONArray reply = new JSONArray();
        for (final JSONObject reward : all("rewards")) {
            if (reward.getLong("place_id") == call.id(1)) {
                reply.put(wrap("reward", rewardJson(reward, call.user())));
            }
        }
        return reply;
    }

    /** The rewards that the user has made progress toward. */
    private Object userRewards(final Call call) throws JSONException {
        final JSONObject user = ownUser(call);
        final JSONArray reply = new JSONArray();
        for (final JSONObject advance : all("advances")) {
            if (advance.getLong("user_id") == user.getLong("id")) {
                reply.put(wrap("reward", rewardJson(find("rewards", advance.getLong("reward_id")),
                        user)));
            }
        }
        return reply;
    }

    /** Redeems a ready reward: its advance says when it was redeemed. */
    private Object redeemReward(final Call call) throws JSONException {
        final JSONObject reward = find("rewards", call.id(1));
        final JSONObject advance = advanceOf(reward, call.user());
        if (!"READY".equals(advance.getString("status")) || advance.optBoolean("redeemed")) {
            throw new ApiError(400, "This reward is not ready to redeem.");
        }
        advance.put("redeemed", true).put("redeemed_at", System.currentTimeMillis());
        return wrap("reward", rewardJson(reward, call.mUser));
    }

    /** Makes a paused reward the place's active one; the place's other active ones pause. */
    private Object activateReward(final Call call) throws JSONException {
        final JSONObject reward = find("rewards", call.id(1));
        final JSONObject advance = advanceOf(reward, call.user());
        if (!"PAUSED".equals(advance.getString("status"))) {
            throw new ApiError(400, "This reward is not paused.");
        }
        for (final JSONObject other : all("rewards")) {
            final JSONObject otherAdvance = advanceOf(other, call.mUser);
            if (other.getLong("place_id") == reward.getLong("place_id")
                    && "ACTIVE".equals(otherAdvance.getString("status"))) {
                otherAdvance.put("status", "PAUSED");
            }
        }
        advance.put("status", "ACTIVE");
        return wrap("reward", rewardJson(reward, call.mUser));
    }

    // ----- Challenges -----

    /**
     * The place's challenges that nobody flagged, each with the viewer's latest attempt at it.
     */
    private Object placeChallenges(final Call call) throws JSONException {
        final JSONObject viewer = call.user();
        final JSONArray reply = new JSONArray();
        for (final JSONObject challenge : all("challenges")) {
            if (challenge.getLong("place_id") == call.id(1) && !challenge.has("flagged")) {
                reply.put(wrap("challenge", challengeJson(challenge, viewer)));
            }
        }
        return reply;
    }

    JSONObject challengeJson(final JSONObject challenge, final JSONObject viewer)
            throws JSONException {
        final JSONObject json = challengeJson(challenge);
        JSONObject latest = null;
        for (final JSONObject attempt : all("attempts")) {
            if (attempt.getLong("challenge_id") == challenge.getLong("id")
                    && attempt.getLong("user_id") == viewer.getLong("id")) {
                latest = attempt;
            }
        }
        if (latest != null) {
            json.put("attempt", attemptJson(latest, viewer));
        }
        return json;
    }

    JSONObject challengeJson(final JSONObject challenge) throws JSONException {
        final JSONObject json = copy(challenge);
        json.remove("answers");
        json.remove("qr_code");
        json.remove("multimedia");
        if (!challenge.isNull("multimedia")) {
            json.put("multimedia_url", "http://localhost:" + mImageServer.getAddress().getPort()
                    + "/media/" + challenge.getString("multimedia"));
        }
        json.put("place", placeJson(find("places", challenge.getLong("place_id"))));
        if (!challenge.isNull("trek_id")) {
            final JSONObject trek = find("treks", challenge.getLong("trek_id"));
            json.put("trek", trekJson(trek, null));
        }
        putImage(json, challenge);
        return json;
    }

    JSONObject attemptJson(final JSONObject attempt, final JSONObject viewer)
            throws JSONException {
        final JSONObject json = copy(attempt);
        json.put("user", userJson(find("users", attempt.getLong("user_id")), viewer));
        json.put("challenge", challengeJson(find("challenges", attempt.getLong("challenge_id"))));
        json.put("points", String.valueOf(attempt.optInt("points")));
        json.put("status_updated_at_time_ago_in_words", inWords(attempt.getLong("created_at")));
        json.put("expired", System.currentTimeMillis() - attempt.getLong("created_at")
                > ATTEMPT_LIFE_MILLISECONDS);
        json.remove("polls");
        json.remove("reward");
        if (!attempt.isNull("reward_id")) {
            json.put("reward", rewardJson(find("rewards", attempt.getLong("reward_id")),
                    find("users", attempt.getLong("user_id"))));
        }
        if (!attempt.isNull("badge_id")) {
            final JSONObject badge = find("badges", attempt.getLong("badge_id"));
            final JSONObject badgeJson = copy(badge);
            putImage(badgeJson, badge);
            json.put("badge", badgeJson);
        }
        putImage(json, attempt);
        return json;
    }

    /**
     * Makes an attempt at a challenge and judges it: a check-in or photo is done; an open answer
     * is done unless blank; a specific answer must match one of the challenge's; a QR code must
     * be the challenge's; a bump waits for another player. A done attempt earns its points when
     * the location was verified, moves the user's active reward at the place on, and may earn the
     * challenge's badge.
     */
    private Object createAttempt(final Call call) throws JSONException {
        final JSONObject user = call.user();
        final JSONObject challenge = find("challenges", call.id(1));
        final String answer = call.param("attempt[answer]");
        final boolean verified = !"false".equals(call.param("attempt[verified]"));
        final JSONObject attempt = new JSONObject().put("user_id", user.getLong("id"))
                .put("challenge_id", challenge.getLong("id")).put("verified", verified)
                .put("created_at", System.currentTimeMillis()).put("points", 0);
        if (answer != null) {
            attempt.put("answer", answer);
        }
        final String kind = challenge.getString("kind");
        String status = "DONE";
        String message = "Well done!";
        if ("PHOTO".equals(kind)) {
            final byte[] image = call.mFiles.get("attempt[image]");
            if (image == null) {
                throw new ApiError(400, "Please take a photo.");
            }
            final String name = "upload-" + (mUploads.size() + 1);
            mUploads.put(name, image);
            attempt.put("image", name);
            message = "Nice photo!";
        } else if ("SPECIFIC".equals(kind)) {
            boolean right = false;
            final JSONArray answers = challenge.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                right |= answers.getString(i).equalsIgnoreCase(String.valueOf(answer).trim());
            }
            if (!right) {
                status = "INCOMPLETE";
                message = "Not quite: have another look.";
            }
        } else if ("QR".equals(kind)) {
            if (!challenge.getString("qr_code").equals(answer)) {
                status = "FAIL";
                message = "That is not the right code.";
            }
        } else if ("SOCIAL_CHECKIN".equals(kind)) {
            status = "WAITING";
            message = "Looking for players bumping nearby…";
        } else if (!"CHECKIN".equals(kind) && isBlank(answer)) {
            status = "INCOMPLETE";
            message = "Please write an answer.";
        } else if ("CHECKIN".equals(kind)) {
            message = "You checked in at " + find("places", challenge.getLong("place_id"))
                    .getString("name") + ".";
        }
        attempt.put("status", status).put("response_message", message);
        insert("attempts", attempt);
        if ("DONE".equals(status)) {
            complete(attempt);
        }
        return wrap("attempt", attemptJson(attempt, user));
    }

    /**
     * Gives a done attempt its points, reward progress and badge, and shows it in the user's
     * visit to the place.
     */
    private void complete(final JSONObject attempt) throws JSONException {
        final JSONObject user = find("users", attempt.getLong("user_id"));
        final JSONObject challenge = find("challenges", attempt.getLong("challenge_id"));
        final int points = attempt.getBoolean("verified") ? challenge.optInt("points") : 0;
        attempt.put("points", points);
        user.put("points", user.optInt("points") + points)
                .put("challenges_done_count", user.optInt("challenges_done_count") + 1);
        for (final JSONObject reward : all("rewards")) {
            final JSONObject advance = advanceOf(reward, user);
            if (reward.getLong("place_id") == challenge.getLong("place_id")
                    && "ACTIVE".equals(advance.getString("status"))) {
                advance.put("points", advance.getInt("points") + points);
                if (advance.getInt("points") >= reward.getInt("points")) {
                    advance.put("status", "READY");
                    attempt.put("reward_id", reward.getLong("id"));
                }
            }
        }
        for (final JSONObject badge : all("badges")) {
            if (badge.optLong("challenge_id") == challenge.getLong("id")) {
                attempt.put("badge_id", badge.getLong("id"));
                user.put("badges_count", user.optInt("badges_count") + 1);
            }
        }
        JSONObject visit = null;
        for (final JSONObject candidate : all("visits")) {
            if (candidate.getLong("user_id") == user.getLong("id")
                    && candidate.getLong("place_id") == challenge.getLong("place_id")
                    && System.currentTimeMillis() - candidate.getLong("created_at")
                            < ATTEMPT_LIFE_MILLISECONDS) {
                visit = candidate;
            }
        }
        if (visit == null) {
            visit = insert("visits", new JSONObject().put("user_id", user.getLong("id"))
                    .put("place_id", challenge.getLong("place_id"))
                    .put("attempt_ids", new JSONArray()).put("plus_one_user_ids", new JSONArray())
                    .put("created_at", System.currentTimeMillis()));
        }
        visit.getJSONArray("attempt_ids").put(attempt.getLong("id"));
    }

    /**
     * An attempt of the user that the path names; a bump is answered once it has been asked
     * after a few times, as another player bumps back.
     */
    private Object findAttempt(final Call call) throws JSONException {
        final JSONObject attempt = find("attempts", call.id(2));
        if (attempt.getLong("user_id") != call.id(1)) {
            throw new ApiError(404, "Not found.");
        }
        if ("WAITING".equals(attempt.getString("status"))) {
            attempt.put("polls", attempt.optInt("polls") + 1);
            if (attempt.getInt("polls") >= BUMP_POLLS) {
                attempt.put("status", "DONE").put("response_message", "You bumped with a player!");
                complete(attempt);
            }
        }
        return wrap("attempt", attemptJson(attempt, call.user()));
    }

    /**
     * Creates a player's challenge at a place: title, description and kind, answers for a
     * specific one, and an image if sent.
     */
    private Object createChallenge(final Call call) throws JSONException {
        final JSONObject user = call.user();
        final JSONObject place = find("places", call.id(1));
        final String title = call.param("challenge[title]");
        final String kind = call.param("challenge[kind]");
        if (isBlank(title)) {
            throw new ApiError(400, "Please give the challenge a title.");
        }
        if (!Arrays.asList("SPECIFIC", "OPEN", "PHOTO").contains(kind)) {
            throw new ApiError(400, "Please choose a kind of challenge.");
        }
        final JSONObject challenge = new JSONObject().put("place_id", place.getLong("id"))
                .put("title", title.trim()).put("kind", kind).put("points", 5)
                .put("description", String.valueOf(call.param("challenge[description]")).trim())
                .put("is_default", false).put("creator_id", user.getLong("id"));
        if ("SPECIFIC".equals(kind)) {
            final String answers = call.param("challenge[answers]");
            if (isBlank(answers)) {
                throw new ApiError(400, "Please give the answers.");
            }
            final JSONArray list = new JSONArray();
            for (final String one : answers.split(",")) {
                list.put(one.trim());
            }
            challenge.put("answers", list);
        }
        final byte[] image = call.mFiles.get("challenge[image]");
        if (image != null) {
            final String name = "upload-" + (mUploads.size() + 1);
            mUploads.put(name, image);
            challenge.put("image", name);
        }
        insert("challenges", challenge);
        return wrap("challenge", challengeJson(challenge, user));
    }

    private JSONObject flag(final JSONObject record) throws JSONException {
        return record.put("flagged", true);
    }

    private Object badgedAttempts(final Call call) throws JSONException {
        call.user();
        final JSONArray reply = new JSONArray();
        for (final JSONObject attempt : all("attempts")) {
            if (attempt.getLong("user_id") == call.id(1) && !attempt.isNull("badge_id")) {
                reply.put(wrap("attempt", attemptJson(attempt, call.mUser)));
            }
        }
        return reply;
    }

    // ----- Visits and the stream -----

    JSONObject visitJson(final JSONObject visit, final JSONObject viewer) throws JSONException {
        final JSONObject json = new JSONObject().put("id", visit.getLong("id"));
        json.put("user", userJson(find("users", visit.getLong("user_id")), viewer));
        json.put("place", placeJson(find("places", visit.getLong("place_id"))));
        final JSONArray attempts = new JSONArray();
        final JSONArray ids = visit.optJSONArray("attempt_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            attempts.put(wrap("attempt", attemptJson(find("attempts", ids.getLong(i)), viewer)));
        }
        json.put("attempts", attempts);
        final JSONArray comments = new JSONArray();
        for (final JSONObject comment : all("comments")) {
            if (comment.getLong("visit_id") == visit.getLong("id")) {
                comments.put(wrap("comment", commentJson(comment, viewer)));
            }
        }
        json.put("comments", comments).put("comments_count", comments.length());
        final JSONArray redeemed = new JSONArray();
        final JSONArray rewardIds = visit.optJSONArray("reward_ids");
        for (int i = 0; rewardIds != null && i < rewardIds.length(); i++) {
            redeemed.put(wrap("reward", copy(find("rewards", rewardIds.getLong(i)))));
        }
        json.put("rewards_redeemed", redeemed);
        final JSONArray plusOners = plusOners(visit);
        json.put("plus_ones_count", plusOners.length());
        boolean plusOne = false;
        for (int i = 0; i < plusOners.length(); i++) {
            plusOne |= plusOners.getLong(i) == viewer.getLong("id");
        }
        json.put("plus_one", plusOne);
        if (plusOners.length() > 0) {
            json.put("featured_plus_one", wrap("user", userJson(find("users",
                    plusOners.getLong(0)), viewer)));
        }
        return json;
    }

    private JSONArray plusOners(final JSONObject visit) throws JSONException {
        if (visit.isNull("plus_one_user_ids")) {
            visit.put("plus_one_user_ids", new JSONArray());
        }
        return visit.getJSONArray("plus_one_user_ids");
    }

    JSONObject streamItemJson(final JSONObject visit, final JSONObject viewer)
            throws JSONException {
        final long createdAt = visit.getLong("created_at");
        return wrap("stream_item", new JSONObject()
                .put("hours_ago", (System.currentTimeMillis() - createdAt) / 3600000L)
                .put("timestamp", timestamp(createdAt))
                .put("timestamp_in_words", inWords(createdAt))
                .put("source", wrap("visit", visitJson(visit, viewer))));
    }

    /**
     * The visits of the caller and the caller's friends, or of the user or at the place that the
     * path names, newest first, a page at a time before the "before" timestamp; or the most popular, or only
     * each user's latest.
     */
    private Object streamItems(final Call call) throws JSONException {
        final JSONObject viewer = call.user();
        final String of = call.mPath.groupCount() > 0 ? call.mPath.pattern().pattern() : "";
        final List<JSONObject> visits = new ArrayList<JSONObject>();
        for (final JSONObject visit : all("visits")) {
            final long userId = visit.getLong("user_id");
            if (of.startsWith("users") ? userId == call.id(1)
                    : of.startsWith("places") ? visit.getLong("place_id") == call.id(1)
                    : isFriendOrSelf(viewer, userId)) {
                visits.add(visit);
            }
        }
        visits.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
        if ("descend_by_popularity".equals(call.param("order"))) {
            visits.sort((a, b) -> {
                try {
                    return plusOners(b).length() - plusOners(a).length();
                } catch (final JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        final String before = call.param("before");
        final boolean latestOnly = "true".equals(call.param("latest_only"));
        final List<Long> usersSeen = new ArrayList<Long>();
        final JSONArray reply = new JSONArray();
        for (final JSONObject visit : visits) {
            if (before != null && timestamp(visit.getLong("created_at")).compareTo(before) >= 0) {
                continue;
            }
            if (latestOnly) {
                if (usersSeen.contains(visit.getLong("user_id"))) {
                    continue;
                }
                usersSeen.add(visit.getLong("user_id"));
            } else if (reply.length() == PAGE_SIZE) {
                break;
            }
            reply.put(streamItemJson(visit, viewer));
        }
        return reply;
    }

    private Object plusOne(final Call call, final boolean add) throws JSONException {
        final JSONObject visit = find("visits", call.id(1));
        final JSONArray plusOners = plusOners(visit);
        final long userId = call.user().getLong("id");
        int index = -1;
        for (int i = 0; i < plusOners.length(); i++) {
            if (plusOners.getLong(i) == userId) {
                index = i;
            }
        }
        if (add && index < 0) {
            plusOners.put(userId);
        } else if (!add && index >= 0) {
            plusOners.remove(index);
        } else {
            throw new ApiError(400, add ? "You already gave this +1." : "You gave this no +1.");
        }
        return wrap("plus_one", new JSONObject().put("id", visit.getLong("id") * 1000 + userId)
                .put("user", userJson(call.mUser, call.mUser))
                .put("visit_id", visit.getLong("id"))
                .put("visit", wrap("place", placeJson(find("places",
                        visit.getLong("place_id"))))));
    }

    JSONObject commentJson(final JSONObject comment, final JSONObject viewer)
            throws JSONException {
        final JSONObject visit = find("visits", comment.getLong("visit_id"));
        return new JSONObject().put("id", comment.getLong("id"))
                .put("user", userJson(find("users", comment.getLong("user_id")), viewer))
                .put("content", comment.getString("content"))
                .put("created_at_time_ago_in_words", inWords(comment.getLong("created_at")))
                .put("visit", new JSONObject().put("id", visit.getLong("id"))
                        .put("place", placeJson(find("places", visit.getLong("place_id")))));
    }

    private Object createComment(final Call call) throws JSONException {
        final JSONObject visit = find("visits", call.id(1));
        final String content = call.param("comment[content]");
        if (isBlank(content)) {
            throw new ApiError(400, "Please write a comment.");
        }
        final JSONObject comment = insert("comments", new JSONObject()
                .put("visit_id", visit.getLong("id")).put("user_id", call.user().getLong("id"))
                .put("content", content.trim()).put("created_at", System.currentTimeMillis()));
        return wrap("comment", commentJson(comment, call.mUser));
    }

    // ----- Facebook and Twitter -----

    /** The answer that starts the Facebook sign-in. */
    private ApiError facebookRequired() throws JSONException {
        return new ApiError(409, "Please sign in with Facebook.", "facebook_auth_required",
                new JSONObject().put("app_id", "meldelia")
                        .put("connect_url", serviceUrl("/facebook/connect"))
                        .put("scope", "email,publish_stream"));
    }

    /**
     * @return the Facebook account, its email, that a code from the Facebook sign-in stands for.
     */
    static String facebookAccount(final String code) {
        if (code == null || !code.startsWith("facebook:") || !code.contains("@")) {
            throw new ApiError(400, "That Facebook sign-in was not accepted.");
        }
        return code.substring("facebook:".length()).trim().toLowerCase();
    }

    private JSONObject linkedFacebook(final JSONObject user) throws JSONException {
        if (!user.has("facebook_email")) {
            throw facebookRequired();
        }
        return user;
    }

    private static Object facebookToken(final JSONObject user) throws JSONException {
        return wrap("facebook_token", new JSONObject().put("facebook_code", ""));
    }

    /** The answer that starts the Twitter sign-in, with a new request token. */
    private ApiError twitterRequired() throws JSONException {
        final String requestToken = UUID.randomUUID().toString();
        mTwitterRequests.put(requestToken, UUID.randomUUID().toString());
        return new ApiError(409, "Please sign in with Twitter.", "twitter_auth_required",
                new JSONObject().put("request_token", requestToken)
                        .put("authorize_url", serviceUrl("/twitter/authorize?oauth_token="
                                + requestToken))
                        .put("callback_url", serviceUrl("/twitter/callback")));
    }

    private JSONObject linkedTwitter(final JSONObject user) throws JSONException {
        if (!user.has("twitter_linked")) {
            throw twitterRequired();
        }
        return user;
    }

    private static Object twitterToken(final JSONObject user) throws JSONException {
        return wrap("twitter_token", new JSONObject().put("authenticated",
                user.has("twitter_linked")));
    }

    /** Links Twitter when the verifier is the one that the authorize page gave the token. */
    private Object linkTwitter(final Call call) throws JSONException {
        final JSONObject user = ownUser(call);
        final String requestToken = call.param("twitter_token[request_token]");
        final String verifier = mTwitterRequests.get(requestToken);
        if (verifier == null || !verifier.equals(call.param("twitter_token[oauth_verifier]"))
                || !requestToken.equals(call.param("twitter_token[oauth_token]"))) {
            throw new ApiError(400, "That Twitter sign-in was not accepted.");
        }
        mTwitterRequests.remove(requestToken);
        user.put("twitter_linked", true);
        return twitterToken(user);
    }

    /** Shares a done attempt of the user's on a linked service. */
    private Object publish(final Call call, final String field, final JSONObject user)
            throws JSONException {
        final JSONObject attempt = find("attempts", call.id(1));
        if (attempt.getLong("user_id") != user.getLong("id")) {
            throw new ApiError(403, "You can only share your own attempts.");
        }
        attempt.put(field, timestamp(System.currentTimeMillis()));
        return wrap("attempt", attemptJson(attempt, user));
    }

    /** Users on Facebook who are not yet the caller's friends. */
    private Object facebookFriends(final Call call) throws JSONException {
        final JSONObject user = linkedFacebook(ownUser(call));
        final JSONArray reply = new JSONArray();
        for (final JSONObject other : all("users")) {
            if (other != user && other.has("facebook_email")
                    && findFriendship(user, other) == null) {
                reply.put(wrap("user", userJson(other, user)));
            }
        }
        return reply;
    }

    /**
     * The pages of the sign-in services: Twitter's authorize page leads to the callback with the
     * request's verifier, or with "denied".
     */
    private void handleServicePage(final HttpExchange exchange) throws IOException {
        final Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        final String token = params.get("oauth_token");
        final String verifier;
        synchronized (this) {
            verifier = token == null ? null : mTwitterRequests.get(token);
        }
        final String callback = serviceUrl("/twitter/callback");
        final String page = exchange.getRequestURI().getPath().equals("/twitter/authorize")
                && verifier != null
                ? "<html><body><h1>Allow Meldelia to use your Twitter account?</h1>"
                        + "<a id=\"allow\" href=\"" + callback + "?oauth_token=" + token
                        + "&oauth_verifier=" + verifier + "\">Allow</a> "
                        + "<a id=\"deny\" href=\"" + callback + "?denied=" + token
                        + "\">Deny</a></body></html>"
                : "<html><body>Done.</body></html>";
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String serviceUrl(final String path) {
        return "http://localhost:" + mImageServer.getAddress().getPort() + path;
    }

    // ----- Notifications -----

    private Object notifications(final Call call) throws JSONException {
        final long userId = call.user().getLong("id");
        final List<JSONObject> found = new ArrayList<JSONObject>();
        for (final JSONObject notification : all("notifications")) {
            if (notification.getLong("recipient_id") == userId) {
                found.add(notification);
            }
        }
        // Newest first.
        found.sort((a, b) -> b.optString("timestamp").compareTo(a.optString("timestamp")));
        final JSONArray reply = new JSONArray();
        for (final JSONObject notification : found) {
            reply.put(wrap("notification", expand(notification, call.mUser)));
        }
        return reply;
    }

    // ----- Data -----

    /**
     * @return the records of a collection.
     */
    List<JSONObject> all(final String collection) throws JSONException {
        final JSONArray records = mData.optJSONArray(collection);
        final List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; records != null && i < records.length(); i++) {
            list.add(records.getJSONObject(i));
        }
        return list;
    }

    JSONObject find(final String collection, final long id) throws JSONException {
        for (final JSONObject record : all(collection)) {
            if (record.getLong("id") == id) {
                return record;
            }
        }
        throw new ApiError(404, "Not found.");
    }

    JSONObject findBy(final String collection, final String key, final String value)
            throws JSONException {
        for (final JSONObject record : all(collection)) {
            if (value != null && value.trim().equalsIgnoreCase(record.optString(key))) {
                return record;
            }
        }
        return null;
    }

    /** Adds a record with the next free id. */
    JSONObject insert(final String collection, final JSONObject record) throws JSONException {
        long id = 0;
        for (final JSONObject existing : all(collection)) {
            id = Math.max(id, existing.getLong("id"));
        }
        record.put("id", id + 1);
        if (!mData.has(collection)) {
            mData.put(collection, new JSONArray());
        }
        mData.getJSONArray(collection).put(record);
        return record;
    }

    /**
     * Copies a record, putting the user that each "user_id" or "friend_id" names in its place.
     */
    Object expand(final Object value, final JSONObject viewer) throws JSONException {
        if (value instanceof JSONArray) {
            final JSONArray array = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                array.put(expand(((JSONArray) value).get(i), viewer));
            }
            return array;
        }
        if (!(value instanceof JSONObject)) {
            return value;
        }
        final JSONObject object = (JSONObject) value;
        final JSONObject json = new JSONObject();
        for (final Iterator<String> keys = object.keys(); keys.hasNext();) {
            final String key = keys.next();
            if ("created_at".equals(key)) {
                continue;
            } else if ("user_id".equals(key) || "friend_id".equals(key)) {
                json.put(key.substring(0, key.length() - 3),
                        userJson(find("users", object.getLong(key)), viewer));
            } else {
                json.put(key, expand(object.get(key), viewer));
            }
        }
        return json;
    }

    /** @return a copy of a record without its stand-in bookkeeping. */
    static JSONObject copy(final JSONObject record) throws JSONException {
        final JSONObject json = new JSONObject(record.toString());
        for (final String key : new String[] {"created_at", "flagged", "image"}) {
            json.remove(key);
        }
        for (final Iterator<String> keys = record.keys(); keys.hasNext();) {
            final String key = keys.next();
            if (key.endsWith("_id") || key.endsWith("_ids")) {
                json.remove(key);
            }
        }
        return json;
    }

    void remove(final String collection, final JSONObject record) throws JSONException {
        final JSONArray records = mData.getJSONArray(collection);
        for (int i = 0; i < records.length(); i++) {
            if (records.get(i) == record) {
                records.remove(i);
                return;
            }
        }
    }

    static String timestamp(final long time) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    static String inWords(final long time) {
        final long minutes = (System.currentTimeMillis() - time) / 60000L;
        if (minutes < 1) {
            return "less than a minute ago";
        } else if (minutes < 60) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        } else if (minutes < 60 * 24) {
            return "about " + (minutes / 60) + (minutes < 120 ? " hour ago" : " hours ago");
        }
        return (minutes / 60 / 24) + (minutes < 60 * 48 ? " day ago" : " days ago");
    }

    static JSONObject wrap(final String name, final Object value) throws JSONException {
        return new JSONObject().put(name, value);
    }

    static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    // ----- HTTP -----

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            reply = answer(exchange);
        } catch (final ApiError e) {
            status = e.mStatus;
            reply = error(e);
        } catch (final Exception e) {
            status = 500;
            reply = error(new ApiError(500, String.valueOf(e)));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        final String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject error(final ApiError e) {
        try {
            final JSONObject json = new JSONObject().put("error", e.getMessage());
            if (e.mCode != null) {
                json.put("code", e.mCode);
            }
            if (e.mDetails != null) {
                json.put("data", e.mDetails);
            }
            return json;
        } catch (final JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private Object answer(final HttpExchange exchange) throws Exception {
        final String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length() + 1);
        final Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9),
                    params, files);
        }

        final String token = params.get("api_auth_token");
        final JSONObject user = token == null ? null : findBy("users", "api_auth_token", token);
        if (token != null && user == null) {
            throw new ApiError(401, "Your session has ended. Please log in again.");
        }
        boolean pathFound = false;
        for (final Route route : mRoutes) {
            final Matcher matcher = route.mPath.matcher(path);
            if (matcher.matches()) {
                pathFound = true;
                if (route.mMethod.equals(exchange.getRequestMethod())) {
                    return route.mHandler.answer(new Call(matcher, params, files, user));
                }
            }
        }
        throw new ApiError(pathFound ? 405 : 404, "No such call: " + exchange.getRequestMethod()
                + " " + path);
    }

    /**
     * Reads a multipart/form-data body: text parts into the parameters, files into the files.
     */
    private static void parseMultipart(final byte[] body, final String boundary,
            final Map<String, String> params, final Map<String, byte[]> files) {
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            final int headersStart = start + delimiter.length() + 2;
            final int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (next < 0 || text.startsWith("--", start + delimiter.length())) {
                break;
            }
            final int dataStart = text.indexOf("\r\n\r\n", headersStart) + 4;
            final String headers = text.substring(headersStart, dataStart);
            final Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                final byte[] data = text.substring(dataStart, next)
                        .getBytes(StandardCharsets.ISO_8859_1);
                if (headers.contains("filename=")) {
                    files.put(name.group(1), data);
                } else {
                    params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next + 2;
        }
    }

    /**
     * Serves an image: an upload as it was sent, or a plain square in the colour of its name.
     */
    private void handleImage(final HttpExchange exchange) throws IOException {
        final String[] path = exchange.getRequestURI().getPath().split("/");
        final String name = path[2];
        final byte[] upload;
        synchronized (this) {
            upload = mUploads.get(name);
        }
        final byte[] image;
        if (upload != null) {
            image = upload;
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        } else {
            int size = 320;
            for (final String[] known : IMAGE_SIZES) {
                if (path[3].equals((known[0].isEmpty() ? "original" : known[0].substring(1))
                        + ".png")) {
                    size = Integer.parseInt(known[1]);
                }
            }
            image = squarePng(size, (name.hashCode() * 0x9E3779B1) >>> 8);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    /**
     * @return a PNG of a square of one colour.
     */
    static byte[] squarePng(final int size, final int rgb) throws IOException {
        final BufferedImage square = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = square.createGraphics();
        graphics.setColor(new Color(rgb));
        graphics.fillRect(0, 0, size, size);
        graphics.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(square, "png", png);
        return png.toByteArray();
    }

    private static void parseForm(final String form, final Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (final String pair : form.split("&")) {
            final int equals = pair.indexOf('=');
            final String name = equals < 0 ? pair : pair.substring(0, equals);
            final String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
