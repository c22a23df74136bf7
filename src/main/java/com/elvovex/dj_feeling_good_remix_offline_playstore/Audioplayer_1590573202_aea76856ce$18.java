package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * Shows the same dialog as $17 but with only the title and location. Artist, album, genre and
 * comment are set to empty so nothing from an earlier track remains.
 */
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
        ((Audioplayer_1590573202_aea76856ce)this.activity).removeDialog(3);
        Audioplayer_1590573202_aea76856ce.access$5300(((Audioplayer_1590573202_aea76856ce)this.activity));
        // Unlike $17, access$5500 runs here before the fields are filled.
        Audioplayer_1590573202_aea76856ce.access$5500(((Audioplayer_1590573202_aea76856ce)this.activity));
        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoTitle = this.audioItem.title;
        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoArtist = "";
        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoAlbum = "";
        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoGenre = "";
        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoComment = "";
        ((Audioplayer_1590573202_aea76856ce)this.activity).trackInfoLocation = this.audioItem.path;
        Audioplayer_1590573202_aea76856ce.access$5100(((Audioplayer_1590573202_aea76856ce)this.activity));
        ((Audioplayer_1590573202_aea76856ce)this.activity).showingTrackInfo = true;
        ((Audioplayer_1590573202_aea76856ce)this.activity).showDialog(2);
    }
}
