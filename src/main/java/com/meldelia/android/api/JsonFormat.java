package com.meldelia.android.api;

import android.util.Log;

import com.meldelia.android.http.BasicGZipCompatibleResponseHandler;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that should handle all JSON-format API issues.
 */
public final class JsonFormat {

    /**
     * Tag.
     */
    private static final String TAG = JsonFormat.class.getName();

    /**
     * Format.
     */
    private static final String FORMAT = "json"; //$NON-NLS-1$

    /**
     * Response handler.
     */
    private static final BasicGZipCompatibleResponseHandler RESPONSE_HANDLER = //
    new BasicGZipCompatibleResponseHandler();

    /**
     * Private constructor to prevent instantiation.
     */
    private JsonFormat() {
    }

    /**
     * @param response to decode.
     * @return parsed array
     */
    public static JSONArray decodeArray(final HttpResponse response) {
        try {
            // Parse failures are rethrown as ApiException, which is unchecked because no throws
            // clause is declared. Callers only ever see ApiException or its subclasses.
            return new JSONArray(decode(response));
        } catch (final JSONException e) {
            throw new ApiException(e);
        }
    }

    /**
     * @param response to decode.
     * @return parsed object
     */
    public static JSONObject decodeObject(final HttpResponse response) {
        try {
            return new JSONObject(decode(response));
        } catch (final JSONException e) {
            throw new ApiException(e);
        }
    }

    /**
     * @param prefix to make endpoint string with.
     *
     * @return path
     */
    public static String encodePath(final String prefix) {
        // A prefix of "users" gives "users.json".
        return String.format("%s.%s", prefix, FORMAT); //$NON-NLS-1$
    }

    /**
     * Get a non-blank string from {@link JSONObject#optString(String)}.
     *
     * @param obj to work with.
     * @param key key for JSON string.
     *
     * @return the value, or null if it is missing or blank.
     */
    public static String notBlankStringOrNull(final JSONObject obj, final String key) {
        String value = null;

        // isNull is true both for a missing key and for an explicit JSON null, so both yield null.
        if (!obj.isNull(key)) {
            // optString turns non-string values into text, so 5 becomes "5". An empty or
            // whitespace-only value becomes null.
            value = obj.optString(key);

            if (StringUtils.isBlank(value)) {
                value = null;
            }
        }

        return value;
    }

    /**
     * @param response to decode string.
     *
     * @return string decoded from response.
     */
    private static String decode(final HttpResponse response) {
        try {
            // Error statuses reach this method as HttpResponseException, and successful bodies
            // come back as a string.
            return RESPONSE_HANDLER.handleResponse(response);
        } catch (final HttpResponseException e) {
            // The body is parsed before the switch so every exception type carries the server's
            // error entity. A body that is not JSON yields an empty object.
            final JSONObject details = parseErrorDetails(response);

            // Each listed status gets its own subclass so callers can catch it specifically. Any
            // other status becomes a plain ApiException that still carries the details.
            switch (e.getStatusCode()) {
            case HttpStatus.SC_BAD_REQUEST:
                throw new BadRequestException(details, e);
            case HttpStatus.SC_UNAUTHORIZED:
                throw new UnauthorizedException(details, e);
            case HttpStatus.SC_CONFLICT:
                throw new ConflictException(details, e);
            case HttpStatus.SC_UNPROCESSABLE_ENTITY:
                throw new UnprocessableEntityException(details, e);
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
                throw new ServiceUnavailableException(details, e);
            case HttpStatus.SC_NOT_IMPLEMENTED:
                throw new NotImplementedException(details, e);
                // fall through for any other response code
            default:
                throw new ApiException(details, e);
            }
        } catch (final IOException e) {
            // Transport failures have no response body, so no details are attached.
            throw new ApiException(e);
        }
    }

    /**
     * Attempts to parse the message entity of the given HttpResponse as an errors entity.
     *
     * @param response
     *            the {@link HttpResponse}.
     * @return a {@link JSONObject} representing any errors in the message
     *         entity of the given {@link HttpResponse}. If a parse exception
     *         occurred in trying to parse this message entity, it is discarded,
     *         resulting in an empty {@link JSONObject} being returned.
     */
    private static JSONObject parseErrorDetails(final HttpResponse response) {
        JSONObject errorDetails;

        try {
            // The response's Content-Encoding header is passed along so that compressed error
            // bodies decode like normal ones.
            errorDetails = new JSONObject(BasicGZipCompatibleResponseHandler.entityToString(
                    response.getEntity(), response.getFirstHeader(HTTP.CONTENT_ENCODING), null));
        } catch (final JSONException e) {
            Log.e(TAG, "JSONException from parsing error details "
                    + "(probably a non-JSON message from the server).");
            Log.e(TAG, "HTTP status line: " + response.getStatusLine());
            // An empty object rather than null, so exception holders can read it without null
            // checks.
            errorDetails = new JSONObject();
        } catch (final IOException e) {
            Log.e(TAG, "IOException from parsing error details.");
            errorDetails = new JSONObject();
        }

        return errorDetails;
    }
}
