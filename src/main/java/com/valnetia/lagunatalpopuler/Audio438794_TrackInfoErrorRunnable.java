/*
 * Shows the track-info dialog without metadata: it keeps only the AudioItem's title and
 * description and blanks artist, album, year and Shoutcast. Unlike the listener's null-metadata
 * path, it calls startRefreshing before any field is assigned and before showingTrackInfo becomes
 * true.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438794_TrackInfoErrorRunnable implements Runnable {
    final Audio438794 audio;
    final AudioItem audioItem;

    Audio438794_TrackInfoErrorRunnable(Audio438794 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio438794.DIALOG_ID_GETTING_TRACK_INFO);
        this.audio.stopBlink();
        this.audio.startRefreshing();
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.refreshAdapter();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio438794.DIALOG_ID_TRACK_INFO);
    }
}
