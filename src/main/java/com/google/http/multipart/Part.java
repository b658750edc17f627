/*
 * Lays out a multipart/form-data body. Each part is written as a dash-dash boundary line, a
 * Content-Disposition header with the field name, the subclass's extra headers, a blank line, the
 * subclass's data and a CRLF; the body ends with the closing boundary. sendParts writes these
 * bytes and getLengthOfParts counts them through the same head method. The two stay in step only
 * while each subclass's lengthOfData equals what its sendData writes.
 */
package com.google.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One part of a multipart/form-data body: its headers, then its data.
 */
public abstract class Part {

    private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);

    private static final byte[] DASHES = "--".getBytes(StandardCharsets.US_ASCII);

    private final String mName;

    /**
     * @param name the form field's name.
     */
    protected Part(final String name) {
        mName = name;
    }

    /**
     * @return the headers after Content-Disposition's name, each line ending in CRLF; the
     *         Content-Disposition line itself is written by the part.
     */
    protected abstract String getHeaders();

    /**
     * @return the number of data bytes.
     */
    protected abstract long lengthOfData();

    /**
     * @param out where the data goes.
     * @throws IOException when writing fails.
     */
    protected abstract void sendData(OutputStream out) throws IOException;

    /**
     * The head is built as text and then encoded as UTF-8, so a non-ASCII name or filename takes
     * more bytes than characters. The length count uses these same bytes, not the string length.
     */
    private byte[] head(final byte[] boundary) {
        final String head = new String(DASHES, StandardCharsets.US_ASCII)
                + new String(boundary, StandardCharsets.US_ASCII) + "\r\n"
                + "Content-Disposition: form-data; name=\"" + mName + "\"" + getHeaders() + "\r\n";
        return head.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the parts, each after the boundary, and the closing boundary.
     *
     * @param out where the body goes.
     * @param parts the parts.
     * @param boundary the boundary.
     * @throws IOException when writing fails.
     */
    public static void sendParts(final OutputStream out, final Part[] parts, final byte[] boundary)
            throws IOException {
        for (final Part part : parts) {
            out.write(part.head(boundary));
            part.sendData(out);
            // This CRLF ends the data, so the next boundary starts on its own line.
            out.write(CRLF);
        }
        // The closing boundary is the boundary with dashes on both sides, then CRLF.
        out.write(DASHES);
        out.write(boundary);
        out.write(DASHES);
        out.write(CRLF);
    }

    /**
     * @param parts the parts.
     * @param boundary the boundary.
     * @return the number of bytes that {@link #sendParts} writes.
     */
    public static long getLengthOfParts(final Part[] parts, final byte[] boundary) {
        long length = 0;
        for (final Part part : parts) {
            length += part.head(boundary).length + part.lengthOfData() + CRLF.length;
        }
        // Worked example: boundary "b" and one StringPart named "q" with value "hi". The head is
        // 5+40+43+2=90 bytes, plus 2 data bytes and a 2-byte CRLF, which gives 94. The closing
        // 2+1+2+2=7 bytes make 101 in all.
        return length + DASHES.length + boundary.length + DASHES.length + CRLF.length;
    }
}
