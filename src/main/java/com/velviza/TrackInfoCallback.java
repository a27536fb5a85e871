package com.velviza;

/**
 * Receives the result of a track-info lookup; null means nothing was found.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
