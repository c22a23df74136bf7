package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * The outcome of getting a playlist's track into the cache: the local file it is in, or
 * {@code null} for a path when that failed.
 */
public class PlaylistResult {
    public final String uri;
    public final String path;

    public PlaylistResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
