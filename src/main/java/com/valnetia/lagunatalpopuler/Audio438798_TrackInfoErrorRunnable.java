/*
 * Handles a failed track-info request for one audio item: it closes the progress dialog and still
 * opens the track-info dialog, showing only the item's title and description.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438798_TrackInfoErrorRunnable implements Runnable {
    final Audio438798 activity;
    final AudioItem item;

    Audio438798_TrackInfoErrorRunnable(Audio438798 that, AudioItem audioItem) {
        activity = that;
        item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio438798.PROGRESS_DIALOG_TRACK_INFO);

        this.activity.stopTrackNameBlink();
        this.activity.showRefreshAction();

        this.activity.trackInfoTitle = this.item.title;
        // All metadata fields are blanked, so nothing left over from a previous track appears in
        // the dialog.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum  = "";
        this.activity.trackInfoYear   = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio438798.TRACK_INFO_DIALOG);
    }
}
