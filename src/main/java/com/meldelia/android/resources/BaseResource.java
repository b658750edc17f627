package com.meldelia.android.resources;

import android.content.Context;

import com.meldelia.android.api.ApiConnection;
import com.meldelia.android.api.CountingMultipartEntity;
import com.meldelia.android.api.DefaultApiConnection;
import com.meldelia.android.models.BaseModel;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resource Base.
 *
 * @param <Model> Model for which to build a Resource object
 */
public abstract class BaseResource<Model extends BaseModel> {
    /**
     * Connection to use.
     */
    protected ApiConnection mConnection;

    /**
     * Creates the resource with a default connection for the given context.
     *
     * @param context context used to create the connection.
     */
    public BaseResource(final Context context) {
        // Each resource built from a Context gets its own new DefaultApiConnection.
        this(new DefaultApiConnection(context));
    }

    /**
     * Creates the resource using the given <code>ApiConnection</code>.
     *
     * @param connection connection to use.
     */
    public BaseResource(final ApiConnection connection) {
        mConnection = connection;
    }

    /**
     * Finds the element with the specified ID. Nested resources need the IDs of their
     * parents to build the element's path.
     *
     * @param elementId ID of the element for which to query
     *
     * @param collectionPath optional parent IDs
     *
     * @return the model wanted.
     */
    public final Model findById(final long elementId, final long... collectionPath) {
        // Subclasses whose getElementPath throws make this throw as well. Which parent IDs are
        // needed, and in what order, is up to each subclass.
        return build(elementId, collectionPath);
    }

    /**
     * Adds a nested parameter to the List, only if the value is not null.
     *
     * @param params the List of params to add a parameter to, if the parameter is defined.
     * @param name the name of the parameter
     * @param value the value of the parameter, which can be null.
     */
    protected final void addNestedParamToList(
            final ArrayList<BasicNameValuePair> params,
            final String name,
            final Object value) {

        // The name is nested before the null check, e.g. "answer" on an attempt becomes
        // "attempt[answer]".
        BaseResource.addParamToList(params, nestParam(name), value);
    }

    /**
     * Adds a parameter to the List, only if the value is not null. This function does not call
     * nestParam, so that plain keys can be passed.
     *
     * @param params List of parameters to add.
     * @param name Unnested attribute name.
     * @param value Unnested value.
     */
    protected static final void addParamToList(
            final ArrayList<BasicNameValuePair> params,
            final String name,
            final Object value) {

        // Null values are dropped rather than sent as the text "null". Any other value goes
        // through String.valueOf, so a Boolean gives "true" or "false" and a Double 40.5 gives
        // "40.5".
        if (value != null) {
            params.add(new BasicNameValuePair(name, String.valueOf(value)));
        }
    }

    /**
     * Creates a Model from a JSONObject.
     * @param json to iterate, should be one (1) resource wrapped in its root object.
     * @return resource object wrapped.
     */
    protected final Model build(final JSONObject json) {
        // The reply must hold the model under its resource name, e.g. {"attempt": {...}}. A
        // missing or non-object key raises JSONException.
        try {
            final Model model = build();
            model.populate(json.getJSONObject(getResourceName()));
            return model;
        } catch (JSONException e) {
            // Wraps the checked JSONException in the unchecked ResourceException, so callers are
            // not forced to catch it.
            throw new ResourceException(e);
        }
    }

    /**
     * Fetches the element with the given ID from its element path.
     *
     * @param elementId ID by which to fetch the element
     * @param collectionPath parent IDs used to build the element path.
     *
     * @return instance of the model.
     */
    protected final Model build(final long elementId, final long... collectionPath) {
        // GETs with no query parameters.
        return get(getElementPath(elementId, collectionPath), null);
    }

    /**
     * DELETE a resource at a specific path.
     *
     * @param path the path to delete a {@link com.meldelia.android.models.BaseModel} at.
     * @param params query parameters to pass with the DELETE request.
     *
     * @return the {@link com.meldelia.android.models.BaseModel} built from the server's response.
     */
    protected final Model delete(final String path, final ArrayList<BasicNameValuePair> params) {
        return build(mConnection.delete(path, params));
    }

    /**
     * GET a resource at a specific path.
     *
     * @param path the path to get a {@link com.meldelia.android.models.BaseModel} at.
     * @param params query parameters to pass with the GET request.
     *
     * @return the {@link com.meldelia.android.models.BaseModel} object at the path.
     */
    protected final Model get(final String path, final ArrayList<BasicNameValuePair> params) {
        return build(mConnection.get(path, params));
    }

    /**
     * Get a collection of resources without a query.
     *
     * @param path the path to get a collection of {@link com.meldelia.android.models.BaseModel}s at.
     * @return the collection of {@link com.meldelia.android.models.BaseModel}s at the path.
     */
    protected final ArrayList<Model> getCollection(final String path) {
        return getCollection(path, null);
    }

    /**
     * Get a collection of resources.
     *
     * @param path the path to get the collection at.
     * @param params query parameters to pass with the GET request.
     *
     * @return a list of Model objects.
     */
    protected final ArrayList<Model> getCollection(final String path,
                                                   final ArrayList<BasicNameValuePair> params) {

        final JSONArray json = mConnection.getCollection(path, params);

        return parseCollection(json);
    }

    /**
     * Returns a Model's Resource Name.
     *
     * @return the model's JSON key.
     */
    protected abstract String getResourceName();

    /**
     * Constructs a new {@link com.meldelia.android.models.BaseModel} object.
     *
     * @return a new object of the generic type
     */
    protected abstract Model build();

    /**
     * Returns the path of a single element.
     *
     * The secondaryPath is for nested resources that need the IDs of their parents.
     *
     * @param id ID for which to check the resource
     * @param secondaryPath parent IDs, e.g. the user ID for {@link AttemptResource}
     *
     * @return Path of the element's self.
     */
    protected abstract String getElementPath(long id, long... secondaryPath);

    /**
     * Constructs an ArrayList of a Model type from a JSONArray.
     *
     * @param json to iterate
     * @return resource objects inside an ArrayList wrapper.
     */
    public final ArrayList<Model> parseCollection(final JSONArray json) {
        try {
            // json must not be null. An empty array gives an empty list.
            final int jsonLength = json.length();
            final ArrayList<Model> array = new ArrayList<Model>(
                    jsonLength
            );

            for (int i = 0; i < jsonLength; i++) {
                // A fresh model per element, so entries never share state.
                final Model model =  build();

                // Each array element must itself be wrapped, e.g. [{"place": {...}}, ...]. One
                // malformed element aborts the whole parse, and no partial list is returned.
                final JSONObject obj = json.getJSONObject(i).getJSONObject(
                        getResourceName()
                );

                model.populate(obj);

                array.add(model);
            }

            return array;
        } catch (JSONException e) {
            throw new ResourceException(e);
        }
    }

    /**
     * Attempts to post an object and a file, most commonly used when uploading an image to the
     * server.
     *
     * @param path the server path to call.
     * @param name query parameter you would like to send the file as.
     * @param file the file you would like to upload.
     * @param mimeType the mime type for the file, as to be encoded.
     * @param extraParams any other params that need to be passed.
     * @param progressListener ProgressListener which is to be informed of the upload progress.
     *
     * @return an {@link com.meldelia.android.models.BaseModel} instance of the new object.
     */
    protected final Model multipartPost(
            final String path,
            final String name,
            final File file,
            final String mimeType,
            final ArrayList<BasicNameValuePair> extraParams,
            final CountingMultipartEntity.ProgressListener progressListener) {

        return build(mConnection.postMultipart(
                path,
                name,
                file,
                mimeType,
                extraParams,
                progressListener
        ));
    }

    /**
     * Attempts to put an object and a file, most commonly used when updating an image on the server.
     *
     * @param path the server path to call.
     * @param name query parameter you would like to send the file as.
     * @param file the file you would like to upload.
     * @param mimeType the mime type for the file, as to be encoded.
     * @param extraParams any other params that need to be passed.
     * @param progressListener ProgressListener which is to be informed of the upload progress.
     *
     * @return the model representing the updated server object.
     */
    protected final Model multipartPut(
            final String path,
            final String name,
            final File file,
            final String mimeType,
            final ArrayList<BasicNameValuePair> extraParams,
            final CountingMultipartEntity.ProgressListener progressListener) {

        return build(mConnection.putMultipart(
                path,
                name,
                file,
                mimeType,
                extraParams,
                progressListener
        ));
    }

    /**
     * Nest query parameters so the request is parsed correctly on the server. Example:
     *
     *   Given "query" is the input parameter, returns "resource[query]".
     *
     * @param param Parameter to be nested.
     * @return Nested parameter.
     */
    protected final String nestParam(final String param) {
        // For a resource named "attempt", "image" gives "attempt[image]".
        return String.format("%s[%s]", getResourceName(), param);
    }

    /**
     * POST a resource with params and build the respective resource object from the response.
     *
     * @param path the path to post to.
     * @param params the query parameters to pass through to the server.
     *
     * @return the {@link com.meldelia.android.models.BaseModel} build of the posted data that was
     * returned from the server.
     */
    protected final Model post(final String path, final ArrayList<BasicNameValuePair> params) {
        return build(mConnection.post(path, params));
    }

    /**
     * PUT a resource with params and build the respective resource object from the response.
     *
     * @param path the path to put to.
     * @param params the query parameters to pass through to the server.
     *
     * @return the {@link com.meldelia.android.models.BaseModel} build of the object returned
     * from the server.
     */
    protected final Model put(final String path, final ArrayList<BasicNameValuePair> params) {
        return build(mConnection.put(path, params));
    }
}
