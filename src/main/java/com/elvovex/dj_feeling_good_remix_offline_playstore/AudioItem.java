package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * One track of a playlist. {@code path} is where the track is fetched from.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
