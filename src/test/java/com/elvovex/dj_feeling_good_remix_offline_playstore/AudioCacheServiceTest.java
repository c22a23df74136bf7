/*
 * Drives AudioCacheService under Robolectric the way the app would, with tracks served by a local
 * TrackServer. Each test first selects a cache file with open. It then asks for downloads,
 * deletes, saves or loads. Finally run pumps the main looper and, through Host, executes every
 * service the cache service started, and those they start, until none is pending. A receiver
 * registered in setUp copies each AudioCache broadcast into received, and nextStarted copies each
 * started-service intent into started. The helpers got, statuses and started(...) filter those two
 * lists for the assertions.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvovex.dj_feeling_good_remix_offline_playstore.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The audio cache's jobs, asked of AudioCacheService as the app asks them; {@link Host} runs the
 * services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the action and extra names used below; a broadcast action is P +
     * "AudioCache.broadcast." + its name.
     */
    private static final String P = "com.example.dj_feeling_good_remix_offline_playstore.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Action of the autoplay PendingIntent; started(PLAY) counts how often playback was asked for.
     */
    private static final String PLAY = "test.PLAY";
    /**
     * Base of the URIs that tests put in the cache directly or only mark as queued, without
     * serving them.
     */
    private static final String U = "http://127.0.0.1/";

    private Application app;
    private Host host;
    /**
     * Serves the track bodies; add registers a body at a path and returns the URI to request.
     */
    private TrackServer server;
    /** AudioCache broadcasts received and services started (autoplay too), in order. */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every intent taken off the application's started-service queue by nextStarted, in order.
     */
    private final List<Intent> started = new ArrayList<>();

    /**
     * Resets the static maps, makes a fresh Host and server, and registers a receiver for the
     * seven AudioCache broadcast actions; receiving needs no service to run.
     */
    @Before
    public void setUp() throws IOException {
        // The cache maps are static: each test starts without them.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        app = RuntimeEnvironment.getApplication();
        host = new Host();
        server = new TrackServer(0);
        IntentFilter filter = new IntentFilter();

        // An action not in this list is never recorded, so got() would find nothing for it.
        for (String action : "DOWNLOADED ALREADY_IN_CACHE STATUS_CHANGE ERROR DELETED SAVED LOADED"
                .split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent that carries categories matches only if the filter has each of them, so this
        // lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees the server's port and threads so the next test can make its own.
        server.close();
    }

    @Test
    public void downloadsTwoTracksWithProgressAndAutoplay() throws Exception {
        // 100_000 bytes, so the finished notification's progress and max both read 100000.
        byte[] one = body(100_000);
        String uri1 = server.add("/one/first.wav", one);
        String uri2 = server.add("/two/second.wav", body(3_000));
        AudioCacheService service = open("download.cache");

        assertTrue(service.requestDownload(uri1, false, true, autoplay()));
        assertTrue(service.download(uri2));

        // nextStarted yields the FileDownloader intent for uri1; uri2's stays queued.
        host.finish(host.start(nextStarted()));  // the first download only
        ShadowNotificationManager notifications =
                shadowOf(app.getSystemService(NotificationManager.class));
        Notification progress = notifications.getNotification(R.id.audio_download_notification);
        // The notification text is the cache file's name, not the URI.
        assertEquals(new File(service.getFilePath(uri1)).getName(),
                String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(one.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(one.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // uri2 is still pending, so the service must stay in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());

        // Runs uri2's download, the autoplay start and the cache save.
        run();
        List<Intent> downloaded = got("DOWNLOADED");
        assertEquals(2, downloaded.size());
        // Broadcasts arrive in request order, so index 0 is uri1.
        assertEquals(uri1, downloaded.get(0).getStringExtra(FROM_URI));
        String path = downloaded.get(0).getStringExtra(TO_PATH);
        assertEquals(service.getFilePath(uri1), path);
        assertArrayEquals(one, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasCachedFile(uri1) && service.hasCachedFile(uri2));
        // Only requestDownload carried the autoplay intent, so PLAY starts exactly once.
        assertEquals(1, started(PLAY));
        // The last download ends the foreground and saves the cache file.
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        assertEquals("download.cache", only(got("SAVED")).getStringExtra(FILENAME));
    }

    @Test
    public void cachedTrackIsNotDownloadedAgainUnlessItsFileIsGone() throws Exception {
        String uri = server.add("/cached/track.wav", body(1_000));
        AudioCacheService service = open("cached.cache");
        File file = cachedFile(service, uri);

        // download still returns true, but it only broadcasts ALREADY_IN_CACHE with the existing
        // path.
        assertTrue(service.download(uri));
        Intent already = only(got("ALREADY_IN_CACHE"));
        assertEquals(uri, already.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), already.getStringExtra(TO_PATH));
        run();
        assertEquals(0, started(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The item stays saved in the map, but a missing file makes the next download start a
        // FileDownloader.
        assertTrue(file.delete());
        assertTrue(service.download(uri));
        run();
        assertEquals(1, started(FileDownloader.class));
        assertTrue(file.exists());
    }

    @Test
    public void offlineDownloadAndDeleteAreRefused() throws Exception {
        String uri = U + "offline/track.wav";
        AudioCacheService service = open("offline.cache");
        String kept = U + "offline/kept.wav";
        File file = cachedFile(service, kept);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        // With no network info, both download and deleteFile return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(uri));
        assertFalse(service.deleteFile(kept));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        // Network info present but DISCONNECTED is refused as well.
        assertFalse(service.download(uri));
        run();
        assertEquals(0, started(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A refused download leaves no item behind, and a refused delete leaves both the file and
        // its entry.
        assertFalse(service.isCached(uri));
        assertTrue(file.exists());
        assertTrue(service.hasCachedFile(kept));
    }

    @Test
    public void htmlAnswerAndServerErrorAreReportedAsErrors() throws Exception {
        // Arguments after the path are status, content type, body and whether the answer is held
        // back until server.release(); false here.
        String html = server.add("/html/page.wav", 200, "text/html; charset=utf-8",
                "<html></html>".getBytes("UTF-8"), false);
        String broken = server.add("/broken/track.wav", 500, "audio/x-wav", body(10), false);
        AudioCacheService service = open("error.cache");

        service.download(html);
        service.download(broken);
        run();
        // Errors come in request order: the HTML one names the content type and the other names
        // the status 500.
        List<Intent> errors = got("ERROR");
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
        for (String uri : new String[] {html, broken}) {
            // Each URI goes through the same three statuses and leaves neither a cache entry nor a
            // file.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
            assertFalse(service.hasCachedFile(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        // true: the 200_000-byte answer is held back until server.release().
        String uri = server.add("/held/slow.wav", 200, "audio/x-wav", body(200_000), true);
        AudioCacheService service = open("cancel.cache");
        // The downloader writes to the path plus ".part" before the file is complete.
        File part = new File(service.getFilePath(uri) + ".part");

        assertTrue(service.download(uri));
        // Started but not finished, so the download keeps going while the test waits.
        ServiceController<? extends Service> download = host.start(nextStarted());
        // Waits until bytes have landed and the status is DOWNLOADING, so the cancel hits a
        // running download, not a queued one.
        await(() -> part.length() > 0
                && service.getCacheItem(uri).status == CacheStatus.DOWNLOADING);
        // cancelDownload starts another service intent. It is handed to the already running
        // downloader with startId 2, as Android would deliver a second start command to a live
        // service.
        service.cancelDownload(uri);
        download.get().onStartCommand(nextStarted(), 0, 2);
        // Lets the held response go on, so the downloader is not left waiting on it when finish is
        // called.
        server.release();
        host.finish(download);
        run();
        // QUEUED, DOWNLOADING, CANCELLED: neither the part file nor the final file remains.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(service.hasCachedFile(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(part.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = U + "delete/track.wav";
        AudioCacheService service = open("delete.cache");
        File file = cachedFile(service, uri);

        assertTrue(service.deleteFile(uri));
        // Deletion ends on another thread, so this polls until DELETED is received.
        await(() -> !got("DELETED").isEmpty());
        Intent deleted = only(got("DELETED"));
        assertEquals(uri, deleted.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(uri));
    }

    @Test
    public void savesAndLoadsCacheFileAndSavesOnlyIfChanged() throws Exception {
        String uri = U + "save/track.wav";
        AudioCacheService service = open("saved.cache");

        service.setItemSaved(uri, true);
        service.setItemSizeAndStatus(uri, 1234, CacheStatus.DOWNLOADED);
        // A start command delivered straight to the service, as the system would deliver it.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run();
        assertEquals("saved.cache", only(got("SAVED")).getStringExtra(FILENAME));

        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        received.clear();
        service.onStartCommand(onlyIfChanged, 0, 2);
        run();
        // Nothing changed since the last save, so no SAVED broadcast.
        assertTrue(got("SAVED").isEmpty());
        Thread.sleep(5);  // changes and saves are compared by their millisecond
        // A change after the sleep makes the next only-if-changed save write: one SAVED.
        service.setItemStatus(uri, CacheStatus.READY);
        service.onStartCommand(onlyIfChanged, 0, 3);
        run();
        assertEquals(1, got("SAVED").size());

        // Next run: the file is read back; an unsaved entry made meanwhile does not hide it.
        service.onDestroy();
        // Drops the in-memory maps as a new process would, so saved.cache must be read from disk.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Built directly rather than through Host, so this instance is not the one open()
        // returned.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("saved.cache");
        // The QUEUED entry is made before run lets the file load.
        next.setItemStatus(uri, CacheStatus.QUEUED);
        run();
        assertEquals("saved.cache", only(got("LOADED")).getStringExtra(FILENAME));
        CacheItem item = next.getCacheItem(uri);
        assertTrue(item.saved);
        assertEquals(1234, item.size);
        // READY, the status stored by the third save, replaces the QUEUED set before loading;
        // saved and size 1234 come from the file too.
        assertEquals(CacheStatus.READY, item.status);
    }

    @Test
    public void switchesCurrentFileKeepingEachFilesItems() throws Exception {
        String uri = U + "switch/first.wav";
        String other = U + "switch/second.wav";
        AudioCacheService service = open("first.cache");

        service.setItemSaved(uri, true);
        // Switching away first writes first.cache, and the new active map lacks uri.
        service.setCurrentFile("second.cache");
        run();
        assertEquals("first.cache", got("SAVED").get(0).getStringExtra(FILENAME));
        // readFile checks the disk copy, independent of the service's maps.
        assertTrue(readFile("first.cache").hasCachedFile(uri));
        assertFalse(service.isCached(uri));

        service.setItemSaved(other, true);
        // No run() before the asserts: first.cache's map is still held in memory, with uri and
        // without other.
        service.setCurrentFile("first.cache");
        assertTrue(service.hasCachedFile(uri));
        assertFalse(service.isCached(other));
    }

    @Test
    public void firstFileSelectedKeepsDownloadRequestedBefore() throws Exception {
        String uri = server.add("/early/track.wav", body(2_000));
        // No setCurrentFile yet, unlike open().
        AudioCacheService service = host.cacheService();

        // setCurrentFile: the first file chosen adopts the active map.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(FROM_URI, uri), 0, 1);
        service.setCurrentFile("early.cache");
        run();
        // Exactly one DOWNLOADED, for the URI requested before the file was chosen.
        assertEquals(uri, only(got("DOWNLOADED")).getStringExtra(FROM_URI));
        assertTrue(service.hasCachedFile(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void preloadMergesAnotherFileThenDeletesIt() throws Exception {
        String oldUri = U + "preload/old.wav";
        String newUri = U + "preload/new.wav";
        // old.cache is written directly with writeTo, holding one saved item.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemSaved(oldUri, true);
        try (OutputStream out = app.openFileOutput("old.cache", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        AudioCacheService service = open("new.cache");

        service.setItemSaved(newUri, true);
        service.preloadFile("old.cache");
        run();
        // One LOADED names the preloaded file, and the active map then holds both the old and the
        // new item.
        assertEquals("old.cache", only(got("LOADED")).getStringExtra(FILENAME));
        assertTrue(service.hasCachedFile(oldUri));
        assertTrue(service.hasCachedFile(newUri));
        // The preloaded file gets no map of its own afterwards.
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        File source = app.getFileStreamPath("old.cache");
        // The file is deleted on another thread, so this polls until it is gone.
        await(() -> !source.exists());

        service.preloadFile("old.cache");  // marked not found: not asked for again
        run();
        // One AudioCacheLoader across both preload calls.
        assertEquals(1, started(AudioCacheLoader.class));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughUpdater() throws Exception {
        byte[] data = body(5_000);
        String uri = server.add("/other/track.wav", data);
        AudioCacheService service = open("first.cache");

        service.requestDownload(uri, false, true, autoplay());
        service.setCurrentFile("second.cache");
        run();
        assertEquals(1, started(AudioCacheUpdater.class));
        Intent downloaded = only(got("DOWNLOADED"));
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        assertEquals(service.getFilePath(uri), downloaded.getStringExtra(TO_PATH));
        assertEquals(1, started(PLAY));
        // second.cache, now active, never sees the item.
        assertFalse(service.isCached(uri));
        // On disk, first.cache's entry is saved with size 5000, the body length.
        CacheItem item = readFile("first.cache").getItem(uri);
        assertTrue(item.saved);
        assertEquals(data.length, item.size);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void answersQueriesForTheActiveFile() {
        String uri = U + "a/My Track.mp3";
        String sameName = U + "b/My Track.mp3";
        AudioCacheService service = open("query.cache");

        assertFalse(service.isCached(uri));
        String name = service.getItemFileName(uri);
        // The space becomes an underscore; the name only ends with it, so something before it
        // tells the two URIs apart.
        assertTrue(name.endsWith("My_Track.mp3"));
        assertNotEquals(name, service.getItemFileName(sameName));
        // The item's path is its file name inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), name).getPath(), service.getFilePath(uri));

        // A QUEUED entry counts for isCached but not for hasCachedFile until it is marked saved.
        service.setItemStatus(uri, CacheStatus.QUEUED);
        assertTrue(service.isCached(uri));
        assertFalse(service.hasCachedFile(uri));
        service.setItemSaved(uri, true);
        assertTrue(service.hasCachedFile(uri));
        // Marking it saved leaves its status QUEUED.
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(uri).status);
    }

    @Test
    public void fullCacheDropsEldestItemAndDeletesItsFile() throws Exception {
        String eldest = U + "full/0.wav";
        AudioCacheService service = open("full.cache");
        File file = cachedFile(service, eldest);

        // Adds getAudioCacheSize() items after eldest: one more than that size in all, so eldest
        // is dropped.
        for (int i = 1; i <= AudioCacheService.getAudioCacheSize(); i++) {
            service.setItemStatus(U + "full/" + i + ".wav", CacheStatus.QUEUED);
        }
        assertFalse(service.isCached(eldest));
        // The file deletion runs off the main thread, so this polls for DELETED.
        await(() -> !got("DELETED").isEmpty());
        Intent deleted = only(got("DELETED"));
        assertEquals(eldest, deleted.getStringExtra(FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(TO_PATH));
        assertFalse(file.exists());
    }

    /** The cache service with {@code filename} selected, as a screen leaves it. */
    private AudioCacheService open(String filename) {
        // open() selects the file, runs the resulting load, and clears both lists so a test sees
        // only its own broadcasts and starts.
        AudioCacheService service = host.cacheService();

        service.setCurrentFile(filename);
        run();
        received.clear();
        started.clear();
        return service;
    }

    /** Runs the started services, and those they start, as the host would, until none is left. */
    private void run() {
        for (Intent intent; (intent = nextStarted()) != null; ) {
            // Stops a loop of services that keep starting each other after 100 starts.
            assertTrue("Services start each other", started.size() < 100);
            // Each service is finished before the next is taken, as a host runs them one at a
            // time.
            host.finish(host.start(intent));
        }
    }

    private Intent nextStarted() {
        // Idling first lets posted work start its services before the queue is read. Returns null
        // when nothing is queued.
        idle();
        Intent intent = shadowOf(app).getNextStartedService();

        if (intent != null) {
            started.add(intent);
        }
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until {@code condition} holds (for work on other threads). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;

        // Idles before each check and sleeps 10 ms between checks, so results posted from other
        // threads reach the main looper.
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private List<Intent> got(String action) {
        // Local broadcasts are handed out through the main looper, so it idles before filtering on
        // the full action name.
        idle();
        return received.stream().filter(i -> (P + "AudioCache.broadcast." + action)
                .equals(i.getAction())).collect(Collectors.toList());
    }

    private static Intent only(List<Intent> intents) {
        assertEquals(1, intents.size());
        return intents.get(0);
    }

    /** The statuses STATUS_CHANGE reported for {@code uri}, in order. */
    private List<String> statuses(String uri) {
        // Matches the item by the FILE extra; entries keep broadcast order.
        return got("STATUS_CHANGE").stream().filter(i -> uri.equals(i.getStringExtra(P + "extra.FILE")))
                .map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
    }

    /**
     * Counts explicit starts of the given service class by component name.
     */
    private long started(Class<?> service) {
        return started.stream()
                .filter(i -> service.getName().equals(i.getComponent().getClassName())).count();
    }

    private long started(String action) {
        return started.stream().filter(i -> action.equals(i.getAction())).count();
    }

    private PendingIntent autoplay() {
        // An immutable PendingIntent that starts AudioService with action PLAY; when fired, its
        // start shows up in started.
        return PendingIntent.getService(app, 0, new Intent(PLAY, null, app, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** Puts a complete file for {@code uri} in the cache. */
    private static File cachedFile(AudioCacheService service, String uri) throws IOException {
        // Creates missing directories, writes 100 bytes, and marks the item saved, so
        // hasCachedFile is true.
        File file = new File(service.getFilePath(uri));

        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body(100));
        service.setItemSaved(uri, true);
        return file;
    }

    private AudioCacheMap readFile(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(16, null);

        try (InputStream in = app.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    /**
     * Seeded with the size, so equal sizes give equal bytes on every run.
     */
    private static byte[] body(int size) {
        byte[] body = new byte[size];

        new Random(size).nextBytes(body);
        return body;
    }
}
