/*
 * Shows the same dialog as the listener but without metadata: only the AudioItem's title and
 * description are kept, and the other fields are blanked. Unlike the listener, it calls
 * stopRefreshAnimation before the fields are assigned and before showingTrackInfo becomes true.
 */
package com.valnetia.lagunatalpopuler;

final class Audio438795_TrackInfoErrorRunnable implements Runnable {
    final Audio438795 audio;
    final AudioItem audioItem;

    Audio438795_TrackInfoErrorRunnable(Audio438795 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.startStatusFlash();
        this.audio.stopRefreshAnimation();
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.refreshPlaylistView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
