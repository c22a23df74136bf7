package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. PLAY plays the local file PATH with a MediaPlayer, STOP stops it.
 * The playlist managers hand it each playlist they load or expand, which it keeps for playback.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String ACTION_PLAY = "com.elvovex.dj_feeling_good_remix_offline_playstore.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.elvovex.dj_feeling_good_remix_offline_playstore.AudioService.action.STOP";
    static final String EXTRA_PATH = "com.elvovex.dj_feeling_good_remix_offline_playstore.AudioService.extra.PATH";

    /**
     * The playlist last loaded or expanded.
     */
    static volatile Playlist playlist;

    /**
     * The player of the track being played, or {@code null}.
     */
    MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }

    static Intent playIntent(Context context, String path) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_PATH, path);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            try {
                mediaPlayer.setDataSource(intent.getStringExtra(EXTRA_PATH));
                mediaPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                release();
            }
        } else if (ACTION_STOP.equals(action)) {
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
