/*
 * Handles a track info lookup that gives no result: it closes the lookup dialog and shows the
 * track info dialog built only from the audio item's title and description, with every other field
 * blank.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573198_1043f5c276$18 implements Runnable {
    final Audioplayer_1590573198_1043f5c276 activity;
    final AudioItem audioItem;
    
    Audioplayer_1590573198_1043f5c276$18(final Audioplayer_1590573198_1043f5c276 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
        Audioplayer_1590573198_1043f5c276.endInfoLookup(this.activity);
        // Unlike the callback path, this drops the old info dialog before the fields are reset.
        Audioplayer_1590573198_1043f5c276.dropInfoDialog(this.activity);
        this.activity.infoItemTitle = this.audioItem.title;
        this.activity.infoTrackTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoNote = "";
        this.activity.infoDescription = this.audioItem.description;
        Audioplayer_1590573198_1043f5c276.composeInfoText(this.activity);
        this.activity.infoLoaded = true;
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
