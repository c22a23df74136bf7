/*
 * Runs the same screen tests against each of the four Audioplayer activity classes, one
 * parameterized run per class. setUp clears each screen's static playlist, AudioService.playlist
 * and the cache maps, and serves three 2048-byte tracks from a TrackServer on a fixed port. Each
 * test starts its screen with Robolectric, then lets Host run the services the screen starts and
 * idles the main looper. It asserts on the shown list, the files, dialogs and toasts, and the
 * grid's span count.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * "{0}" names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1590573198_1043f5c276.class},
                {Audioplayer_1590573200_f57eb7c922.class},
                {Audioplayer_1590573202_aea76856ce.class},
                {Audioplayer_1590573558_5e01331898.class}});
    }

    private final Class<? extends AudioplayerActivity> screen;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private TrackServer server;

    public AudioplayerTest(Class<? extends AudioplayerActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        // The playlists and cache maps are static: each test starts without them.
        Audioplayer_1590573198_1043f5c276_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1590573200_f57eb7c922_PlaylistManager.setCurrentPlaylist(null);
        // This screen's manager is reset through setLoadedPlaylist instead.
        Audioplayer_1590573202_aea76856ce_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1590573558_5e01331898_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Fixed port 8765; each track is 2048 bytes of zeros.
        server = new TrackServer(8765);
        for (String track : new String[] {"/track1.wav", "/track2.wav", "/track3.wav"}) {
            server.add(track, new byte[2048]);
        }
        // The cache service is running through Host before any screen is created.
        host.cacheService();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startListsTracksExpandedFirstThenLoaded() {
        ActivityController<? extends AudioplayerActivity> first = start();

        // Each row reads title, newline, description.
        assertEquals(Arrays.asList("Track 1\nWarm-up mix", "Track 2\nMain set", "Track 3\nClosing mix"),
                shownTracks(first.get()));
        // The file name is the screen's simple class name plus ".playlist".
        assertTrue(context.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
        assertEquals(3, AudioService.playlist.tracks.size());
        first.destroy();

        ActivityController<? extends AudioplayerActivity> next = start();

        assertEquals(3, shownTracks(next.get()).size());
        assertEquals(3, AudioService.playlist.tracks.size());
    }

    @Test
    public void tapDownloadsAndPlays() {
        AudioplayerActivity activity = start().get();
        String path = download(activity, 0);

        assertTrue(path, path.endsWith("track1.wav"));
        assertTrue(((AudioService) host.service(AudioService.class)).mediaPlayer.isPlaying());
    }

    @Test
    public void tapWithoutNetworkShowsError() {
        AudioplayerActivity activity = start().get();

        // No active network: the tap shows the no_network toast and AudioService is never started.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        tracksView(activity).getChildAt(0).performClick();
        host.runServices();

        assertEquals(context.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(null, host.service(AudioService.class));
    }

    @Test
    public void longPressShowsTrackInfo() {
        AudioplayerActivity activity = start().get();
        String path = download(activity, 0);

        // Metadata is attached to the cached file's path, so the info lookup finds the artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        tracksView(activity).getChildAt(0).performLongClick();
        // The lookup first shows a ProgressDialog, so this waits for the dialog that follows it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals("Track 1", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("The Artist"));

        // A track not in the cache: its title and where it is from, or its description.
        ShadowAlertDialog.reset();
        // An uncached track needs no lookup: its dialog appears at once, without await.
        tracksView(activity).getChildAt(1).performLongClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track 2", shadowOf(dialog).getTitle());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("track2.wav") || message.contains("Main set"));

        // A cached file whose metadata cannot be read.
        ShadowAlertDialog.reset();
        // Reading this path's metadata now throws, so the lookup ends in a toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("unreadable"));
        tracksView(activity).getChildAt(0).performLongClick();
        String unable = context.getString(R.string.unable_to_get_track_info);
        await(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
        // The lookup's progress dialog is removed, and no info dialog was made after it.
        assertEquals(null, shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_INFO_LOOKUP));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void gridWidensOnLargeScreen() {
        assertEquals(3, spanCountWhenGridIs(2000));
    }

    @Test
    public void gridKeepsItsColumnsOnNormalScreen() {
        assertEquals(2, spanCountWhenGridIs(2000));
    }

    /**
     * Starts the screen with its grid laid out this wide, and returns the grid's span count.
     */
    private int spanCountWhenGridIs(int width) {
        // Created but not started, so the width is set before the grid's first layout.
        ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(screen).create();
        RecyclerView view = tracksView(controller.get());

        // 2000 pixels wide, full parent height.
        view.setLayoutParams(new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.start().resume().visible();
        idle();
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    private ActivityController<? extends AudioplayerActivity> start() {
        // setup() takes the screen through create, start, resume and visible; then the services it
        // started are run.
        ActivityController<? extends AudioplayerActivity> controller = Robolectric.buildActivity(screen).setup();

        host.runServices();
        idle();
        return controller;
    }

    /**
     * Taps track {@code position} and lets the download and playback run; returns the file.
     */
    private String download(AudioplayerActivity activity, int position) {
        // Each track gets a 1000 ms duration and no preparation delay, so ShadowMediaPlayer can
        // prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        tracksView(activity).getChildAt(position).performClick();
        host.runServices();
        idle();
        // The track's cache path, looked up by its playlist path.
        return activity.audioCache.getFilePath(activity.getPlaylist().tracks.get(position).path);
    }

    private static RecyclerView tracksView(Activity activity) {
        // The screen's only view is the grid, the first child of the content frame.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> shownTracks(Activity activity) {
        RecyclerView view = tracksView(activity);
        List<String> texts = new ArrayList<>();

        for (int i = 0; i < view.getChildCount(); i++) {
            texts.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static void idle() {
        // Advances the looper clock by 100 ms, so delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void await(BooleanSupplier condition) {
        // Ten-second limit; each check idles 100 ms of looper time, with no sleep between checks.
        long end = System.currentTimeMillis() + 10_000;

        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }
}
