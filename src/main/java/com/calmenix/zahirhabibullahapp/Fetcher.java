/*
 * Turns a stream location into a TrackInfo by asking the same server for its status page.
 * doInBackground connects, reads up to about MAX_PAGE_LENGTH characters and hands the text to
 * parse. Every failure returns null and records its code in status. onPostExecute then reports to
 * the listener: on null it first passes the location and that code to onTrackInfoStatus, and it
 * always calls onTrackInfo. The fields location and status carry data from the background step to
 * the completion step.
 */
package com.calmenix.zahirhabibullahapp;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream's server. Executed with the stream's location, it reads the
 * status page "/7.html" of the same server, whose body is
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,song".
 */
final class Fetcher extends TrackInfoTask<String, TrackInfo> {
    /** The server answered with a page that is not a status page. */
    private static final int ERROR_UNPARSABLE = -1;
    /** The server could not be reached or stopped answering. */
    private static final int ERROR_CONNECTION = -2;
    /** The server answered the request for its status page with an HTTP error. */
    private static final int ERROR_HTTP = -3;
    /** A status page is a few dozen characters; more is not read. */
    private static final int MAX_PAGE_LENGTH = 8192;
    /**
     * Used for both the connect and the read, so a silent server fails after at most 15 s per
     * stage and gives ERROR_CONNECTION.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Takes what lies inside body, up to </body> or, on a page cut off by MAX_PAGE_LENGTH, up to
     * the end. DOTALL lets the content span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Seven comma-separated fields: six integers, then the rest as the song, which may itself
     * contain commas. For example, "12,1,40,100,9,128,A - B, Live" gives the song "A - B, Live".
     */
    private static final Pattern STATUS = Pattern.compile(
            "\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)", Pattern.DOTALL);

    /**
     * Called back on the main thread with the server's status; not called when the task was
     * cancelled.
     */
    interface TrackInfoListener {
        /**
         * @param trackInfo the server's status, or null when it could not be had (after
         *                  {@link #onTrackInfoStatus})
         */
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * Called before {@link #onTrackInfo} with null when the status could not be had.
         *
         * @param badHtml the stream location whose status page failed
         * @param status  -1 the page is not a status page, -2 the server could not be reached,
         *                -3 the server answered with an HTTP error
         */
        void onTrackInfoStatus(String badHtml, int status);
    }

    private final TrackInfoListener listener;
    private String location;
    private int status;

    Fetcher(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        location = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(location);
            // Keeps the stream's protocol, host and port and replaces its path. A stream on port
            // 8000 at /stream is asked on port 8000 for /7.html, and a port of -1 keeps the
            // protocol's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast server sends its status page only to browsers; others get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code other than 200, including 204 or 206, gives ERROR_HTTP and a null result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = ERROR_HTTP;
                return null;
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int n;
                // The limit is checked before each read, so the text can exceed MAX_PAGE_LENGTH by
                // up to one buffer less one character.
                while (text.length() < MAX_PAGE_LENGTH && (n = reader.read(buffer)) > 0) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            TrackInfo info = parse(text.toString());
            // A page that cannot be parsed throws nothing, so the code is set here rather than in
            // a catch.
            if (info == null) {
                status = ERROR_UNPARSABLE;
            }
            return info;
        } catch (IOException e) {
            // Covers a malformed location (MalformedURLException is an IOException), connect and
            // read timeouts, and dropped connections.
            status = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Returns the status the page holds, or null when it is not a status page. */
    private static TrackInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        String text = body.find() ? body.group(1) : page;
        // Html.fromHtml strips tags and decodes entities, so "&amp;" in a song becomes "&". trim
        // then removes surrounding whitespace before the whole text must match.
        Matcher m = STATUS.matcher(Html.fromHtml(text).toString().trim());
        if (!m.matches()) {
            return null;
        }
        try {
            return new TrackInfo(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(6)), m.group(7).trim());
        } catch (NumberFormatException e) {
            // A number too large for an int, such as 99999999999, lands here and makes the page
            // count as not a status page (-1).
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // status is only meaningful for a null result; a successful run never sets it.
        if (trackInfo == null) {
            listener.onTrackInfoStatus(location, status);
        }
        listener.onTrackInfo(trackInfo);
    }
}
