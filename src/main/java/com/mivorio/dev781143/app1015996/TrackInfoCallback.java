/*
 * Single-method callback that receives a track's tags as a TrackInfo; implementers must handle
 * null.
 */
package com.mivorio.dev781143.app1015996;

/**
 * Told the tags of a track as a TrackInfo; null when there are none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
