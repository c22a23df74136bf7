/*
 * Runs the playlist managers by reflection, so one parameterized suite covers every manager: each
 * exposes the same jobs under different method names, which a Variant collects. Each Jobs test
 * sends an intent through Host, which runs the IntentService until its work is done. It then
 * checks the local broadcasts caught by the receiver registered in setUp, the status read back
 * through the manager, and the manager's current playlist, which must be the same object
 * AudioService.playlist holds. Preferences checks where one manager keeps its status, Saving
 * checks the cancellation rule of PlaylistLoader.save, and the static helpers at the end build,
 * write, read and flatten playlists for comparison.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the five playlist managers (LOAD, EXPAND, SAVE, CANCEL and status polling), run as
 * Android runs an IntentService, then the saving rule they rest on.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {

    /** What tells one manager from another: names only. */
    static final class Variant {
        /**
         * Used as the parameterized run's display name through toString, and spliced into both the
         * manager's class name and its action prefix.
         */
        final String id;
        final String className;
        final String actions;
        final String extras;
        final String get;
        final String set;
        final String status;
        final String loading;
        final String saving;
        final String load;

        Variant(String id, String org, String playlist, String status, String loading,
                String saving, String load) {
            String app = "com." + org + ".dj_feeling_good_remix_offline_playstore";
            this.id = id;
            // Built on this suite's own package, so the manager must sit beside it; the
            // constructor of Jobs fails in Class.forName if no such class exists.
            this.className = Variant.class.getPackage().getName() + ".Audioplayer_" + id
                    + "_PlaylistManager";
            // Uses the package built from org, which is not this suite's package for the "example"
            // rows; intent() appends "action.NAME" and setUp appends "broadcast.NAME".
            this.actions = app + ".Audioplayer_" + id + ".PlaylistManager.";
            // Carries no id, so the extra keys are the same for every manager of one org.
            this.extras = app + ".PlaylistManager.extra.";
            // The two accessors differ by one word, e.g. playlist "Loaded" gives getLoadedPlaylist
            // and setLoadedPlaylist.
            this.get = "get" + playlist + "Playlist";
            this.set = "set" + playlist + "Playlist";
            // Like load below, these are names of static methods on the manager, looked up by name
            // in call().
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.load = load;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class Jobs {
        /**
         * The last dot segment of each action the receiver listens for; drain() reports broadcasts
         * by that segment.
         */
        private static final String[] BROADCASTS = {"ERROR", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};

        /**
         * "{0}" prints Variant.toString, so each run is named by its id.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> variants() {
            // Each row gives id, org, playlist word, status method, busy-helper names and the
            // load-intent factory name.
            return Arrays.asList(new Object[][] {
                    {new Variant("1590573195_eedc3ea2ee", "elvovex", "Loaded", "readStatus",
                            "isLoadingOrExpanding", "isSavingOrExpanding", "createLoadIntent")},
                    {new Variant("1590573198_1043f5c276", "example", "Current", "getStatus",
                            "isLoadingOrExpanding", "isSavingOrExpanding", "loadIntent")},
                    {new Variant("1590573200_f57eb7c922", "example", "Current", "readStatus",
                            "isLoading", "isSaving", "createLoadIntent")},
                    {new Variant("1590573202_aea76856ce", "example", "Loaded", "readStatus",
                            "isLoading", "isSaving", "createLoadIntent")},
                    {new Variant("1590573558_5e01331898", "elvovex", "Current", "getStatus",
                            "isLoading", "isSaving", "createLoadIntent")},
            });
        }

        private final Variant v;
        private final Class<?> manager;
        private final Application app = RuntimeEnvironment.getApplication();
        private final Host host = new Host();
        /**
         * Filled by the receiver as broadcasts are delivered; drain() empties it.
         */
        private final List<Intent> received = new ArrayList<>();

        public Jobs(Variant v) throws ClassNotFoundException {
            this.v = v;
            this.manager = Class.forName(v.className);
        }

        @Before
        public void setUp() {
            // The manager's playlist and AudioService.playlist are static, so each test starts
            // both at null.
            call(v.set, (Object) null);
            AudioService.playlist = null;
            IntentFilter filter = new IntentFilter();
            // A filter must hold every category an intent carries, so broadcasts sent with the
            // default category would otherwise be missed.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String name : BROADCASTS) {
                filter.addAction(v.actions + "broadcast." + name);
            }
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        }

        @Test
        public void loadOfAFreshPlaylistMakesItCurrentAndItsTrackPlays() throws Exception {
            // One track has an absolute path under the app's files directory and one a bare name;
            // both must survive the file round trip.
            Playlist saved = playlist("fresh", app.getFileStreamPath("one.mp3").getPath(), "two.mp3");
            save(app, saved, "fresh.pl");

            run(withDefaultMaxAge(load("fresh.pl"))); // one day, which the file is well within

            assertEquals(List.of("PLAYLIST_LOADED FILENAME=fresh.pl PLAYLIST_ID=fresh"), drain());
            assertEquals("FRESH", status());
            // The loaded playlist is a new object read from the file, so the content is compared,
            // not identity.
            assertEquals(dump(saved), dump(current()));
            assertSame(current(), AudioService.playlist);

            String path = AudioService.playlist.tracks.get(0).path;
            // ShadowMediaPlayer fails to prepare a data source it has no media info for; this
            // registers 180000 ms of duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
            // AudioService is a plain service, so Host runs onStartCommand directly and returns
            // null; idling the main looper lets the posted playback steps finish.
            host.start(AudioService.playIntent(app, path));
            shadowOf(getMainLooper()).idle();
            assertTrue(((AudioService) host.service(AudioService.class)).mediaPlayer.isPlaying());
        }

        @Test
        public void loadOfAStaleMissingOrUnnamedFileLoadsNothing() throws Exception {
            save(app, playlist("old", "a.mp3"), "old.pl");
            // Gives the file an age above the 1 ms max age passed next.
            Thread.sleep(5);

            run(load("old.pl").putExtra(extra("MAX_AGE_MILLISECS"), 1L));
            assertEquals(List.of("PLAYLIST_NOT_LOADED STATUS=STALE FILENAME=old.pl"), drain());
            assertEquals("STALE", status());

            run(load("missing.pl"));
            assertEquals(List.of("PLAYLIST_NOT_LOADED STATUS=NOT_FOUND FILENAME=missing.pl"), drain());
            assertEquals("NOT_FOUND", status());

            // An empty filename is an ERROR with ERROR_LOADING, not a NOT_LOADED, and drain()
            // prints its FILENAME as empty.
            run(load(""));
            assertEquals(List.of("ERROR STATUS=ERROR_LOADING FILENAME="), drain());
            assertEquals("ERROR_LOADING", status());

            // None of the three attempts replaces the current playlist, and nothing reaches
            // AudioService.
            assertNull(current());
            assertNull(AudioService.playlist);
        }

        @Test
        public void expandAddsTheResourceTracksAndSavesWhatALaterLoadReadsBack() throws Exception {
            Playlist original = playlist("list");
            call(v.set, original);

            // SAVE_AFTER_EXPANDING is true, so one run yields both an expanded and a saved
            // broadcast.
            run(expand("expanded.pl"));

            assertEquals(List.of("PLAYLIST_EXPANDED PLAYLIST_ID=list",
                    "PLAYLIST_SAVED FILENAME=expanded.pl"), drain());
            assertEquals("SAVED", status());
            Playlist expanded = current();
            // Expanding yields a new playlist object that keeps the id and name.
            assertNotSame(original, expanded);
            assertSame(expanded, AudioService.playlist);
            assertEquals(original.id + " " + original.name, expanded.id + " " + expanded.name);
            Resources res = app.getResources();
            List<String> tracks = new ArrayList<>();
            // Expects exactly three tracks, the i-th joined from entry i of the files, titles,
            // descriptions and types arrays.
            for (int i = 0; i < 3; i++) {
                tracks.add(res.getStringArray(R.array.track_files)[i] + "|"
                        + res.getStringArray(R.array.track_titles)[i] + "|"
                        + res.getStringArray(R.array.track_descriptions)[i] + "|"
                        + res.getStringArray(R.array.track_types)[i]);
            }
            assertEquals(tracks, tracks(expanded));

            // Clearing the current playlist makes the following load read the saved file back.
            call(v.set, (Object) null);
            run(load("expanded.pl"));

            assertEquals(List.of("PLAYLIST_LOADED FILENAME=expanded.pl PLAYLIST_ID=list"), drain());
            assertEquals(dump(expanded), dump(current()));
        }

        @Test
        public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
            Playlist kept = playlist("kept", "a.mp3", "b.mp3");
            call(v.set, kept);

            run(saveIntent("kept.pl"));
            assertEquals(List.of("PLAYLIST_SAVED FILENAME=kept.pl"), drain());
            assertEquals("SAVED", status());
            assertEquals(dump(kept), dump(read(app, "kept.pl")));

            call(v.set, (Object) null);
            // With no current playlist, SAVE reports ERROR_SAVING and the next assertion checks
            // that no file is created.
            run(saveIntent("none.pl"));
            assertEquals(List.of("ERROR STATUS=ERROR_SAVING FILENAME=none.pl"), drain());
            assertEquals("ERROR_SAVING", status());
            assertFalse(app.getFileStreamPath("none.pl").exists());
        }

        @Test
        public void cancelTurnsQueuedLoadAndExpandIntoCancelledErrors() throws Exception {
            save(app, playlist("other", "a.mp3"), "other.pl");
            Playlist now = playlist("now", "b.mp3");
            call(v.set, now);

            // Creates the IntentService with CANCEL as start id 1, then queues the load and expand
            // on the same instance as ids 2 and 3, so its worker handles them after CANCEL.
            ServiceController<?> service = host.start(intent("CANCEL"));
            service.get().onStartCommand(load("other.pl"), 0, 2);
            service.get().onStartCommand(expand("never.pl"), 0, 3);
            // Idles the worker's looper until all three intents are handled, then destroys the
            // service.
            host.finish(service);

            // CANCEL itself broadcasts nothing; the status then reflects only the last cancelled
            // job.
            assertEquals(List.of("ERROR STATUS=CANCELLED_LOADING FILENAME=other.pl",
                    "ERROR STATUS=CANCELLED_EXPANDING PLAYLIST_ID=now"), drain());
            assertEquals("CANCELLED_EXPANDING", status());
            assertSame(now, current());
            // The cancelled expand also skips its save.
            assertFalse(app.getFileStreamPath("never.pl").exists());
        }

        @Test
        public void statusHelpersReportTheWorkInProgress() throws Exception {
            // The copy's bytes are what the test later feeds through the pipe.
            save(app, playlist("slow", "a.mp3"), "slow-copy.pl");
            byte[] bytes = Files.readAllBytes(app.getFileStreamPath("slow-copy.pl").toPath());
            Thread.sleep(5); // stale below, so only its header is read
            // A named pipe holds the worker in its open until the test opens the other end.
            File pipe = app.getFileStreamPath("slow.pl");
            // Needs a mkfifo command on the machine; a nonzero exit fails here.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            Thread watchdog = new Thread(() -> {
                try {
                    while (true) { // frees an end left waiting, so a broken job fails, not hangs
                        Thread.sleep(10000);
                        // Opening both ends at once lets any open left waiting on the other side
                        // go through.
                        new RandomAccessFile(pipe, "rw").close();
                    }
                } catch (InterruptedException | IOException e) {
                    // done
                }
            });
            // A daemon thread does not keep the JVM alive if the test ends without interrupting
            // it.
            watchdog.setDaemon(true);
            watchdog.start();

            // The worker blocks opening the pipe for reading, which holds the load in progress
            // while the helpers are checked.
            ServiceController<?> loading = host.start(
                    load("slow.pl").putExtra(extra("MAX_AGE_MILLISECS"), 1L));
            // Polls up to 500 times at 10 ms, about five seconds, before asserting.
            awaitTrue(v.loading);
            assertFalse(is(v.saving));
            // This helper has the same name in every manager, unlike the loading and saving ones.
            assertFalse(is("isExpanding"));
            // Opening the write end frees the worker's open; closing after the write ends its
            // read.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write(bytes);
            }
            host.finish(loading);
            assertEquals("STALE", status());
            assertFalse(is(v.loading));

            call(v.set, playlist("current", "b.mp3"));
            // Saving into the pipe blocks until the test opens the read end.
            ServiceController<?> saving = host.start(saveIntent("slow.pl"));
            awaitTrue(v.saving);
            assertFalse(is(v.loading));
            assertFalse(is("isExpanding"));
            // Reading to end of file takes what the worker writes and lets the save finish.
            Files.readAllBytes(pipe.toPath());
            host.finish(saving);
            assertEquals("SAVED", status());
            assertFalse(is(v.saving));
            // Interrupting the sleep ends the watchdog's loop.
            watchdog.interrupt();
        }

        /**
         * Matches by name alone, so args must suit the first declared method found with that name;
         * invoke with a null target makes it a static call.
         */
        private Object call(String name, Object... args) {
            for (Method method : manager.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    try {
                        // Lets the suite reach manager methods that are not public.
                        method.setAccessible(true);
                        return method.invoke(null, args);
                    } catch (ReflectiveOperationException e) {
                        // Also covers InvocationTargetException, so an exception thrown inside the
                        // manager fails the test.
                        throw new AssertionError(e);
                    }
                }
            }
            throw new AssertionError(manager.getSimpleName() + " has no " + name);
        }

        private Playlist current() {
            return (Playlist) call(v.get);
        }

        /**
         * Each manager has its own status enum, so only the constant's name is compared.
         */
        private String status() {
            return ((Enum<?>) call(v.status, app)).name();
        }

        private boolean is(String helper) {
            return (Boolean) call(helper, app);
        }

        private void awaitTrue(String helper) throws InterruptedException {
            for (int i = 0; i < 500 && !is(helper); i++) {
                Thread.sleep(10);
            }
            assertTrue(helper, is(helper));
        }

        private String extra(String name) {
            return v.extras + name;
        }

        private Intent intent(String action) {
            // An explicit component lets Host.start resolve the manager class from the intent.
            return new Intent(v.actions + "action." + action, null, app, manager);
        }

        private Intent load(String filename) {
            // Uses the manager's own factory, so the intent carries whatever extras it adds, such
            // as a max age.
            return (Intent) call(v.load, app, filename);
        }

        /** Without the max age extra, the manager applies its default of one day. */
        private Intent withDefaultMaxAge(Intent load) {
            load.removeExtra(extra("MAX_AGE_MILLISECS"));
            return load;
        }

        private Intent expand(String filename) {
            // Passes resource ids of four string arrays; the worker reads the arrays itself.
            return intent("EXPAND")
                    .putExtra(extra("FILES_RES_ID"), R.array.track_files)
                    .putExtra(extra("TITLES_RES_ID"), R.array.track_titles)
                    .putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.track_descriptions)
                    .putExtra(extra("TRACK_TYPES_RES_ID"), R.array.track_types)
                    .putExtra(extra("FILENAME"), filename)
                    .putExtra(extra("SAVE_AFTER_EXPANDING"), true);
        }

        private Intent saveIntent(String filename) {
            return intent("SAVE").putExtra(extra("FILENAME"), filename);
        }

        /**
         * For an IntentService, finish returns only once the intent has been handled.
         */
        private void run(Intent intent) {
            host.finish(host.start(intent));
        }

        /** The broadcasts received since the last call, as "NAME KEY=value ...". */
        private List<String> drain() {
            List<String> result = new ArrayList<>();
            for (Intent intent : received) {
                StringBuilder line = new StringBuilder(
                        intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Fixed key order, so a broadcast becomes e.g. "ERROR STATUS=ERROR_SAVING
                // FILENAME=none.pl".
                for (String key : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(extra(key))) {
                        line.append(' ').append(key).append('=').append(intent.getStringExtra(extra(key)));
                    }
                }
                result.add(line.toString());
            }
            received.clear();
            return result;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Preferences {
        @Test
        public void thePreferencesNamedForOthersHoldTheStatus() {
            Application app = RuntimeEnvironment.getApplication();
            Host host = new Host();

            // A missing file sets the status to NOT_FOUND, stored as a string under "STATUS" in
            // the preferences file the manager names.
            host.finish(host.start(Audioplayer_1590573202_aea76856ce_PlaylistManager
                    .createLoadIntent(app, "missing.pl")));
            assertEquals("NOT_FOUND", app.getSharedPreferences(Audioplayer_1590573202_aea76856ce_PlaylistManager
                    .getPreferencesName(), Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Saving {
        private final Application app = RuntimeEnvironment.getApplication();

        @Test
        public void aCancelledSaveThrowsAndLeavesTheOldFile() throws Exception {
            Playlist old = playlist("old", "a.mp3");
            save(app, old, "p.pl");

            // Wraps a different, empty playlist and marks the loader cancelled before save, so the
            // assertions show the cancelled save leaves p.pl as it was.
            Playlist.PlaylistLoader before = new Playlist.PlaylistLoader(playlist("empty"));
            before.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
            assertThrows(InterruptedIOException.class, () -> before.save(app, "p.pl"));
            assertEquals(dump(old), dump(read(app, "p.pl")));
        }
    }

    /** A playlist with every metadata field set and a track for each path. */
    static Playlist playlist(String id, String... paths) {
        // The metadata array is fetched for its length, filled, then written back with
        // setMetadata.
        Playlist playlist = new Playlist(id, "Name of " + id);
        String[] metadata = playlist.getMetadata();
        for (int i = 0; i < metadata.length; i++) {
            // Values differ by id and index, so a swapped or dropped field changes the dump.
            metadata[i] = id + " metadata " + i;
        }
        playlist.setMetadata(metadata);
        for (String path : paths) {
            // Every track gets type "audio" and a title and description derived from its path.
            playlist.tracks.add(new AudioItem(path, "Title " + path, "About " + path, "audio"));
        }
        return playlist;
    }

    static void save(Context context, Playlist playlist, String filename) throws IOException {
        new Playlist.PlaylistLoader(playlist).save(context, filename);
    }

    static Playlist read(Context context, String filename) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The header is read first, then the playlist, the order used throughout this suite.
        loader.readHeader(context, filename);
        return loader.readPlaylist(context);
    }

    static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem track : playlist.tracks) {
            tracks.add(track.path + "|" + track.title + "|" + track.description + "|" + track.trackType);
        }
        return tracks;
    }

    /**
     * Flattens a playlist to one string so assertEquals compares content and shows the whole
     * difference.
     */
    static String dump(Playlist playlist) {
        return playlist.id + " " + playlist.name + " " + Arrays.toString(playlist.getMetadata())
                + " " + tracks(playlist);
    }
}
