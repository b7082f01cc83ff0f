/*
 * Tests the upload and download helpers against in-process HTTP servers from the JDK. Response
 * bodies use the header that smart builds: the original length, then the deflated length for
 * compressed bodies, then the payload. The echo server deflates whatever ProgressBarChunkedEntity
 * uploads, so one round trip checks upload progress, decompression and writing to a file. Other
 * tests feed the handler in-memory responses to check size mismatches, bad compression,
 * cancellation through a shared MutableBoolean, and status codes.
 */
package com.wellarel.commons.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.commons.util.MutableBoolean;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import javax.swing.JProgressBar;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmartStreamResponseHandlerTest {

    /**
     * Produces the zlib format of DeflaterOutputStream. Closing the stream in try-with-resources
     * writes the final block before the bytes are taken.
     */
    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(out)) {
            d.write(data);
        }
        return out.toByteArray();
    }

    /** Length header (little-endian) followed by the payload; compressedLength < 0 = uncompressed. */
    private static byte[] smart(int length, int compressedLength, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each int goes out lowest byte first, since write keeps only the low 8 bits. Length 17
        // gives 17, 0, 0, 0, and -1 gives four 0xFF bytes.
        for (int n : compressedLength < 0 ? new int[] {length} : new int[] {length, compressedLength})
            for (int i = 0; i < 4; i++) out.write(n >> (8 * i));
        out.writeBytes(payload);
        return out.toByteArray();
    }

    private static HttpResponse response(int status, String reason, byte[] body) {
        BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, reason);
        r.setEntity(new ByteArrayEntity(body));
        return r;
    }

    @Test
    void chunkedUploadAndCompressedDownloadToFile(@TempDir Path tmp) throws Exception {
        byte[] data = new byte[50000];
        new Random(1).nextBytes(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole request, then answers with the header for the raw and deflated lengths,
        // followed by the deflated bytes.
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            byte[] z = deflate(in);
            byte[] body = smart(in.length, z.length, z);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        MutableBoolean cancelled = new MutableBoolean();
        // The maximum of up is the upload size, so its final value can be compared with that size.
        // down keeps default bounds, and the test later expects its maximum to exceed the data
        // length.
        JProgressBar up = new JProgressBar(0, data.length), down = new JProgressBar();
        File file = tmp.resolve("download").toFile();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/echo");
            post.setEntity(new ProgressBarChunkedEntity(data, up, cancelled));
            // Given a target file, the handler writes the decompressed body there and returns an
            // empty array.
            assertEquals(0, client.execute(post, new SmartStreamResponseHandler(down, cancelled, true, file, "Downloading")).length);
            // the stream handler's body outlives the response
            post.setEntity(new ByteArrayEntity(data));
            byte[] z = deflate(data);
            try (InputStream in = client.execute(post, new InputStreamResponseHandler())) {
                assertArrayEquals(smart(data.length, z.length, z), in.readAllBytes());
            }
        } finally {
            server.stop(0);
        }
        // The file holds the original 50000 random bytes, which proves the download was inflated
        // back.
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(data.length, up.getValue());
        assertTrue(down.getValue() >= 10240 && down.getMaximum() > data.length);
    }

    @Test
    void cancelStopsUploadAndDownload() throws Exception {
        // cancelled part way, the upload reaches the server once and is not resent
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            ex.close();
        });
        server.start();
        MutableBoolean cancelled = new MutableBoolean();
        JProgressBar up = new JProgressBar(0, 50000);
        // Raises the shared cancel flag once upload progress reaches 2048 bytes. The entity sees
        // the flag while still writing, and execute throws CancelledException.
        up.addChangeListener(e -> cancelled.set(up.getValue() >= 2048));
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost post = new HttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/up");
            post.setEntity(new ProgressBarChunkedEntity(new byte[50000], up, cancelled));
            assertThrows(CancelledException.class, () -> client.execute(post));
            // The pause lets the server handler finish counting before the server stops.
            Thread.sleep(500);
        } finally {
            server.stop(0);
        }
        assertEquals(1, requests.get());

        // With the flag already set, both calls fail with CancelledException: the entity's writeTo
        // on a 10-byte upload, and the handler on a 3-byte uncompressed body.
        cancelled.set(true);
        assertThrows(CancelledException.class, () -> new ProgressBarChunkedEntity(new byte[10], new JProgressBar(), cancelled)
                .writeTo(new ByteArrayOutputStream()));
        assertThrows(CancelledException.class, () -> new SmartStreamResponseHandler(new JProgressBar(), cancelled, false)
                .handleResponse(response(200, "OK", smart(3, -1, new byte[3]))));
    }

    @Test
    void sizeAndCompressionChecks() throws Exception {
        byte[] data = "hello hello hello".getBytes();
        byte[] z = deflate(data);
        assertArrayEquals(data, new SmartStreamResponseHandler(true).handleResponse(response(200, "OK", smart(data.length, z.length, z))));
        assertArrayEquals(data, new SmartStreamResponseHandler(false).handleResponse(response(200, "OK", smart(data.length, -1, data))));
        // Each case pairs the compression flag with the message expected for the body at the same
        // index. The bodies are: a declared size one above the real 17 bytes, a compressed length
        // 5 too large, a deflated body whose declared size is one too large, and a size of -1.
        String[][] cases = {{"false", "Incorrect data size."}, {"true", "Incorrect compressed size."},
                {"true", "Incorrect data size."}, {"false", "Incorrect data size."}};
        byte[][] bodies = {smart(data.length + 1, -1, data), smart(data.length, z.length + 5, z),
                smart(data.length + 1, z.length, z), smart(-1, -1, data)};
        for (int i = 0; i < cases.length; i++) {
            SmartStreamResponseHandler h = new SmartStreamResponseHandler(Boolean.parseBoolean(cases[i][0]));
            HttpResponse r = response(200, "OK", bodies[i]);
            // Each mismatch surfaces as an IOException whose message is the case text prefixed by
            // "ERROR: ".
            assertEquals("ERROR: " + cases[i][1], assertThrows(IOException.class, () -> h.handleResponse(r)).getMessage());
        }
        // Both lengths match, but "junk!" is not valid deflate data, and that failure comes out as
        // ClientProtocolException.
        assertThrows(ClientProtocolException.class, () -> new SmartStreamResponseHandler(true)
                .handleResponse(response(200, "OK", smart(5, 5, "junk!".getBytes()))));
    }

    @Test
    void errorStatuses() throws Exception {
        SmartStreamResponseHandler h = new SmartStreamResponseHandler(false);
        // A 404 yields null instead of an exception. A 500 throws with its reason phrase replaced
        // by "Received status code 500", while the 403 keeps its own phrase.
        assertNull(h.handleResponse(response(404, "Not Found", new byte[0])));
        HttpResponseException e = assertThrows(HttpResponseException.class,
                () -> h.handleResponse(response(500, "Internal Server Error", new byte[0])));
        assertEquals(500, e.getStatusCode());
        assertEquals("Received status code 500", e.getReasonPhrase());
        e = assertThrows(HttpResponseException.class, () -> h.handleResponse(response(403, "ERROR: key expired", new byte[0])));
        assertEquals("ERROR: key expired", e.getReasonPhrase());
    }
}
