/*
 * Receives track-load callbacks for one audio item: when the track is ready, it passes the item
 * and its track info to the activity's showTrackInfo, and it records the URL on the activity for
 * certain error codes.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438798_MetadataListener implements TrackLoader.TrackLoadCallback {
    final Audio438798 activity;
    final AudioItem item;

    Audio438798_MetadataListener(Audio438798 that, AudioItem audioItem) {
        activity = that;
        item = audioItem;
    }

    @Override
    public final void onTrackReady(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onTrackPathChanged(String url, int code) {
        // Only these two error codes keep the URL.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
            // Any other code leaves lastBadHtml unchanged.
            default:
        }
    }
}
