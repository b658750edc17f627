package com.meldelia.android.api;

import com.google.http.multipart.MultipartEntity;
import com.google.http.multipart.Part;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.params.HttpParams;

/**
 * A {@link MultipartEntity} that reports the progress of writing its parts.
 */
public class CountingMultipartEntity extends MultipartEntity {

    /**
     * The output stream mListener.
     */
    private final ProgressListener mListener;

    /**
     * Constructs a new {@link CountingMultipartEntity}.
     * 
     * @param parts the multipart parts for the request.
     * @param params the {@link HttpParams} for the request.
     * @param progressListener the {@link ProgressListener} for listening for
     *            progress updates.
     */
    public CountingMultipartEntity(final Part[] parts, final HttpParams params,
            final ProgressListener progressListener) {
        super(parts, params);
        // The listener may be null. Progress is then still counted but not reported.
        this.mListener = progressListener;
    }

    /**
     * Constructs a new {@link CountingMultipartEntity}.
     * 
     * @param parts the multipart parts for the request.
     * @param progressListener the {@link ProgressListener} for listening for
     *            progress updates.
     */
    public CountingMultipartEntity(final Part[] parts, final ProgressListener progressListener) {
        super(parts);
        this.mListener = progressListener;
    }

    /**
     * Listener for the progress of an upload.
     */
    public interface ProgressListener {
        /**
         * Notifies the listener of the progress within an upload request.
         * 
         * @param bytesTransferred The number of bytes passed between this
         *            request and the target.
         * @param totalLength The total number of bytes to transfer.
         */
        void onUploadProgress(final long bytesTransferred, final long totalLength);
    }

    /**
     * Provides an {@link OutputStream} interface to record the number of bytes
     * written to the stream, and propagate these events through a
     * {@link ProgressListener}.
     */
    public static final class CountingOutputStream extends FilterOutputStream {

        /**
         * The mListener to notify of updates.
         */
        private final ProgressListener mListener;

        /**
         * The number of bytes transferred so far.
         */
        private long mTransferred;

        /**
         * The value to add to the {@link #mTransferred} before performing our
         * next progress update.
         */
        private static final long UPDATE_INTERVAL_BYTES = 1024;

        /**
         * The total number of bytes to transfer.
         */
        private final long mContentLength;

        /**
         * The number of bytes when we should next update the progress mListener.
         */
        private long mNextProgressUpdateAt = 0;

        /**
         * Constructs a new {@link CountingOutputStream}.
         * 
         * @param out The underlying {@link OutputStream} to wrap.
         * @param listener The {@link ProgressListener} listener which
         *            implements this method to notify any listening UI.
         * @param contentLength The total number of bytes to transfer.
         */
        public CountingOutputStream(final OutputStream out, final ProgressListener listener,
                final long contentLength) {
            super(out);
            mTransferred = 0;
            this.mListener = listener;
            this.mContentLength = contentLength;
        }

        /**
         * FilterOutputStream's array write hands each byte to write(int), so counting happens
         * there. Writing the array straight to the wrapped stream would skip the count.
         */
        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // Only use the implementation from this or write(int), depending on
            // what's used.
            super.write(b, off, len);
        }

        @Override
        public void write(final int b) throws IOException {
            super.write(b);
            // This counts one byte per call, which matches what the array path produces.
            mTransferred++;
            checkAndPostProgress();
        }

        /**
         * Checks to see if we should update our mListener and updates as
         * appropriate.
         */
        private void checkAndPostProgress() {
            // The test is strictly greater, and the mark starts at 0, so the first byte reports at
            // once. Later reports follow each 1024 bytes, at 1, 1025, 2049 and so on.
            if (this.mTransferred > this.mNextProgressUpdateAt) {

                if (this.mListener != null) {
                    this.mListener.onUploadProgress(this.mTransferred, this.mContentLength);
                }

                // The mark moves by a fixed step. Since each call adds one byte, the count never
                // passes the mark by more than one.
                this.mNextProgressUpdateAt += UPDATE_INTERVAL_BYTES;
            }
        }
    }

    /**
     * Writes the parts to an OutputStream. The data written to the stream will
     * the output.
     * 
     * @param outputStream The output stream to write the data to.
     * 
     * @throws IOException If an I/O problem occurs while sending the data.
     */
    @Override
    public final void writeTo(final OutputStream outputStream) throws IOException {
        // A fresh counting stream is made per write, so writing the entity again starts counting
        // from zero.
        final CountingOutputStream out = new CountingOutputStream(outputStream, this.mListener,
                getContentLength());
        // Parts are sent through the counting stream, so every byte, boundaries included, passes
        // through write(int).
        Part.sendParts(out, parts, getMultipartBoundary());
    }
}
