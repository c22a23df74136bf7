package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * The outcome of getting a playlist's track into the cache: the local file it is in, or
 * {@code null} when that failed.
 */
public class PlaylistResult {
    public final String path;

    public PlaylistResult(String path) {
        this.path = path;
    }
}
