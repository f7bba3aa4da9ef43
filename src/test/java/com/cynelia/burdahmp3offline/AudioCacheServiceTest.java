/*
 * Drives AudioCacheService end to end: commands go in as start intents through its controller or
 * as direct calls on the bound object, downloads come from an HttpServer on a free local port, and
 * every matching local broadcast lands in received. Robolectric starts no service by itself, so
 * runStartedServices pops each started intent and runs it, while await and statuses idle the main
 * looper so queued broadcasts get delivered. The static map registry and LocalBroadcastManager's
 * singleton outlive a test, so tearDown resets both.
 */
package com.cynelia.burdahmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The service's jobs as a client runs them. The test plays the system's part: it runs each
 * service that was started, and idles the main looper until the broadcast it waits for arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String X = "com.cynelia.burdahmp3offline.";
    /**
     * Served as the body of any path not ending in .html and compared byte for byte with the
     * downloaded file.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper in delivery order; await and statuses search it from the start, so
     * earlier broadcasts of a test still count.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            // Paths with "missing" answer 404 and .html paths answer text/html with a charset
            // parameter, the two refusals the error test provokes; all others are 200 audio/mpeg.
            int status = path.contains("missing") ? 404 : 200;
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body length sends a Content-Length, so the downloader knows its total.
            exchange.sendResponseHeaders(status, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(X + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        for(String name : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"))
            filter.addAction(X + "AudioCache.broadcast." + name);
        // AudioCacheSaver.broadcast adds CATEGORY_DEFAULT to each intent, and a filter without it
        // would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create runs onCreate only; no command has been started yet.
        startService();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Every file name the tests use gets null in the static registry, so a map from one test
        // is not seen by the next.
        for(String name : Arrays.asList("cache.json", "other.json", "a.json", "b.json", "old.json"))
            AudioCacheService.putCacheMap(name, null);
        // The private static mInstance is cleared so the next test gets a new
        // LocalBroadcastManager without this test's receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void startService() {
        // Each call builds a new service instance, which is how the restart test replaces the
        // destroyed one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Extras alternate name and value: ("FROM_URI", uri, "AUTOPLAY", true) becomes extras
     * X+"extra.FROM_URI" and X+"extra.AUTOPLAY" on action X+"AudioCache.action."+action; a value
     * that is neither Boolean nor PendingIntent is cast to String.
     */
    private void command(String action, Object... extras) {
        Intent intent = new Intent(X + "AudioCache.action." + action);
        for(int i = 0; i < extras.length; i += 2) {
            if(extras[i + 1] instanceof Boolean)
                intent.putExtra(X + "extra." + extras[i], (Boolean) extras[i + 1]);
            else if(extras[i + 1] instanceof PendingIntent)
                intent.putExtra(X + "extra." + extras[i], (PendingIntent) extras[i + 1]);
            else
                intent.putExtra(X + "extra." + extras[i], (String) extras[i + 1]);
        }
        // Delivers the intent to the already created service as start id 1, as the system would.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Runs each started service, as the system would, and returns their classes' simple names. The
     * main looper idles meanwhile, so a service started by what it hears may be run too.
     */
    private List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty, including services started while an earlier one ran.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            names.add(run(intent));
        return names;
    }

    private String run(Intent intent) throws Exception {
        // The intent is explicit, so its component names the class to build.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return type.getSimpleName();
    }

    /** The first broadcast of the action (after skip others) that arrives within ten seconds. */
    private Intent await(String action, int skip) throws InterruptedException {
        // Polls every 10 ms for up to ten seconds; each pass idles the main looper first, because
        // local broadcasts are posted there rather than delivered at once. skip 1 returns the
        // second matching broadcast, counting those from earlier in the test.
        for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for(Intent intent : received) {
                if(intent.getAction().equals(X + action) && seen++ == skip)
                    return intent;
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private Intent await(String action) throws InterruptedException {
        return await(action, 0);
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(X + "extra." + name);
    }

    private List<String> statuses() {
        // Idles first so status broadcasts still queued are counted; the list keeps delivery
        // order.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> statuses = new ArrayList<>();
        for(Intent intent : received) {
            if(intent.getAction().equals(X + "AudioCache.broadcast.STATUS_CHANGE"))
                statuses.add(extra(intent, "STATUS"));
        }
        return statuses;
    }

    /** LOAD_CACHE of a file that does not exist yet: it becomes the current one. */
    private void loadNewCacheFile(String filename) throws Exception {
        // The loader finds no file and broadcasts FILE_NOT_FOUND; the service is expected to
        // answer with its own ERROR, and waiting for it makes sure the new file is current before
        // the test goes on.
        command("LOAD_CACHE", "FILENAME", filename);
        assertEquals(Arrays.asList("AudioCacheLoader"), runStartedServices());
        await("AudioCache.broadcast.ERROR");
    }

    /** Downloads the URL through the service and returns the path of the file. */
    private String download(String url) throws Exception {
        command("DOWNLOAD", "FROM_URI", url);
        runStartedServices();
        // Always returns the first DOWNLOADED broadcast of the test, so a test calls this once at
        // most.
        return extra(await("AudioCache.broadcast.DOWNLOADED"), "TO_PATH");
    }

    @Test
    public void boundClientCallsReachTheMapAndItsListener() throws Exception {
        // onBind hands back a LocalBinder whose service is the AudioCacheService itself, reached
        // here as a client would through AudioCacheControl.
        AudioCacheControl control = (AudioCacheControl) ((LocalBinder<?>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        control.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        String uri = url("/music/song.mp3");

        // Pinning makes an entry cached without any download; after unpinning it no longer counts
        // as cached but still as downloaded.
        control.setPinned(uri, true);
        assertTrue(control.isCached(uri));
        control.setPinned(uri, false);
        assertFalse(control.isCached(uri));
        assertTrue(control.isDownloaded(uri));
        control.setItemStatus(uri, CacheItem.Status.CANCELLED);
        // Progress is stored but is no status change, so neither the listener nor the broadcasts
        // hear it.
        control.setItemProgress(uri, 42);
        assertEquals(CacheItem.Status.CANCELLED, control.getItem(uri).status);
        assertEquals(42, control.getItem(uri).progress);
        // No service is run here, so the entry only gets QUEUED and its file name "song.mp3".
        assertTrue(control.downloadDefault(uri));
        assertEquals(new File(service.cacheMap.getDirectory(), "song.mp3").getPath(), control.getFilePath(uri));

        // The listener and the STATUS_CHANGE broadcasts see the same two changes in the same
        // order; pinning changed no status.
        assertEquals(Arrays.asList(uri + " CANCELLED", uri + " QUEUED"), heard);
        assertEquals(Arrays.asList("CANCELLED", "QUEUED"), statuses());
    }

    @Test
    public void downloadStoresTheFileAutoplaysAndSaves() throws Exception {
        // Gives the test a current cache file, so it can expect a save of cache.json after the
        // download.
        loadNewCacheFile("cache.json");
        String uri = url("/music/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        List<String> progressText = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the download notification's text at the moment each PROGRESS broadcast arrives.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progressText.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }, progressFilter);

        command("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        // Runs FileDownloader; the second run after DOWNLOADED picks up what the service started
        // on hearing it.
        List<String> services = runStartedServices();
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        services.addAll(runStartedServices());

        String path = extra(downloaded, "TO_PATH");
        assertEquals(uri, extra(downloaded, "FROM_URI"));
        assertEquals(uri, extra(await("AudioCache.broadcast.DOWNLOADING"), "FROM_URI"));
        assertEquals(new File(service.cacheMap.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        // The notification's text during the download is the file name.
        assertTrue(progressText.contains("song.mp3"));
        // The autoplay PendingIntent was sent as a normal broadcast, the first the application
        // saw.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once the work is done the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), services);
        assertEquals("cache.json", extra(await("AudioCache.broadcast.SAVED"), "FILENAME"));
    }

    @Test
    public void secondDownloadOfACachedUriFetchesNothing() throws Exception {
        String uri = url("/music/song.mp3");
        download(uri);

        // A URI already cached and not overwritten: the call succeeds, broadcasts
        // ALREADY_IN_CACHE, sets the status back to READY and starts no service.
        assertTrue(service.download(uri, false, false, null));
        assertEquals(uri, extra(await("AudioCache.broadcast.ALREADY_IN_CACHE"), "FROM_URI"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedResponsesEndInErrorWithoutAFile() throws Exception {
        int errors = 0;
        for(String path : Arrays.asList("/page.html", "/missing.mp3")) {
            String uri = url(path);
            command("DOWNLOAD", "FROM_URI", uri);
            runStartedServices();
            // errors is the skip count for await, so the second path waits for the second ERROR
            // broadcast rather than finding the first again.
            String message = extra(await("AudioCache.broadcast.ERROR", errors++), "FILE");
            // The downloader's exception text is expected in the FILE extra: the content type for
            // the HTML page, the status code for the 404.
            assertTrue(message, message.contains(path.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadRefusesAnEmptyUriAndNoNetwork() {
        // An empty URI is refused before anything else.
        assertFalse(service.downloadDefault(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes NetworkUtils.isAvailable false, so the download is refused and
        // nothing is started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadDefault(url("/music/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileEvenOffline() throws Exception {
        String uri = url("/music/song.mp3");
        String path = download(uri);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline from here on: deleting needs no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        command("DELETE", "FROM_URI", uri);
        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals(uri, extra(deleted, "FROM_URI"));
        assertEquals(path, extra(deleted, "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        // Pinned without a file: delete still succeeds and clears the pin; a second call finds
        // nothing to remove and returns false.
        service.setPinned(uri, true);
        assertTrue(service.delete(uri));
        assertFalse(service.isCached(uri));
        assertFalse(service.delete(uri));
    }

    @Test
    public void saveWritesTheCurrentCacheFileOnlyIfChanged() throws Exception {
        String uri = url("/music/song.mp3");
        // Pinned before the load; the load of a missing file keeps this entry, as the next
        // assertion shows.
        service.setPinned(uri, true);
        loadNewCacheFile("cache.json");
        assertTrue(service.isCached(uri));
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

        // The status change counts as a change, so exactly one saver starts.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals(Arrays.asList("AudioCacheSaver"), runStartedServices());
        assertEquals("cache.json", extra(await("AudioCache.broadcast.SAVED"), "FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "cache.json").isCached(uri));

        // Nothing changed since the save, so the same command starts no service.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadAfterARestartWaitsForTheRunningSave() throws Exception {
        String uri = url("/music/song.mp3");
        loadNewCacheFile("cache.json");
        String path = download(uri);
        command("SAVE_CACHE");
        runStartedServices();
        await("AudioCache.broadcast.SAVED");
        // Simulates a restart: the service is destroyed, its registered map forgotten and a new
        // service created.
        controller.destroy();
        AudioCacheService.putCacheMap("cache.json", null);
        startService();

        command("SAVE_CACHE", "FILENAME", "other.json");
        // While the save of other.json is pending, the load is held back: only the saver is
        // started.
        command("LOAD_CACHE", "FILENAME", "cache.json");
        Intent saver = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("AudioCacheSaver", run(saver));
        // The second SAVED of the test, hence skip 1, after the earlier save of cache.json.
        await("AudioCache.broadcast.SAVED", 1);
        // Only after that save is the loader started.
        assertEquals(Arrays.asList("AudioCacheLoader"), runStartedServices());
        assertEquals("cache.json", extra(await("AudioCache.broadcast.LOADED"), "FILENAME"));
        // The reloaded map holds the download made before the restart.
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
    }

    @Test
    public void mergeFoldsAnOldCacheFileInAndDeletesIt() throws Exception {
        loadNewCacheFile("cache.json");
        String uri = url("/music/old.mp3");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(uri, "old.mp3");
        old.setCached(uri, true);
        // Writes a stored map by hand, with one cached entry.
        try(OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "extra.FILENAME", "old.json")
                .putExtra(X + "extra.MERGE_AND_DELETE", true);

        // Started directly with MERGE_AND_DELETE, bypassing the service's commands.
        app.startService(merge);
        runStartedServices();
        assertEquals("old.json", extra(await("AudioCache.broadcast.LOADED"), "FILENAME"));
        // After LOADED, the old file's entry is expected in the service's current map.
        assertTrue(service.isCached(uri));
        // The file's removal finishes some time after LOADED, so the test polls for up to ten
        // seconds.
        for(long end = System.currentTimeMillis() + 10000; app.getFileStreamPath("old.json").exists() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getFileStreamPath("old.json").exists());
        // The name is now marked not found, which the loader checks on the next merge.
        assertTrue(AudioCacheService.isMarkedNotFound(app, "old.json"));

        try(OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        // The same file rewritten and the same merge started: the mark makes the loader refuse it
        // unread.
        app.startService(merge);
        runStartedServices();
        // skip 1, because the first FILE_NOT_FOUND came from loading the missing cache.json at the
        // start; the file stays in place.
        assertEquals("old.json", extra(await("AudioCacheLoader.broadcast.FILE_NOT_FOUND", 1), "FILENAME"));
        assertTrue(app.getFileStreamPath("old.json").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        loadNewCacheFile("a.json");
        String uri = url("/music/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // Both commands go in before any started service runs, so b.json is current by the time
        // the download for a.json's entry finishes.
        command("LOAD_CACHE", "FILENAME", "b.json");
        List<String> services = runStartedServices();
        String path = extra(await("AudioCache.broadcast.DOWNLOADED"), "TO_PATH");
        services.addAll(runStartedServices());
        // The finished download for a file no longer current is expected to go to
        // AudioCacheUpdater.
        assertTrue(services.contains("AudioCacheUpdater"));
        await("AudioCacheUpdater.broadcast.SAVED");

        // a.json on disk, read back with the loader's read, now records the file under the
        // download's path.
        AudioCacheMap a = AudioCacheLoader.read(app, "a.json");
        assertTrue(a.isCached(uri));
        assertEquals(path, a.getFilePath(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
