/*
 * Runs when no track info can be got for an item: the track-info progress dialog is removed and a
 * long toast reports the failure.
 */
package com.valnetia.lagunatalpopuler;

import android.widget.Toast;

final class Audio438798_NoTrackRunnable implements Runnable {
    final Audio438798 activity;

    Audio438798_NoTrackRunnable(Audio438798 that) {
        activity = that;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio438798.PROGRESS_DIALOG_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
