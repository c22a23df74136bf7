/*
 * Shows the track info dialog for one audio item without any looked-up details. It first closes
 * the lookup dialog and ends the lookup.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573202_aea76856ce$18 implements Runnable {
    final Audioplayer_1590573202_aea76856ce activity;
    final AudioItem audioItem;

    Audioplayer_1590573202_aea76856ce$18(Audioplayer_1590573202_aea76856ce activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    @SuppressWarnings("deprecation")
	public final void run() {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
        Audioplayer_1590573202_aea76856ce.endInfoLookup(this.activity);
        // Unlike $17, dropInfoDialog runs here before the fields are filled.
        Audioplayer_1590573202_aea76856ce.dropInfoDialog(this.activity);
        // Only the title and location are filled, so the text composed below shows just those two
        // and leaves the other fields empty.
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoLocation = this.audioItem.path;
        Audioplayer_1590573202_aea76856ce.composeInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
