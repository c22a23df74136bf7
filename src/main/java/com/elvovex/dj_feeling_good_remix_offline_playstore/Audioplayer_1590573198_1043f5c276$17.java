/*
 * When a track info lookup returns, this callback closes the lookup dialog, ends the lookup, and
 * fills the activity's info fields from the result, or with empty strings when the result is null.
 * The title and description always come from the audio item; the text is then composed, marked as
 * loaded and shown in the track info dialog.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573198_1043f5c276$17 implements InfoCallback {
    final Audioplayer_1590573198_1043f5c276 activity;
    final AudioItem audioItem;
    
    Audioplayer_1590573198_1043f5c276$17(final Audioplayer_1590573198_1043f5c276 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
        Audioplayer_1590573198_1043f5c276.endInfoLookup(this.activity);
        this.activity.infoItemTitle = this.audioItem.title;
        // A null result still shows the dialog, holding only the item's own title and description.
        if (trackInfo != null) {
            this.activity.infoTrackTitle = trackInfo.title;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        }
        else {
            this.activity.infoTrackTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoNote = "";
        this.activity.infoDescription = this.audioItem.description;
        Audioplayer_1590573198_1043f5c276.composeInfoText(this.activity);
        this.activity.infoLoaded = true;
        Audioplayer_1590573198_1043f5c276.dropInfoDialog(this.activity);
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}
