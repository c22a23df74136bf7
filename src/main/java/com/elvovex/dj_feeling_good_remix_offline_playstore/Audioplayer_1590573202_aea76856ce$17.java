package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * Fills the activity's track-info fields for one item and then shows dialog 2. Title and location
 * always come from the audio item. Artist, album and genre fall back to empty strings when
 * trackInfo is null, so no values from an earlier track remain.
 */
final class Audioplayer_1590573202_aea76856ce$17 implements InfoCallback {
    final Audioplayer_1590573202_aea76856ce activity;
    final AudioItem audioItem;

    Audioplayer_1590573202_aea76856ce$17(Audioplayer_1590573202_aea76856ce activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        ((Audioplayer_1590573202_aea76856ce)this.activity).removeDialog(3);
        Audioplayer_1590573202_aea76856ce.access$5300(this.activity);
        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoTitle = this.audioItem.title;
        if(trackInfo != null) {
            ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoArtist = trackInfo.artist;
            ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoAlbum = trackInfo.album;
            ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoGenre = trackInfo.genre;
        }
        else {
            ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoArtist = "";
            ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoAlbum = "";
            ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoGenre = "";
        }

        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoComment = "";
        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoLocation = this.audioItem.path;
        // Every field is set before access$5100 and showDialog(2) run.
        Audioplayer_1590573202_aea76856ce.access$5100(this.activity);
        ((Audioplayer_1590573202_aea76856ce)this.activity).showingTrackInfo = true;
        Audioplayer_1590573202_aea76856ce.access$5500(this.activity);
        ((Audioplayer_1590573202_aea76856ce)this.activity).showDialog(2);
    }
}
