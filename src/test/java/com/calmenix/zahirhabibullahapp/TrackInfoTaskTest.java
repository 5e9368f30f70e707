/*
 * Exercises Fetcher, AssetInfoTask and PlaybackInfoTask through real AsyncTask execution. Every
 * listener callback is collected into one ordered list, so a test can assert both the arguments
 * and their order. Fetcher is pointed at a local HttpServer page or at a port that refuses
 * connections. The file tasks read from Robolectric's metadata shadow, which the test fills for
 * each data source beforehand. finish blocks on the background work, then idles the main looper
 * where the results are delivered.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Runs each track-info task the way a screen does: execute, then results on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /** What the listeners were called with, in order. */
    private final List<Object> calls = new ArrayList<>();
    /**
     * A status is recorded as one string, its first argument, a space and the code; in these tests
     * the first argument equals the requested location, giving e.g. location + " -1".
     */
    private final Fetcher.TrackInfoListener live = new Fetcher.TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }

        @Override
        public void onTrackInfoStatus(String badHtml, int status) {
            calls.add(badHtml + " " + status);
        }
    };
    /**
     * A null result is recorded too, which is how a failed read shows up in calls.
     */
    private final TrackMetadataListener tags = new TrackMetadataListener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            calls.add(metadata);
        }
    };
    /**
     * Set by serve and stopped after each test; it stays null in tests that never serve.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the given page as /7.html on 127.0.0.1 and returns a stream location there. */
    private String serve(final String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // returned location.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler; any other path gets the server's 404 response.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Waits for the executed task's background work, then lets the main thread deliver. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get rethrows a background failure wrapped in ExecutionException, and throws
        // TimeoutException after 20 seconds instead of hanging.
        task.get(20, TimeUnit.SECONDS);
        // AsyncTask posts its results to the main looper, so the listeners run only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetcherReportsAnUnparsablePageAndARefusedConnection() throws Exception {
        String location = serve("<html><body>Not a status page</body></html>");
        finish(new Fetcher(live).execute(location));
        // In both cases the status callback comes first, then the info callback with null.
        assertEquals(location + " -1", calls.get(0));
        assertNull(calls.get(1));

        calls.clear();
        // Binding and at once closing a socket yields a port that was free a moment ago, so
        // connecting there is normally refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        location = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        finish(new Fetcher(live).execute(location));
        assertEquals(location + " -2", calls.get(0));
        assertNull(calls.get(1));
    }

    @Test
    public void fileTasksReadTheTagsOrGiveNull() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // The file stays empty because the shadow retriever returns what was registered for the
        // data source rather than parsing contents.
        new FileOutputStream(file).close();
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // The default transform reads FileDescriptor's private field, which Java 17 does not open.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
        // With the transform above, this descriptor at offset 0 gives the key "asset 0"; the
        // metadata below is found only if the task's read produces that same key.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nasheeds");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        finish(new AssetInfoTask(tags).execute(fd));
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals("Some Artist", metadata.artist);
        assertEquals("Nasheeds", metadata.album);
        assertEquals("2019", metadata.year);

        String path = file.getPath();
        // Metadata for a path is keyed by the path string itself.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Spoken");
        finish(new PlaybackInfoTask(tags).execute(path));
        // Index 1, because the asset result from above is still in calls.
        assertEquals("Spoken", ((TrackMetadata) calls.get(1)).genre);

        // Registers a failure for the same path, so this run reports null instead of a
        // TrackMetadata; a size of 3 shows it reported exactly once.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        finish(new PlaybackInfoTask(tags).execute(path));
        assertEquals(3, calls.size());
        assertNull(calls.get(2));
    }

}
