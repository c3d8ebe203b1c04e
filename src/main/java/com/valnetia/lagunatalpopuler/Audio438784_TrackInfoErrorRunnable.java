/*
 * Failure counterpart of the stream-info callback: it closes dialog 3, stops the blinking, then
 * opens dialog 2 with the item's title and description and every metadata field blank, so no
 * earlier track's data remains.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438784_TrackInfoErrorRunnable implements Runnable {

    final Audio438784 activity;
    final AudioItem item;

    Audio438784_TrackInfoErrorRunnable(Audio438784 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopStatusBlinking();
        activity.updateRefreshState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
