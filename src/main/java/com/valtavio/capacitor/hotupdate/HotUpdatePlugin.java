package com.valtavio.capacitor.hotupdate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@CapacitorPlugin(name = "HotUpdate")
public class HotUpdatePlugin extends Plugin {

    private static final String EVENT_UNZIP_PROGRESS = "unzipProgress";

    private HotUpdate hotUpdate;

    /**
     * Holds downloads that were created but not yet started, keyed by the id from createDownload.
     * In this code an entry leaves the map only when startDownload takes it.
     */
    HashMap<String, DownloadData> downloadDataHashMap = new HashMap<>();

    @Override
    public void load() {
        // md5Checksum uses this helper, so it depends on load having run first.
        this.hotUpdate = new HotUpdate();
    }

    @PluginMethod
    public void md5Checksum(PluginCall call) {
        String source = call.getString("source");
        if (source.contains("_capacitor_")) {
            source = source.replace("_capacitor_", "");
        }
        if (source.contains("file://")) {
            source = source.replace("file://", "");
        }
        File file = new File(source);
        if (!file.exists()) {
            call.reject("File does not exist, invalid file path: " + file.getAbsolutePath());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("value", hotUpdate.md5Checksum(file));
        call.resolve(ret);
    }

    @PluginMethod
    public void unzip(PluginCall call) {
        // Missing options default to empty strings, and an empty source fails the existence check
        // below.
        String sourcePath = call.getString("source", "");
        String destinationPath = call.getString("destination", "");

        sourcePath = sourcePath.replace("_capacitor_", "");
        sourcePath = sourcePath.replace("file://", "");
        destinationPath = destinationPath.replace("_capacitor_", "");
        destinationPath = destinationPath.replace("file://", "");
        File source = new File(sourcePath);
        File destination = new File(destinationPath);

        if (!source.exists()) {
            call.reject("File does not exist, invalid archive path: " + source.getAbsolutePath());
            return;
        }

        ZipFile file = null;
        int totalEntities = 0;
        int done = 0;

        try {
            if (!destination.exists()) {
                destination.mkdirs();
            }

            // Canonical paths resolve ".." segments and symlinks, so each entry's real target can
            // be compared with the destination.
            String destinationCanonical = destination.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/out2 from passing as inside
            // /data/out.
            String destinationPrefix = destinationCanonical.endsWith(File.separator)
                    ? destinationCanonical
                    : destinationCanonical + File.separator;

            file = new ZipFile(source);
            totalEntities = file.size();

            Enumeration<? extends ZipEntry> zipEntries = file.entries();

            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                File destFile = new File(destination, entry.getName());
                String destFileCanonical = destFile.getCanonicalPath();
                // An entry that resolves outside the destination aborts the whole extraction. With
                // destination /data/out, an entry "../x" becomes /data/x and fails both tests. The
                // thrown IOException reaches the catch below, and files already written stay on
                // disk.
                if (!destFileCanonical.equals(destinationCanonical)
                        && !destFileCanonical.startsWith(destinationPrefix)) {
                    throw new IOException("Zip entry is outside of the destination folder: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    // An archive may list a file without its directory entry, so the parent is
                    // created for each file.
                    destFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(destFile);
                            InputStream is = file.getInputStream(entry)) {
                        byte[] byteArray = new byte[1024];
                        int bytesCount = 0;
                        while ((bytesCount = is.read(byteArray)) > 0) {
                            fos.write(byteArray, 0, bytesCount);
                        }
                    }
                } else {
                    destFile.mkdirs();
                }

                // Directories are counted too, matching totalEntities from size(), so the last
                // event reports current equal to total.
                done++;

                // Progress objects are built only while JavaScript is subscribed to unzipProgress.
                if (hasListeners(EVENT_UNZIP_PROGRESS)) {
                    JSObject progress = new JSObject();
                    progress.put("source", sourcePath);
                    progress.put("total", totalEntities);
                    progress.put("current", done);

                    notifyListeners(EVENT_UNZIP_PROGRESS, progress, true);
                }
            }

            // The archive is closed before resolving. The finally block closes it again, which has
            // no effect on an already closed ZipFile.
            file.close();

            JSObject ret = new JSObject();
            ret.put("source", sourcePath);
            ret.put("destination", destinationPath);
            ret.put("total", totalEntities);
            call.resolve(ret);
        } catch (Exception e) {
            // Any failure, including the outside-destination check, reaches JavaScript through
            // call.error with the exception message.
            call.error(e.getMessage());
        } finally {
            try {
                if (file != null)
                    file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @PluginMethod
    public void createDownload(PluginCall call) {
        String downloadUrl = call.getString("url", "");
        String path = call.getString("fileName", "");
        // The task is only built here and nothing runs until startDownload executes it with the
        // stored URL.
        final DownloadTask downloadTask = new DownloadTask(getContext(), path);
        // The id is the current nanoTime as text, and the caller must pass it back to
        // startDownload.
        String id = "" + System.nanoTime();
        DownloadData data = new DownloadData(downloadUrl, downloadTask);
        downloadDataHashMap.put(id, data);
        JSObject ret = new JSObject();
        ret.put("value", id);
        call.resolve(ret);
    }

    @PluginMethod
    public void startDownload(PluginCall call) {
        String id = call.getString("id", "");
        // Empty, unknown and already-started ids all land here, because starting an entry removes
        // it.
        if (id == null || id.length() == 0 || !downloadDataHashMap.containsKey(id)) {
            call.reject("No download to start with id: " + id);
            return;
        }
        // a download starts once: its task can't run again
        DownloadData data = downloadDataHashMap.remove(id);

        // The task settles the startDownload call, not the createDownload one.
        data.getTask().setCall(call);
        data.getTask().execute(data.getUrl());
    }

    /**
     * Runs one HTTP download off the main thread. doInBackground streams the response to path and
     * returns either the absolute path or an error text. The failed flag tells onPostExecute which
     * of the two it got. Progress values pass through publishProgress to onProgressUpdate on the
     * main thread.
     */
    class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private String path;
        private PluginCall call;
        /**
         * Set only on error paths in doInBackground, and read in onPostExecute.
         */
        private boolean failed;

        public DownloadTask(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        public void setCall(PluginCall call) {
            this.call = call;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            long startTime = System.currentTimeMillis();

            try {
                URL url = new URL(sUrl[0]);
                Log.i("HotUpdateDownload", "download started " + url + " " + path);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                Log.i("HotUpdateDownload", "download connected " + connection.getResponseCode());

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int totalByteCount = connection.getContentLength();
                Log.i("HotUpdateDownload", "download totalByteCount " + totalByteCount);
                // download the file
                input = connection.getInputStream();

                // Parent folders are created, and opening the stream with append false truncates
                // any earlier file at path, so a repeat download replaces it.
                File file = new File(path);
                file.getParentFile().mkdirs();
                file.createNewFile();

                output = new FileOutputStream(file, false);

                byte data[] = new byte[4096];
                long lastStartTime = System.nanoTime();
                long lastTotal = 0;
                long total = 0;
                int packageIndex = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when cancelled
                    if (isCancelled()) {
                        Log.i("HotUpdateDownload", "download isCancelled " + totalByteCount);
                        input.close();
                        return null;
                    }
                    total += count;
                    long currTime = System.nanoTime();
                    // Sends roughly one progress event per thousandth of the total. For 2,000,000
                    // bytes the step is 2,000: packageIndex 0 fires on the first read, and later
                    // reads fire once total reaches packageIndex times 2,000. An unknown length
                    // sends no progress at all. Under 1,000 bytes the step is 0, so every read
                    // fires.
                    if (totalByteCount > 0 && total >= packageIndex * (totalByteCount / 1000)) {
                        // time is in nanoseconds since the last event and is bumped to 1 to avoid
                        // dividing by zero. For example, 4,096 bytes over 2,000,000 ns gives speed
                        // 4,096 × 1,000,000 / 2,000,000 = 2,048.
                        long time = currTime - lastStartTime;
                        if (time == 0) {
                            time += 1;
                        }
                        // bytes per ms, that is kB/s, since the last update
                        int speed = (int) ((total - lastTotal) * 1000000 / time);

                        // publishing the progress....
                        int progress = (int) (total * 100 / totalByteCount);
                        // The order is value, speed, currentSize, totalSize, as onProgressUpdate
                        // reads it. For example, 500,000 of 2,000,000 bytes reports value 25.
                        publishProgress(progress, speed, (int) total, totalByteCount);
                        packageIndex++;
                        lastStartTime = currTime;
                        lastTotal = total;
                    }

                    // writing buffer to file
                    output.write(data, 0, count);
                }
                Log.i("HotUpdateDownload", "download done in" + (System.currentTimeMillis() - startTime) + "ms " + file.getAbsolutePath());
                // The absolute path is the success result, which onPostExecute hands to JavaScript
                // as path.
                return file.getAbsolutePath();
            } catch (Exception e) {
                Log.i("HotUpdateDownload", "download error " + e.toString());
                failed = true;
                // The exception text becomes the rejection message in onPostExecute.
                return e.toString();
            } finally {
                try {
                    // Runs on every exit, including the cancel return and HTTP error returns.
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                    Log.i("HotUpdateDownload", "download io error " + ignored.toString());
                }
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // keep the CPU awake while the download runs
            PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off. It is
            // tagged with this class's name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            JSObject ret = new JSObject();
            ret.put("value", progress[0]);
            ret.put("speed", progress[1]);
            ret.put("currentSize", progress[2]);
            ret.put("totalSize", progress[3]);

            // Unlike unzip, there is no hasListeners check before building the event.
            notifyListeners("progressUpdate", ret);
        }

        @Override
        protected void onPostExecute(String result) {
            // Releases the lock from onPreExecute before settling the call.
            mWakeLock.release();
            if (failed) {
                call.reject(result);
                return;
            }

            JSObject ret = new JSObject();
            ret.put("path", result);
            call.resolve(ret);
        }
    }

    /**
     * Keeps a created task together with its URL until startDownload passes the URL to execute.
     */
    class DownloadData {
        private DownloadTask task;
        private String url;

        public DownloadData(String url, DownloadTask task) {
            this.url = url;
            this.task = task;
        }

        public DownloadTask getTask() {
            return task;
        }

        public String getUrl() {
            return url;
        }
    }

}
