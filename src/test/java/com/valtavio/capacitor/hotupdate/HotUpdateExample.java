/*
 * Runs one full hot update against the URL and directory given as the system properties url and
 * dir. It downloads to dir/bundle.zip, checksums the file, unzips it into dir/unzipped, copies
 * that tree into dir/www and prints each regular file found there. Each plugin call gets a fresh
 * PluginCall from call(), whose receiver prints and stores the outcome and value that the next
 * step reads, so the steps must run in this order. The first step that does not resolve ends the
 * run quietly.
 */
package com.valtavio.capacitor.hotupdate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The start: does the Capacitor host's part for the app's hot-update steps and prints each outcome.
 * mvn -q test -Dtest=HotUpdateExample -Durl=http://127.0.0.1:8000/bundle.zip -Ddir=/tmp/hotupdate
 */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateExample {

    /**
     * Outcome word of the last call, or null while it is unanswered; call() clears it and the
     * download loop polls it.
     */
    private String outcome;
    /**
     * A JSObject on resolve, a message string otherwise; it is not cleared between calls.
     */
    private Object value;

    static JSObject options(String... pairs) {
        JSObject data = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private PluginCall call(String... options) {
        outcome = null;
        // The lambda's parameters shadow the fields, hence the this. prefixes below.
        return new PluginCall(options(options), (outcome, value) -> {
            System.out.println(outcome + " " + value);
            this.outcome = outcome;
            this.value = value;
        });
    }

    private boolean resolved() {
        return "resolve".equals(outcome);
    }

    @Test
    public void run() throws Exception {
        String dir = System.getProperty("dir");
        HotUpdatePlugin plugin = new HotUpdatePlugin();
        plugin.setContext(RuntimeEnvironment.getApplication());
        plugin.load();
        plugin.addListener("progressUpdate", event -> System.out.println("progressUpdate " + event));
        plugin.addListener("unzipProgress", event -> System.out.println("unzipProgress " + event));

        plugin.createDownload(call("url", System.getProperty("url"), "fileName", dir + "/bundle.zip"));
        // The id comes from the value that createDownload resolved with, which requires that call
        // to answer before returning; the argument is read before call() clears outcome.
        plugin.startDownload(call("id", ((JSObject) value).getString("value")));
        // The download answers later, so the loop idles the main looper, letting tasks posted
        // there run, until an outcome arrives; it sets no time limit.
        while (outcome == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!resolved()) {
            return;
        }
        String path = ((JSObject) value).optString("path");
        plugin.md5Checksum(call("source", "file://" + path));
        if (!resolved()) {
            return;
        }
        plugin.unzip(call("source", path, "destination", dir + "/unzipped"));
        if (!resolved()) {
            return;
        }
        HotUpdate.copyFiles(new File(dir, "unzipped"), new File(dir, "www"));
        try (Stream<Path> files = Files.walk(Paths.get(dir, "www"))) {
            files.filter(Files::isRegularFile).forEach(System.out::println);
        }
    }
}
