/*
 * Callback for one AudioItem that closes the lookup dialog, ends the lookup, fills the owner's
 * track fields, composes the info text and then shows the track info dialog.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573558_5e01331898$17
  implements InfoCallback
{
  final Audioplayer_1590573558_5e01331898 owner;
  final AudioItem item;

  Audioplayer_1590573558_5e01331898$17(Audioplayer_1590573558_5e01331898 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
    Audioplayer_1590573558_5e01331898.endInfoLookup(this.owner);
    this.owner.trackTitle = this.item.title;
    // A null trackInfo sets artist, album and genre to empty, so values from an earlier track
    // never remain. Title and path always come from the item.
    if (trackInfo != null)
    {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackGenre = trackInfo.genre;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackGenre = "";
    }
    this.owner.trackComment = "";
    this.owner.trackPath = this.item.path;
    Audioplayer_1590573558_5e01331898.composeInfoText(this.owner);
    // Set only after the fields and text are composed, just before the dialog is shown.
    this.owner.trackInfoRequested = true;
    Audioplayer_1590573558_5e01331898.dropInfoDialog(this.owner);
    this.owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}
