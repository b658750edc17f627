/*
 * Turns an HTTP response into its body text. handleResponse rejects any status of 300 or more
 * before it touches the entity. Otherwise it passes the entity and its first Content-Encoding
 * header to entityToString. That method picks the charset in this order: the entity's own, then
 * the caller's default, then HttpCore's default content charset. It unzips only a "gzip" encoding
 * and reads the whole stream into one string.
 */
package com.meldelia.android.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.apache.commons.io.IOUtils;

/**
 * Returns a response's body as text, un-gzipped when the server compressed it. A status of 300
 * or more throws {@link HttpResponseException} and leaves the body unread, so that the caller can
 * read the error it carries.
 */
public class BasicGZipCompatibleResponseHandler implements ResponseHandler<String> {

    @Override
    public String handleResponse(final HttpResponse response) throws HttpResponseException,
            IOException {
        final StatusLine statusLine = response.getStatusLine();
        // Every status from 300 up counts as a failure, so a redirect that reaches this handler is
        // thrown rather than followed or read.
        if (statusLine.getStatusCode() >= 300) {
            throw new HttpResponseException(statusLine.getStatusCode(),
                    statusLine.getReasonPhrase());
        }
        // A response with no entity yields null, not an empty string, and no charset is passed, so
        // the default charset fallback applies.
        return response.getEntity() == null ? null : entityToString(response.getEntity(),
                response.getFirstHeader(HTTP.CONTENT_ENCODING), null);
    }

    /**
     * @param entity the body.
     * @param contentEncoding the Content-Encoding header, or null.
     * @param defaultCharset the charset when the body names none; null for ISO-8859-1.
     * @return the body as text.
     * @throws IOException when the body cannot be read.
     */
    public static String entityToString(final HttpEntity entity, final Header contentEncoding,
            final String defaultCharset) throws IOException {
        String charset = EntityUtils.getContentCharSet(entity);
        if (charset == null) {
            charset = defaultCharset == null ? HTTP.DEFAULT_CONTENT_CHARSET : defaultCharset;
        }
        InputStream in = entity.getContent();
        try {
            // Only a value that is exactly "gzip", ignoring case, is unwrapped. Any other value,
            // including a list of encodings, is read as raw bytes in the chosen charset.
            if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
                in = new GZIPInputStream(in);
            }
            return IOUtils.toString(in, charset);
        } finally {
            // Closing in finally closes the gzip wrapper and, through it, the entity's stream. If
            // the GZIPInputStream constructor failed on a bad header, in still holds the raw
            // stream, which is closed instead.
            in.close();
        }
    }
}
