/*
 * An IntentService that queues requests and handles them one after another on its worker thread.
 * CANCEL intents are recorded in onStartCommand on the main thread before they join the queue.
 * Each request is checked against cancelTimes before it starts and after every read. Every outcome
 * goes out as a local broadcast with the request's extras copied in. The target file is deleted on
 * every path except a finished download.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, for AudioCacheService. A
 * request carries no action; its extras come back in every broadcast (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR), so the receiver finds its cache file name, autoplay flag and
 * autoplay intent there. An answer typed as one of UNACCEPTABLE_MIME_TYPES is refused. A CANCEL
 * intent stops the downloads of its URI that were asked for before it; it is taken as it arrives,
 * not behind the running download.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.example.audiocache.FileDownloader.action.CANCEL";

    /**
     * Events go out as BROADCAST followed by the event name, for example BROADCAST + "DOWNLOADED",
     * with the default category added.
     */
    private static final String BROADCAST = "com.example.audiocache.FileDownloader.broadcast.";
    /**
     * A request without this time counts as time 0. A cancel without it counts as the moment it
     * arrives.
     */
    private static final String EXTRA_TIMESTAMP = "com.example.audiocache.extra.TIMESTAMP";

    /** The time of the latest cancel for each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel is recorded even while the worker is
        // busy with a download. The map is concurrent because the worker reads it at the same
        // time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null)
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent still joins the queue; onHandleIntent ignores it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request is cancelled when a cancel for its URI is at least as new. A request at time
        // 1000 is stopped by a cancel at 1000 or 1500, while a request at 2000 still runs after
        // that cancel.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || request.getAction() != null)
            return;
        if (isCancelled(request)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.example.audiocache.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 2xx code passes, so 206 is accepted. A 404 ends as ERROR with the message "HTTP
            // 404".
            if (code / 100 != 2) {
                broadcast("ERROR", request, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg" before it is
            // looked up in the list.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra("com.example.audiocache.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcast("ERROR", request, getString(R.string.unacceptable_mime_type, mimeType));
                return;
            }
            // This is -1 when the server sends no length, and progress then reports a total of -1
            // until the final update.
            long total = connection.getContentLength();
            long received = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read and before the write, so a cancel takes effect at
                    // the next buffer.
                    if (isCancelled(request)) {
                        broadcast("CANCELLED", request, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // Progress goes out at most every 250 ms. The first read always sends one,
                    // because lastProgressTime starts at 0.
                    if (System.currentTimeMillis() - lastProgressTime >= 250) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(request, received, total);
                    }
                }
            }
            // The final update reports the full count. With an unknown length, -1 and 5000 bytes
            // received give a total of 5000.
            broadcastProgress(request, received, Math.max(total, received));
            done = true;
            broadcast("DOWNLOADED", request, null);
        }
        catch (IOException | RuntimeException e) {
            // The message is the exception's toString, its class name followed by its text.
            broadcast("ERROR", request, e.toString());
        }
        finally {
            if (connection != null)
                connection.disconnect();
            // The finally also runs after the returns inside the try, so a cancel or an HTTP or
            // type error removes the file as well.
            if (!done)
                file.delete();
        }
    }

    private void broadcastProgress(Intent request, long received, long total) {
        Intent intent = new Intent(BROADCAST + "PROGRESS").putExtras(request);
        intent.putExtra("com.example.audiocache.extra.PROGRESS_BYTES", received);
        intent.putExtra("com.example.audiocache.extra.TOTAL_BYTES", total);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String event, Intent request, String errorMessage) {
        Intent intent = new Intent(BROADCAST + event).putExtras(request);
        if (errorMessage != null)
            intent.putExtra("com.example.audiocache.extra.ERROR_MESSAGE", errorMessage);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
