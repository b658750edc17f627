/*
 * Checks two wire formats against data held in memory. The first test builds a
 * CountingMultipartEntity from a text part and a small temp JPEG, writes it to a byte buffer, and
 * splits the bytes on the boundary from its Content-Type. It then checks each part, the declared
 * length and the last progress callback. The second test builds a 422 response with a gzipped JSON
 * body and expects JsonFormat.decodeObject to throw UnprocessableEntityException carrying the
 * JSON's "error" text.
 */
package com.meldelia.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.http.multipart.FilePart;
import com.google.http.multipart.Part;
import com.google.http.multipart.StringPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The body of a photo upload, and an error body that the server gzipped.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadAndErrorBodyTest {

    @Test
    public void uploadBodyHoldsEachPartAndIsAsLongAsItSays() throws Exception {
        final File photo = File.createTempFile("photo", ".jpg");
        // The bytes include CR, LF and a zero, so the exact-suffix check on the file part fails if
        // the entity changes line endings or stops at a zero byte.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 13, 10, 0, (byte) 0xD9});
        // Holds the transferred and total values from the most recent progress callback.
        final long[] lastProgress = new long[2];
        final CountingMultipartEntity entity = new CountingMultipartEntity(new Part[] {
            new StringPart("attempt[answer]", "café"),
            new FilePart("attempt[image]", photo, "image/jpeg", null)},
                (transferred, total) -> {
                    lastProgress[0] = transferred;
                    lastProgress[1] = total;
                });

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        final byte[] body = out.toByteArray();

        // The declared content length must match the bytes actually written, or a server reading
        // by length would cut the body short or wait for more.
        assertEquals(body.length, entity.getContentLength());
        assertEquals(1, lastProgress[0]);
        assertEquals(body.length, lastProgress[1]);

        // The boundary is taken from the header rather than assumed, so the split below uses
        // whatever the entity chose.
        final String contentType = entity.getContentType().getValue();
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        final String boundary = contentType.substring(contentType.indexOf('=') + 1);
        // ISO-8859-1 maps every byte to exactly one char, so binary bytes survive in the string
        // and can be compared one for one.
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final String[] sections = text.split("--" + boundary);
        // Before the first boundary nothing; after the last one only "--" and CRLF.
        assertEquals(4, sections.length);
        assertEquals("", sections[0]);
        assertEquals("--\r\n", sections[3]);
        // The text part's value is sent as its UTF-8 bytes. The "é" is two bytes, which this
        // ISO-8859-1 view shows as two characters.
        assertTrue(sections[1].contains("name=\"attempt[answer]\""));
        assertTrue(sections[1].endsWith("\r\n\r\n" + new String("café".getBytes(
                StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "\r\n"));
        // The file part's filename is the temp file's own name.
        assertTrue(sections[2].contains("name=\"attempt[image]\"; filename=\"" + photo.getName()
                + "\""));
        assertTrue(sections[2].contains("Content-Type: image/jpeg"));
        assertTrue(sections[2].endsWith("\r\n\r\n"
                + new String(Files.readAllBytes(photo.toPath()), StandardCharsets.ISO_8859_1)
                + "\r\n"));
    }

    @Test
    public void gzippedErrorBodyBecomesTheStatusExceptionWithItsMessage() throws Exception {
        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        final GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write("{\"error\": \"Name is taken\"}".getBytes(StandardCharsets.UTF_8));
        // close() writes the gzip trailer. Reading the buffer before that would give an incomplete
        // stream.
        gzip.close();
        final BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 422,
                "Unprocessable Entity");
        // The entity gets no content type and no charset, so the body's decoding rests on the
        // defaults and on the header set next.
        response.setEntity(new ByteArrayEntity(zipped.toByteArray()));
        // The decoder learns of the compression from this header alone.
        response.setHeader("Content-Encoding", "gzip");

        try {
            // fail() is reached only if decoding returns normally instead of throwing.
            JsonFormat.decodeObject(response);
            fail();
        } catch (final UnprocessableEntityException e) {
            assertEquals("Name is taken", e.userMessage);
        }
    }
}
