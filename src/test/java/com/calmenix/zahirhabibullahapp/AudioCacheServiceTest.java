/*
 * Exercises AudioCacheService against a local HTTP server on a free port, running by hand the
 * worker IntentServices it starts and checking the local broadcasts they send. Each request gets a
 * fixed 100000-byte body written in two halves. On the slow path the server holds the second half
 * until sendRest is released, so a test can act while a download is midway. Every test starts with
 * one service bound the way a screen binds it, whose current cache file is audio_cache.dat.
 * Received broadcasts are collected in order in received. tearDown stops the server, unregisters
 * the receiver, destroys every service built, and passes null to registerCacheMap for both file
 * names so no map carries over to the next test.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calmenix.zahirhabibullahapp.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Only the length and a byte-for-byte comparison of the body matter here.
	 */
	private static final byte[] AUDIO = new byte[100000];
	/**
	 * A second cache file name, used to switch the service away from audio_cache.dat.
	 */
	private static final String OTHER_FILE = "Audio153588_cache.dat";

	/**
	 * Released once any handler has flushed the first half of its body.
	 */
	private final CountDownLatch firstHalfSent = new CountDownLatch(1);
	/**
	 * Lets the slow handler send its second half; it waits no more than five seconds for this.
	 */
	private final CountDownLatch sendRest = new CountDownLatch(1);
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/** LocalBroadcastManager outlives a test: what registers with it goes after each. */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private HttpServer server;
	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		// Port 0 makes the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", false));
		server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
		server.start();
		app = RuntimeEnvironment.getApplication();
		// An intent matches only if the filter holds every category the intent carries, so
		// CATEGORY_DEFAULT is added as well. The filter also takes the downloader's PROGRESS
		// action.
		IntentFilter filter = new IntentFilter("com.example.audiocache.FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
				AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE})
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		cache = bindCacheService();
		// Drops the broadcasts sent while the first cache file was loaded, so each test sees only
		// its own.
		received.clear();
	}

	@After
	public void tearDown() {
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> service : services)
			service.destroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap(OTHER_FILE, null);
	}

	/** As a screen does: binds, takes the service out of the binder and sets its cache file. */
	private AudioCacheService bindCacheService() {
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		// The binder returned by onBind is a ServiceBinder, and the service is read from its
		// service field with get().
		AudioCacheService service = (AudioCacheService) ((ServiceBinder) services.get(services.size() - 1).get().onBind(new Intent())).service.get();
		service.setCurrentFile("audio_cache.dat");
		// Setting the cache file starts a worker service, and it is run here so the service is
		// ready when returned.
		runNextService();
		return service;
	}

	private void reply(HttpExchange exchange, String type, boolean pause) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full length is declared up front, even though the body is written in two steps.
		exchange.sendResponseHeaders(200, AUDIO.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(AUDIO, 0, AUDIO.length / 2);
			out.flush();
			firstHalfSent.countDown();
			if (pause)
				sendRest.await(5, TimeUnit.SECONDS);
			out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the oldest started worker service as Robolectric runs an IntentService, then delivers the broadcasts. */
	@SuppressWarnings("unchecked")
	private void runNextService() {
		Intent intent = shadowOf(app).getNextStartedService();
		try {
			// The worker's class comes from the component of the started intent. A new instance
			// handles the intent on the test thread, and the idle that follows delivers what it
			// posted to the main looper.
			Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent)
					.create().handleIntent();
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void download(String uri, PendingIntent autoplay) {
		// startId is always 2 here. The autoplay flag is true only when a PendingIntent is passed.
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
				.putExtra("com.example.audiocache.extra.AUTOPLAY", autoplay != null)
				.putExtra("com.example.audiocache.extra.AUTOPLAY_INTENT", autoplay), 0, 2);
	}

	private List<String> receivedActions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 10 ms, idling the main looper each round, and fails the assertion once five
		// seconds have passed without the condition holding.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadsIntoTheCacheAndSendsTheAutoplayIntent() throws IOException {
		String uri = url("/track.mp3");
		download(uri, PendingIntent.getActivity(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
		runNextService();

		List<String> actions = receivedActions();
		// Everything after the last PROGRESS must be exactly DOWNLOADING then DOWNLOADED, and that
		// last PROGRESS reports all 100000 bytes.
		assertEquals("[DOWNLOADING, DOWNLOADED]", actions.subList(actions.lastIndexOf("PROGRESS") + 1, actions.size()).toString());
		Intent progress = received.get(actions.lastIndexOf("PROGRESS"));
		assertEquals(AUDIO.length, progress.getLongExtra("com.example.audiocache.extra.PROGRESS_BYTES", 0));
		CacheItem item = cache.getCacheItem(uri);
		assertTrue(item.flag);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCacheFilePath(uri)).toPath()));
		assertEquals("test.AUTOPLAY", shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());
		// the same file again is already in the cache
		download(uri, null);
		// No worker is run here: ALREADY_IN_CACHE comes from the service itself once the looper
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ALREADY_IN_CACHE", receivedActions().get(receivedActions().size() - 1));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void marksADownloadOfAnotherCacheFileInThatFile() throws Exception {
		String uri = url("/track.mp3");
		download(uri, PendingIntent.getActivity(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
		Intent request = shadowOf(app).getNextStartedService();
		// its broadcasts wait in the main looper while the screen switches cache files
		Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
		cache.setCurrentFile(OTHER_FILE);
		shadowOf(Looper.getMainLooper()).idle();
		runNextService(); // AudioCacheSaver of audio_cache.dat
		runNextService(); // AudioCacheLoader of OTHER_FILE: not found
		// Cleared so that only what the updater sends is counted.
		received.clear();
		runNextService(); // AudioCacheUpdater

		assertEquals("[DOWNLOADED]", receivedActions().toString());
		assertEquals("test.AUTOPLAY", shadowOf(app).getNextStartedActivity().getAction());
		// The finished download is recorded in audio_cache.dat, the file it began under, and not
		// in the current map.
		assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isReady(uri));
		assertFalse(cache.hasCacheItem(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void countsOffAFailedDownloadOfAnotherCacheFile() {
		// A failed download whose broadcasts arrive after the file switch must still end the
		// foreground state.
		download(url("/page.mp3"), null);
		Intent request = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
		cache.setCurrentFile(OTHER_FILE);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void mergesItemsGatheredBeforeTheFirstCacheFile() throws Exception {
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		other.setStatus("http://host/b.mp3", CacheState.QUEUED);
		AudioCacheSaver.save(app, OTHER_FILE, other);
		// Built without bindCacheService, so no cache file is set when a.mp3 is recorded. The
		// loaded file must then keep that item as well as its own.
		services.add(Robolectric.buildService(AudioCacheService.class).create());
		cache = services.get(services.size() - 1).get();
		cache.setItemStatus("http://host/a.mp3", CacheState.DOWNLOADED);
		cache.setCurrentFile(OTHER_FILE);
		runNextService();

		assertEquals(CacheState.DOWNLOADED, cache.getCacheItem("http://host/a.mp3").state);
		assertEquals(CacheState.QUEUED, cache.getCacheItem("http://host/b.mp3").state);
	}

	@Test
	public void refusesAnHtmlAnswer() {
		String uri = url("/page.mp3");
		download(uri, null);
		runNextService();

		assertEquals("ERROR", receivedActions().get(receivedActions().size() - 1));
		assertEquals(CacheState.ERROR, cache.getCacheItem(uri).state);
		assertFalse(cache.getCacheItem(uri).flag);
		assertFalse(new File(cache.getCacheFilePath(uri)).exists());
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		download(uri, null);
		Intent request = shadowOf(app).getNextStartedService();
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
		// The download blocks on the slow server, so it runs on its own thread while the test
		// cancels it.
		Thread running = new Thread(() -> downloader.get().onHandleIntent(request));
		running.start();
		assertTrue(firstHalfSent.await(5, TimeUnit.SECONDS));
		cache.cancelDownload(uri);
		// Cancelling starts another FileDownloader intent. It goes through onStartCommand on the
		// running instance so that the download in progress sees the cancel.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		sendRest.countDown();
		// The second half is sent after the cancel, and the download thread gets up to ten seconds
		// to end.
		running.join(10000);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(new File(cache.getCacheFilePath(uri)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deletesACachedFile() throws InterruptedException {
		String uri = url("/track.mp3");
		download(uri, null);
		runNextService();
		File file = new File(cache.getCacheFilePath(uri));
		assertTrue(file.exists());

		cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 3);
		// The deletion finishes off the test thread, so this waits for the DELETED broadcast.
		await(() -> receivedActions().contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(uri).flag);
		// After deletion the item stays known, with no file flag and state READY.
		assertEquals(CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
		cache.setItemStatus("http://host/a.mp3", CacheState.DOWNLOADED);
		// The sleep below puts the next change at a later time than the start of the save.
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
		// The next change comes a few milliseconds after the save started.
		Thread.sleep(5);
		Intent save = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		// The saver has written the map; its SAVED waits in the main looper.
		cache.setItemStatus("http://host/b.mp3", CacheState.DOWNLOADED);
		shadowOf(Looper.getMainLooper()).idle();
		// b.mp3 changed after the map was written, so the file does not hold it yet.
		assertFalse(AudioCacheLoader.load(app, "audio_cache.dat").hasItem("http://host/b.mp3"));

		// The service stops: the change is written.
		services.remove(0).destroy();
		runNextService();
		assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").hasItem("http://host/b.mp3"));
	}

	@Test
	public void savesLoadsAndMergesAnotherCacheFile() throws Exception {
		cache.setItemStatus("http://host/a.mp3", CacheState.DOWNLOADED);
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
		runNextService();
		assertEquals("SAVED", receivedActions().get(0));
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		other.setStatus("http://host/b.mp3", CacheState.QUEUED);
		AudioCacheSaver.save(app, OTHER_FILE, other);

		// the app starts again
		services.remove(0).destroy();
		// Clearing the registered map makes the new service read audio_cache.dat from disk.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		cache = bindCacheService();
		assertEquals(CacheState.DOWNLOADED, cache.getCacheItem("http://host/a.mp3").state);

		// Merging reads OTHER_FILE into the current map and keeps the items already there.
		cache.startMergeAndDelete(OTHER_FILE);
		runNextService();
		assertTrue(cache.hasCacheItem("http://host/a.mp3"));
		assertEquals(CacheState.QUEUED, cache.getCacheItem("http://host/b.mp3").state);
		// The merged file is deleted off the test thread, so this waits until it is gone.
		await(() -> !app.getFileStreamPath(OTHER_FILE).exists());
		cache.startMergeAndDelete(OTHER_FILE);
		// With OTHER_FILE gone, a second merge starts no worker service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
