/*
 * Wraps an array of Parts as an Apache HttpClient entity body. The constructor fixes the boundary
 * and the Content-Type header once. getContentLength and writeTo both pass that same boundary to
 * Part's static helpers, so the reported length matches the bytes written. getContent renders the
 * whole body into memory, and the entity reports itself as repeatable because each write reads its
 * parts again.
 */
package com.google.http.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.params.HttpParams;

/**
 * A multipart/form-data request body of {@link Part}s, with one boundary for its life and its
 * exact length.
 */
public class MultipartEntity extends AbstractHttpEntity {

    /**
     * The request parameter that may name the boundary.
     */
    public static final String MULTIPART_BOUNDARY = "http.method.multipart.boundary";

    /**
     * Every length and write call reads this array, so the parts must not change between
     * getContentLength and writeTo.
     */
    protected Part[] parts;

    private final byte[] mBoundary;

    /**
     * @param parts the parts.
     * @param params the request's parameters, which may name the boundary.
     */
    public MultipartEntity(final Part[] parts, final HttpParams params) {
        this.parts = parts;
        final Object boundary = params == null ? null : params.getParameter(MULTIPART_BOUNDARY);
        // A boundary named in params is used as its toString text. Otherwise a random UUID with
        // its four dashes removed gives 32 hex characters.
        mBoundary = (boundary != null ? boundary.toString()
                : UUID.randomUUID().toString().replace("-", "")).getBytes(StandardCharsets.US_ASCII);
        // The Content-Type header carries the same bytes that separate the parts, so the receiver
        // splits the body on exactly this boundary.
        setContentType("multipart/form-data; boundary="
                + new String(mBoundary, StandardCharsets.US_ASCII));
    }

    /**
     * @param parts the parts.
     */
    public MultipartEntity(final Part[] parts) {
        this(parts, null);
    }

    /**
     * @return the boundary named in the content type.
     */
    protected byte[] getMultipartBoundary() {
        return mBoundary;
    }

    @Override
    public long getContentLength() {
        return Part.getLengthOfParts(parts, mBoundary);
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        Part.sendParts(out, parts, mBoundary);
    }

    @Override
    public InputStream getContent() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        // The whole body, file parts included, is held in memory at full size here.
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
