/*
 * Runs MultipartUploadUtility against an HttpServer on the loopback address: the /upload handler
 * splits the multipart body on the boundary from Content-Type, stores each part's bytes and file
 * name, and answers with a fixed two-line body under the current status. One test sends two text
 * fields, an in-memory file part with a progress callback and a file from disk, then compares
 * bytes, names and progress steps; the other sets status 500 and expects finish to throw an
 * IOException naming it.
 */
package com.peltatro.anpr.utils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Posts to an HTTP server run by the test on the loopback address and reads back what arrived. */
public class MultipartUploadUtilityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Read by the handler when it replies, so a test sets it before calling finish.
     */
    private int status = 200;
    private final Map<String, byte[]> parts = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back in url(); a backlog of 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // The boundary is everything from nine characters after the start of "boundary=": for
            // "multipart/form-data; boundary=XYZ" it is "XYZ".
            parseMultipart(readAll(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9));
            byte[] reply = "stored\nok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/upload";
    }

    @Test
    public void fieldsAndFilePartsArriveWhole_progressReported() throws Exception {
        // Seeded random bytes give the same non-text content on every run.
        byte[] image = new byte[10000];
        new Random(7).nextBytes(image);
        // This file's name is what the server must report as the other part's file name.
        File file = tmp.newFile("1500000000000.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 13, 10, 45, 45});
        final List<long[]> progress = new ArrayList<>();

        MultipartUploadUtility upload = new MultipartUploadUtility(url(), "utf-8");
        upload.addFormField("aplate", "AB 123");
        // The non-ASCII character checks that fields are sent in the given utf-8 charset, as they
        // are decoded that way below.
        upload.addFormField("aparams", "{\"mCountryCode\":\"\u00c4\"}");
        upload.addFilePart("file", "frame.png", image, (completed, total) -> progress.add(new long[]{completed, total}));
        upload.addFilePart("other", file);
        String response = upload.finish();

        assertEquals("stored\nok", response);
        assertEquals("AB 123", new String(parts.get("aplate"), StandardCharsets.UTF_8));
        assertEquals("{\"mCountryCode\":\"\u00c4\"}", new String(parts.get("aparams"), StandardCharsets.UTF_8));
        assertArrayEquals(image, parts.get("file"));
        assertEquals("frame.png", fileNames.get("file"));
        assertArrayEquals(new byte[]{1, 2, 3, 13, 10, 45, 45}, parts.get("other"));
        assertEquals("1500000000000.jpg", fileNames.get("other"));

        // Progress must come in more than one step, each larger than the last, always against the
        // total 10000, and end at 10000.
        assertTrue(progress.size() > 1);
        long last = 0;
        for (long[] p : progress) {
            assertTrue(p[0] > last);
            assertEquals(image.length, p[1]);
            last = p[0];
        }
        assertEquals(image.length, last);
    }

    @Test
    public void nonOkStatusIsAnIOException() throws Exception {
        status = 500;
        MultipartUploadUtility upload = new MultipartUploadUtility(url(), "utf-8");
        upload.addFormField("aplate", "X");
        try {
            upload.finish();
            fail("a 500 reply must fail the upload");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("500"));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive the string
        // handling unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        assertTrue(text.endsWith(delimiter + "--\r\n"));
        // Splitting on the quoted delimiter also yields a leading piece and a closing "--\r\n"
        // piece with no blank line; these are skipped below.
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            // The pattern needs "; name=", so it does not pick up the name inside filename=.
            String name = headers.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fileNames.put(name, headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
            }
            // Each part ends with CRLF before the next delimiter.
            String value = part.substring(headerEnd + 4, part.length() - 2);
            // Bytes are restored with the same charset so file parts compare exactly.
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads 4096-byte chunks until read stops returning data.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
