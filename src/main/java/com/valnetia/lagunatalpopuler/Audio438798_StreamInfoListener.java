/*
 * Completes a track-info request for one audio item: it closes the progress dialog, stops the name
 * blink and fills the activity's track-info fields from the item and the returned metadata. It
 * then refreshes the playlist, marks the info as shown and opens the track-info dialog.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438798_StreamInfoListener implements TrackInfoCallback {
    final Audio438798 activity;
    final AudioItem item;

    Audio438798_StreamInfoListener(Audio438798 that, AudioItem audioItem) {
        activity = that;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        this.activity.removeDialog(Audio438798.PROGRESS_DIALOG_TRACK_INFO);

        this.activity.stopTrackNameBlink();

        this.activity.trackInfoTitle = this.item.title;

        // A null metadata blanks the artist, album and year, so the dialog still opens with the
        // item's title and description.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistAdapter();
        this.activity.showingTrackInfo = true;

        this.activity.showRefreshAction();

        // The dialog opens last, after every field is set, so it shows the values for this item.
        this.activity.showDialog(Audio438798.TRACK_INFO_DIALOG);
    }
}
