package com.valnetia.lagunatalpopuler;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure.
 */
final class Audio438795_NoTrackRunnable implements Runnable {
    /**
     * The activity whose dialog 3 is removed and which serves as the toast's context.
     */
    final Audio438795 audio;

    Audio438795_NoTrackRunnable(Audio438795 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so no progress is still shown once the failure is
        // reported.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
