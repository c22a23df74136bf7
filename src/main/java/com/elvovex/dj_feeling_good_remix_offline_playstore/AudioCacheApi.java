package com.elvovex.dj_feeling_good_remix_offline_playstore;

/**
 * What the player screens ask of the bound audio cache service.
 */
public interface AudioCacheApi {
    /**
     * Selects the cache file the screen keeps its downloads in.
     */
    void setCurrentFile(String filename);

    /**
     * Starts getting the file at {@code fromUri} into the cache. Returns {@code false} when that
     * cannot begin, as when there is no network.
     */
    boolean download(String fromUri);

    boolean hasCachedFile(String fromUri);

    String getFilePath(String fromUri);
}
