package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.content.Intent;

/**
 * Player screen 3: the playlist of Audioplayer_1590573202_aea76856ce_PlaylistManager.
 */
public class Audioplayer_1590573202_aea76856ce extends AudioplayerActivity {
    /**
     * The message of the last download that failed for want of a network or on the way.
     */
    String errorMessage;
    /**
     * The text of the info dialog, set by the track info callbacks.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    boolean showingTrackInfo;

    public Audioplayer_1590573202_aea76856ce() {
        super("com.example.dj_feeling_good_remix_offline_playstore.Audioplayer_1590573202_aea76856ce.PlaylistManager.",
                "com.example.dj_feeling_good_remix_offline_playstore.PlaylistManager.extra.");
    }

    /**
     * Takes the download result for a tapped track.
     */
    static void handleDownloadResult(Audioplayer_1590573202_aea76856ce activity, AudioItem audioItem, PlaylistResult result) {
        activity.onDownloadResult(result, activity.errorMessage);
    }

    /**
     * Composes the info dialog's text from the info fields.
     */
    static void composeInfoText(Audioplayer_1590573202_aea76856ce activity) {
        activity.composeInfo(activity.trackInfoTitle,
                activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre, activity.trackInfoComment, activity.trackInfoLocation);
    }

    /**
     * Clears the track info lookup in progress.
     */
    static void endInfoLookup(Audioplayer_1590573202_aea76856ce activity) {
        activity.clearInfoLookup();
    }

    /**
     * Drops the info dialog made before, so that showing it again makes it with the new text.
     */
    static void dropInfoDialog(Audioplayer_1590573202_aea76856ce activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1590573202_aea76856ce_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1590573202_aea76856ce_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1590573202_aea76856ce_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem audioItem) {
        return new Audioplayer_1590573202_aea76856ce$16(this, audioItem);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem audioItem) {
        return new Audioplayer_1590573202_aea76856ce$17(this, audioItem);
    }

    @Override
    Runnable newNoInfo(AudioItem audioItem) {
        return new Audioplayer_1590573202_aea76856ce$18(this, audioItem);
    }

    @Override
    Runnable newInfoFailed() {
        return new Audioplayer_1590573202_aea76856ce$19(this);
    }
}
