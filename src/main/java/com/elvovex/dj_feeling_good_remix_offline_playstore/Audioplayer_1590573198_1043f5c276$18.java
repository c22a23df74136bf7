package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573198_1043f5c276$18 implements Runnable {
    final Audioplayer_1590573198_1043f5c276 this$0;
    final AudioItem val$audioItem;
    
    Audioplayer_1590573198_1043f5c276$18(final Audioplayer_1590573198_1043f5c276 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1590573198_1043f5c276.access$5300(this.this$0);
        Audioplayer_1590573198_1043f5c276.access$5500(this.this$0);
        this.this$0.infoItemTitle = this.val$audioItem.title;
        this.this$0.infoTrackTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoNote = "";
        this.this$0.infoDescription = this.val$audioItem.description;
        Audioplayer_1590573198_1043f5c276.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
