/*
 * A download listener bound to one activity and one AudioItem. Results go to the activity's static
 * handleDownloadResult, and some errors store their reason in the activity's errorMessage.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573200_f57eb7c922$16 implements Downloader.DownloadListener {

    final Audioplayer_1590573200_f57eb7c922 outer;
    final AudioItem item;

    @Override
    public final void onResult(PlaylistResult trackResult) {
        // The bound item is passed along with the result.
        Audioplayer_1590573200_f57eb7c922.handleDownloadResult(outer, item, trackResult);
    }

    @Override
    public final void onError(String reason, int error) {

        // Only these two error codes keep their message for later.
        if (error == Downloader.ERROR_DOWNLOAD_FAILED || error == Downloader.ERROR_NO_NETWORK) {
            outer.errorMessage = reason;
        }
	}

    Audioplayer_1590573200_f57eb7c922$16(Audioplayer_1590573200_f57eb7c922 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
}
