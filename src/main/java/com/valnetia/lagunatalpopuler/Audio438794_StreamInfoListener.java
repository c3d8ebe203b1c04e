/*
 * Fills the activity's track-info fields when metadata arrives, then replaces the
 * getting-track-info dialog with the track-info dialog. Title and description always come from the
 * AudioItem. Artist, album and year come from the metadata, or are blanked when it is null, and
 * the Shoutcast field is always cleared before the adapter is refreshed.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438794_StreamInfoListener implements TrackInfoCallback {
    final Audio438794 audio;
    final AudioItem audioItem;

    Audio438794_StreamInfoListener(Audio438794 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        this.audio.removeDialog(Audio438794.DIALOG_ID_GETTING_TRACK_INFO);
        this.audio.stopBlink();
        this.audio.trackInfoTitle = this.audioItem.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.refreshAdapter();
        // Here startRefreshing runs after showingTrackInfo is set.
        this.audio.showingTrackInfo = true;
        this.audio.startRefreshing();
        this.audio.showDialog(Audio438794.DIALOG_ID_TRACK_INFO);
    }
}
