/*
 * Hands a finished download result to the activity's result handler. On a failed download or a
 * missing network it stores the error message on the activity, and it ignores any other error
 * code.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573198_1043f5c276$16 implements Downloader.DownloadListener {
    final Audioplayer_1590573198_1043f5c276 activity;
    final AudioItem audioItem;
    
    Audioplayer_1590573198_1043f5c276$16(final Audioplayer_1590573198_1043f5c276 activity, final AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        // The listener keeps the activity and the item, so the result is handled for the item that
        // started the download.
        Audioplayer_1590573198_1043f5c276.handleDownloadResult(this.activity, this.audioItem, playlistResult);
    }
    
    @Override
    public final void onError(final String message, final int errorCode) {
        if (errorCode == Downloader.ERROR_DOWNLOAD_FAILED || errorCode == Downloader.ERROR_NO_NETWORK) {
            this.activity.errorMessage = message;
        }
    }
}
