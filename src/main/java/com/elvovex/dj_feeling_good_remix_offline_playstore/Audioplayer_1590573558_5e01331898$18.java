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
   * is emptied. access$5500 runs here before the fields are filled.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1590573558_5e01331898.access$5300(this.owner);
    Audioplayer_1590573558_5e01331898.access$5500(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackGenre = "";
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audioplayer_1590573558_5e01331898.access$5100(this.owner);
    this.owner.trackInfoRequested = true;
    this.owner.showDialog(2);
  }
}
