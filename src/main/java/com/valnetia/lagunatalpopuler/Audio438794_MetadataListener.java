package com.valnetia.lagunatalpopuler;

/**
 * Passes loaded track info on to the activity. On error, only codes -3 and -1 store the stream's
 * URL in lastBadHtml.
 */
final class Audio438794_MetadataListener implements TrackLoader.TrackLoadCallback {
    final Audio438794 audio;
    final AudioItem audioItem;

    Audio438794_MetadataListener(Audio438794 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackReady(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onTrackPathChanged(String url, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
