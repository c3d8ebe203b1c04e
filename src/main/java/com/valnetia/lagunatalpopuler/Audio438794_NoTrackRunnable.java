package com.valnetia.lagunatalpopuler;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure.
 */
final class Audio438794_NoTrackRunnable implements Runnable {
    /**
     * The activity whose dialog is removed and which serves as the toast's context.
     */
    final Audio438794 audio;

    Audio438794_NoTrackRunnable(Audio438794 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The progress dialog goes away first, so the toast is not left showing behind it.
        this.audio.removeDialog(Audio438794.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
