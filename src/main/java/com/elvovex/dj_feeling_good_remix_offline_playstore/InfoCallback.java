package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * Given the track info looked up for a track, or {@code null} when the track has none.
 */
public interface InfoCallback {
    void onInfo(TrackInfo trackInfo);
}
