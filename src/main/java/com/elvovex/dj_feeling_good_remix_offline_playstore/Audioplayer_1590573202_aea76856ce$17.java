/*
 * Handles a track info lookup result for one audio item. It closes the lookup dialog, ends the
 * lookup, and fills the activity's trackInfo fields from the item and the returned TrackInfo. It
 * then composes the info text and shows the track info dialog.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573202_aea76856ce$17 implements InfoCallback {
    final Audioplayer_1590573202_aea76856ce activity;
    final AudioItem audioItem;

    Audioplayer_1590573202_aea76856ce$17(Audioplayer_1590573202_aea76856ce activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
        Audioplayer_1590573202_aea76856ce.endInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null TrackInfo leaves artist, album and genre empty. The title and location always
        // come from audioItem, and the comment is always empty.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }

        this.activity.trackInfoComment = "";
        this.activity.trackInfoLocation = this.audioItem.path;
        // Every field is set before composeInfoText and showDialog(2) run.
        Audioplayer_1590573202_aea76856ce.composeInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1590573202_aea76856ce.dropInfoDialog(this.activity);
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
