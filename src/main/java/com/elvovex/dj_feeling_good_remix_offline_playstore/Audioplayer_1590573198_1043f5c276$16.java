package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * Passes the download result for the captured item on to the activity.
 */
final class Audioplayer_1590573198_1043f5c276$16 implements Downloader.DownloadListener {
    final Audioplayer_1590573198_1043f5c276 this$0;
    final AudioItem val$audioItem;
    
    Audioplayer_1590573198_1043f5c276$16(final Audioplayer_1590573198_1043f5c276 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        Audioplayer_1590573198_1043f5c276.access$3300(this.this$0, this.val$audioItem, playlistResult);
    }
    
    @Override
    public final void onError(final String s, final int errorCode) {
        // Only codes -3 and -1 store the message. Other codes leave the previous errorMessage
        // untouched.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.errorMessage = s;
        }
    }
}
