package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * Download callback for one audio item. The result is passed to the activity, together with that
 * item, through handleDownloadResult.
 */
final class Audioplayer_1590573202_aea76856ce$16 implements Downloader.DownloadListener {
    final Audioplayer_1590573202_aea76856ce activity;
    final AudioItem audioItem;

    Audioplayer_1590573202_aea76856ce$16(Audioplayer_1590573202_aea76856ce activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audioplayer_1590573202_aea76856ce.handleDownloadResult(this.activity, this.audioItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Keep the message for codes -1 and -3
        if (code == Downloader.ERROR_DOWNLOAD_FAILED || code == Downloader.ERROR_NO_NETWORK) {
            // Other codes are ignored and leave errorMessage unchanged.
            this.activity.errorMessage = message;
        }
    }
}
