package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573558_5e01331898$18
  implements Runnable
{
  final Audioplayer_1590573558_5e01331898 owner;
  final AudioItem item;

  Audioplayer_1590573558_5e01331898$18(Audioplayer_1590573558_5e01331898 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * Handles the case with no track info: the item's title and path are kept and every other field
   * is emptied. dropInfoDialog runs here before the fields are filled.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
    Audioplayer_1590573558_5e01331898.endInfoLookup(this.owner);
    Audioplayer_1590573558_5e01331898.dropInfoDialog(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackGenre = "";
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audioplayer_1590573558_5e01331898.composeInfoText(this.owner);
    this.owner.trackInfoRequested = true;
    this.owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
