package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573198_1043f5c276$17 implements InfoCallback {
    final Audioplayer_1590573198_1043f5c276 this$0;
    final AudioItem val$audioItem;
    
    Audioplayer_1590573198_1043f5c276$17(final Audioplayer_1590573198_1043f5c276 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    /**
     * A null trackInfo still opens dialog 2, with track, artist and album set to empty strings.
     * Only the item title and description are filled in.
     */
    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1590573198_1043f5c276.access$5300(this.this$0);
        this.this$0.infoItemTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.infoTrackTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        }
        else {
            this.this$0.infoTrackTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoNote = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audioplayer_1590573198_1043f5c276.access$5100(this.this$0);
        // The info fields and infoLoaded are all set before showDialog, so whatever the dialog
        // reads is already in place.
        this.this$0.infoLoaded = true;
        Audioplayer_1590573198_1043f5c276.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
