package com.meldelia.android.api;

import android.content.Context;
import android.net.Uri;

import com.google.http.multipart.FilePart;
import com.google.http.multipart.Part;
import com.google.http.multipart.StringPart;
import com.meldelia.android.app.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides basic API connection functionality and helpers.
 */
public abstract class ApiConnection {
    /**
     * Default hostname for the API.
     */
    public static final String DEFAULT_HOSTNAME = "api.service.example";
    
    /**
     * Default base path.
     */
    public static final String DEFAULT_BASE_PATH = "/v6";
    
    /**
     * The Base E-REST URI to use for all API calls.
     */
    private final Uri mBaseUri;
    
    /**
     * API authentication token used when talking to the API. Default value is
     * pulled from the Shared Preferences if it exists.
     */
    private String mAuthToken;
    
    /**
     * Constructs a new {@link ApiConnection}.
     * 
     * @param context The application {@link Context}.
     */
    public ApiConnection(final Context context) {
        // Load the authentication token from the local preferences.
        mAuthToken = Preferences.getAuthToken(context);
        // The host and path come from the settings, with the defaults when unset; the scheme is
        // always https. Only the auth token can change later, through setAuthToken.
        mBaseUri = new Uri.Builder().scheme("https").encodedAuthority(
                Preferences.getString(context, Preferences.PREF_API_HOSTNAME, DEFAULT_HOSTNAME))
                .encodedPath(Preferences.getString(context, Preferences.PREF_API_BASE_PATH,
                        DEFAULT_BASE_PATH)).build();
    }
    
    /**
     * Performs a DELETE request against the specified URI.
     * 
     * @param uri The desired URI.
     * @param params Query parameters to send along with the delete request.
     * @return The response from the server.
     */
    public final JSONObject delete(final String uri, final ArrayList<BasicNameValuePair> params) {
        // DELETE and GET carry their parameters, the auth token included, in the query string.
        return request(buildDeleteRequest(uri, params));
    }
    
    /**
     * Performs a GET request against the specified URI.
     * 
     * @param uri The desired URI.
     * @param params Query parameters to send along with the get request.
     * @return The response from the server.
     */
    public final JSONObject get(final String uri, final ArrayList<BasicNameValuePair> params) {
        return request(buildGetRequest(uri, params));
    }
    
    /**
     * Performs a GET request against the specified URI, returning a JSONArray.
     * 
     * @param uri The desired URI.
     * @param params Query parameters to send along with the get request.
     * @return The response from the server.
     */
    public final JSONArray getCollection(final String uri, final ArrayList<BasicNameValuePair> params) {
        // This is the same request as get, but the response body must decode as a JSON array.
        return requestCollection(buildGetRequest(uri, params));
    }
    
    /**
     * Performs a POST request against the specified URI. The parameters are
     * sent as an "application/x-www-form-urlencoded" body.
     * 
     * @param uri The desired URI.
     * @param params Query parameters to send along with the post request.
     * @return The response from the server.
     */
    public final JSONObject post(final String uri, final ArrayList<BasicNameValuePair> params) {
        // POST and PUT carry their parameters, the auth token included, as a form-encoded body
        // rather than in the query string.
        return request(buildPostRequest(uri, params));
    }
    
    /**
     * Performs a multipart post request.
     * 
     * Applications are responsible for updating their UI through the given
     * {@link com.meldelia.android.api.CountingMultipartEntity.ProgressListener}.
     * 
     * @param uri The target URI.
     * @param fileParameterName The name of the parameter which holds the file
     *            data.
     * @param file The file.
     * @param mimeType The mime type of the file.
     * @param params The set of extra 'query params' to post with the request.
     * @param listener For listening and notifying of progress in the upload.
     * @return The {@link JSONObject} representing the successful API response.
     */
    public final JSONObject postMultipart(final String uri, final String fileParameterName,
            final File file, final String mimeType, final ArrayList<BasicNameValuePair> params,
            final CountingMultipartEntity.ProgressListener listener) {
        // The file and the extra parameters go out as multipart parts. The listener receives byte
        // counts while the body is being written.
        return request(buildMultipartPostRequest(uri, fileParameterName, file, mimeType, params,
                listener));
    }
    
    /**
     * Performs a PUT request against the specified URI.
     * 
     * @param uri The desired URI.
     * @param params Query parameters to send along with the put request.
     * @return The response from the server.
     */
    public final JSONObject put(final String uri, final ArrayList<BasicNameValuePair> params) {
        return request(buildPutRequest(uri, params));
    }
    
    /**
     * Performs a multipart put request.
     * 
     * Applications are responsible for updating their UI through the given
     * {@link com.meldelia.android.api.CountingMultipartEntity.ProgressListener}.
     * 
     * @param uri The target URI.
     * @param fileParameterName The name of the parameter which holds the file
     *            data.
     * @param file The file.
     * @param mimeType The mime type of the file.
     * @param params The set of extra 'query params' to put sent with the
     *            request.
     * @param listener For listening and notifying of progress in the upload.
     * @return The {@link JSONObject} representing the successful API response.
     */
    public final JSONObject putMultipart(final String uri, final String fileParameterName,
            final File file, final String mimeType, final ArrayList<BasicNameValuePair> params,
            final CountingMultipartEntity.ProgressListener listener) {
        return request(buildMultipartPutRequest(uri, fileParameterName, file, mimeType, params,
                listener));
    }
    
    /**
     * Sets the API authentication token to use when making requests.
     * 
     * @param authToken The API authentication token.
     */
    public final void setAuthToken(final String authToken) {
        // This affects only requests built after the call. A null token means no api_auth_token
        // parameter is sent.
        mAuthToken = authToken;
    }
    
    /**
     * Adds the default query parameters required for an API call.
     * 
     * @param params Any specified query parameters.
     * @return The given list, or a new one if it was null, with the default
     *         query parameters added.
     */
    private ArrayList<BasicNameValuePair> addDefaultParams(final ArrayList<BasicNameValuePair> params) {
        // A non-null list is changed in place, not copied, so the caller's list gains the token
        // entry. Passing the same list to a second call adds a second token entry.
        final ArrayList<BasicNameValuePair> defaultParams = params == null ? new ArrayList<BasicNameValuePair>()
                : params;
        
        // With no token set, the result is just the given parameters, or an empty list when given
        // null.
        if (mAuthToken != null) {
            defaultParams.add(new BasicNameValuePair("api_auth_token", mAuthToken));
        }
        return defaultParams;
    }
    
    /**
     * Attempts to add all default query parameters to the specified request.
     * 
     * @param httpRequest The request to add parameters to.
     * @param params Any specified query parameters.
     */
    private void addEnclosedDefaultParams(final HttpEntityEnclosingRequest httpRequest,
            final ArrayList<BasicNameValuePair> params) {
        final ArrayList<BasicNameValuePair> defaultParams = addDefaultParams(params);
        try {
            // Every name and value is encoded as UTF-8. The checked encoding exception is rethrown
            // as the unchecked ApiException.
            httpRequest.setEntity(new UrlEncodedFormEntity(defaultParams, HTTP.UTF_8));
        } catch (final UnsupportedEncodingException e) {
            throw new ApiException(e);
        }
    }
    
    /**
     * Adds the specified parts to the {@link HttpEntityEnclosingRequest}.
     * 
     * @param httpRequest The request to add parts to.
     * @param fileParameterName The name of the parameter mapping to the file.
     * @param file The file.
     * @param mimeType The mime type of the file.
     * @param params Any specified query parameters.
     * @param listener For listening and notifying of progress in the upload.
     */
    private static void addFileToMultipartRequest(final HttpEntityEnclosingRequest httpRequest,
            final String fileParameterName, final File file, final String mimeType,
            final ArrayList<BasicNameValuePair> params,
            final CountingMultipartEntity.ProgressListener listener) {
        final FilePart filePart;
        try {
            // A missing file fails here as ApiException, before any request is sent.
            filePart = new FilePart(fileParameterName, file, mimeType, null);
        } catch (final FileNotFoundException e) {
            throw new ApiException(e);
        }
        
        final Part[] parts;
        // Each string parameter gets its own part, with one extra slot kept for the file. Three
        // parameters give an array of four.
        if (params != null) {
            final int numParams = params.size();
            parts = new Part[numParams + 1];
            for (int i = 0; i < numParams; i++) {
                final BasicNameValuePair param = params.get(i);
                parts[i] = new StringPart(param.getName(), param.getValue());
            }
        } else {
            // Null params leave only the file part. Through addDefaultParams the list is never
            // null here, though it can be empty.
            parts = new Part[1];
        }
        // The file part always goes last, after every string part.
        parts[parts.length - 1] = filePart;
        
        // The request's own HttpParams are handed to the entity together with the listener.
        final CountingMultipartEntity entity = new CountingMultipartEntity(parts, httpRequest
                .getParams(), listener);
        httpRequest.setEntity(entity);
    }
    
    /**
     * Adds the specified params to the specified URI builder.
     * 
     * @param uriBuilder The target URI builder.
     * @param params The parameters to add.
     * @return The {@link Uri.Builder} specified as an argument.
     */
    private static Uri.Builder addParamsToBuilder(final Uri.Builder uriBuilder,
            final ArrayList<BasicNameValuePair> params) {
        // Null adds nothing. Order and duplicate names are kept as given.
        if (params != null) {
            for (final BasicNameValuePair param : params) {
                uriBuilder.appendQueryParameter(param.getName(), param.getValue());
            }
        }
        return uriBuilder;
    }
    
    /**
     * Builds a DELETE request.
     * 
     * @param uri The target URI.
     * @param params The set of extra 'query params' to delete with the request.
     * @return The {@link HttpDelete} specified with the given request values.
     */
    private HttpDelete buildDeleteRequest(final String uri, final ArrayList<BasicNameValuePair> params) {
        return new HttpDelete(getUriWithDefaultParams(uri, params));
    }
    
    /**
     * Builds a GET request.
     * 
     * @param uri The target URI.
     * @param params The set of extra 'query params' to get with the request.
     * @return The {@link HttpGet} specified with the given request values.
     */
    private HttpGet buildGetRequest(final String uri, final ArrayList<BasicNameValuePair> params) {
        return new HttpGet(getUriWithDefaultParams(uri, params));
    }
    
    /**
     * Builds a multipart post request.
     * 
     * Applications are responsible for updating their UI through the given
     * {@link com.meldelia.android.api.CountingMultipartEntity.ProgressListener}.
     * 
     * @param uri The target URI.
     * @param fileParameterName The name of the parameter which holds the file
     *            data.
     * @param file The file.
     * @param mimeType The mime type of the file.
     * @param params The set of extra 'query params' to post with the request.
     * @param listener For listening and notifying of progress in the upload.
     * @return The {@link HttpPost} specified with the given request values.
     */
    private HttpPost buildMultipartPostRequest(final String uri, final String fileParameterName,
            final File file, final String mimeType, final ArrayList<BasicNameValuePair> params,
            final CountingMultipartEntity.ProgressListener listener) {
        // The URI carries no query. The default parameters travel as multipart parts instead.
        final HttpPost httpPostRequest = new HttpPost(getUri(uri));
        
        // Add the parts to the request.
        addFileToMultipartRequest(httpPostRequest, fileParameterName, file, mimeType,
                addDefaultParams(params), listener);
        
        return httpPostRequest;
    }
    
    /**
     * Builds a multipart put request.
     * 
     * Applications are responsible for updating their UI through the given
     * {@link com.meldelia.android.api.CountingMultipartEntity.ProgressListener}.
     * 
     * @param uri The target URI.
     * @param fileParameterName The name of the parameter which holds the file
     *            data.
     * @param file The file.
     * @param mimeType The mime type of the file.
     * @param params The set of extra 'query params' to put with the request.
     * @param listener For listening and notifying of progress in the upload.
     * @return The {@link HttpPut} specified with the given request values.
     */
    private HttpPut buildMultipartPutRequest(final String uri, final String fileParameterName,
            final File file, final String mimeType, final ArrayList<BasicNameValuePair> params,
            final CountingMultipartEntity.ProgressListener listener) {
        final HttpPut httpPutRequest = new HttpPut(getUri(uri));
        
        // Add the parts to the request.
        addFileToMultipartRequest(httpPutRequest, fileParameterName, file, mimeType,
                addDefaultParams(params), listener);
        
        return httpPutRequest;
    }
    
    /**
     * Builds a POST request. The parameters are sent as an
     * "application/x-www-form-urlencoded" body.
     * 
     * @param uri The target URI.
     * @param params The set of extra 'query params' to post with the request.
     * @return The {@link HttpPost} specified with the given request values.
     */
    private HttpPost buildPostRequest(final String uri, final ArrayList<BasicNameValuePair> params) {
        // The URI carries no query. The parameters travel in the body set by
        // addEnclosedDefaultParams.
        final HttpPost httpPostRequest = new HttpPost(getUri(uri));
        addEnclosedDefaultParams(httpPostRequest, params);
        return httpPostRequest;
    }
    
    /**
     * Builds a PUT request.
     * 
     * @param uri The target URI.
     * @param params The set of extra 'query params' to put sent with the
     *            request.
     * @return The {@link HttpPut} specified with the given request values.
     */
    private HttpPut buildPutRequest(final String uri, final ArrayList<BasicNameValuePair> params) {
        final HttpPut httpPutRequest = new HttpPut(getUri(uri));
        addEnclosedDefaultParams(httpPutRequest, params);
        return httpPutRequest;
    }
    
    /**
     * Builds a URI for the given path, without any query parameters.
     * 
     * @param path The path we wish to navigate to.
     * @return The String representation of this URI.
     */
    private String getUri(final String path) {
        // No query parameters are added here. This is for requests whose parameters travel in the
        // body.
        return getBaseUriBuilder(path).build().toString();
    }
    
    /**
     * Builds a URI from the given arguments, with a set of default query
     * parameters pre-filled.
     * 
     * @param path The path we wish to navigate to.
     * @param params The set of query parameters specified.
     * @return The String representation of this URI.
     */
    private String getUriWithDefaultParams(final String path,
            final ArrayList<BasicNameValuePair> params) {
        // Seed the URI builder with the base URI.
        Uri.Builder baseUriBuilder = getBaseUriBuilder(path);
        
        // Add the default set of query parameters for all calls.
        baseUriBuilder = addParamsToBuilder(baseUriBuilder, addDefaultParams(params));
        
        // Return the String representation of this URI.
        return baseUriBuilder.build().toString();
    }
    
    /**
     * Gets a base URI builder used when constructing this request's URI.
     * 
     * @param path The path to set on the {@link Uri.Builder}.
     * @return A {@link android.net.Uri.Builder} seeded with the configured base
     *         URI.
     */
    private Uri.Builder getBaseUriBuilder(final String path) {
        // The path is appended after the base path, keeping the base URI's scheme and host.
        return mBaseUri.buildUpon().appendEncodedPath(JsonFormat.encodePath(path));
    }
    
    /**
     * Executes the specified HTTP request, and returns the result as a
     * {@link JSONObject}.
     * 
     * @param httpRequest The request to make.
     * @return The resultant {@link JSONObject}.
     */
    private JSONObject request(final HttpRequestBase httpRequest) {
        try {
            final HttpResponse httpResponse = doRequest(httpRequest);
            // Network and protocol failures, ClientProtocolException included, reach callers as
            // the unchecked ApiException.
            return JsonFormat.decodeObject(httpResponse);
        } catch (final IOException e) {
            throw new ApiException(e);
        }
    }
    
    /**
     * Executes the specified HTTP request, and returns the result as a
     * {@link JSONArray}.
     * 
     * @param httpRequest The request to make.
     * @return The resultant {@link JSONArray}.
     */
    private JSONArray requestCollection(final HttpRequestBase httpRequest) {
        try {
            final HttpResponse httpResponse = doRequest(httpRequest);
            return JsonFormat.decodeArray(httpResponse);
        } catch (final IOException e) {
            throw new ApiException(e);
        }
    }
    
    /**
     * Executes the specified HTTP request, and returns the result.
     * 
     * @param httpRequest The request to make.
     * @return The full {@link HttpResponse}.
     *         
     * @throws ClientProtocolException if there was an error communicating with
     *             the server.
     * @throws IOException if there was a general networking error talking to the
     *             server.
     */
    protected abstract HttpResponse doRequest(final HttpRequestBase httpRequest)
            throws ClientProtocolException, IOException;
}
