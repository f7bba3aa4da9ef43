/*
 * Downloads one URL into a file on the IntentService worker thread and narrates each phase as
 * local broadcasts built from the start intent. The server's status and content type are checked
 * before any byte is written, the copy loop throttles progress reports, and every IOException,
 * including a malformed URL, ends the job in ERROR.
 */
package com.cynelia.burdahmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one intent at a time. Each broadcast carries the extras
 * of the start intent: DOWNLOADING when the transfer starts, PROGRESS at most twice a second and
 * once at the end, then DOWNLOADED, or ERROR with ERROR_MESSAGE, in which case no file is left.
 */
public class FileDownloader extends IntentService {
    /**
     * Measured with elapsedRealtime, which is not changed by clock adjustments.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.cynelia.burdahmp3offline.extra.TO_PATH"));
        String accept = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.ACCEPT_HEADER");
        List<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cynelia.burdahmp3offline.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode makes the request; statuses from 400 up become an IOException with
            // text "HTTP 404 " followed by the server's reason phrase.
            int code = connection.getResponseCode();
            if(code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            // Parameters and case are dropped: "text/html; charset=utf-8" becomes "text/html"
            // before the list lookup; a missing header gives "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + contentType);
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING");
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0, lastReport = SystemClock.elapsedRealtime();
                for(int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a read every 100 ms, the first report comes after the fifth read, then
                    // one per five reads.
                    if(SystemClock.elapsedRealtime() - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = SystemClock.elapsedRealtime();
                        broadcastProgress(intent, done, total);
                    }
                }
                // The last report always comes; with no known length (-1), total is set to done,
                // so both counts match, e.g. 12000 of 12000.
                broadcastProgress(intent, done, total < 0 ? done : total);
            }
            broadcast(intent, "DOWNLOADED");
        } catch(IOException e) {
            // Runs for any failure, also before the output was opened, so whatever lay at TO_PATH
            // is gone afterwards.
            file.delete();
            // A copy, so the ERROR_MESSAGE extra never lands on the start intent; the message is
            // e.toString(), class name included.
            broadcast(new Intent(intent).putExtra("com.cynelia.burdahmp3offline.extra.ERROR_MESSAGE", e.toString()), "ERROR");
        } finally {
            if(connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent intent, long done, long total) {
        // Copies the start intent so each PROGRESS broadcast carries its own byte counts.
        broadcast(new Intent(intent)
                .putExtra("com.cynelia.burdahmp3offline.extra.PROGRESS_BYTES", done)
                .putExtra("com.cynelia.burdahmp3offline.extra.TOTAL_BYTES", total), "PROGRESS");
    }

    private void broadcast(Intent startIntent, String name) {
        AudioCacheSaver.broadcast(this, "com.cynelia.burdahmp3offline.FileDownloader.broadcast." + name, startIntent);
    }
}
