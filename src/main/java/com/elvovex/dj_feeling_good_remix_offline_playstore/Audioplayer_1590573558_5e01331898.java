package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Intent;

/**
 * Player screen 4: the playlist of Audioplayer_1590573558_5e01331898_PlaylistManager.
 */
public class Audioplayer_1590573558_5e01331898 extends AudioplayerActivity {
    /**
     * The message of the last download that failed for want of a network or on the way.
     */
    String lookupError;
    /**
     * The text of the info dialog, set by the track info callbacks.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoRequested;

    public Audioplayer_1590573558_5e01331898() {
        super(Audioplayer_1590573558_5e01331898_PlaylistManager.getPrefix(),
                "com.elvovex.dj_feeling_good_remix_offline_playstore.PlaylistManager.extra.");
    }

    /**
     * Takes the download result for a tapped track.
     */
    static void handleDownloadResult(Audioplayer_1590573558_5e01331898 activity, AudioItem audioItem, PlaylistResult result) {
        activity.onDownloadResult(result, activity.lookupError);
    }

    /**
     * Composes the info dialog's text from the info fields.
     */
    static void composeInfoText(Audioplayer_1590573558_5e01331898 activity) {
        activity.composeInfo(activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment, activity.trackPath);
    }

    /**
     * Clears the track info lookup in progress.
     */
    static void endInfoLookup(Audioplayer_1590573558_5e01331898 activity) {
        activity.clearInfoLookup();
    }

    /**
     * Drops the info dialog made before, so that showing it again makes it with the new text.
     */
    static void dropInfoDialog(Audioplayer_1590573558_5e01331898 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590573558_5e01331898_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590573558_5e01331898_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590573558_5e01331898_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem audioItem) {
        return new Audioplayer_1590573558_5e01331898$16(this, audioItem);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem audioItem) {
        return new Audioplayer_1590573558_5e01331898$17(this, audioItem);
    }

    @Override
    Runnable newNoInfo(AudioItem audioItem) {
        return new Audioplayer_1590573558_5e01331898$18(this, audioItem);
    }

    @Override
    Runnable newInfoFailed() {
        return new Audioplayer_1590573558_5e01331898$19(this);
    }
}
