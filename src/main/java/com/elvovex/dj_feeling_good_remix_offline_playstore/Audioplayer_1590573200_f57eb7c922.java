package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Intent;

/**
 * Player screen 2: the playlist of Audioplayer_1590573200_f57eb7c922_PlaylistManager.
 */
public class Audioplayer_1590573200_f57eb7c922 extends AudioplayerActivity {
    /**
     * The message of the last download that failed for want of a network or on the way.
     */
    String errorMessage;
    /**
     * The text of the info dialog, set by the track info callbacks.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean infoReady;

    public Audioplayer_1590573200_f57eb7c922() {
        super(Audioplayer_1590573200_f57eb7c922_PlaylistManager.getActionPrefix(),
                "com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager.extra.");
    }

    /**
     * Takes the download result for a tapped track.
     */
    static void handleDownloadResult(Audioplayer_1590573200_f57eb7c922 activity, AudioItem audioItem, PlaylistResult result) {
        activity.onDownloadResult(result, activity.errorMessage);
    }

    /**
     * Composes the info dialog's text from the info fields.
     */
    static void composeInfoText(Audioplayer_1590573200_f57eb7c922 activity) {
        activity.composeInfo(activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    /**
     * Clears the track info lookup in progress.
     */
    static void endInfoLookup(Audioplayer_1590573200_f57eb7c922 activity) {
        activity.clearInfoLookup();
    }

    /**
     * Drops the info dialog made before, so that showing it again makes it with the new text.
     */
    static void dropInfoDialog(Audioplayer_1590573200_f57eb7c922 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590573200_f57eb7c922_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590573200_f57eb7c922_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590573200_f57eb7c922_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem audioItem) {
        return new Audioplayer_1590573200_f57eb7c922$16(this, audioItem);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem audioItem) {
        return new Audioplayer_1590573200_f57eb7c922$17(this, audioItem);
    }

    @Override
    Runnable newNoInfo(AudioItem audioItem) {
        return new Audioplayer_1590573200_f57eb7c922$18(this, audioItem);
    }

    @Override
    Runnable newInfoFailed() {
        return new Audioplayer_1590573200_f57eb7c922$19(this);
    }
}
