/*
 * Plain stand-in for the game's API server, which is not here. It speaks the app's wire format
 * (paths under the base path ending in .json, api_auth_token in the query or the body, form and
 * multipart bodies, replies wrapped in their resource's name, gzip when asked, errors as
 * {"error", "code", "data"}) over https on localhost, keeps its data in memory starting from a
 * seed file, stores what the app sends and answers later calls from what it holds.
 */
package com.meldelia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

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

    private final HttpsServer mServer;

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
        final JSONObject mUser;

        Call(final Matcher path, final Map<String, String> params, final JSONObject user) {
            mPath = path;
            mParams = params;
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
        addRoutes();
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
        return standIn;
    }

    /** @return the host setting of the app: localhost and the port. */
    public String getHost() {
        return "localhost:" + mServer.getAddress().getPort();
    }

    /** Stops the server. */
    public void stop() {
        mServer.stop(0);
    }

    private void addRoutes() {
        route("POST", "sessions", this::createSession);
        route("POST", "users", this::createUser);
        route("GET", "users/(\\d+)", call -> wrap("user", userJson(find("users", call.id(1)),
                call.user())));
        route("GET", "notifications", this::notifications);
    }

    private void route(final String method, final String path, final Handler handler) {
        mRoutes.add(new Route(method, path + "\\.json", handler));
    }

    // ----- Accounts -----

    private Object createSession(final Call call) throws JSONException {
        final JSONObject user = findBy("users", "email", call.param("session[email]"));
        if (user == null || !user.optString("password").equals(call.param("session[password]"))) {
            throw new ApiError(400, "Invalid email or password.");
        }
        final JSONObject userJson = userJson(user, user);
        userJson.put("api_auth_token", token(user));
        return wrap("session", wrap("user", userJson));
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
                .put("first_name", first.trim()).put("last_name", last.trim()).put("points", 0);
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
        final JSONObject json = new JSONObject();
        for (final Iterator<String> keys = user.keys(); keys.hasNext();) {
            final String key = keys.next();
            if (!"password".equals(key) && !"email".equals(key) && !"api_auth_token".equals(key)) {
                json.put(key, user.get(key));
            }
        }
        json.put("name", user.optString("first_name") + " " + user.optString("last_name"));
        return json;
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
            if ("user_id".equals(key) || "friend_id".equals(key)) {
                json.put(key.substring(0, key.length() - 3),
                        userJson(find("users", object.getLong(key)), viewer));
            } else {
                json.put(key, expand(object.get(key), viewer));
            }
        }
        return json;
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
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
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
                    return route.mHandler.answer(new Call(matcher, params, user));
                }
            }
        }
        throw new ApiError(pathFound ? 405 : 404, "No such call: " + exchange.getRequestMethod()
                + " " + path);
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
