package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Intent;

/**
 * Player screen 1: the playlist of Audioplayer_1590573198_1043f5c276_PlaylistManager.
 */
public class Audioplayer_1590573198_1043f5c276 extends AudioplayerActivity {
    /**
     * The message of the last download that failed for want of a network or on the way.
     */
    String errorMessage;
    /**
     * The text of the info dialog, set by the track info callbacks.
     */
    String infoItemTitle;
    String infoTrackTitle;
    String infoArtist;
    String infoAlbum;
    String infoNote;
    String infoDescription;
    boolean infoLoaded;

    public Audioplayer_1590573198_1043f5c276() {
        super(Audioplayer_1590573198_1043f5c276_PlaylistManager.getActionPrefix(),
                "com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager.extra.");
    }

    /**
     * Takes the download result for a tapped track.
     */
    static void handleDownloadResult(Audioplayer_1590573198_1043f5c276 activity, AudioItem audioItem, PlaylistResult result) {
        activity.onDownloadResult(result, activity.errorMessage);
    }

    /**
     * Composes the info dialog's text from the info fields.
     */
    static void composeInfoText(Audioplayer_1590573198_1043f5c276 activity) {
        activity.composeInfo(activity.infoItemTitle,
                activity.infoTrackTitle, activity.infoArtist, activity.infoAlbum, activity.infoNote, activity.infoDescription);
    }

    /**
     * Clears the track info lookup in progress.
     */
    static void endInfoLookup(Audioplayer_1590573198_1043f5c276 activity) {
        activity.clearInfoLookup();
    }

    /**
     * Drops the info dialog made before, so that showing it again makes it with the new text.
     */
    static void dropInfoDialog(Audioplayer_1590573198_1043f5c276 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590573198_1043f5c276_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590573198_1043f5c276_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590573198_1043f5c276_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem audioItem) {
        return new Audioplayer_1590573198_1043f5c276$16(this, audioItem);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem audioItem) {
        return new Audioplayer_1590573198_1043f5c276$17(this, audioItem);
    }

    @Override
    Runnable newNoInfo(AudioItem audioItem) {
        return new Audioplayer_1590573198_1043f5c276$18(this, audioItem);
    }

    @Override
    Runnable newInfoFailed() {
        return new Audioplayer_1590573198_1043f5c276$19(this);
    }
}
