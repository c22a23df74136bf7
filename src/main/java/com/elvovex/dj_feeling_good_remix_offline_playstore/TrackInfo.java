package com.elvovex.dj_feeling_good_remix_offline_playstore;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The metadata of an audio file.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the metadata of the local file {@code path}: {@code null} when it has none, a
     * RuntimeException when the file cannot be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

            if (title == null && artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(title, artist, album, genre);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to free.
            }
        }
    }
}
