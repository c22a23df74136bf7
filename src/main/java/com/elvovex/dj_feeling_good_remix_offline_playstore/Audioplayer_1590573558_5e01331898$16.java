/*
 * Download listener bound to one owner and one AudioItem. Results go to the owner's static
 * handleDownloadResult with that item, and only failed-download or no-network errors store their
 * message in lookupError. Other error codes are ignored.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573558_5e01331898$16
  implements Downloader.DownloadListener
{
  final Audioplayer_1590573558_5e01331898 owner;
  final AudioItem item;

  Audioplayer_1590573558_5e01331898$16(Audioplayer_1590573558_5e01331898 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResult(PlaylistResult result)
  {
    Audioplayer_1590573558_5e01331898.handleDownloadResult(this.owner, this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if (code == Downloader.ERROR_DOWNLOAD_FAILED || code == Downloader.ERROR_NO_NETWORK) {
      this.owner.lookupError = message;
    }
  }
}
