package com.elvovex.dj_feeling_good_remix_offline_playstore;

final class Audioplayer_1590573200_f57eb7c922$18
    implements Runnable
{

    final Audioplayer_1590573200_f57eb7c922 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1590573200_f57eb7c922.access$5300(outer);
        Audioplayer_1590573200_f57eb7c922.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1590573200_f57eb7c922.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }

    Audioplayer_1590573200_f57eb7c922$18(Audioplayer_1590573200_f57eb7c922 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
