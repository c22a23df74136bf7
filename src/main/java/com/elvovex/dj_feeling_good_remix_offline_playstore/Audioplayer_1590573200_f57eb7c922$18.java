/*
 * A fallback for a track-info lookup that yields nothing. It closes the lookup dialog and fills
 * the info fields with only the item's title and path, leaving artist, album, genre and comment
 * empty, then shows the track-info dialog.
 */
package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573200_f57eb7c922$18
    implements Runnable
{

    final Audioplayer_1590573200_f57eb7c922 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);
        Audioplayer_1590573200_f57eb7c922.endInfoLookup(outer);
        // Unlike the onInfo callback, this calls dropInfoDialog before the fields are filled and
        // infoReady is set.
        Audioplayer_1590573200_f57eb7c922.dropInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1590573200_f57eb7c922.composeInfoText(outer);
        outer.infoReady = true;
        outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1590573200_f57eb7c922$18(Audioplayer_1590573200_f57eb7c922 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
