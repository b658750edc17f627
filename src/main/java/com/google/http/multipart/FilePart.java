/*
 * Sends a file from disk as one multipart form part. The constructor checks the file and wraps it
 * in a PartSource. getHeaders adds the filename, content type and transfer-encoding lines after
 * the part's name. lengthOfData reports the file's current size for the body length, and sendData
 * streams the file's bytes. Length and data are both read from the file only when asked, so the
 * file must not change between the length count and the write, or the body will not match its
 * declared length.
 */
package com.google.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * A file sent as a form field, read through a {@link PartSource}.
 */
public class FilePart extends Part {

    private final PartSource mSource;

    private final String mContentType;

    private final String mCharset;

    /**
     * @param name the field's name.
     * @param file the file.
     * @param contentType its MIME type; null for application/octet-stream.
     * @param charset its charset, or null.
     * @throws FileNotFoundException when the file cannot be read.
     */
    public FilePart(final String name, final File file, final String contentType,
            final String charset) throws FileNotFoundException {
        super(name);
        // The file is checked only here; a file that is removed later fails only when sendData
        // opens its stream.
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        mSource = new PartSource() {
            @Override
            public long getLength() {
                return file.length();
            }

            @Override
            public String getFileName() {
                return file.getName();
            }

            @Override
            public InputStream createInputStream() throws IOException {
                // Each call opens a fresh stream, so the part can be sent more than once, as
                // MultipartEntity does when both writeTo and getContent are used.
                return new FileInputStream(file);
            }
        };
        mContentType = contentType == null ? "application/octet-stream" : contentType;
        mCharset = charset;
    }

    @Override
    protected String getHeaders() {
        // The text starts with "; filename=" because Part appends it straight after the name's
        // closing quote on the Content-Disposition line. It ends in CRLF, and Part then adds the
        // blank line. For a.png with a null type and charset, the headers are the filename, then
        // application/octet-stream, then binary encoding.
        return "; filename=\"" + mSource.getFileName() + "\"\r\nContent-Type: " + mContentType
                + (mCharset == null ? "" : "; charset=" + mCharset)
                + "\r\nContent-Transfer-Encoding: binary\r\n";
    }

    @Override
    protected long lengthOfData() {
        return mSource.getLength();
    }

    @Override
    protected void sendData(final OutputStream out) throws IOException {
        final InputStream in = mSource.createInputStream();
        try {
            IOUtils.copy(in, out);
        } finally {
            // The stream is closed in finally, so the file handle is released even when the copy
            // throws.
            in.close();
        }
    }
}
