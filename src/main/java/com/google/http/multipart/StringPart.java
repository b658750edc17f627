/*
 * Sends a text value as one multipart part. The value is encoded to UTF-8 once in the constructor,
 * and those same bytes give both the length and the data written, under a text/plain UTF-8 content
 * type.
 */
package com.google.http.multipart;

import java.io.OutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A form field of text, sent as UTF-8.
 */
public class StringPart extends Part {

    private final byte[] mContent;

    /**
     * @param name the field's name.
     * @param value the field's value.
     */
    public StringPart(final String name, final String value) {
        super(name);
        // The length is counted in bytes, not characters: a two-byte character such as é counts 2.
        mContent = value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected String getHeaders() {
        return "\r\nContent-Type: text/plain; charset=UTF-8\r\n";
    }

    @Override
    protected long lengthOfData() {
        return mContent.length;
    }

    @Override
    protected void sendData(final OutputStream out) throws IOException {
        out.write(mContent);
    }
}
