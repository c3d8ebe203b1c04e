package com.valnetia.lagunatalpopuler;

/**
 * Bound to one activity and one item, and passes loaded track info for that item back to the
 * activity.
 */
final class Audio438798$16 implements MetadataTask.TrackLoadCallback {
    final Audio438798 activity;
    final AudioItem val$item;

    Audio438798$16(Audio438798 that, AudioItem audioItem) {
        activity = that;
        val$item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        Audio438798.access$3300(this.activity, this.val$item, trackInfo);
    }

    @Override
    public final void onError(String httpResponse, int responseCode) {
        // Only these two error codes keep the returned response text.
        switch (responseCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = httpResponse;
            // Any other code leaves lastBadHtml unchanged.
            default:
        }
    }
}
