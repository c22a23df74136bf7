package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573200_f57eb7c922$17 implements InfoCallback {

    final Audioplayer_1590573200_f57eb7c922 outer;
    final AudioItem item;

    /**
     * Dialog 3 is removed before the info fields are filled. A null info leaves artist, album and
     * genre empty rather than null. infoReady is set before dropInfoDialog runs and dialog 2 is
     * shown.
     */
    @Override
    public final void onInfo(TrackInfo info) {
        outer.removeDialog(AudioplayerActivity.DIALOG_INFO_LOOKUP);

        Audioplayer_1590573200_f57eb7c922.endInfoLookup(outer);

        outer.infoTitle = item.title;

        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1590573200_f57eb7c922.composeInfoText(outer);

        outer.infoReady = true;

        Audioplayer_1590573200_f57eb7c922.dropInfoDialog(outer);

        outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
    Audioplayer_1590573200_f57eb7c922$17(Audioplayer_1590573200_f57eb7c922 outer, AudioItem audioItem)
    {
        this.outer = outer;
        this.item = audioItem;
    }
}
