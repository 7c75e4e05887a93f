/*
 * Tests the plugin's download, checksum and unzip calls and the static copyFiles under
 * Robolectric. Each test gets a fresh plugin whose context is the test application. Calls report
 * through the same outcome and value pair as the example, and both progress event streams go into
 * one list. Archives, downloads and copies live in a per-test temporary folder, and downloads are
 * served by an in-process HTTP server on a free local port.
 */
package com.valtavio.capacitor.hotupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HotUpdatePluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final HotUpdatePlugin plugin = new HotUpdatePlugin();
    /**
     * Events from both streams in arrival order; JUnit builds a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<JSObject> events = new ArrayList<>();
    private String outcome;
    private Object value;

    @Before
    public void load() {
        plugin.setContext(RuntimeEnvironment.getApplication());
        plugin.load();
        plugin.addListener("unzipProgress", events::add);
        plugin.addListener("progressUpdate", events::add);
    }

    private PluginCall call(String... options) {
        outcome = null;
        return new PluginCall(HotUpdateExample.options(options), (outcome, value) -> {
            this.outcome = outcome;
            this.value = value;
        });
    }

    /**
     * Fails with the value in the message unless the last call resolved, then returns the key's
     * value as a string, or null when absent; numbers come back in string form, which is why total
     * is compared as "5".
     */
    private String resolved(String key) {
        assertEquals("resolve " + value, "resolve", outcome);
        return ((JSObject) value).optString(key, null);
    }

    @Test
    public void md5ChecksumOfFileUrlAndMissingFile() throws IOException {
        File file = folder.newFile("bundle.zip");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        plugin.md5Checksum(call("source", "file://" + file.getPath()));
        // The five bytes written above must hash to this fixed hex digest.
        assertEquals("5d41402abc4b2a76b9719d911017c592", resolved("value"));

        // A file URL to a path that was never created must reject with the path-prefixed message.
        plugin.md5Checksum(call("source", "file://" + folder.getRoot() + "/missing.zip"));
        assertEquals("reject", outcome);
        assertTrue((String) value, ((String) value).startsWith("File does not exist, invalid file path: "));
    }

    /**
     * Always writes root/bundle.zip, replacing any earlier one; entries ending in "/" are empty
     * directories, and every other entry holds its own name as content, so each extracted file can
     * be checked against its path.
     */
    private File zip(String... entries) throws IOException {
        File zip = new File(folder.getRoot(), "bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.endsWith("/") ? new byte[0] : entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    @Test
    public void unzipExtractsEveryEntryWithProgress() throws IOException {
        // Five entries, two of them directories; www/css/ has no entry of its own, so unzip must
        // create that parent itself.
        File zip = zip("www/", "www/index.html", "www/js/", "www/js/app.js", "www/css/app.css");
        File destination = new File(folder.getRoot(), "unzipped");
        plugin.unzip(call("source", zip.getPath(), "destination", destination.getPath()));

        assertEquals("5", resolved("total"));
        assertEquals("www/js/app.js", Files.readString(new File(destination, "www/js/app.js").toPath()));
        assertEquals("www/index.html", Files.readString(new File(destination, "www/index.html").toPath()));
        assertEquals("www/css/app.css", Files.readString(new File(destination, "www/css/app.css").toPath()));
        // One event per entry, directories included, so the last reports current 5 of total 5.
        assertEquals(5, events.size());
        assertEquals(5, events.get(4).optInt("current"));
        assertEquals(5, events.get(4).optInt("total"));
    }

    @Test
    public void unzipRejectsMissingArchiveAndStopsAtEntryOutsideDestination() throws IOException {
        File destination = new File(folder.getRoot(), "unzipped");
        plugin.unzip(call("source", folder.getRoot() + "/missing.zip", "destination", destination.getPath()));
        assertEquals("reject", outcome);

        // From destination root/unzipped, "../x" points at root/x; the call must end in error and
        // leave no file there.
        File zip = zip("../x");
        plugin.unzip(call("source", zip.getPath(), "destination", destination.getPath()));
        assertEquals("error", outcome);
        assertFalse(new File(folder.getRoot(), "x").exists());
    }

    @Test
    public void downloadWritesBodyWithOrWithoutLengthAndReports404() throws Exception {
        // Seeded, so the 100000 bytes are the same on every run.
        byte[] body = new byte[100000];
        new Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.zip")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A length of 0 makes the server send a chunked body with no Content-Length, the
                // case chunked.zip covers; other paths get the exact length.
                exchange.sendResponseHeaders(200, path.equals("/chunked.zip") ? 0 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            File file = new File(folder.getRoot(), "bundle.zip");
            download(base + "bundle.zip", file);
            assertEquals(file.getPath(), resolved("path"));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertFalse(events.isEmpty());
            // The last progress event of the first download must report all 100000 bytes as
            // totalSize.
            assertEquals(body.length, events.get(events.size() - 1).optInt("totalSize"));

            File chunked = new File(folder.getRoot(), "chunked.zip");
            download(base + "chunked.zip", chunked);
            assertEquals(chunked.getPath(), resolved("path"));
            assertArrayEquals(body, Files.readAllBytes(chunked.toPath()));

            download(base + "missing.zip", new File(folder.getRoot(), "missing.zip"));
            assertEquals("reject", outcome);
            assertTrue((String) value, ((String) value).startsWith("Server returned HTTP 404"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }

    /**
     * Creates a download, starts it with the id that createDownload resolved with, then idles the
     * main looper every 10 ms until an outcome arrives or 10 s pass; on timeout outcome stays null
     * and the caller's next assertion fails.
     */
    private void download(String url, File file) throws InterruptedException {
        plugin.createDownload(call("url", url, "fileName", file.getPath()));
        plugin.startDownload(call("id", resolved("value")));
        long deadline = System.currentTimeMillis() + 10000;
        while (outcome == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void copyFilesCopiesTreeAndReplacesFiles() throws IOException {
        File source = folder.newFolder("unzipped", "www", "js");
        Files.writeString(new File(source, "app.js").toPath(), "new");
        File destination = folder.newFolder("www");
        // Mirrors the source's relative path www/js/app.js under destination, so the copy lands on
        // this file.
        File existing = new File(destination, "www/js/app.js");
        existing.getParentFile().mkdirs();
        // The old content is longer than the new, so a copy that rewrote only the start would
        // leave a tail and fail the equality below.
        Files.writeString(existing.toPath(), "old and longer");

        HotUpdate.copyFiles(new File(folder.getRoot(), "unzipped"), destination);
        assertEquals("new", Files.readString(existing.toPath()));

        // A source folder that does not exist must throw IOException.
        assertThrows(IOException.class, () -> HotUpdate.copyFiles(new File(folder.getRoot(), "none"), destination));
    }
}
