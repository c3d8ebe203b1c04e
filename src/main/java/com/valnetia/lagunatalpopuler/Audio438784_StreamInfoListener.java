/*
 * Handles loaded metadata for one item by closing dialog 3, stopping the status blinking, filling
 * the activity's track-info fields and opening dialog 2; title and description always come from
 * the item.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438784_StreamInfoListener implements TrackInfoCallback {

    final Audio438784 activity;
    final AudioItem item;

    Audio438784_StreamInfoListener(Audio438784 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.stopStatusBlinking();
        activity.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than leaving values from an earlier
        // track in the fields.
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.updateRefreshState();
        activity.showDialog(2);
    }
}
