/*
 * Relays a track load's outcome to the activity for the item it was built with: a ready track goes
 * to showTrackInfo, and a path reported with error code -3 or -1 is stored in lastBadHtml.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438784_MetadataListener implements TrackLoader.TrackLoadCallback {

    final Audio438784 activity;
    final AudioItem item;

    Audio438784_MetadataListener(Audio438784 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackPathChanged(String url, int errorCode) {
        if (errorCode != -3 && errorCode != -1) {
            return;
        } else {
            activity.lastBadHtml = url;
            return;
        }
    }

    @Override
    public final void onTrackReady(TrackInfo trackinfo) {
        activity.showTrackInfo(item, trackinfo);
    }
}
