/*
 * Boots the player activity named by -Dscreen, lets Host run what it starts, optionally taps or
 * long-presses a track, then prints the title, track rows, latest alert dialog and toast, and
 * draws the window into a PNG. Host creates the cache service before the activity so its bind
 * finds a binder, and each step is followed by runServices and a main-looper idle to drain queued
 * starts and posted work.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Starts a player screen under Robolectric, the host here, for a person to see; the start script
 * runs it (see README). It does the host's part, running the services the app starts, prints what
 * the screen shows and saves a screenshot. -Dscreen names the screen; -Dtap=N taps track N and
 * -Dinfo=N long-presses it. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Falls back to one fixed screen when -Dscreen is absent.
        String name = "Audioplayer_" + System.getProperty("screen", "1590573198_1043f5c276");
        Class<? extends AudioplayerActivity> screen = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(AudioplayerActivity.class);
        Host host = new Host();

        // Must precede setup, so the activity's bind reaches the registered binder.
        host.cacheService();
        AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();

        host.runServices();
        idle();
        // Takes the content view's first child to be the track list.
        RecyclerView tracks = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        if (System.getProperty("tap") != null) {
            // The property is a 1-based index among the visible rows; getChildAdapterPosition maps
            // the row back to its playlist track.
            View track = tracks.getChildAt(Integer.parseInt(System.getProperty("tap")) - 1);
            final String path = activity.audioCache.getFilePath(activity.getPlaylist().tracks
                    .get(tracks.getChildAdapterPosition(track)).path);

            // The media info the device would read from the downloaded file.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> dataSource.equals(DataSource.toDataSource(path))
                    ? new ShadowMediaPlayer.MediaInfo(durationMillis(new File(path)), 0) : null);
            track.performClick();
            host.runServices();
            idle();
            AudioService audioService = (AudioService) host.service(AudioService.class);
            MediaPlayer player = audioService != null ? audioService.mediaPlayer : null;

            System.out.println(player != null && player.isPlaying() ? "Playing " + path : "Not playing");
        }
        if (System.getProperty("info") != null) {
            tracks.getChildAt(Integer.parseInt(System.getProperty("info")) - 1).performLongClick();
            // Idles in up to 50 rounds of 20 ms, about one second, while a dialog exists and the
            // activity still holds the info lookup dialog.
            for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() != null
                    && shadowOf(activity).getDialogById(AudioplayerActivity.DIALOG_INFO_LOOKUP) != null; i++) {
                Thread.sleep(20);
                idle();
            }
        }

        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println(" * " + ((TextView) tracks.getChildAt(i)).getText().toString().replace("\n", " - "));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Prints only when the latest dialog is an alert dialog that is still showing.
        if (dialog != null && dialog.isShowing() && dialog == ShadowAlertDialog.getLatestAlertDialog()) {
            System.out.println("[dialog] " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ": "
                    + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }

        View root = activity.getWindow().getDecorView();
        // GraphicsMode NATIVE makes draw put real pixels into this bitmap of the decor view's
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        File png = new File(System.getProperty("screenshot", "target/" + name + ".png")).getAbsoluteFile();

        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static int durationMillis(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);

            // Frames times 1000 over frame rate, e.g. 88200 frames at 44100 Hz gives 2000 ms;
            // 1000L keeps the product in a long.
            return (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalArgumentException(file + " is not audio", e);
        }
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running tasks posted with delays up to that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
